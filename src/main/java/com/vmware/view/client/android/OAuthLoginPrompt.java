/*
 * Prompts before an OAuth sign-in to a server and returns a copy of the incoming AuthInfo with a
 * result code. setupViews reads the server URL, saved user principal and AuthInfo from the intent,
 * shows any error, and sets the private sign-in checkbox from OAuthManager. updateButtons switches
 * between "continue as saved account" and "sign in". confirmConnect, switchAccount and the back
 * button save the private-mode choice and clear the stored refresh token through DatabaseAdapter,
 * depending on the choice made.
 */
package com.vmware.view.client.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

public class OAuthLoginPrompt extends ServerInfoActivity {

    protected TextView errorText;
    protected CheckBox privateSignInCheckBox;
    protected Button connectButton;
    protected View switchAccountView;
    protected View accountContainer;
    protected TextView accountNameText;

    private static final String TAG = "OAuthLoginPrompt";
    /**
     * Empty or null means there is no saved account, so only a fresh sign-in is offered.
     */
    private String userPrincipal = null;
    private String serverUrl = null;
    private AuthInfo authInfo;
    /**
     * Must be set before setupViews, which asks it whether the checkbox should start checked.
     */
    private OAuthManager accountStore;

    /**
     * Saves the private-mode choice and, unless continuing with the saved account, clears the
     * stored refresh token before returning the result.
     */
    private void confirmConnect() {
        boolean privateMode = privateSignInCheckBox.isChecked();
        DatabaseAdapter.setPrivateMode(this, serverUrl, privateMode);
        // Clear the stored refresh token unless continuing with the saved account
        if (!TextUtils.isEmpty(this.authInfo.error) || TextUtils.isEmpty(userPrincipal)
                || privateMode) {
            DatabaseAdapter.clearRefreshToken(this, serverUrl);
        }
        Intent intent = new Intent();
        // The fields changed below belong to this new AuthInfo, and that object is the one put in
        // the result intent.
        AuthInfo authInfo = new AuthInfo(this.authInfo);
        intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);
        // An error gives 1003; no saved principal or private mode gives 1002; otherwise RESULT_OK
        // with the secret removed. For example, principal "alice", box unchecked and no error
        // returns RESULT_OK and keeps the refresh token.
        if (!TextUtils.isEmpty(authInfo.error)) {
            setResult(1003, intent);
        } else if (TextUtils.isEmpty(userPrincipal) || privateMode) {
            setResult(1002, intent);
        } else {
            authInfo.secret = null;
            authInfo.publicClient = true;
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void setupViews() {
        // Also called on configuration change, so it inflates the layout again and looks up every
        // view anew.
        setContentView(R.layout.oauth_login_prompt);
        getToolbar();

        initViews();

        Intent intent = getIntent();

        connectButton = (Button) findViewById(R.id.button_connect);
        errorText = (TextView) findViewById(R.id.error_text);
        privateSignInCheckBox = (CheckBox) findViewById(R.id.checkbox_private_sign_in);
        accountContainer = findViewById(R.id.account_container);
        accountNameText = (TextView) findViewById(R.id.text_account_name);
        switchAccountView = findViewById(R.id.text_switch_account);

        // If any view is missing, the activity cancels, and the return stops the code below from
        // using null views.
        if (connectButton == null || errorText == null
                || privateSignInCheckBox == null
                || accountContainer == null
                || accountNameText == null
                || switchAccountView == null) {
            Logger.error(TAG, "Failed to look up resource");
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        serverUrl = intent.getStringExtra("EXTRA_SERVER_URL");
        userPrincipal = intent.getStringExtra("EXTRA_USER_PRINCIPAL");
        authInfo = (AuthInfo) intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
        // Needs the AuthInfo extra to be present; the server URL is stamped on it so the copies
        // returned later carry it.
        authInfo.brokerUrl = serverUrl;

        updateSecurityIndicators(authInfo, false);

        if (!TextUtils.isEmpty(authInfo.error)) {
            errorText.setText(authInfo.error);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }

        boolean requiresLogin = accountStore.requiresLogin(this, serverUrl);
        // The checkbox starts checked whenever the account store says a login is required.
        privateSignInCheckBox.setChecked(requiresLogin);

        // Must follow setChecked, because the label and account row depend on the checkbox state.
        updateButtons();

        connectButton.setOnClickListener(this);
        privateSignInCheckBox.setOnClickListener(this);
        switchAccountView.setOnClickListener(this);
    }

    /**
     * Clears the refresh token in every case and returns 1003 with the domain cleared, so the
     * caller starts a new sign-in.
     */
    private void switchAccount() {
        DatabaseAdapter.clearRefreshToken(this, serverUrl);
        Intent intent = new Intent();
        AuthInfo authInfo = new AuthInfo(this.authInfo);
        intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);
        authInfo.domain = null;
        authInfo.publicClient = true;
        setResult(1003, intent);
        finish();
    }

    /**
     * The saved account is offered only when a principal exists and private sign-in is unchecked;
     * otherwise the account row is hidden.
     */
    public void updateButtons() {
        if (privateSignInCheckBox.isChecked() ||
                TextUtils.isEmpty(userPrincipal)) {
            connectButton.setText(R.string.action_signin);
            accountContainer.setVisibility(View.GONE);
        } else {
            connectButton.setText(R.string.action_continue);
            accountNameText.setText(userPrincipal);
            accountContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Backing out still saves the checkbox state, and drops the refresh token when private mode is
     * on.
     */
    @Override
    public void onBackPressed() {
        // Clear the refresh token when private sign-in is checked
        if (privateSignInCheckBox.isChecked()) {
            DatabaseAdapter.clearRefreshToken(this, serverUrl);
        }
        DatabaseAdapter.setPrivateMode(this, serverUrl, privateSignInCheckBox.isChecked());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
        case R.id.button_connect:
            confirmConnect();
            break;

        case R.id.checkbox_private_sign_in:
            updateButtons();
            break;

        case R.id.text_switch_account:
            switchAccount();
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean privateMode = privateSignInCheckBox.isChecked();
        // setupViews sets the checkbox from the account store again, so the user's choice is saved
        // first and put back afterwards.
        setupViews();
        privateSignInCheckBox.setChecked(privateMode);
        // Calling setChecked in code does not fire the click listener, so the buttons are
        // refreshed by hand.
        updateButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountStore = OAuthManager.getInstance();

        setupViews();
    }
}
