/*
 * Asks for the old password and a new one entered twice, and returns a copy of the AuthInfo it was
 * started with once the two new entries match. initViews2 builds the form from the layout, reads
 * the AuthInfo extra and shows its error. It also wires Confirm, Cancel and the Enter key in the
 * confirm field to the handlers. The passwords themselves do not travel in the result intent:
 * submitPasswordChange puts them in CredentialStore slots for the caller to read.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

public class ChangeWindowsPasswordPrompt
      extends ServerInfoActivity
{

   /**
    * UI widgets
    */
   protected EditText   oldPasswordField;
   protected EditText   newPasswordField;
   protected EditText   newPasswordConfirmField;
   protected TextView   promptText;
   protected TextView   errorText;
   protected Button     confirmButton;
   protected Button     cancelButton;

   private InputMethodManager inputManager;

   /**
    * AuthInfo read from the starting intent in initViews2; on success a copy of it is returned,
    * not this object.
    */
   private AuthInfo authInfo;


   /**
    * Gets the password change information input by the user and instructs the user if the two
    * passwords are mis-matched.
    */
   private void submitPasswordChange()
   {
      // All three fields must be non-null; otherwise nothing happens and no message is shown.
      Editable oldPassword = oldPasswordField.getText();
      Editable newPassword = newPasswordField.getText();
      Editable newPasswordConfirm = newPasswordConfirmField.getText();
      if (oldPassword != null && newPassword != null && newPasswordConfirm != null) {
         if (CredentialStore.isEqual(newPassword, newPasswordConfirm)) {
            // Return a copy of the received AuthInfo object
            //
            Intent intent = new Intent();
            AuthInfo authInfo = new AuthInfo(this.authInfo);
            // Save the user-entered data in the credential store
            CredentialStore cs = CredentialStore.getInstance();
            cs.putText(0, newPassword);
            cs.putText(1, newPasswordConfirm);
            cs.putText(2, oldPassword);
            intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo);
            setResult(Activity.RESULT_OK, intent);
            oldPasswordField.requestFocus();
            inputManager.hideSoftInputFromWindow(oldPasswordField.getWindowToken(), 0);

            finish();
         } else {
            // Display error message about mismatched passwords and start over.
            //
            newPasswordField.setText("");
            newPasswordConfirmField.setText("");

            if (errorText != null) {
               errorText.setText(R.string.mismatch_password);
            }

         }
      }
   }

   /**
    * (re)initialize activity's subviews. Sets resource ID, identifies
    * elements of interest in the view, and attaches listeners to selected
    * elements.
    */
   private void initViews2()
   {

      Intent intent = getIntent();
      setContentView(R.layout.change_windows_password_prompt);
      // initViews is called after setContentView so the inherited setup works on views of this
      // layout.
      initViews();

      oldPasswordField = (EditText) findViewById(R.id.old_password);
      newPasswordField = (EditText) findViewById(R.id.new_password);
      newPasswordConfirmField = (EditText) findViewById(R.id.new_password_confirm);
      promptText = (TextView) findViewById(R.id.prompt_text);
      errorText = (TextView) findViewById(R.id.error_text);
      confirmButton = (Button) findViewById(R.id.button_confirm);
      cancelButton = (Button) findViewById(R.id.button_cancel);

      // If any widget is missing from the layout, the activity logs an error, ends with
      // RESULT_CANCELED and the original intent, and skips all further setup.
      if (oldPasswordField == null || newPasswordField == null
            || newPasswordConfirmField == null || errorText == null || promptText == null ||
            confirmButton == null || cancelButton == null) {
         Logger.error("ChangeWindowsPasswordPrompt", "Can't find resource");
         setResult(Activity.RESULT_CANCELED, getIntent());
         finish();
         return;
      }

      authInfo = (AuthInfo) intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
      updateSecurityIndicators(authInfo, false);
      // A non-null error in the received AuthInfo is shown in errorText when the form opens.
      String intentError = authInfo.error;
      if (intentError != null) {
         errorText.setText(intentError);
      }

      promptText.setText(R.string.change_windows_password_prompt);

      confirmButton.setOnClickListener(this);
      cancelButton.setOnClickListener(this);

      // Listen for the enter key to submit the change.
      newPasswordConfirmField.setOnKeyListener(new OnKeyListener() {

         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event)
         {
            // Enter on key-down submits from the confirm field; the event is consumed so the field
            // does not act on it as well.
            if (((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))) {
               submitPasswordChange();
               return true;
            }
            return false;
         }
      });

      inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
   }

   /**
    * Process button clicks received by the activity. It currently recognizes
    * button clicks for: Confirm, Cancel.
    */
   @Override
   public void onClick(View v)
   {
      // The parent's click handling runs first for every view. Then Cancel returns RESULT_CANCELED
      // with the starting intent and Confirm validates the passwords.
      super.onClick(v);
      switch (v.getId()) {
         case R.id.button_cancel:
            setResult(Activity.RESULT_CANCELED, getIntent());
            oldPasswordField.requestFocus();
            inputManager.hideSoftInputFromWindow(oldPasswordField.getWindowToken(), 0);
            finish();
            break;
         case R.id.button_confirm:
            submitPasswordChange();
            break;
         default:
            break;
      }
   }

   /**
    * Capture any user-entered info from the UI before letting a configuration
    * change reconstruct the activity, and restore the info after the
    * re-creation is complete
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      // The text is captured as plain strings before initViews2 inflates a fresh layout, then
      // written back into the new fields.
      String oldPassword = oldPasswordField.getText().toString();
      String newPassword = newPasswordField.getText().toString();
      String newPasswordConfirm = newPasswordConfirmField.getText().toString();
      initViews2();
      oldPasswordField.setText(oldPassword);
      newPasswordField.setText(newPassword);
      newPasswordConfirmField.setText(newPasswordConfirm);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      initViews2();
   }
}
