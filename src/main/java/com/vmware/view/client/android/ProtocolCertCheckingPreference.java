/*
 * A dialog preference that lets the user choose one of four protocol certificate checking modes
 * with radio buttons. The stored mode is read through SharedPreferencesUtil and shown as the
 * summary. The dialog preselects the stored mode and tracks the current choice in selectedMode. On
 * the positive button, a changed mode is written under "Ssl.ProtocolCertCheckingMode" and passed
 * to Ssl.setTunnelCertificateCheckingMode, and every button is disabled while the stored security
 * mode is insecure.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

public class ProtocolCertCheckingPreference extends DialogPreference implements
         RadioGroup.OnCheckedChangeListener {

   /**
    * App-wide shared preferences, from which the security mode is read and to which the checking
    * mode is written.
    */
   private SharedPreferences preferences;;

   /**
    * Mode last loaded or saved; compared with selectedMode so that an unchanged choice is not
    * written.
    */
   private int savedMode;

   /**
    * Mode currently chosen in the open dialog; it is set only through onCheckedChanged.
    */
   private int selectedMode;

   public ProtocolCertCheckingPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      preferences = Utility.getAppSharedPreferences(getContext());
      savedMode = loadCheckingMode();
      // Any stored value other than the three modes named here shows the thumbprint summary.
      if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI == savedMode) {
         setSummary(R.string.protocol_cert_checking_mode_thumbprint_or_pki);
      } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT == savedMode) {
         setSummary(R.string.protocol_cert_checking_mode_pki_and_thumbprint);
      } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI == savedMode) {
         setSummary(R.string.protocol_cert_checking_mode_pki);
      } else {
         setSummary(R.string.protocol_cert_checking_mode_thumbprint);
      }
   }

   private int loadCheckingMode() {
      return SharedPreferencesUtil.getProtocolCertCheckingMode();
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      // An unknown id leaves selectedMode unchanged.
      switch (checkedId) {
      case R.id.thumbprint:
         selectedMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT;
         break;

      case R.id.thumbprint_or_pki:
         selectedMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI;
         break;

      case R.id.pki_and_thumbprint:
         selectedMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT;
         break;

      case R.id.pki:
         selectedMode = Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI;
         break;
      default:
         break;
      }
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // The superclass records the pressed button before the early returns below.
      super.onClick(dialog, which);
      if (DialogInterface.BUTTON_POSITIVE != which) {
         return;
      }

      // Pressing the positive button without changing the choice writes nothing.
      if (selectedMode == savedMode) {
         return;
      }
      savedMode = selectedMode;
      preferences.edit()
         .putInt("Ssl.ProtocolCertCheckingMode", savedMode).apply();

      // The summary and the Ssl tunnel mode are updated together; any value not matched above
      // falls through to thumbprint.
      if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI == savedMode) {
         setSummary(R.string.protocol_cert_checking_mode_thumbprint_or_pki);
         Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI);
      } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT == savedMode) {
         setSummary(R.string.protocol_cert_checking_mode_pki_and_thumbprint);
         Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT);
      } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI == savedMode) {
         setSummary(R.string.protocol_cert_checking_mode_pki);
         Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI);
      } else {
         setSummary(R.string.protocol_cert_checking_mode_thumbprint);
         Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT);
      }
   }

   @Override
   protected View onCreateDialogView() {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
         Context.LAYOUT_INFLATER_SERVICE);
      ScrollView view = (ScrollView) inflater.inflate(R.layout.protocol_cert_checking_mode, null,
         false);
      if (null != view) {
         // Reloaded each time the dialog opens, so the selection reflects the latest stored value
         // rather than the value read at construction.
         savedMode = loadCheckingMode();

         RadioGroup group = (RadioGroup) view.findViewById(R.id.protocol_cert_checking_mode_group);
         // The listener is set before a button is checked, so checking the stored mode's button
         // below also brings selectedMode into line with it. In the reverse order selectedMode
         // could keep an older value, and the positive button would save that value.
         group.setOnCheckedChangeListener(this);
         RadioButton thumbprint = (RadioButton) view.findViewById(R.id.thumbprint);
         RadioButton thumbprintOrPKI = (RadioButton) view.findViewById(R.id.thumbprint_or_pki);
         RadioButton pkiAndThumbprint = (RadioButton) view.findViewById(R.id.pki_and_thumbprint);
         RadioButton pki = (RadioButton) view.findViewById(R.id.pki);

         if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI == savedMode) {
            thumbprintOrPKI.setChecked(true);
         } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT == savedMode) {
            pkiAndThumbprint.setChecked(true);
         } else if (Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI == savedMode) {
            pki.setChecked(true);
         } else {
            thumbprint.setChecked(true);
         }

         // disable choosing the mode if the security mode is insecure.
         int securityMode = preferences.getInt("Ssl.SecurityMode",
            Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
         // An insecure security mode disables all four buttons; when no security mode is stored,
         // allow-confirmation is assumed.
         if (Ssl.VERIFICATION_MODE_INSECURITY == securityMode) {
            thumbprint.setEnabled(false);
            thumbprintOrPKI.setEnabled(false);
            pkiAndThumbprint.setEnabled(false);
            pki.setEnabled(false);
         } else {
            thumbprint.setEnabled(true);
            thumbprintOrPKI.setEnabled(true);
            pkiAndThumbprint.setEnabled(true);
            pki.setEnabled(true);
         }
         return view;
      }
      return null;
   }

   @Override
   protected void onDialogClosed(boolean positiveResult) {
      super.onDialogClosed(positiveResult);
      // Stores the positive or negative outcome as a boolean under this preference's own key,
      // separately from the mode saved in onClick.
      persistBoolean(positiveResult);
   }
}
