/*
 * Loads a PEM certificate from test resources and passes it to CertDetailDialogFragment as a
 * serializable argument. It shows the dialog in a bare activity and checks the subject's common
 * name, the issuer's organization and a space-separated hex fingerprint. Last, it checks that the
 * positive button calls the dismiss callback.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class CertDetailDialogFragmentTest {

   @Test
   public void showsWhoTheCertificateIsForAndItsFingerprintAndTellsWhenClosed() throws Exception {
      X509Certificate certificate;
      try (InputStream in = getClass().getResourceAsStream("/certs/smartcard-user.pem")) {
         certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
      // A one-element array lets the lambda set a flag, since a captured local must be effectively
      // final.
      final boolean[] dismissed = new boolean[1];
      CertDetailDialogFragment dialogFragment = CertDetailDialogFragment.newInstance(() -> dismissed[0] = true);
      Bundle args = new Bundle();
      args.putSerializable("EXTRA_CERTIFICATE", certificate);
      dialogFragment.setArguments(args);
      FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
      dialogFragment.show(activity.getSupportFragmentManager(), "cert");
      // show commits the fragment asynchronously; idling the main looper creates the dialog, so
      // getDialog isn't null.
      shadowOf(Looper.getMainLooper()).idle();

      AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
      assertEquals("Alice Smith", ((TextView) dialog.findViewById(R.id.to_common)).getText().toString());
      assertEquals("Example", ((TextView) dialog.findViewById(R.id.by_org)).getText().toString());
      // The fingerprint is shown as uppercase hex bytes separated by single spaces.
      assertEquals("9B 9E 3C D3 F8 5E DA 8B EC 30 B5 84 C0 E1 06 96 8C 9E DC E3",
            ((TextView) dialog.findViewById(R.id.fingerprint_string)).getText().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Idled again, so any work the click posted has run before the flag is checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(dismissed[0]);
   }
}
