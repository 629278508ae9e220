/*
 * Asks the user to enter and confirm a new SecurID PIN. setupViews reads AuthInfo from the intent,
 * shows its error and label, and may prefill the PIN field from the supplied secret, locking it
 * when the request is read-only. The confirm button and Enter in the confirm field both call
 * submitPin. When the two entries match, it puts the secret and both entries in the shared
 * CredentialStore and returns a copy of AuthInfo with RESULT_OK. Cancel returns RESULT_CANCELED,
 * and on a configuration change the views are rebuilt with the typed text carried over.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

import java.nio.CharBuffer;

public class SecurIDChangePinPrompt extends ServerInfoActivity {
    private AuthInfo authInfo;
    protected EditText pinEdit;
    protected EditText confirmPinEdit;
    protected TextView promptText;
    protected TextView hintText;
    protected TextView errorText;
    protected Button confirmButton;
    protected Button cancelButton;
    private InputMethodManager im;

    /**
     * Empty entries and mismatches clear only the confirm field and show an error. The first entry
     * is kept so the user retypes just the confirmation.
     */
    private void submitPin() {
        Editable pin = pinEdit.getText();
        Editable confirmedPin = confirmPinEdit.getText();
        if (pin == null || pin.length() <= 0 ||
            confirmedPin == null || confirmedPin.length() <= 0) {
            confirmPinEdit.setText("");
            errorText.setText(R.string.invalid_pin);
        } else if (CredentialStore.isEqual(pin, confirmedPin)) {
            Intent intent = new Intent();
            AuthInfo authInfo = new AuthInfo(this.authInfo);

            CredentialStore store = CredentialStore.getInstance();

            // The PIN goes into CredentialStore slots 0 and 1, and the secret into slot 2; the
            // result intent carries only the AuthInfo copy.
            store.putBytes(2, authInfo.secret);
            store.putText(0, pin);
            store.putText(1, confirmedPin);

            intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);
            setResult(RESULT_OK, intent);
            pinEdit.requestFocus();
            // Hides the keyboard before finishing.
            im.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
            finish();
        } else {
            confirmPinEdit.setText("");
            errorText.setText(R.string.mismatch_pin);
        }
    }

    private void setupViews() {
        Intent intent = getIntent();
        setContentView(R.layout.securid_change_pin_prompt);
        getToolbar();

        initViews();

        pinEdit = (EditText) findViewById(R.id.securid_pin);
        confirmPinEdit = (EditText) findViewById(R.id.securid_confirm_pin);
        promptText = (TextView) findViewById(R.id.securid_text);
        hintText = (TextView) findViewById(R.id.securid_hint);
        errorText = (TextView) findViewById(R.id.error_text);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        if (pinEdit == null || confirmPinEdit == null || promptText == null ||
            hintText == null || errorText == null || confirmButton == null || cancelButton == null) {
            Logger.error("SecurIDChangePinPrompt", "Can't find resource");
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        // Needs the AuthInfo extra to be present, because its fields are read directly below.
        authInfo = (AuthInfo) intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");

        updateSecurityIndicators(authInfo, false);

        if (authInfo.error != null) {
            errorText.setText(authInfo.error);
        }
        if (authInfo.label != null) {
            hintText.setText(authInfo.label);
        }
        promptText.setText(R.string.securid_change_pin_prompt);
        // Read-only with a secret: the secret is shown, editing is locked, and focus goes to the
        // confirm field. Read-only without a secret only logs a warning and leaves the field
        // editable.
        if (authInfo.readOnly) {
            if (authInfo.secret != null) {
                pinEdit.setText(CharBuffer.wrap(CredentialStore.toChars(authInfo.secret)));
                // Replaces the field's transformation, so the prefilled PIN characters are shown
                // as they are.
                pinEdit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                pinEdit.setEnabled(false);
                confirmPinEdit.requestFocus();
            } else {
                Logger.warn("SecurIDChangePinPrompt", "Ignore incorrect instructions");
            }
        } else {
            if (authInfo.error != null) {
                // When there is an error the supplied secret is dropped from this.authInfo, so
                // nothing is prefilled and the user types a fresh PIN.
                authInfo.secret = null;
            }
            if (authInfo.secret != null) {
                pinEdit.setText(CharBuffer.wrap(CredentialStore.toChars(authInfo.secret)));
                pinEdit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            }
        }

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        confirmPinEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed to submit; every other key event passes
                // through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        submitPin();
                        return true;

                    default:
                        break;
                    }
                }
                return false;
            }
        });
        im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
        case R.id.button_cancel:
            setResult(RESULT_CANCELED, getIntent());
            pinEdit.requestFocus();
            im.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
            finish();
            break;

        case R.id.button_confirm:
            submitPin();
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /*
         * The views are rebuilt below, so keep the entered text
         * in temporary variables.
         */
        String pin, confirmedPin;

        pin= pinEdit.getText().toString();
        confirmedPin = confirmPinEdit.getText().toString();

        // setupViews would put back the intent's prefill, so the typed text saved above is
        // restored afterwards and replaces it.
        setupViews();

        pinEdit.setText(pin);
        confirmPinEdit.setText(confirmedPin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }
}
