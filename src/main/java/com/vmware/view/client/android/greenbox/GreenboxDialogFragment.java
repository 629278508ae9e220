/*
 * Builds the non-cancelable dialogs of the web portal screen and routes each button press to a
 * Listener. The listener comes from newInstance, or, when the fragment is rebuilt without it, from
 * the host activity if that implements Listener. Dialog 2 and the certificate view form a loop
 * through the listener: showing the certificate leaves the error dialog, and OK on the certificate
 * asks the screen to retry the pending SSL error.
 */
package com.vmware.view.client.android.greenbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.vmware.view.client.android.CertDetailDialogFragment;
import com.vmware.view.client.android.R;

/**
 * Dialogs of the web portal screen, chosen by the argument EXTRA_DIALOG_ID: 1 asks to confirm
 * signing out, 2 reports a certificate error (continue is offered when EXTRA_SSL_ERROR_CONTINUE,
 * the certificate when EXTRA_HAS_CERTIFICATE), 3 shows the certificate EXTRA_CERTIFICATE and goes
 * back to the error.
 */
public class GreenboxDialogFragment extends CertDetailDialogFragment {

   public interface Listener {
      void onSessionLogout();

      void onCertificateAccepted();

      void onCancelled();

      void showCertificateDialog();

      void retryPendingSslError();
   }

   /**
    * Not kept in the arguments, so it is null after the system recreates the fragment;
    * onCreateDialog then falls back to the activity.
    */
   private Listener listener;

   public static GreenboxDialogFragment newInstance(Listener listener) {
      GreenboxDialogFragment f = new GreenboxDialogFragment();
      // Without this, back or a tap outside would dismiss the dialog and none of the listener's
      // methods would run.
      f.setCancelable(false);
      f.listener = listener;
      return f;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Arguments must be set before the dialog is shown; EXTRA_DIALOG_ID picks which dialog is
      // built.
      Bundle args = getArguments();
      if (listener == null && getActivity() instanceof Listener) {
         listener = (Listener) getActivity();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      switch (args.getInt("EXTRA_DIALOG_ID")) {
      case 1:
         // Cancel only dismisses the dialog; the listener is told nothing.
         builder.setMessage(R.string.greenbox_logout_confirm)
            .setPositiveButton(R.string.action_signout, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  listener.onSessionLogout();
               }
            })
            .setNegativeButton(R.string.action_cancel, null);
         break;
      case 2:
         builder.setTitle(R.string.certificate_view_title)
            .setMessage(R.string.certificate_error_message_general)
            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  listener.onCancelled();
               }
            });
         // Without EXTRA_SSL_ERROR_CONTINUE only cancel is offered, so the user cannot go past the
         // error.
         if (args.getBoolean("EXTRA_SSL_ERROR_CONTINUE")) {
            builder.setPositiveButton(R.string.action_continue,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     listener.onCertificateAccepted();
                  }
               });
         }
         if (args.getBoolean("EXTRA_HAS_CERTIFICATE")) {
            builder.setNeutralButton(R.string.action_show_cert,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     listener.showCertificateDialog();
                  }
               });
         }
         break;
      // Any id other than 1 or 2 lands here, so a missing EXTRA_DIALOG_ID, which getInt reads as
      // 0, also shows the certificate.
      default:
         View contentView = LayoutInflater.from(getActivity())
            .inflate(R.layout.certificate_view, null);
         populateCertificateViews(contentView);
         builder.setTitle(R.string.certificate_view_title)
            .setView(contentView)
            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  listener.retryPendingSslError();
               }
            });
         break;
      }
      return builder.create();
   }
}
