/*
 * Collects a new smart-card PIN twice and, for action type 2, first checks the card's current PIN.
 * onCreate and onConfigurationChanged both call initPinViews, which inflates the layout, binds the
 * fields and reads the action type and card from the launching intent. The confirm button and the
 * Enter key on the confirmation field both call submitPin. submitPin validates the input and
 * encrypts the new PIN with CryptoHelper, then either saves it through SmartcardManager (type 2)
 * or passes it on to CertificateImportPrompt.
 */
package com.vmware.view.client.android.derivedcredentials;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.task.CryptoHelper;
import smartcard2.VirtualSmartCard;

import com.vmware.view.client.android.CredentialStore;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.ServerInfoActivity;
import com.vmware.view.client.android.util.Utility;

public class PinCodeInputPrompt extends ServerInfoActivity
{
   private EditText                    oldPinEdit;
   private EditText                    newPinEdit;
   private EditText                    confirmPinEdit;
   private TextView                    promptText;
   private TextView                    errorText;
   private Button                      confirmButton;
   private InputMethodManager          inputMethodManager;
   /**
    * 1, the intent default, hides the old-PIN field; 2 shows it and checks it before the reset.
    */
   private int                         actionType;
   /**
    * Set only when actionType is 2, from the serialized card in the intent.
    */
   private VirtualSmartCard            virtualSmartcard;
   private SmartcardManager            smartcardManager;

   /**
    * Checks run in order and stop at the first failure, each showing its own error text: the old
    * PIN (type 2 only), the length of both entries, their alphanumeric content, then whether the
    * two entries are equal.
    */
   private void submitPin()
   {
      // Action type 2 resets the PIN, so the old PIN has to be checked first
      if (2 == actionType)
      {
         String oldPin = oldPinEdit.getText().toString();
         if (TextUtils.isEmpty(oldPin)
               || !CryptoHelper.isPinMatch(oldPin, virtualSmartcard.getManufacturer()))
         {
            errorText.setText(R.string.vsc_old_pin_mismatch);
            oldPinEdit.setText("");
            // The failed count is raised on this card and persisted, so it survives closing the
            // screen. Example: with the limit of 5, a counter of 4 becomes 5 here and the card is
            // deleted.
            virtualSmartcard.incrementCounter();
            int failedCount = virtualSmartcard.getCounter();
            smartcardManager.setPinFailedCount(virtualSmartcard, failedCount);
            if (failedCount >= smartcardManager.getMaxPinRetryCount())
            {
               smartcardManager.removeCard(virtualSmartcard);
               // Result code 5000 is set only on this removal path, and the keyboard is hidden
               // before finish.
               setResult(5000);
               ((InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE))
                     .hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);
               finish();
            }
            return;
         }
      }

