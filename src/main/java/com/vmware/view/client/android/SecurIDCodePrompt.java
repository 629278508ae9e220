/*
 * Prompts for a SecurID username and passcode and returns the username to the caller in a copy of
 * the AuthInfo the activity was started with. The passcode is written to CredentialStore and is
 * not added to the result intent. initViews3 builds the screen from the intent extras. When an RSA
 * SecurID request comes with a stored token serial number, loadToken loads that token, the field
 * takes a PIN, and RSAHelper generates the passcode on submit. While a token is loaded, a Timer
 * ticks each second through the Handler to count down the current code's remaining seconds.
 * Confirm, Enter, cancel and import-token each end the activity with a different result code.
 */
package com.vmware.view.client.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.util.Utility;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SecurIDCodePrompt extends ServerInfoActivity {

    protected EditText usernameField;
    protected EditText passcodeField;
    protected TextView errorText;
    protected Button confirmButton;
    protected Button cancelButton;
    protected LinearLayout importTokenLayout;
    protected TextView tokenDescText;
    protected TextView tokenTimeText;
    protected TextView tokenNameText;

    private RSAHelper rsaHelper;
    private TokenMetadata tokenMetadata;

    private InputMethodManager inputMethodManager;
    private Handler handler;
    private Timer refreshTimer;
    private AuthInfo authInfo;
    private SharedPreferences prefs;
    private String savedUserName;
    /**
     * PIN bytes read back from CredentialStore slot 3 on submit. loadToken wipes and clears them,
     * and a successful submit wipes them again. They stay null while the passcode field is
     * disabled, so OTPs are then requested with a null secret.
     */
    private byte[] tokenSecret;

    /**
     * The timer posts this to handler so refreshTokenTime runs on the handler's thread, not on the
     * Timer's own thread.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            refreshTokenTime();
        }
    };

    /**
     * Set to true only by loadToken for an unexpired token; submitPasscode then treats the
     * passcode field as a PIN.
     */
    private boolean tokenLoaded = false;
    /**
     * Value shown in tokenTimeText; it is counted down locally and fetched again from the library
     * when it reaches 0.
     */
    private int secondsRemaining = 0;

    /**
     * Marks the passcode valid only when it is non-empty; if no OTP can be generated, it shows the
     * invalid-PIN error and returns without setting any result.
     */
    private void submitPasscode() {

        String username = usernameField.getText().toString();
        Editable passcode = passcodeField.getText();
        boolean validPasscode = false;

        // With a token loaded and a username typed, the field holds a PIN: it is saved to slot 3,
        // read back as bytes, and passed with the serial number to rsaHelper.getOtp, whose code
        // replaces the passcode.
        if(tokenLoaded && username !=null && username.length() > 0) {
            if (passcodeField.isEnabled()) {
                CredentialStore.getInstance().putText(3, passcode);
                tokenSecret = CredentialStore.getInstance().getBytes(3);
            }
            String serialNumber = getIntent().getStringExtra("com.vmware.view.client.android.TokenSerialNumber");
            if (serialNumber == null) {
                serialNumber = prefs.getString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM", null);
            }
            Otp rsaOtp = rsaHelper.getOtp(serialNumber, tokenSecret);
            if (rsaOtp != null) {
                String otpValue = rsaOtp.getOtp();
                // Store the generated OTP as the passcode.
                CredentialStore.getInstance().putBytes(0, otpValue.getBytes());

                if (otpValue.length() > 0) {
                    validPasscode = true;
                }
            } else {
                errorText.setText(R.string.rsa_invalid_pin);
                return;
            }

        } else {
            CredentialStore.getInstance().putText(0, passcode);
            if (passcode.length() > 0) {
                validPasscode = true;
            }
        }

        // && binds tighter than ||, so this means (non-empty username or next-tokencode request)
        // and validPasscode; a next-tokencode request can have its username field hidden.
        if ((username !=null && username.length() > 0 || authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE) && validPasscode) {
            Intent intent = new Intent();
            AuthInfo info = new AuthInfo(authInfo);
            info.username = username;

            intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", info);
            // When ServerInfoActivity.returnFrom is 25, code 4002 takes the place of RESULT_OK;
            // cancel uses 4001 the same way.
            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4002, intent);
            } else {
                setResult(RESULT_OK, intent);
            }
            usernameField.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
            // The PIN bytes read back for OTP generation are wiped before the activity finishes.
            CredentialStore.wipe(tokenSecret);
            finish();

        } else {
            // Exactly one of these four checks matches, picked by which custom labels are set;
            // e.g. usernameLabel "Account" with an empty passcodeLabel shows
            // invalid_customized_username formatted with "Account".
            if (!TextUtils.isEmpty(authInfo.usernameLabel) && TextUtils.isEmpty(authInfo.passcodeLabel)) {
                errorText.setText(getString(R.string.invalid_customized_username, authInfo.usernameLabel));
            }
            if (TextUtils.isEmpty(authInfo.usernameLabel) && !TextUtils.isEmpty(authInfo.passcodeLabel)) {
                errorText.setText(getString(R.string.invalid_customized_passcode, authInfo.passcodeLabel));
            }
            if (!TextUtils.isEmpty(authInfo.usernameLabel) && !TextUtils.isEmpty(authInfo.passcodeLabel)) {
                errorText.setText(getString(R.string.invalid_customized_username_passcode, authInfo.usernameLabel, authInfo.passcodeLabel));
            }
            if (TextUtils.isEmpty(authInfo.usernameLabel) && TextUtils.isEmpty(authInfo.passcodeLabel)) {
                errorText.setText(R.string.invalid_username_or_passcode);
            }
        }
    }

    /**
     * Runs from onCreate and again on every configuration change, so it reads the same intent
     * twice. If a required view is missing, the screen cannot work, and the activity ends with the
     * same result as the cancel button.
     */
    private void initViews3() {
        setContentView(R.layout.securid_code_prompt);
        getToolbar();
        initViews();
        prefs = Utility.getAppSharedPreferences(this);
        Intent intent = getIntent();
        Uri uriData = intent.getData();
        usernameField = (EditText) findViewById(R.id.securid_username);
        passcodeField = (EditText) findViewById(R.id.securid_passcode);
        errorText = (TextView) findViewById(R.id.error_text);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        importTokenLayout = (LinearLayout) findViewById(R.id.button_import_token);
        tokenDescText = (TextView) findViewById(R.id.token_desc);
        tokenTimeText = (TextView) findViewById(R.id.token_time);
        tokenNameText = (TextView) findViewById(R.id.token_name);

        if (usernameField == null || passcodeField == null || errorText == null || confirmButton == null || cancelButton == null) {
            Logger.error("SecurIDCodePrompt", "Can't find resource");
            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4001, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }

            finish();
            return;
        }


        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        passcodeField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitPasscode();
                  return true;
                }
                return false;
            }
        });
        importTokenLayout.setOnClickListener(this);

        // authInfo drives every later branch through its label, error, type and passcodeAuthType
        // fields.
        authInfo = (AuthInfo)intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
        updateSecurityIndicators(authInfo, false);

        String label = authInfo.label;
        // A non-null error is shown in red, and the plain label messages below are skipped because
        // each checks authInfo.error == null.
        String tip = authInfo.error;
        if (tip != null) {
            showError(Color.RED, tip);
        }
        String userName = intent.getStringExtra("EXTRA_USER_NAME");
        // ClearUserName blanks the prefill and drops EXTRA_USER_NAME; savedUserName keeps this
        // value for the import-token button to hand back.
        if (intent.getBooleanExtra("com.vmware.view.client.android.ClearUserName", false)) {
            intent.removeExtra("EXTRA_USER_NAME");
            userName = "";
        }
        savedUserName = userName;

        // Custom labels become field hints only for RADIUS passcode authentication; other types
        // keep the layout's hints.
        if (authInfo.passcodeAuthType == AuthInfo.PASSCODE_AUTH_TYPE_RADIUS) {
            if (!TextUtils.isEmpty(authInfo.usernameLabel)) {
                usernameField.setHint(authInfo.usernameLabel);
            } else {
                usernameField.setHint(getString(R.string.user_account_hint));
            }
            if (!TextUtils.isEmpty(authInfo.passcodeLabel)) {
                passcodeField.setHint(authInfo.passcodeLabel);
            } else {
                passcodeField.setHint(getString(R.string.passcode_hint));
            }
        }

        if (userName != null && userName.length() > 0) {
            usernameField.setText(userName);
            passcodeField.requestFocus();

            boolean fNextTokenCode = authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE;
            // Lock the username when it is read-only or for a next-tokencode request
            if (authInfo.readOnly || fNextTokenCode) {
                usernameField.setEnabled(false);
            }
        } else {
            // With no prefilled username, a RADIUS next-tokencode request hides the username
            // field, which submitPasscode accepts.
            if(authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE &&
                    authInfo.passcodeAuthType == AuthInfo.PASSCODE_AUTH_TYPE_RADIUS) {
                usernameField.setVisibility(View.GONE);
            }
        }
        // Removing the flag makes it apply only once, so a rebuild after a configuration change
        // does not see it.
        intent.removeExtra("com.vmware.view.client.android.ClearUserName");

        // The token serial number comes from the intent, falling back to the stored preference.
        String serialNumber = intent.getStringExtra("com.vmware.view.client.android.TokenSerialNumber");
        if (serialNumber == null) {
            serialNumber = prefs.getString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM", null);
        }

        int passcodeAuthType = authInfo.passcodeAuthType;

        // For a stored SecurID token the label asks for the "PIN" instead of the passcode.
        if (uriData != null || serialNumber == null || passcodeAuthType != AuthInfo.PASSCODE_AUTH_TYPE_RSA_SECURID) {
            if (passcodeAuthType == AuthInfo.PASSCODE_AUTH_TYPE_RADIUS) {
                // RADIUS uses no token, so the field's icons and the import-token entry are
                // removed.
                passcodeField.setCompoundDrawables(null, null, null, null);
                importTokenLayout.setVisibility(View.GONE);
            } else if (serialNumber == null) {
                // Hide the token name if we don't have a token.
               hideTokenName();
            }

            if (authInfo.error == null) {
                showError(getResources().getColor(R.color.plain_text), label);
            }
            tokenLoaded = false;
        } else {
            if (authInfo.error == null) {
                showError(getResources().getColor(R.color.plain_text),
                        label.replace(getString(R.string.rsa_replace_passcode), "PIN"));
            }

            // loadToken can still refuse the token (missing helper or metadata, or expired), in
            // which case it does not set tokenLoaded.
            loadToken(serialNumber);
        }

        // A next-tokencode request without an error shows its label in black, overriding the
        // plain-text colour chosen above.
        if(authInfo.authInfoType == AuthInfo.TYPE_SECURID_NEXT_TOKENCODE && authInfo.error == null) {
            showError(Color.BLACK, label);
        }

        // onClick and submitPasscode use this to hide the soft keyboard.
        inputMethodManager =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Loads the RSA token with the given serial number and starts the token time countdown.
     *
     * @param serialNumber the serial number of the RSA token to load.
     */
    private void loadToken(String serialNumber) {
        // rsaHelper is null when its creation failed in onCreate; without it or a serial number,
        // only the name view is hidden.
        if (serialNumber != null && rsaHelper != null) {
            tokenMetadata = rsaHelper.getTokenMetadata(serialNumber);
            if (tokenMetadata != null) {
                // An expired token returns here, before tokenLoaded is set and before the
                // countdown steps at the end.
                if (tokenMetadata.isTokenExpired(new Date().getTime())) {
                    hideTokenName();
                    errorText.setText(getString(R.string.rsa_token_expired));
                    return;
                }

                tokenDescText.setText(getString(R.string.rsa_token_otp_remaining_text));
                // A PIN from an earlier submit is wiped, so the countdown fetches codes with a
                // null secret until a new PIN is entered.
                CredentialStore.wipe(tokenSecret);
                tokenSecret = null;
                passcodeField.setHint(getString(R.string.rsa_pin_hint));

                // For a token of type 32 the field is disabled, so submitPasscode skips reading it
                // and tokenSecret stays null.
                if(tokenMetadata.getType() == 32) {
                    passcodeField.setEnabled(false);
                    usernameField.requestFocus();
                }

                tokenLoaded = true;
                rsaHelper.selectToken(serialNumber);

                String tokenName = tokenMetadata.getNickname();
                if (tokenName != null && tokenName.length() > 0) {
                    tokenNameText.setText(tokenName);
                    tokenNameText.setPadding(5,5,0,5);
                } else {
                    hideTokenName();
                }
            } else {
                hideTokenName();
            }
        } else {
            hideTokenName();
        }

        // Stopping first cancels any earlier countdown and resets secondsRemaining to 0. The
        // direct refreshTokenTime call then fetches a fresh time before the one-second timer takes
        // over.
        stopRefreshTimer();
        if (tokenMetadata != null) {
            refreshTokenTime();
            startRefreshTimer();
        }

    }

    /**
     * GONE also removes the view's space from the layout.
     */
    private void hideTokenName() {
        tokenNameText.setText("");
        tokenNameText.setVisibility(View.GONE);
    }

    /**
     * Each Timer runs its task on its own thread, and the task only posts to handler; the first
     * tick fires at once, then every 1000 ms at a fixed rate.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        TimerTask refreshTimerTask = new TimerTask() {
            public void run() {
                handler.post(refreshTask);
            }
        };
        refreshTimer.scheduleAtFixedRate(refreshTimerTask, 0, 1000);
    }

    /**
     * Can be called with no timer running. Cancelling does not drop a refreshTask already posted,
     * so the handler queue is cleared too. The zero makes the next refresh query the library.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }
        }
        refreshTimer = null;
        secondsRemaining = 0;
    }

    /**
     * Shows both errors and plain prompt labels, told apart by colour; does nothing while
     * errorText is null.
     */
    private void showError(int textColor, String text) {
        if (errorText != null) {
            errorText.setTextColor(textColor);
            errorText.setText(text);
        }
    }

    /**
     * Calls getOtp only when secondsRemaining is 0; e.g. a code with 30 seconds left shows 30, 29,
     * … 0, and the tick after 0 fetches the next code. A null OTP stops the timer and blanks the
     * time.
     */
    private void refreshTokenTime() {
        if (tokenMetadata == null) {
            return;
        }

        boolean tokenExpired = false;
        if (secondsRemaining > 0) {
            secondsRemaining--;
        } else {
            Otp otp = rsaHelper.getOtp(tokenMetadata.getSerialNumber(), tokenSecret);
            if (otp != null) {
                secondsRemaining = otp.getTimeRemaining();
            } else {
                stopRefreshTimer();
                tokenExpired = true;
            }
        }

        if (!tokenExpired) {
            tokenTimeText.setText(String.valueOf(secondsRemaining));
        } else {
            tokenTimeText.setText("");
        }
    }

    /**
     * Restores the username that onPauseHook put into the activity's own intent, overriding the
     * prefill from initViews3.
     */
    @Override
    protected void onResumeHook() {
        Intent intent = getIntent();
        String userName = intent.getStringExtra("EXTRA_SAVED_USER_NAME");
        if (userName != null) {
            usernameField.setText(userName);
        }
    }

    /**
     * Saves the current username text, even when empty, for onResumeHook.
     */
    @Override
    protected void onPauseHook() {
        Intent intent = getIntent();
        String userName = usernameField.getText().toString();
        intent.putExtra("EXTRA_SAVED_USER_NAME", userName);
    }

    /**
     * super.onClick runs first for views handled by ServerInfoActivity. Cancel and import-token
     * always finish; confirm stays open when submitPasscode shows an error.
     */
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = getIntent();
        switch (v.getId()) {
        case R.id.button_confirm:
            submitPasscode();
            break;
        case R.id.button_cancel:
            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4001, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }

            usernameField.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

            finish();
            break;
        // The import-token entry returns code 2 with the username from the starting intent, not
        // the text typed since.
        case R.id.button_import_token:
            // Pass the username back so it can be restored later.
            intent.putExtra("EXTRA_USER_NAME", savedUserName);
            setResult(2, intent);

            usernameField.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

            finish();
            break;
        }
    }

    /**
     * initViews3 calls setContentView, which replaces every view with empty ones, so the typed
     * text is read first and written back afterwards. The rebuild also reruns loadToken and
     * restarts the countdown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String username = usernameField.getText().toString();
        String passcode = passcodeField.getText().toString();
        initViews3();
        usernameField.setText(username);
        passcodeField.setText(passcode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If creation fails, rsaHelper stays null and the screen runs without a token.
        try {
            rsaHelper = RSAHelper.getInstance(this);
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable("SecurIDCodePrompt", "Exception in creating RSAHelper", e);
        }

        // The handler must exist before initViews3, because loadToken can start the timer that
        // posts to it.
        handler = new Handler();
        initViews3();
    }
}
