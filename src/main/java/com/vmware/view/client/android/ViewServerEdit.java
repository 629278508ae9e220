/*
 * Edits one saved server entry. The entry arrives as a BrokerInfo parcel in the launching intent,
 * and its URL, nickname and user account fill the form. Done checks the input, rewrites the
 * matching database row found by the old server URL, and closes the screen. A changed account or
 * URL also wipes the stored secret and credential timestamp, and a changed URL resets the trust
 * value and returns result code 4 with the old URL. The forget-anonymous and remove-password
 * buttons act on the database at once and leave the screen open. Typed text survives pause and
 * resume through the activity's own intent extras, and survives configuration changes by
 * rebuilding the layout and putting the text back.
 */
package com.vmware.view.client.android;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vmware.view.client.android.cdk.UrlLabel;

import java.net.URI;

public class ViewServerEdit extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Entry as it was when the screen opened. It is not updated after saving, so its serverUrl
     * keeps the old URL that saveBroker uses to find the row and that onClick compares against.
     */
    private BrokerInfo brokerInfo;

    protected EditText brokerUrlField;
    protected EditText brokerNicknameField;
    protected EditText userAccountField;
    protected Button doneButton;
    protected Button cancelButton;
    protected Button removePasswordButton;
    protected Button forgetAnonymousButton;
    protected TextView errorTextView;

    private void setupViews() {
        // Later code reads brokerInfo without a null check, so the caller must supply this parcel
        // extra.
        brokerInfo = (BrokerInfo) getIntent().getParcelableExtra("com.vmware.view.client.android.BROKER_INFO");

        setContentView(R.layout.broker_edit);
        getToolbar();

        brokerUrlField = (EditText) findViewById(R.id.broker_url);
        brokerNicknameField = (EditText) findViewById(R.id.broker_nickname);
        brokerNicknameField.requestFocus();
        userAccountField = (EditText) findViewById(R.id.user_account);
        errorTextView = (TextView) findViewById(R.id.error_text);
        doneButton = (Button) findViewById(R.id.button_done);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        removePasswordButton = (Button) findViewById(R.id.button_remove_password);
        forgetAnonymousButton = (Button) findViewById(R.id.button_forget_anonymous);
        brokerUrlField.setOnFocusChangeListener(this);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        removePasswordButton.setOnClickListener(this);
        forgetAnonymousButton.setOnClickListener(this);

        // Enter on key down in the account field behaves like tapping Done, validation included.
        // Other key events return false and pass through.
        userAccountField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    ViewServerEdit.this.onClick(doneButton);
                    return true;
                }
                return false;
            }
        });

        String url = brokerInfo.serverUrl;
        // The stored URL is shown in its UrlLabel label form. saveBroker and validateInput turn
        // the field text back into a broker URL with getBrokerUrl.
        UrlLabel label = new UrlLabel(url);
        label.updateLabel();
        brokerUrlField.setText(label.getLabel());
        brokerNicknameField.setText(brokerInfo.nickname);
        userAccountField.setText(brokerInfo.windowsUsername);

        // A zero timestamp means no cached client credential, so there is nothing to remove and
        // the button is hidden.
        if (brokerInfo.clientCredentialTimestamp == 0) {
            removePasswordButton.setVisibility(View.GONE);
        } else {
            removePasswordButton.setVisibility(View.VISIBLE);
        }

        errorTextView.setText("");

        // The anonymous account is read from the database by the stored URL, not from the intent
        // parcel. With no row or an empty account the button is hidden.
        BrokerInfo info = DatabaseAdapter.getBrokerInfo(this, "com_vmware_view_client_android_db_server_url", url);
        if (info != null && !TextUtils.isEmpty(info.anonymousAccount)) {
            forgetAnonymousButton.setVisibility(View.VISIBLE);
            forgetAnonymousButton.setText(getString(R.string.action_forget_anonymous_account,
                    info.anonymousAccount));
        } else {
            forgetAnonymousButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the form into the row whose URL equals the old one and returns true only when exactly
     * one row changed. A SQLException is logged and yields false, and the adapter is closed either
     * way.
     */
    private boolean saveBroker() {
        boolean result = false;
        String oldUrl = brokerInfo.serverUrl;
        String oldUserInfo = brokerInfo.windowsUsername;
        UrlLabel label = new UrlLabel(brokerUrlField.getText().toString());
        String newNickname = brokerNicknameField.getText().toString();
        // A blank nickname falls back to the URL's label, the same fallback validateInput checks.
        if (newNickname == null || newNickname.trim().length() == 0) {
            newNickname = label.getLabel();
        }
        String newUrl = label.getBrokerUrl();
        String newUserInfo = userAccountField.getText().toString();
        DatabaseAdapter adapter = DatabaseAdapter.getInstance(this);
        try {
            adapter.open();
            ContentValues cv = new ContentValues();
            cv.put("com_vmware_view_client_android_db_server_url", newUrl);
            cv.put("com_vmware_view_client_android_db_server_nickname", newNickname);
            // Account, secret and timestamp are rewritten unless the old account is non-null and
            // equal to the new text, so a null old account always clears the secret. Example: old
            // "alice", new "alice" keeps the cached credential; new "bob" drops it.
            if (!(oldUserInfo != null && oldUserInfo.equals(newUserInfo))) {
                cv.put("com_vmware_view_client_android_db_server_windows_username", newUserInfo);
                cv.putNull("com_vmware_view_client_android_db_server_secret");
                cv.put("com_vmware_view_client_android_db_server_client_credential_timestamp", 0);
            }
            // A new URL is a different server, so the trust value is reset and any cached secret
            // cleared even when the account is unchanged.
            if (!oldUrl.equals(newUrl)) {
                cv.put("com_vmware_view_client_android_db_server_trusted",
                        "com_vmware_view_client_android_not_trusted");
                cv.putNull("com_vmware_view_client_android_db_server_secret");
                cv.put("com_vmware_view_client_android_db_server_client_credential_timestamp", 0);
            }
            // The WHERE clause matches the old URL; validateInput has already refused a new URL
            // that another row uses.
            if (adapter.update("com_vmware_view_client_android_connection_servers_table", cv,
                    "com_vmware_view_client_android_db_server_url=?", new String[] {
                        oldUrl
                    }) == 1) {
                result = true;
            }
        } catch (SQLException e) {
            Logger.error("ViewServerEdit", "Failed to access database");
        } finally {
            adapter.close();
        }
        return result;
    }

    @Override
    protected void onResumeHook() {
        final Intent intent = getIntent();

        String savedServerUrl = intent
                .getStringExtra("com.vmware.view.client.android.brokerListPrompt.SavedBrokerUrl");
        if (savedServerUrl != null) {
            brokerUrlField.setText(savedServerUrl);
        }

        String savedNickname = intent
                    .getStringExtra("com.vmware.view.client.android.brokerListPrompt.SavedBrokerNickname");
        if (savedNickname != null) {
            brokerNicknameField.setText(savedNickname);
        }

        String savedUsername = intent
                .getStringExtra("com.vmware.view.client.android.brokerListPrompt.SavedBrokerUsername");
        if (savedUsername != null) {
            userAccountField.setText(savedUsername);
        }
    }

    @Override
    protected void onPauseHook() {
        final Intent intent = getIntent();

        intent.putExtra("com.vmware.view.client.android.brokerListPrompt.SavedBrokerUrl", brokerUrlField
                .getText().toString());
        intent.putExtra("com.vmware.view.client.android.brokerListPrompt.SavedBrokerNickname",
                    brokerNicknameField.getText().toString());
        intent.putExtra("com.vmware.view.client.android.brokerListPrompt.SavedBrokerUsername",
                userAccountField.getText().toString());
    }

    /**
     * Checks the form in order and stops at the first problem, showing its message. The order is:
     * empty URL text, a URL that UrlLabel cannot convert or URI.create rejects, no usable
     * nickname, then a URL or nickname already used by another row. Duplicate lookups run only for
     * values that differ from the entry being edited, so keeping either value never counts as a
     * duplicate.
     */
    protected boolean validateInput() {
        String oldUrl = brokerInfo.serverUrl;
        String newNickname = brokerNicknameField.getText().toString();
        String urlText = brokerUrlField.getText().toString();
        UrlLabel label = new UrlLabel(urlText);
        String newUrl = label.getBrokerUrl();

        if (urlText == null || urlText.length() == 0) {
            errorTextView.setText(R.string.broker_invalid_url_empty);
            return false;
        }

        boolean good = true;
        int errorMsg = 0;
        // The do/while(false) gives one exit: each failure sets its message and breaks out to the
        // shared display code below.
        do {
            if (newUrl == null) {
                errorMsg = R.string.broker_invalid_url_common;
                good = false;
                break;
            }

            try {
                URI.create(newUrl);
            } catch (IllegalArgumentException e) {
                errorMsg = R.string.broker_invalid_url_common;
                good = false;
                break;
            }

            if (newNickname == null || newNickname.trim().length() == 0) {
                newNickname = label.getLabel();
                if (newNickname == null) {
                    errorMsg = R.string.broker_invalid_nickname_common;
                    good = false;
                    break;
                }
            }

            if (!(newUrl.equals(oldUrl))) {
                if (DatabaseAdapter.getBrokerInfo(this, "com_vmware_view_client_android_db_server_url", newUrl) != null) {
                    errorMsg = R.string.broker_invalid_url_duplicate;
                    good = false;
                    break;
                }
            }

            // Example: renaming "Work" to "Home" fails when another row already has nickname
            // "Home". A blank field is compared using the URL's label instead.
            if (!(newNickname.equals(brokerInfo.nickname))) {
                if (DatabaseAdapter.getBrokerInfo(this, "com_vmware_view_client_android_db_server_nickname",
                        newNickname) != null) {
                    errorMsg = R.string.broker_invalid_nickname_duplicate;
                    good = false;
                    break;
                }
            }
        } while (false);

        if (errorMsg != 0) {
            errorTextView.setText(errorMsg);
        }
        return good;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button_cancel:
            break;
        case R.id.button_done:
        {
            if (!validateInput()) {
                return;
            }
            if (!saveBroker()) {
                errorTextView.setText(R.string.broker_update_failed);
                return;
            }
            UrlLabel label = new UrlLabel(brokerUrlField.getText().toString());
            // brokerInfo still holds the pre-save URL, so a difference here means the URL was
            // changed. The caller then receives code 4 with the old URL.
            if (!brokerInfo.serverUrl.equals(label.getBrokerUrl())) {
                setResult(4,
                        new Intent().putExtra("com.vmware.view.client.android.brokerListPrompt.BrokerUrl",
                        brokerInfo.serverUrl));
                finish();
                return;
            }
            break;
        }
        case R.id.button_forget_anonymous:
        {
            // Resets the suppress flag and clears the anonymous account for the stored URL at
            // once. The button is then disabled so it cannot be pressed again on this screen.
            DatabaseAdapter.setAnonymousDialogSuppress(this, brokerInfo.serverUrl, false);
            forgetAnonymousButton.setEnabled(false);
            DatabaseAdapter.clearAnonymousAccount(this, brokerInfo.serverUrl);
            return;
        }
        case R.id.button_remove_password:
        {
            // Deletes the cached credentials for the entry's URL immediately, without waiting for
            // Done.
            DatabaseAdapter.clearCredentials(this, brokerInfo.serverUrl);
            removePasswordButton.setEnabled(false);
            return;
        }
        default:
            return;
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        // setupViews reloads the layout and refills it from the intent's BrokerInfo and the
        // database, which would overwrite typed text. That is why the three values are captured
        // before it runs.
        super.onConfigurationChanged(conf);

        // Save the current fields.
        String url = brokerUrlField.getText().toString();
        String nick = brokerNicknameField.getText().toString();
        String account = userAccountField.getText().toString();

        setupViews();

        // Restore the current fields.
        brokerUrlField.setText(url);
        brokerNicknameField.setText(nick);
        userAccountField.setText(account);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setupViews();
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Shows the warning each time the URL field gains focus.
        if (view == brokerUrlField && focused) {
            Toast.makeText(this, R.string.broker_edit_warning, Toast.LENGTH_SHORT).show();
        }
    }
}
