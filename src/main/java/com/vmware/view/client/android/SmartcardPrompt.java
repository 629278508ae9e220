/*
 * Shows a smart card credential prompt: the user picks one of the application's server
 * certificates from a single-choice list, types a PIN and, when enabled, a username hint, and the
 * activity returns a copied AuthInfo through setResult. submitPin does the main work; for a
 * virtual smart card it checks the PIN locally, counts failures, removes the card at the retry
 * limit, and on success loads the other key slots' certificates on a background thread before
 * finishing. A main-thread Handler takes three message codes: 0 resizes the list to fit its rows,
 * 1 rebuilds the list after a card is removed, and 2 finishes the activity. Cancel, back and
 * success all end the activity, with a bare cancel code or an AuthInfo result depending on whether
 * certificate selection is enforced.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.derivedcredentials.SmartcardManager;
import com.vmware.view.client.android.util.Utility;

import app.task.CryptoHelper;
import smartcard2.KeyRole;
import smartcard2.KeySlot;
import smartcard2.VirtualSmartCard;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prompt for smart card (SC) credentials.
 */
public class SmartcardPrompt extends ServerInfoActivity {

    protected EditText pinField;
    protected EditText usernameHintField;
    protected Button connectButton;
    protected Button cancelButton;
    protected TextView errorText;
    /**
     * Single-choice list whose checked position is used by submitPin as the index into the
     * application's serverCertificates; its height is set by Handler code 0.
     */
    private ListView certificateList;
    /**
     * AuthInfo received in the launching intent; results never return this object itself, only
     * copies made with the AuthInfo copy constructor.
     */
    private AuthInfo authInfo;
    /**
     * Read from the EXTRA_USE_VIRTUAL_SMART_CARD extra, false when absent; enables the local PIN
     * check and keeps the activity open until the slot certificates are loaded.
     */
    private boolean useVirtualSmartCard;
    /**
     * Assigned at the end of initViews4, so it is still null while the rest of initViews4 runs;
     * only the listeners and later lifecycle code use it.
     */
    private InputMethodManager inputMethodManager;
    private SmartcardManager smartcardManager;

    /**
     * Row position equals array index, which submitPin relies on when it indexes
     * serverCertificates with the list's checked position.
     */
    protected class CertificateAdapter extends BaseAdapter {
        private X509Certificate[] certificates;

        public CertificateAdapter(X509Certificate[] certificates) {
            super();
            this.certificates = certificates;
        }

        @Override
        public int getCount() {
            // A null array is shown as an empty list.
            return certificates == null ? 0 : certificates.length;
        }

        @Override
        public Object getItem(int i) {
            // Out-of-range positions yield null instead of throwing, and getView and the resize
            // loop check for that null.
            if (certificates == null || i >= certificates.length || i < 0) {
                return null;
            }
            return certificates[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates a new row otherwise.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.smartcard_item_style, null);
            }
            TextView issuer = (TextView) view.findViewById(R.id.smartcart_cert_issuer);

            final X509Certificate cert = (X509Certificate) getItem(position);
            if (cert == null) {
                return null;
            }
            String certDN = cert.getSubjectDN().getName();
            SslCertificate sslCert = new SslCertificate(cert);

            // Takes the first comma-separated token of the subject DN that starts with CN=, e.g.
            // "CN=User1,O=Example" gives "User1". Tokens are not trimmed, so a CN after ", " does
            // not match, and then SslCertificate's issued-to common name is used.
            String tmpDN = null;
            for (String token: certDN.split(",")) {
                if (token.startsWith("CN=")) {
                    tmpDN = token.substring(3);
                    break;
                }
            }
            if (tmpDN == null) {
                tmpDN = sslCert.getIssuedTo().getCName();
            }
            String cn = tmpDN;
            // The row text combines the subject common name with the issuer's common name through
            // the sc_prompt_issued_by format string.
            String formattedIssuerStr = SmartcardPrompt.this.getResources().getString(
                    R.string.sc_prompt_issued_by, cn, sslCert.getIssuedBy().getCName());
            issuer.setText(formattedIssuerStr);

            return view;
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // Resize the list so that all of its rows fit.
                Adapter listAdapter = certificateList.getAdapter();

