/*
 * Collects a user name, password, domain and save-password choice for a server login, starting
 * from an AuthInfo passed in the launching intent. The answers go back to the caller in a new
 * AuthInfo. Connect runs submitCredentials, which checks the name against the domain rules, places
 * the password in CredentialStore slot 0, and sets result 4002 or RESULT_OK depending on
 * ServerInfoActivity.returnFrom. Setup failures use 4001 or RESULT_CANCELED the same way, and
 * cancel sets 4001 only in the returnFrom 25 case. Ticking save-password drives a chain of
 * activities through onActivityResult: device-admin prompt (1002), admin activation (1001), then
 * the system new-password screen, or a fingerprint check (1003) in fingerprint mode. Name and
 * domain are kept across pause and resume in intent extras, and all fields across configuration
 * changes by rebuilding the views.
 */
package com.vmware.view.client.android;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.util.Utility;

import java.util.Arrays;
import java.util.List;

public class WindowsPasswordPrompt extends ServerInfoActivity {
    protected CheckBox savePasswordCheckBox;
    protected EditText userNameField;
    protected EditText passwordField;
    protected Spinner domainSpinner;
    protected ArrayAdapter<String> domainAdapter;
    protected TextView errorTextView;
    protected Button connectButton;
    protected Button cancelButton;
    /**
     * Domain sent with the credentials. setupViews sets it from the broker default or the first
     * list entry, and spinner selections update it only when the selection listener is installed.
     */
    protected String selectedDomain;
    private  AuthInfo authInfo;
    /**
     * Set from the EXTRA_HIDE_DOMAIN_LIST extra. When true the spinner is hidden and the user must
     * type the domain into the name.
     */
    private boolean hideDomainList;
    private InputMethodManager inputMethodManager;
    /**
     * Created in onCreate after setupViews returns, so it is still null during the first
     * setupViews call, which does not read it.
     */
    private PasswordPolicy passwordPolicy;