      Editable newPinEditable = newPinEdit.getText();
      Editable newPinConfirmEditable = confirmPinEdit.getText();
      String newPin = newPinEditable.toString();
      String newPinConfirm = newPinConfirmEditable.toString();
      if (!Utility.isValidPinLength(newPin)
            || !Utility.isValidPinLength(newPinConfirm))
      {
         // Both new-PIN fields are cleared on every validation failure, so the user retypes both.
         newPinEdit.setText("");
         confirmPinEdit.setText("");
         errorText.setText(R.string.vsc_pin_length_invalid);
         return;
      }
      if (!Utility.isAlphanumeric(newPin)
            || !Utility.isAlphanumeric(newPinConfirm))
      {
         newPinEdit.setText("");
         confirmPinEdit.setText("");
         errorText.setText(R.string.vsc_pin_content_invalid);
         return;
      }
      if (!CredentialStore.isEqual(newPinEditable, newPinConfirmEditable))
      {
         newPinEdit.setText("");
         confirmPinEdit.setText("");
         errorText.setText(R.string.mismatch_pin);
         return;
      }
      Intent resultData = new Intent();
      // The result carries the PIN encrypted with CryptoHelper.getSecret(), never the typed text.
      resultData.putExtra("SMART_CARD_PIN_CODE_KEY", CryptoHelper.encrypt(newPin, CryptoHelper.getSecret()));
      setResult(RESULT_OK, resultData);
      newPinEdit.requestFocus();
      final IBinder windowToken = newPinEdit.getWindowToken();
      inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
      if (2 == actionType)
      {
         // Type 2 saves the new encrypted PIN directly. setResult(int) then replaces RESULT_OK and
         // clears the result data, so the caller gets 5001 with no PIN extra.
         SmartcardManager.getInstance(PinCodeInputPrompt.this).updatePin(virtualSmartcard, CryptoHelper.encrypt(newPin, CryptoHelper.getSecret()));
         setResult(5001);
      }
      else
      {
         // Other types reuse this Intent, which already holds the encrypted PIN, to start
         // CertificateImportPrompt. RESULT_OK with the same data stays this screen's result.
         resultData.setClass(PinCodeInputPrompt.this, CertificateImportPrompt.class);
         resultData.putExtra("com.vmware.view.client.android.SetParentActivity", false);
         startActivity(resultData);
      }
      finish();
   }

   @Override
   public void onClick(View view)
   {
      super.onClick(view);
      if (view.getId() == R.id.button_confirm)
      {
         submitPin();
      }
   }

   /**
    * initPinViews reloads the layout, which drops typed text. The three fields are read before it
    * runs and written back afterwards. The action type is read again from the intent at the same
    * time.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      String oldPin = oldPinEdit.getText().toString();
      String newPin = newPinEdit.getText().toString();
      String newPinConfirm = confirmPinEdit.getText().toString();
      initPinViews();
      oldPinEdit.setText(oldPin);
      newPinEdit.setText(newPin);
      confirmPinEdit.setText(newPinConfirm);
   }

   @Override
   protected void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);
      initPinViews();
      getToolbar();
      smartcardManager = SmartcardManager.getInstance(getApplicationContext());
      inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
   }

   private void initPinViews()
   {
      setContentView(R.layout.pin_code_input_prompt);
      oldPinEdit = (EditText) findViewById(R.id.old_pin_code);
      newPinEdit = (EditText) findViewById(R.id.new_pin_code);
      confirmPinEdit = (EditText) findViewById(R.id.new_pin_code_confirm);
      promptText = (TextView) findViewById(R.id.prompt_text);
      errorText = (TextView) findViewById(R.id.error_text);
      confirmButton = (Button) findViewById(R.id.button_confirm);

      Intent intent = getIntent();
      // A value other than 1 or 2 leaves the prompt, old-PIN visibility and button label as the
      // layout defines them, and submitPin treats it like type 1.
      actionType = intent.getIntExtra("EXTRA_ACTION_TYPE", 1);
      if (1 == actionType)
      {
         promptText.setText(R.string.vsc_pin_code_input);
         oldPinEdit.setVisibility(TextView.GONE);
         confirmButton.setText(R.string.vsc_enter_pin_action_done);
      }
      else if (2 == actionType)
      {
         promptText.setText(R.string.vsc_reset_pin_code);
         virtualSmartcard = (VirtualSmartCard) intent.getSerializableExtra("EXTRA_VIRTUAL_SMARTCARD");
         oldPinEdit.setVisibility(TextView.VISIBLE);
         confirmButton.setText(R.string.action_done);
      }

      confirmButton.setOnClickListener(this);
      // Only the key-down Enter press submits and is consumed; key-up and other keys fall through
      // to default handling.
      confirmPinEdit.setOnKeyListener(new View.OnKeyListener()
      {
         @Override
         public boolean onKey(View view, int keyCode, KeyEvent event)
         {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                  && keyCode == KeyEvent.KEYCODE_ENTER)
            {
               submitPin();
               return true;
            }
            return false;
         }
      });
   }
}
