/*
 * A dialog preference that edits TLS settings: protocol versions, cipher option and TLS 1.3 suite
 * strings, signature algorithms, supported groups, certificate revocation mode and FIPS mode.
 * onCreateDialogView fills the widgets from shared preferences and SharedPreferencesUtil. It
 * attaches the checkbox listeners last, so the initial setChecked calls do not run the handlers.
 * The onCheckedChanged handlers then keep the widgets in step, for example by rejecting protocol
 * combinations that leave a gap or by swapping default cipher strings when FIPS is toggled. A
 * positive click writes every value both to preferences and to the Ssl runtime setters, and a FIPS
 * change ends the process after the user confirms.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

public class SslAdvancedOptionsPreference extends DialogPreference
      implements CheckBox.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
   private CheckBox useDefaultCipher;
   private SharedPreferences preferences;
   private EditText cipherOptions;
   private EditText cipherSuites;
   private EditText signatureAlgorithms;
   private EditText supportedGroups;
   /**
    * Read-only copy of the default cipher option string, shown in place of cipherOptions while the
    * default option is checked; cipherSuitesMask does the same for cipherSuites.
    */
   private TextView cipherOptionsMask;
   private TextView cipherSuitesMask;
   private TextView protocolsPrompt;
   private TextView versionAlert;
   private RadioButton strictRevocationRadio;
   private RadioButton normalRevocationRadio;
   private RadioButton ignoreRevocationRadio;
   /**
    * Same encoding as SharedPreferencesUtil's revocation mode: 0 ignore, 1 normal, 2 strict.
    */
   private int revocationMode;
   private CheckBox tlsv11Check;
   private CheckBox tlsv12Check;
   private CheckBox tlsv13Check;
   private CheckBox fipsModeCheck;
   private InputMethodManager inputMethodManager;

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      int checkId = buttonView.getId();
      switch (checkId) {

         // FIPS on forces TLS 1.1 off and locks it, checks 1.2, clears 1.3, and moves an "ignore"
         // revocation choice to "normal" because ignore is not allowed. Cipher strings are swapped
         // only when they equal the non-FIPS default exactly, so a string the user edited is kept
         // as typed.
         case R.id.enable_fips_mode:
            if (isChecked) {
               tlsv11Check.setChecked(false);
               tlsv11Check.setEnabled(false);
               tlsv12Check.setChecked(true);
               tlsv12Check.setEnabled(true);
               tlsv13Check.setChecked(false);
               tlsv13Check.setEnabled(true);
               if (ignoreRevocationRadio.isChecked()) {
                  normalRevocationRadio.setChecked(true);
               }
               ignoreRevocationRadio.setEnabled(false);
               String originCipherString = "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES";
               String fipsCipherString = "!aNULL:ECDHE+AES";
               if (cipherOptions.getText().toString().equals(originCipherString)) {
                  cipherOptions.setText(fipsCipherString);
               }
               String originCipherSuitesString = "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256";
               String fipsCipherSuitesString = "TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256";
               if (cipherSuites.getText().toString().equals(originCipherSuitesString)) {
                  cipherSuites.setText(fipsCipherSuitesString);
               }
            } else {
               // Turning FIPS off undoes the restrictions. It also shows again the widgets that
               // onCreateDialogView hides when FIPS was already on, and swaps the FIPS default
               // strings back only when they are unchanged.
               tlsv11Check.setEnabled(true);
               tlsv12Check.setEnabled(true);
               tlsv13Check.setEnabled(true);
               protocolsPrompt.setVisibility(View.VISIBLE);
               tlsv11Check.setVisibility(View.VISIBLE);
               tlsv12Check.setVisibility(View.VISIBLE);
               tlsv13Check.setVisibility(View.VISIBLE);
               ignoreRevocationRadio.setEnabled(true);
               ignoreRevocationRadio.setVisibility(View.VISIBLE);
               String originCipherString = "!aNULL:ECDHE+AES";
               String fipsCipherString = "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES";
               if (cipherOptions.getText().toString().equals(originCipherString)) {
                  cipherOptions.setText(fipsCipherString);
               }
               String originCipherSuitesString = "TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256";
               String fipsCipherSuitesString = "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256";
               if (cipherSuites.getText().toString().equals(originCipherSuitesString)) {
                  cipherSuites.setText(fipsCipherSuitesString);
               }
            }
            break;
         case R.id.enable_tlsv11:
            // The cipher option string applies to TLS 1.1 and 1.2, so it is toggled here only when
            // 1.2 is off; if 1.2 is on, it stays enabled.
            if (!tlsv12Check.isChecked()) {
               cipherOptions.setEnabled(isChecked);
            }
            // 1.1 on, 1.2 off and 1.3 on is rejected. Example: with 1.2 off and 1.3 on, checking
            // 1.1 first enables cipherOptions. setChecked(false) then re-enters this case with
            // isChecked false, which disables cipherOptions again and shows the alert.
            if (!tlsv12Check.isChecked() && tlsv13Check.isChecked()) {
               tlsv11Check.setChecked(false);
               versionAlert.setVisibility(View.VISIBLE);
            }
            else {
               versionAlert.setVisibility(View.GONE);
            }
            break;
         case R.id.enable_tlsv12:
            if (!tlsv11Check.isChecked()) {
               cipherOptions.setEnabled(isChecked);
            }
            // With 1.1 and 1.3 both on, 1.2 is forced back to checked so no version is skipped,
            // and the alert is shown.
            if (tlsv11Check.isChecked() && tlsv13Check.isChecked()) {
                tlsv12Check.setChecked(true);
                versionAlert.setVisibility(View.VISIBLE);
            }
            else {
                versionAlert.setVisibility(View.GONE);
            }
            break;
         case R.id.enable_tlsv13:
            // The suite string applies only to TLS 1.3, so its edit field follows this box
            // directly.
            cipherSuites.setEnabled(isChecked);
            // Checking 1.3 while 1.1 is on and 1.2 is off would leave a gap, so 1.3 is unchecked
            // again.
            if (tlsv11Check.isChecked() && !tlsv12Check.isChecked()) {
               tlsv13Check.setChecked(false);
               versionAlert.setVisibility(View.VISIBLE);
            }
            else {
               versionAlert.setVisibility(View.GONE);
            }
            break;
         case R.id.cipher_options_set_to_default:
            // Checking "use default" locks the advanced fields and resets them; unchecking unlocks
            // them with their current values.
            setAdvancedOptionsEnabled(!isChecked);
            break;
      }
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      // 0 = ignore, 1 = normal, 2 = strict
      switch (checkedId) {
         case R.id.ignore_certificate_revocation_check:
            revocationMode = 0;
            break;
         case R.id.normal_certificate_revocation_check:
            revocationMode = 1;
            break;
         case R.id.strict_certificate_revocation_check:
            revocationMode = 2;
            break;
      }
   }

   public SslAdvancedOptionsPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Called by onCreateDialogView and whenever the default-option box changes. When the checkbox
    * listeners are attached, the setChecked calls below also run onCheckedChanged; for example,
    * clearing fipsModeCheck runs the FIPS-off branch.
    */
   private void setAdvancedOptionsEnabled(boolean enable) {
      if(enable){
         cipherOptions.setVisibility(View.VISIBLE);
         cipherOptionsMask.setVisibility(View.GONE);
         cipherSuites.setVisibility(View.VISIBLE);
         cipherSuitesMask.setVisibility(View.GONE);
         strictRevocationRadio.setEnabled(true);
         normalRevocationRadio.setEnabled(true);
         ignoreRevocationRadio.setEnabled(true);
         fipsModeCheck.setEnabled(true);
         signatureAlgorithms.setEnabled(true);
         supportedGroups.setEnabled(true);
         tlsv11Check.setEnabled(true);
         tlsv12Check.setEnabled(true);
         tlsv13Check.setEnabled(true);
         // After unlocking, each cipher field is editable only when a protocol that uses it is
         // checked.
         cipherOptions.setEnabled(tlsv11Check.isChecked() || tlsv12Check.isChecked());
         cipherSuites.setEnabled(tlsv13Check.isChecked());
      } else {
         // FIPS is cleared first, and the defaults are then set: 1.1 off, 1.2 and 1.3 on,
         // revocation "ignore" (the group listener sets revocationMode to 0), empty signature
         // algorithms and groups, and the default strings. The masks are shown instead of the edit
         // fields.
         fipsModeCheck.setChecked(false);
         fipsModeCheck.setEnabled(false);
         tlsv11Check.setChecked(false);
         tlsv12Check.setChecked(true);
         tlsv13Check.setChecked(true);
         tlsv11Check.setEnabled(false);
         tlsv12Check.setEnabled(false);
         tlsv13Check.setEnabled(false);
         protocolsPrompt.setVisibility(View.VISIBLE);
         ignoreRevocationRadio.setChecked(true);
         ignoreRevocationRadio.setVisibility(View.VISIBLE);
         ignoreRevocationRadio.setEnabled(false);
         normalRevocationRadio.setEnabled(false);
         strictRevocationRadio.setEnabled(false);
         signatureAlgorithms.setText("");
         signatureAlgorithms.setEnabled(false);
         supportedGroups.setText("");
         supportedGroups.setEnabled(false);
         String defaultCipherOptionString = "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES";
         cipherOptions.setText(defaultCipherOptionString);
         cipherOptionsMask.setText(defaultCipherOptionString);
         cipherOptions.setVisibility(View.GONE);
         cipherOptionsMask.setVisibility(View.VISIBLE);
         String defaultCipherSuitesString = "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256";
         cipherSuites.setText(defaultCipherSuitesString);
         cipherSuitesMask.setText(defaultCipherSuitesString);
         cipherSuites.setVisibility(View.GONE);
         cipherSuitesMask.setVisibility(View.VISIBLE);
      }
       // Runs in both branches, so the protocol widgets hidden for a saved FIPS state become
       // visible again.
       protocolsPrompt.setVisibility(View.VISIBLE);
       tlsv11Check.setVisibility(View.VISIBLE);
       tlsv12Check.setVisibility(View.VISIBLE);
       tlsv13Check.setVisibility(View.VISIBLE);
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      super.onClick(dialog, which);
      // Only the positive button saves anything; the keyboard is hidden below for every button.
      if (DialogInterface.BUTTON_POSITIVE == which) {
         boolean fipsState = fipsModeCheck.isChecked();
         String signatureAlgorithmsContent = signatureAlgorithms.getText().toString();
         String supportedGroupsContent = supportedGroups.getText().toString();
         String cipherString = cipherOptions.getText().toString();
         String cipherSuitesString = cipherSuites.getText().toString();
         SharedPreferences.Editor editor = preferences.edit();
         // In FIPS mode the security mode is forced to full verification and TLS 1.1 is saved as
         // off whatever the checkbox shows.
         if (fipsState) {
            Utility.getAppSharedPreferences(getContext()).edit().putInt("Ssl.SecurityMode",
                    Ssl.VERIFICATION_MODE_FULL).apply();
            editor.putBoolean("Ssl.EnableTLSv11", false);
            editor.putBoolean("Ssl.EnableTLSv12", tlsv12Check.isChecked());
            editor.putBoolean("Ssl.EnableTLSv13", tlsv13Check.isChecked());
         }
         else {
            editor.putBoolean("Ssl.EnableTLSv11", tlsv11Check.isChecked());
            editor.putBoolean("Ssl.EnableTLSv12", tlsv12Check.isChecked());
            editor.putBoolean("Ssl.EnableTLSv13", tlsv13Check.isChecked());
         }
         // The editor fills preferences that onCreateDialogView reads back. The Ssl setters apply
         // the same values to the running client, so both must be updated to stay in agreement.
         editor.putBoolean("Ssl.UseDefaultCipherOption", useDefaultCipher.isChecked());
         Ssl.setEnableTLSv11(tlsv11Check.isChecked());
         Ssl.setEnableTLSv12(tlsv12Check.isChecked());
         Ssl.setEnableTLSv13(tlsv13Check.isChecked());
         SharedPreferencesUtil.setCertificateRevocationCheck(revocationMode);
         editor.putString("Ssl.CipherOption", cipherString);
         editor.putString("Ssl.CipherSuitesOption", cipherSuitesString);
         editor.apply();
         Ssl.setCipherControlString(cipherString);
         Ssl.setCipherControlSuites(cipherSuitesString);
         Ssl.setSignatureAlgorithms(signatureAlgorithmsContent);
         Ssl.setSupportedGroups(supportedGroupsContent);
         SharedPreferencesUtil.setSignatureAlgorithms(signatureAlgorithmsContent);
         SharedPreferencesUtil.setSupportedGroups(supportedGroupsContent);
         SharedPreferencesUtil.setCachedMap(null);

         // Compared with the stored FIPS state, so the mode update and restart dialog happen only
         // when the choice actually changes.
         if (fipsState != SharedPreferencesUtil.isFipsModeEnabled()) {
            SharedPreferencesUtil.setFipsModeEnabled(fipsState);
            Ssl.updateFipsMode(fipsState);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.dialog_change_fips_mode_title);
            if (fipsState) {
               builder.setMessage(R.string.dialog_change_fips_mode_on_message);
            } else {
               builder.setMessage(R.string.dialog_change_fips_mode_off_message);
            }
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Terminate the client once the user confirms.
                  System.exit(0);
               }
            });
            builder.show();
         }
      }
      // Close soft keyboard
      inputMethodManager.hideSoftInputFromWindow(cipherOptions.getWindowToken(), 0);
   }

   @Override
   protected View onCreateDialogView() {
      // The layout's root is a ScrollView; if inflation yields null, no widgets are set up.
      ScrollView advancedOptionsView = (ScrollView) ((LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.advanced_options,
            null, false);

      inputMethodManager = ((InputMethodManager) getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE));

      if (advancedOptionsView == null) {
         return null;
      } else {
         preferences = Utility.getAppSharedPreferences(getContext());
         protocolsPrompt = (TextView) advancedOptionsView.findViewById(R.id.ssl_protocols_prompt);
         versionAlert = (TextView) advancedOptionsView.findViewById(R.id.ssl_version_alert);
         versionAlert.setTextColor(Color.RED);
         versionAlert.setVisibility(View.GONE);
         tlsv11Check = (CheckBox) advancedOptionsView.findViewById(R.id.enable_tlsv11);
         tlsv12Check = (CheckBox) advancedOptionsView.findViewById(R.id.enable_tlsv12);
         tlsv13Check = (CheckBox) advancedOptionsView.findViewById(R.id.enable_tlsv13);
         tlsv11Check.setChecked(preferences.getBoolean("Ssl.EnableTLSv11", false));
         tlsv12Check.setChecked(preferences.getBoolean("Ssl.EnableTLSv12", true));
         // A saved 1.1-on, 1.2-off state forces 1.3 off, the same rule the TLS 1.3 handler
         // enforces.
         if (tlsv11Check.isChecked() && !tlsv12Check.isChecked()) {
            tlsv13Check.setChecked(false);
         } else {
            tlsv13Check.setChecked(preferences.getBoolean("Ssl.EnableTLSv13", true));
         }
         boolean prevFipsEnabled = SharedPreferencesUtil.isFipsModeEnabled();
         fipsModeCheck = (CheckBox) advancedOptionsView.findViewById(R.id.enable_fips_mode);
         fipsModeCheck.setChecked(prevFipsEnabled);
         // On x86 or Chrome OS the FIPS box is hidden, but its saved state is still loaded and
         // saved again on OK.
         if (Utility.isX86Cpu() || Utility.isChromeOs()) {
            fipsModeCheck.setVisibility(View.GONE);
         }
         cipherOptions = (EditText) advancedOptionsView.findViewById(R.id.cipher_options);
         cipherOptionsMask = (TextView) advancedOptionsView.findViewById(R.id.cipher_options_mask);
         cipherSuites = (EditText) advancedOptionsView.findViewById(R.id.cipher_suites);
         cipherSuitesMask = (TextView) advancedOptionsView.findViewById(R.id.cipher_suites_mask);
         signatureAlgorithms = (EditText) advancedOptionsView.findViewById(R.id.signature_algorithms_options);
         signatureAlgorithms.setText(SharedPreferencesUtil.getSignatureAlgorithms());
         supportedGroups = (EditText) advancedOptionsView.findViewById(R.id.supported_groups_options);
         supportedGroups.setText(SharedPreferencesUtil.getSupportedGroups());
         final RadioGroup revocationGroup = (RadioGroup) advancedOptionsView.findViewById(R.id.certificate_revocation_group);
         // Attached before the radios are checked, so the initial check also goes through
         // onCheckedChanged and sets revocationMode to the stored value.
         revocationGroup.setOnCheckedChangeListener(this);
         normalRevocationRadio = (RadioButton) advancedOptionsView.findViewById(R.id.normal_certificate_revocation_check);
         strictRevocationRadio = (RadioButton) advancedOptionsView.findViewById(R.id.strict_certificate_revocation_check);
         ignoreRevocationRadio = (RadioButton) advancedOptionsView.findViewById(R.id.ignore_certificate_revocation_check);
         revocationMode = SharedPreferencesUtil.getCertificateRevocationCheckMode();

         if (2 == revocationMode) {
            strictRevocationRadio.setChecked(true);
         } else if (1 == revocationMode) {
            normalRevocationRadio.setChecked(true);
         } else {
            ignoreRevocationRadio.setChecked(true);
         }

         useDefaultCipher = (CheckBox) advancedOptionsView.findViewById(R.id.cipher_options_set_to_default);
         // A missing key counts as "use default", so a first run shows the locked defaults.
         if (preferences.getBoolean("Ssl.UseDefaultCipherOption", true)) {
            useDefaultCipher.setChecked(true);
            setAdvancedOptionsEnabled(false);
         } else {
            setAdvancedOptionsEnabled(true);
            // With custom options and FIPS already on, TLS 1.1, the protocol prompt and the ignore
            // option are hidden, and the FIPS strings serve as fallbacks for missing saved values.
            if (prevFipsEnabled) {
               protocolsPrompt.setVisibility(View.GONE);
               tlsv11Check.setVisibility(View.GONE);
               ignoreRevocationRadio.setVisibility(View.GONE);
               cipherOptions.setText(preferences.getString("Ssl.CipherOption", "!aNULL:ECDHE+AES"));
               cipherOptionsMask.setText("!aNULL:ECDHE+AES");
               cipherSuites.setText(preferences.getString("Ssl.CipherSuitesOption",
                       "TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256"));
               cipherSuitesMask.setText("TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256");
            } else {
               String defaultCipherSuiteString = "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256";
               String defaultCipherOptionString = "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES";
               cipherOptions.setText(preferences.getString("Ssl.CipherOption", defaultCipherOptionString));
               cipherOptionsMask.setText(defaultCipherOptionString);
               cipherSuites.setText(preferences.getString("Ssl.CipherSuitesOption", defaultCipherSuiteString));
               cipherSuitesMask.setText(defaultCipherSuiteString);
            }
         }
         // Attached only after every initial setChecked above, so loading saved state runs no
         // checkbox handler.
         tlsv11Check.setOnCheckedChangeListener(this);
         tlsv12Check.setOnCheckedChangeListener(this);
         tlsv13Check.setOnCheckedChangeListener(this);
         fipsModeCheck.setOnCheckedChangeListener(this);
         useDefaultCipher.setOnCheckedChangeListener(this);

         // Close soft keyboard
         inputMethodManager.hideSoftInputFromWindow(cipherOptions.getWindowToken(), 0);

         return advancedOptionsView;
      }
   }

   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
      super.onDialogClosed(positiveResult);
      // Only the confirm result is stored under this preference's key; the TLS settings themselves
      // are written in onClick.
      persistBoolean(positiveResult);
   }
}