    /**
     * Asks the system to activate the app's device admin component, showing the explanation
     * string. The answer comes back to onActivityResult as request 1001.
     */
    private void requestDeviceAdmin() {
        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, passwordPolicy.getAdminComponent());
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getResources().getString(R.string.device_admin_activation_message));
        startActivityForResult(intent, 1001);
    }

    /**
     * Rejects, in order, an empty name, a name with multiple separators, then domain mismatches.
     * Each rejection shows a message and keeps the screen open.
     */
    private void submitCredentials() {
        String username = userNameField.getText().toString();

        if (TextUtils.isEmpty(username)) {
            errorTextView.setText(R.string.invalid_username_empty);
            return;
        }

        if (Utility.hasMultipleSeparators(username)) {
            errorTextView.setText(R.string.invalid_username_input);
            return;
        }

        // Domain rules apply only when the server offers more than one domain. With the spinner
        // hidden, the name must carry its own domain via @ or a backslash. With the spinner shown,
        // a backslash domain must be one of the offered domains, compared ignoring case. Example:
        // with domains {CORP, LAB}, "lab\alice" passes, "dev\alice" fails, and a plain "alice"
        // passes with the spinner's domain.
        if (authInfo.domains.length > 1) {
            if (hideDomainList) {
                if (!username.contains("@") && !username.contains("\\")) {
                    errorTextView.setText(R.string.invalid_username_format_error);
                    return;
                }
            } else {
                if (username.contains("\\")) {
                    String domainName = Utility.splitUserAndDomain(username)[1];
                    boolean invalidUsername = true;
                    for (String domain : authInfo.domains) {
                        if (domain.equalsIgnoreCase(domainName)) {
                            invalidUsername = false;
                            break;
                        }
                    }

                    if (invalidUsername) {
                        errorTextView.setText(R.string.invalid_username_domain);
                        return;
                    }
                }
            }
        }

        // Tell the caller the info.
        Intent data = new Intent();
        AuthInfo info = new AuthInfo(authInfo);
        info.username = username;
        // The password is passed through CredentialStore slot 0, not in the result intent.
        CredentialStore.getInstance().putText(0, passwordField.getText());
        // selectedDomain is sent even when the name already contains a domain; in that case the
        // spinner is only disabled, not cleared.
        info.domain = selectedDomain;
        info.savePassword = savePasswordCheckBox.isChecked();
        data.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", info);
        // returnFrom 25 selects the custom result codes (4002 here, 4001 on cancel) instead of the
        // standard ones.
        if (ServerInfoActivity.returnFrom == 25) {
            setResult(4002, data);
        } else {
            setResult(RESULT_OK, data);
        }

        // Focus moves to the name field so its window token can be used to hide the soft keyboard
        // before finishing.
        userNameField.requestFocus();

        inputMethodManager.hideSoftInputFromWindow(userNameField.getWindowToken(), 0);

        finish();
    }

    /**
     * Runs when save-password is ticked and when admin activation succeeds. If the admin is
     * inactive, it starts DeviceAdminPrompt (request 1002) and the check resumes from
     * onActivityResult. If the admin is active but the device password is not compliant, it
     * unticks the box and opens the system new-password screen, asking for low complexity on API
     * 29 and later. When both conditions hold, the box stays ticked.
     */
    private void checkPasswordPolicy() {

        if (!passwordPolicy.isAdminActive()) {
            Intent adminIntent = new Intent(this, DeviceAdminPrompt.class);
            startActivityForResult(adminIntent, 1002);
        } else if (!passwordPolicy.isPasswordCompliant()) {
            savePasswordCheckBox.setChecked(false);

            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            if (Utility.isApi29OrLater()) {
                intent.putExtra(
                        DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY,
                        DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
            }
            startActivity(intent);
        }
    }

    /**
     * Inflates the layout, reads the AuthInfo extra and configures every control. onCreate and
     * onConfigurationChanged both call it, so it must cope with running again. A missing view or
     * an empty domain list ends the activity with a cancel result.
     */
    private void setupViews() {
        setContentView(R.layout.windows_password_prompt);
        getToolbar();
        initViews();

        Intent intent = getIntent();

        userNameField = (EditText) findViewById(R.id.user_account);
        passwordField = (EditText) findViewById(R.id.password);
        savePasswordCheckBox = (CheckBox) findViewById(R.id.save_password);
        domainSpinner = (Spinner) findViewById(R.id.domain);
        connectButton = (Button) findViewById(R.id.button_connect);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        errorTextView = (TextView) findViewById(R.id.error_text);

        if ((userNameField == null)
            || (passwordField == null)
            || (domainSpinner == null)
            || (connectButton == null)
            || (cancelButton == null)
            || (savePasswordCheckBox == null)
            || (errorTextView == null)) {
            Logger.error("WindowsPasswordPrompt", "Failed to look up resource");

            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4001, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }
            finish();
            return;
        }

        authInfo = (AuthInfo)intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");

        // Saving is offered only when the server allows credential caching, the certificate had no
        // error, and SSL verification is not in insecure mode.
        if (authInfo.clientCredentialCacheTimeout == 0 ||
                authInfo.peerCertificatesErrorCode != 0 ||
                (Ssl.getVerificationMode() == Ssl.VERIFICATION_MODE_INSECURITY)) {
            savePasswordCheckBox.setVisibility(View.GONE);
        } else {
            savePasswordCheckBox.setVisibility(View.VISIBLE);
        }

        final Context prompt = this;
        // In fingerprint mode the checkbox means enable fingerprint and the AuthInfo is marked
        // BIO. Ticking launches FingerprintPrompt for validation only, and its result (request
        // 1003) decides the final tick.
        if (FingerprintPrompt.enabled == true) {
            savePasswordCheckBox.setText(R.string.enable_fingerprint);
            authInfo.credentialType = "BIO";
            savePasswordCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                Intent intent = new Intent();
                                intent.putExtra("EXTRA_ONLY_VALIDATE_BIOMETRICS", true);
                                intent.setClass(prompt, FingerprintPrompt.class);
                                startActivityForResult(intent, 1003);
                            }
                        }
                    });
        }

        updateSecurityIndicators(authInfo, false);

        if (authInfo.error != null) {
            errorTextView.setText(authInfo.error);
        }

        // EXTRA_USER_NAME overrides the name in AuthInfo. A prefilled name moves focus to the
        // password, and a name already carrying @ or a backslash disables the spinner, as the
        // watcher below also does while typing.
        String username = intent.getStringExtra("EXTRA_USER_NAME");
        if (username == null) {
            username = authInfo.username;
        }
        if (!TextUtils.isEmpty(username)) {
            userNameField.setText(username);
            if (authInfo.readOnly) {
                userNameField.setEnabled(false);
            }
            passwordField.requestFocus();
            if (username.contains("@") || username.contains("\\")) {
                domainSpinner.setEnabled(false);
            } else {
                domainSpinner.setEnabled(true);
            }
        } else {
            userNameField.requestFocus();
        }

        userNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String username = s.toString();
                if (username.contains("@") || username.contains("\\")) {
                    domainSpinner.setEnabled(false);
                } else {
                    domainSpinner.setEnabled(true);
                }
            }

        });

        // A missing or empty domain list cannot fill the spinner, so the activity ends the same
        // way as on a view lookup failure.
        String[] domainList = authInfo.domains;
        if (domainList == null || domainList.length == 0) {
            Logger.error("WindowsPasswordPrompt", "Fatal error: empty domain list!");

            if (ServerInfoActivity.returnFrom == 25) {
                setResult(4001, getIntent());
            } else {
                setResult(RESULT_CANCELED, getIntent());
            }

            finish();
            return;
        }

        domainAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                domainList);
        domainAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        domainSpinner.setAdapter(domainAdapter);

        hideDomainList = intent.getBooleanExtra("EXTRA_HIDE_DOMAIN_LIST", false);
        boolean fromURLConnection = intent.getBooleanExtra("EXTRA_FROM_URL_REQUEST", false);
        boolean fromAppConfig = intent.getBooleanExtra("EXTRA_FROM_APP_CONF", false);
        // The default domain is the EXTRA_BROKER_DOMAIN extra when non-empty, otherwise the first
        // list entry.
        String defaultDomain = intent.getStringExtra("EXTRA_BROKER_DOMAIN");
        if (TextUtils.isEmpty(defaultDomain)) {
            selectedDomain = domainList[0];
        } else {
            selectedDomain = defaultDomain;
        }

        // Set default domain.
        if (fromURLConnection || !hideDomainList || fromAppConfig) {
            // The default is matched against the list ignoring case, and the list's spelling
            // replaces it. Example: default "corp" with list {CORP, LAB} selects index 0 and sets
            // selectedDomain to "CORP". With no match, selectedDomain stays as given in the extra.
            for (int i = 0; i < domainList.length; i++) {
                if (domainList[i].equalsIgnoreCase(defaultDomain)) {
                    domainSpinner.setSelection(i);
                    selectedDomain = domainList[i];
                    break;
                }
            }
        }
        // Add domain name in front of username.
        if ((fromURLConnection || fromAppConfig)
                && (hideDomainList || !Arrays.asList(domainList).contains(selectedDomain))
                && !TextUtils.isEmpty(username) && !username.contains("@")
                && !username.contains("\\") && !authInfo.readOnly) {
            userNameField.setText(selectedDomain + "\\" + username);
        }
        // Without this listener (hidden list, editable name), spinner changes never reach
        // selectedDomain, which keeps its default.
        if ((hideDomainList && authInfo.readOnly) || (!hideDomainList)) {
            // Save the domain name available.
            domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDomain = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    selectedDomain = parent.getItemAtPosition(0).toString();
                }
            });
        }

        // A hidden list with an editable name clears any prefilled name, unless the launch came
        // from a URL or app config, where the name was prepared above.
        if (hideDomainList) {
            // Hide the domain spinner and clear the user name.
            domainSpinner.setVisibility(View.GONE);
            if (!authInfo.readOnly && !fromURLConnection && !fromAppConfig) {
                userNameField.setText("");
                userNameField.requestFocus();
            }
        }

        connectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Enter on key down in the password field submits directly, without the super.onClick call
        // that the Connect button goes through.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitCredentials();
                    return true;
                }
                return false;
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onResumeHook() {
        final Intent intent = getIntent();

        String savedUserName = intent.getStringExtra("EXTRA_SAVED_USER_NAME");
        if (savedUserName != null) {
            userNameField.setText(savedUserName);
        }

        String savedDomainName = intent.getStringExtra("EXTRA_SAVED_DOMAIN_NAME");
        if (savedDomainName != null) {
            List<String> list = Arrays.asList(authInfo.domains);
            int pos = list.indexOf(savedDomainName);
            if (pos >= 0) {
                domainSpinner.setSelection(pos);
            }
        }
    }

    @Override
    protected void onPauseHook() {
        final Intent intent = getIntent();

        intent.putExtra("EXTRA_SAVED_USER_NAME", userNameField.getText().toString());
        intent.putExtra("EXTRA_SAVED_DOMAIN_NAME", selectedDomain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 1002:
            if (resultCode == RESULT_OK) {
                requestDeviceAdmin();
            } else if (resultCode == RESULT_CANCELED) {
                savePasswordCheckBox.setChecked(false);
            }
            break;

        case 1001:

            if (resultCode == RESULT_OK) {
                if (!Utility.isApi29OrLater()) {
                    passwordPolicy.requireComplexPassword();
                }
                checkPasswordPolicy();
            } else if (resultCode == RESULT_CANCELED) {
                savePasswordCheckBox.setChecked(false);
            }

            break;
        case 1003:
            savePasswordCheckBox
                    .setChecked(resultCode == RESULT_OK);
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a tick starts the policy chain; unticking does nothing here.
     */
    public void onCheckboxClicked(View v) {
        final boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            checkPasswordPolicy();
        }
    }

    @Override
    public void onClick(View view) {
        // The parent class receives every click before this switch.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.button_connect:
                submitCredentials();
                break;

            case R.id.button_cancel:
                // Without returnFrom 25, no result is set on this path.
                if (ServerInfoActivity.returnFrom == 25) {
                    setResult(4001);
                }
                userNameField.requestFocus();
                inputMethodManager.hideSoftInputFromWindow(userNameField.getWindowToken(), 0);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        // setupViews re-reads the intent and resets every control, so name, password, tick and
        // domain are captured first and reapplied after.
        super.onConfigurationChanged(conf);

        String username = userNameField.getText().toString();
        String password = passwordField.getText().toString();
        boolean savePassword = savePasswordCheckBox.isChecked();

        // Save the selected domain name.
        String domainName = selectedDomain;

        setupViews();

        userNameField.setText(username);
        passwordField.setText(password);
        savePasswordCheckBox.setChecked(savePassword);

        // Restore the selected domain name.
        if (domainName != null) {
            List<String> list = Arrays.asList(authInfo.domains);
            int pos = list.indexOf(domainName);
            if (pos >= 0) {
                domainSpinner.setSelection(pos);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        // setupViews may already have called finish on bad input; the policy object is still
        // created afterwards.
        passwordPolicy = new PasswordPolicy(this);
    }
}
