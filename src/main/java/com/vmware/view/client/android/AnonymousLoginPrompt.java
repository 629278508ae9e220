/*
 * Shows a spinner of the anonymous accounts passed in an AuthInfo extra and returns the chosen
 * account to the caller as a copied AuthInfo with RESULT_OK. The initial choice is the account
 * named in an extra, else the broker's default, else the first in the list, and the default entry
 * is shown with an extra label. A checkbox sets whether the prompt is suppressed for this broker
 * next time, but when the screen is opened from a URL it is hidden and nothing is saved. On
 * configuration change the layout is rebuilt and the user's selection and checkbox state are
 * restored.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

import java.util.Arrays;

/**
 * Lets the user pick an anonymous account to log in with
 *
 */
public class AnonymousLoginPrompt
   extends ServerInfoActivity
{
    private final String tag = "AnonymousLoginPrompt";
    private Button connectButton;
    private boolean useAccountChecked;
    private CheckBox useAccountCheckBox;
    private Spinner accountSpinner;
    /**
     * These are static, so they are shared by every instance and refilled each time setupViews
     * runs.
     */
    private static String [] anonymousAccounts;
    private static String defaultAccountLabel;
    private AuthInfo authInfo;
    private String selectedAccount;
    private boolean fromUrl;

    /**
     * Works on a copy, so the AuthInfo received from the intent is left as it was.
     */
    private void returnAuthResult()
    {
        Intent intent = new Intent();
        AuthInfo authInfoReturn = new AuthInfo(authInfo);

        // Anonymous user selected
        authInfoReturn.anonymousAccount = selectedAccount;

        intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo",
                        authInfoReturn);
        setResult(Activity.RESULT_OK, intent);

        // Stores the checkbox value for this broker, whether the box is checked or not.
        if (!fromUrl) {
            // The "don't ask me" choice is not saved when launched from a URL
            DatabaseAdapter.setAnonymousDialogSuppress(this, authInfoReturn.brokerUrl, useAccountChecked);
        }

        finish();
    }

    private void setupViews()
    {
        setContentView(R.layout.anonymous_login_prompt);
        initViews();

        getToolbar();

        Intent intent = getIntent();
        accountSpinner = (Spinner) findViewById(R.id.user_account_list);
        connectButton = (Button) findViewById(R.id.button_connect);
        useAccountCheckBox = (CheckBox) findViewById(R.id.check_use_account);
        if (accountSpinner != null && connectButton != null && useAccountCheckBox != null) {
            defaultAccountLabel = getString(R.string.anonymous_login_default);
            // Assumes the intent carries this extra; a missing one makes the next line throw.
            authInfo = (AuthInfo)intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
            anonymousAccounts = authInfo.anonymousAccounts;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, anonymousAccounts){
                // Appends the default label to the default account

                View markDefault(View view, int position) {
                    // Matching is by equals, so only the exact default account name gets the label
                    // appended.
                    if (getItem(position).equals(authInfo.anonymousDefaultAccount)){
                        TextView v = (TextView)view;
                        v.setText(getItem(position) + defaultAccountLabel);
                    }
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return markDefault(super.getDropDownView(position, convertView, parent), position);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return markDefault(super.getView(position, convertView, parent), position);
                }
            };
        
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(adapter);
        
            fromUrl = intent.getBooleanExtra("EXTRA_FROM_URL", false);
            if (fromUrl) {
                /**
                 * In the case of broker url launching, we don't show the "don't ask me check box" check box.
                 * So disable it here.
                 * */
                useAccountCheckBox.setVisibility(View.GONE);
            }
            // Use the passed account name, falling back to the default account
            String passedAnonymousAccount = intent.getStringExtra("EXTRA_ANONYMOUS_ACCOUNT");
            if (passedAnonymousAccount == null) {
                passedAnonymousAccount = authInfo.anonymousDefaultAccount;
            }
            // indexOf gives -1 when the name is missing, and then no selection is set here.
            int pos = Arrays.asList(anonymousAccounts).indexOf(passedAnonymousAccount);
        
            if (pos >= 0) {
                accountSpinner.setSelection(pos);
                selectedAccount = passedAnonymousAccount;
            }
            // Falls back to the first account when neither the passed nor the default name is in
            // the list.
            if ( anonymousAccounts != null && anonymousAccounts.length > 0 && selectedAccount == null) {
                selectedAccount = anonymousAccounts[0];
            }

            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override 
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    selectedAccount = parent.getItemAtPosition(pos).toString();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no selection, the connect button returns a null account.
                    selectedAccount = null;
                }
            });

        
        
            connectButton.setOnClickListener(this);
            connectButton.setFocusable(true);
            connectButton.setFocusableInTouchMode(true); 
            connectButton.requestFocus();
        } else {
            Logger.error(tag, "Failed to look up resource");
            // Cancels with the launch intent as the result data when any of the three views is
            // missing from the layout.
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Handles clicks events on the checkbox.
     *
     * @param view
     */
    public void onCheckboxClicked(View view)
    {
        // Only records the value; it is written to the database when connect is pressed.
        useAccountChecked = ((CheckBox)view).isChecked();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.button_connect)
        {
            returnAuthResult();
        }
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);

        // Captured before setupViews, which can overwrite selectedAccount with the passed or
        // default account.
        String saveAccount = String.valueOf(selectedAccount);
        setupViews();
        int pos = Arrays.asList(anonymousAccounts).indexOf(saveAccount);
        if (pos >= 0) {
            accountSpinner.setSelection(pos);
        }
        // Re-inflating the layout makes a new, unchecked box, so the remembered state is put back.
        useAccountCheckBox.setChecked(useAccountChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupViews();
    }
}