                // Measures each row at most the list's width, with an unspecified height (spec 0),
                // sums the heights and adds one divider per gap, e.g. three 60px rows with 2px
                // dividers give 180 + 2*2 = 184px.
                int totalHeight = 0;
                int width = certificateList.getWidth();
                int spec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    View v = listAdapter.getView(i, null, certificateList);
                    if (v != null) {
                        v.measure(spec, 0);
                        totalHeight += v.getMeasuredHeight();
                    }
                }

                ViewGroup.LayoutParams params = certificateList.getLayoutParams();
                params.height = totalHeight + (certificateList.getDividerHeight() * (listAdapter.getCount() - 1));
                certificateList.setLayoutParams(params);
                certificateList.requestLayout();

                // Keeps the checked row in view after the resize; nothing is scrolled when no row
                // is checked (-1).
                int checkedPos = certificateList.getCheckedItemPosition();
                if (checkedPos >= 0) {
                    certificateList.smoothScrollToPosition(checkedPos);
                }
                return;
            case 1:
                // Sent 200 ms after submitPin removes a card, so the list is rebuilt from the
                // serverCertificates array as it stands after that removal, with the first row
                // checked again.
                Toast.makeText(getApplicationContext(), R.string.vsc_smart_card_removed, Toast.LENGTH_SHORT).show();
                VMwareViewApplication app = (VMwareViewApplication) getApplication();
                certificateList.setAdapter(new CertificateAdapter(app.serverCertificates));
                certificateList.setItemChecked(0, true);
                return;
            case 2:
                // Posted by loadCertificateChains once every non-authentication slot has been
                // tried, so a virtual-card login finishes only then.
                finish();
                return;
            default:
                break;
            }
        }
    };

    /**
     * The pending code 0 is removed before sending, so calls made within the delay collapse into
     * one resize; item clicks use 0 ms and configuration changes 500 ms.
     */
    private void scheduleListResize(int delay) {
        Message msg = messageHandler.obtainMessage(0);
        messageHandler.removeMessages(0);
        messageHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Runs on a new thread because KeyChain.getCertificateChain may not be called on the main
     * thread. Each slot label is used as a KeyChain alias and the chain's first certificate is
     * stored under the slot's role; a failure for one alias is logged and the loop goes on. The
     * thread then posts code 2 so the activity finishes on the main thread.
     */
    private void loadCertificateChains(final VirtualSmartCard vsc) {
        new Thread(new Runnable() {
            public void run() {
                for (KeySlot slot: vsc.getKeys()) {
                    if (slot.getRole() == KeyRole.AUTHENTICATION) {
                        // Authentication key already added.
                        continue;
                    }

                    final String alias = slot.getLabel();
                    try {
                        X509Certificate[] chain = KeyChain.getCertificateChain(SmartcardPrompt.this, alias);
                        // chain[0] is the end-entity certificate; a null chain or an empty array
                        // throws here and is caught below like any other failure.
                        vsc.setCertificate(slot.getRole(), chain[0]);
                    } catch (Exception e) {
                        Logger.warnWithThrowable("SmartcardPrompt", String.format("Error when getting certificate chain for alias [%s]", alias), e);
                    }
                }
                messageHandler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Returns early without setting a result when input is missing or a virtual-card PIN does not
     * match; otherwise builds the result intent from a copy of authInfo.
     */
    private void submitPin() {
        int mode = certificateList.getCheckedItemPosition();
        Editable pin = pinField.getText();
        // mode is -1 when no row is checked, so an empty PIN and a missing selection show the same
        // error.
        if (pin == null || pin.length() <= 0 || mode == -1) {
            // Failed to submit (empty pin or no certificate selected)
            errorText.setText(R.string.invalid_pin);
            return;
        }

        String strPin = pin.toString();

        // Prevents further input of pin numbers.
        pinField.requestFocus();
        inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);

        Intent intent = new Intent();
        AuthInfo authInfo = new AuthInfo(this.authInfo);
        // The PIN is stored at index 0 of the credential store before the virtual-card check
        // below.
        CredentialStore.getInstance().putText(0, pin);

        // When selection is enforced, the saved mode is used for certificateIndex in place of the
        // checked row; otherwise the checked row becomes the saved mode. The certificate below
        // always comes from the checked row.
        if (CertificateSelectionState.getInstance().enforced) {
            authInfo.certificateIndex = CertificateSelectionState.getInstance().mode;
        } else {
            CertificateSelectionState.getInstance().mode = mode;
            authInfo.certificateIndex = mode;
        }

        VMwareViewApplication app = (VMwareViewApplication)getApplication();
        CertificateSelectionState.getInstance().certificate = app.serverCertificates[mode];
        authInfo.certificate = app.serverCertificates[mode];

        // Verify the PIN for the selected card
        if (useVirtualSmartCard) {
            // certificateInfos maps a certificate to its virtual card; a null lookup skips the PIN
            // check and the request goes on as for a physical card.
            final VirtualSmartCard vsc = app.certificateInfos.get(authInfo.certificate);
            if (vsc != null && !CryptoHelper.isPinMatch(strPin, vsc.getManufacturer())) {
                // Failed to submit (invalid pin)
                errorText.setText(R.string.mismatch_pin);
                pinField.setText("");
                // Each mismatch raises the card's counter and stores it through SmartcardManager;
                // reaching getMaxPinRetryCount removes the card, e.g. with a limit of 3 the third
                // wrong PIN removes it.
                vsc.incrementCounter();
                SmartcardManager scManager = SmartcardManager.getInstance(getApplicationContext());
                scManager.setPinFailedCount(vsc, vsc.getCounter());
                if (vsc.getCounter() >= scManager.getMaxPinRetryCount()) {
                    scManager.removeCard(vsc);
                    app.certificateInfos.remove(authInfo.certificate);

                    // The delayed code 1 lets the serverCertificates update below happen before
                    // the list is rebuilt from it.
                    messageHandler.sendEmptyMessageDelayed(1, 200);

                    if (CertificateSelectionState.getInstance().enforced) {
                        // go back to connect screen
                        scManager.setActiveCard(null);
                        onBackPressed();
                    } else {
                        // remove this row from the list. Go back to connect screen if all items are removed.
                        if (app.serverCertificates.length > 1) {
                            // Arrays.asList is fixed-size, so the array is copied into an
                            // ArrayList before the failed certificate's index is removed; e.g.
                            // three certificates with mode 1 keep the former indexes 0 and 2.
                            List<X509Certificate> list = new ArrayList<X509Certificate>(Arrays.asList(app.serverCertificates));
                            list.remove(mode);
                            X509Certificate[] newCerts = new X509Certificate[list.size()];
                            list.toArray(newCerts);
                            app.serverCertificates = newCerts;
                        } else {
                            app.serverCertificates = null;
                            onBackPressed();
                        }
                    }
                }
                return;
            } else if (vsc != null) {
                // On a matching PIN the index is set to -100 and the application's
                // certificateIndex to the RSA key length; the chosen certificate fills the
                // authentication slot before the other slots load in the background.
                authInfo.certificateIndex = -100;
                app.certificateIndex = Utility.getRsaKeyLength(authInfo.certificate.getPublicKey());
                vsc.setCertificate(KeyRole.AUTHENTICATION, authInfo.certificate);
                loadCertificateChains(vsc);
                smartcardManager.setActiveCard(vsc);
            }
        }

        // Read even when the hint field is hidden, in which case it holds whatever the field
        // contains.
        authInfo.usernameHint = usernameHintField.getText().toString();
        intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);

        // When returnFrom is 25 the result code is 4002 instead of RESULT_OK; onBackRequested,
        // onBackPressed and the cancel button follow the same rule.
        if (ServerInfoActivity.returnFrom == 25) {
            setResult(4002, intent);
        } else {
            setResult(Activity.RESULT_OK, intent);
        }

        // When a virtual card is mapped, the activity stays open until loadCertificateChains posts
        // message 2.
        if (!useVirtualSmartCard || app.certificateInfos.get(authInfo.certificate) == null) {
            // Finishes at once unless a virtual card was found for the certificate; in that case
            // message 2 from loadCertificateChains finishes the activity.
            finish();
        }
    }

    /**
     * Reads the AuthInfo and the virtual-card flag from the intent, binds the views and wires the
     * listeners; the AuthInfo extra is dereferenced below, so it must be present.
     */
    private void initViews4() {
        setContentView(R.layout.smartcard_prompt);
        getToolbar();
        Intent intent = getIntent();
        authInfo = (AuthInfo) intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
        useVirtualSmartCard = intent.getBooleanExtra("EXTRA_USE_VIRTUAL_SMART_CARD", false);

        initViews();
        pinField = (EditText) findViewById(R.id.smartcard_pin);
        usernameHintField = (EditText) findViewById(R.id.smartcard_usernamehint);
        connectButton = (Button) findViewById(R.id.button_connect);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        errorText = (TextView) findViewById(R.id.error_text);
        certificateList = (ListView) findViewById(android.R.id.list);

        updateSecurityIndicators(authInfo, false);

        String err = authInfo.error;
        if (err != null) {
            errorText.setText(err);
        }

        // Enter submits from the last visible field: the PIN field, or the username hint when that
        // field is shown.
        View nextFocusView = pinField;

        if (authInfo.isSmartcardUsernameHintEnabled) {
            usernameHintField.setVisibility(View.VISIBLE);
            pinField.setNextFocusDownId(R.id.smartcard_usernamehint);
            nextFocusView = usernameHintField;
        }

        connectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // <enter> on the keyboard acts as the 'connect' action.
        nextFocusView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press submits once.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitPin();
                    return true;
                }
                return false;
            }
        });

        VMwareViewApplication app = (VMwareViewApplication) getApplication();
        certificateList.setAdapter(new CertificateAdapter(app.serverCertificates));

        certificateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redraws the rows so the checked state shows, returns focus and the keyboard to
                // the PIN field, and schedules an immediate resize.
                certificateList.invalidateViews();
                pinField.requestFocus();
                inputMethodManager.showSoftInput(pinField, 0);
                scheduleListResize(0);
            }
        });
        certificateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * With enforced selection, returns a cancel code and no data; otherwise returns an AuthInfo
     * copy with certificateIndex -1. The result codes follow the same returnFrom rule as
     * submitPin.
     */
    @Override
    public void onBackRequested() {
        if (CertificateSelectionState.getInstance().enforced) {
            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4001);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            Intent intent = new Intent();
            AuthInfo authInfo = new AuthInfo(this.authInfo);
            authInfo.certificateIndex = -1;
            intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);

            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4002, intent);
            } else {
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (CertificateSelectionState.getInstance().enforced) {
            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4001);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            Intent intent = new Intent();
            AuthInfo authInfo = new AuthInfo(this.authInfo);
            authInfo.certificateIndex = -1;
            intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);

            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4002, intent);
            } else {
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tool_tip:
            // Toggles the security tooltip and redraws the indicators with the new state.
            tooltipShown = !tooltipShown;
            updateSecurityIndicators(authInfo, tooltipShown);
            break;
        case R.id.button_connect:
            submitPin();
            break;
        case R.id.button_cancel:
            // Prevents further input of pin numbers.
            pinField.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
            Intent intent;
            // Unlike back, cancel without enforced selection also clears certificate and secret in
            // the returned copy.
            if (CertificateSelectionState.getInstance().enforced) {
                if (ServerInfoActivity.returnFrom == 25) {
                    setResult(4001);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            } else {
                intent = new Intent();
                AuthInfo authInfo = new AuthInfo(this.authInfo);
                authInfo.certificateIndex = -1;
                authInfo.certificate = null;
                authInfo.secret = null;
                intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);

                if (ServerInfoActivity.returnFrom == 25) {
                    setResult(4002, intent);
                } else {
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The 500 ms delay gives the new layout time to set the list's width before the rows are
        // measured.
        scheduleListResize(500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // smartcardManager is set before initViews4 so submitPin can use it, and initViews4 must
        // come before the keyboard call because it assigns inputMethodManager.
        super.onCreate(savedInstanceState);

        smartcardManager = SmartcardManager.getInstance(this);
        initViews4();
        pinField.requestFocus();
        inputMethodManager.showSoftInput(pinField, 0);

        // Checking the first row lets a PIN be submitted without picking a certificate.
        certificateList.setItemChecked(0, true);
    }
}
