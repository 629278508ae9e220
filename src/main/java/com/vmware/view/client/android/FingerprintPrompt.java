/*
 * Runs fingerprint authentication inside a non-cancelable DialogFragment and finishes the host
 * activity with a result code that depends on the outcome. The fragment reads the AuthInfo and the
 * return-from value from the launching intent, and these static fields are shared by every
 * instance in the process. onResume starts listening with a fresh CancellationSignal and onPause
 * cancels it. FingerprintHelper receives the outcomes: errors and hints show in red and reset to
 * the hint after 1600 ms, lockouts can switch to password entry, and success finishes after a 1300
 * ms pause.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

public class FingerprintPrompt extends BaseActivity {
   private static int returnFrom = 0;
   public static boolean enabled = false;
   private static boolean onlyValidateBiometrics;
   private FingerprintDialog fingerprintDialog;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.fingerprint_prompt);
      this.getToolbar();
      // After the activity is recreated the fragment manager restores the dialog under its tag, so
      // a new one is made and shown only when none is found.
      FingerprintPrompt.FingerprintDialog dialog = (FingerprintPrompt.FingerprintDialog)this.getFragmentManager().findFragmentByTag("FingerprintDialog");
      if(dialog == null) {
         dialog = new FingerprintPrompt.FingerprintDialog();
         dialog.show(this.getFragmentManager().beginTransaction(), "FingerprintDialog");
      }
      this.fingerprintDialog = dialog;
      // With cancelable set to false, back and outside touches cannot dismiss the dialog; it ends
      // only through its buttons or the authentication callbacks.
      this.fingerprintDialog.setCancelable(false);
   }

   public static class FingerprintDialog extends DialogFragment {
      private final long ERROR_TIMEOUT_MILLIS = 1600L;
      private final long SUCCESS_DELAY_MILLIS = 1300L;
      private AuthInfo mAuthInfo;
      private CancellationSignal mCancellationSignal;
      private TextView mErrorTextView;
      private FingerprintPrompt.FingerprintDialog.FingerprintHelper mFingerprintHelper;
      private FingerprintManager mFingerprintManager;
      private ImageView mIcon;

      private void handleAuthCanceled() {
         Activity activity = this.getActivity();
         // When returnFrom is 25, cancel reports 4001; otherwise it reports 1.
         if(FingerprintPrompt.returnFrom == 25) {
            activity.setResult(4001);
         } else {
            activity.setResult(1);
         }

         activity.finish();
      }

      private void removePendingCallbacks() {
         try {
            // Passing a null token removes every pending runnable and message on the view's
            // handler, including a delayed hint reset or switch to password.
            this.mErrorTextView.getHandler().removeCallbacksAndMessages((Object)null);
         } catch (Exception e) {
            // the view may no longer have a handler
         }

      }

      private void switchToPasswordAuth() {
         Intent intent = new Intent();
         // The password screen receives a new AuthInfo built from the stored one, together with
         // the same return-from value, under result code 2.
         intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", new AuthInfo(this.mAuthInfo));
         intent.putExtra("EXTRA_RETURN_FROM", FingerprintPrompt.returnFrom);
         Activity activity = this.getActivity();
         activity.setResult(2, intent);
         activity.finish();
      }

      public void handleAuthSucceeded() {
         Intent intent = new Intent();
         // In validation-only mode the result intent carries no AuthInfo; the result code is 4002
         // when returnFrom is 25 and RESULT_OK otherwise.
         if(!FingerprintPrompt.onlyValidateBiometrics) {
            intent.putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", new AuthInfo(this.mAuthInfo));
         }

         Activity activity = this.getActivity();
         if(FingerprintPrompt.returnFrom == 25) {
            activity.setResult(4002, intent);
         } else {
            activity.setResult(Activity.RESULT_OK, intent);
         }

         activity.finish();
      }

      @Override
      public void onAttach(Context context) {
         super.onAttach(context);
         // getSystemService can return null on a device without the fingerprint service;
         // startListening checks for that before calling authenticate.
         this.mFingerprintManager = context.getSystemService(FingerprintManager.class);
         this.mFingerprintHelper = new FingerprintPrompt.FingerprintDialog.FingerprintHelper();
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
         Intent intent = this.getActivity().getIntent();
         this.mAuthInfo = (AuthInfo)intent.getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
         // The return-from value defaults to 0 when the intent has no such extra.
         FingerprintPrompt.returnFrom = intent.getIntExtra("EXTRA_RETURN_FROM", 0);
         super.onCreate(savedInstanceState);
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         Activity activity = this.getActivity();
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         View content = LayoutInflater.from(activity).inflate(R.layout.fingerprint_dialog_content, null);
         this.mIcon = (ImageView)content.findViewById(R.id.fingerprint_icon);
         this.mErrorTextView = (TextView)content.findViewById(R.id.fingerprint_status);
         // Validation-only mode depends only on whether the extra is present, not on its value,
         // and in that mode the password button is left out.
         FingerprintPrompt.onlyValidateBiometrics = activity.getIntent().hasExtra("EXTRA_ONLY_VALIDATE_BIOMETRICS");
         builder.setTitle(R.string.fingerprint_description);
         builder.setCancelable(false);
         builder.setView(content);
         if(!FingerprintPrompt.onlyValidateBiometrics) {
            builder.setPositiveButton(R.string.fingerprint_use_password, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  FingerprintDialog.this.removePendingCallbacks();
                  FingerprintDialog.this.switchToPasswordAuth();
               }
            });
         }

         builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               FingerprintDialog.this.removePendingCallbacks();
               FingerprintDialog.this.handleAuthCanceled();
            }
         });
         return builder.create();
      }

      @Override
      public void onPause() {
         super.onPause();
         // Cancelling while paused stops authentication; onResume then starts again with a new
         // signal, since a cancelled one cannot be reused.
         this.mFingerprintHelper.stopListening();
      }

      @Override
      public void onResume() {
         super.onResume();
         this.mFingerprintHelper.startListening();
      }

      public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
         Runnable resetHintRunnable = new Runnable() {
            @Override
            public void run() {
               FingerprintDialog.this.mErrorTextView.setText(R.string.fingerprint_hint);
               FingerprintDialog.this.mIcon.setImageResource(R.drawable.ic_fingerprint);
               Resources resources = FingerprintDialog.this.getResources();
               FingerprintDialog.this.mIcon.setColorFilter(resources.getColor(R.color.color_accent));
            }
         };

         private void postResetDelayed(Runnable runnable) {
            FingerprintDialog.this.mErrorTextView.removeCallbacks(runnable);
            // Removing the runnable first restarts the 1600 ms timer instead of queuing a second
            // copy; for example failures at 0 ms and 1000 ms reset the hint once, at 2600 ms.
            FingerprintDialog.this.mErrorTextView.postDelayed(runnable, 1600L);
         }

         private void showError(CharSequence message) {
            Resources resources = FingerprintDialog.this.getResources();
            FingerprintDialog.this.mIcon.setImageResource(R.drawable.ic_fingerprint_error);
            FingerprintDialog.this.mIcon.setColorFilter(resources.getColor(R.color.red));
            FingerprintDialog.this.mErrorTextView.setText(message);
         }

         @Override
         public void onAuthenticationError(int errorCode, CharSequence errorString) {
            Logger.debug("FingerprintPrompt", String.format("Fingerprint auth error: errorCode = %d, errorString = %s", new Object[]{Integer.valueOf(errorCode), errorString}));
            // 5: canceled, 7 and 9: locked out
            if(errorCode != 5) {
               if(errorCode != 7 && errorCode != 9) {
                  this.showError(errorString);
                  this.postResetDelayed(this.resetHintRunnable);
               } else {
                  FingerprintDialog.this.mErrorTextView.removeCallbacks(this.resetHintRunnable);
                  this.showError(errorString);
                  if(!FingerprintPrompt.onlyValidateBiometrics) {
                     this.postResetDelayed(new Runnable() {
                        @Override
                        public void run() {
                           FingerprintDialog.this.switchToPasswordAuth();
                        }
                     });
                  }
               }
            }

         }

         @Override
         public void onAuthenticationFailed() {
            Logger.debug("FingerprintPrompt", "Fingerprint auth failed");
            this.showError(FingerprintDialog.this.getResources().getString(R.string.fingerprint_not_recognized));
            this.postResetDelayed(this.resetHintRunnable);
         }

         @Override
         public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            Logger.debug("FingerprintPrompt", String.format("Fingerprint auth help: helpCode = %d, helpString = %s", new Object[]{Integer.valueOf(helpCode), helpString}));
            this.showError(helpString);
            this.postResetDelayed(this.resetHintRunnable);
         }

         @Override
         public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            Resources resources = FingerprintDialog.this.getResources();
            FingerprintDialog.this.mIcon.setImageResource(R.drawable.ic_fingerprint_success);
            FingerprintDialog.this.mIcon.setColorFilter(resources.getColor(R.color.color_accent));
            FingerprintDialog.this.mErrorTextView.setText(resources.getString(R.string.fingerprint_success));
            // The 1300 ms pause leaves the success state on screen, and the isAdded check skips
            // finishing if the fragment was detached in the meantime.
            FingerprintDialog.this.mErrorTextView.postDelayed(new Runnable() {
               @Override
               public void run() {
                  if(FingerprintDialog.this.isAdded()) {
                     FingerprintDialog.this.handleAuthSucceeded();
                  }
               }
            }, 1300L);
         }

         public void startListening() {
            FingerprintDialog.this.mCancellationSignal = new CancellationSignal();
            if(FingerprintDialog.this.mFingerprintManager != null) {
               // Authentication runs with no crypto object and flags 0; without a fingerprint
               // manager nothing is started, but the hint is still shown.
               FingerprintDialog.this.mFingerprintManager.authenticate(null, FingerprintDialog.this.mCancellationSignal, 0, this, null);
            }

            Resources resources = FingerprintDialog.this.getResources();
            FingerprintDialog.this.mErrorTextView.setText(R.string.fingerprint_hint);
            FingerprintDialog.this.mIcon.setImageResource(R.drawable.ic_fingerprint);
            FingerprintDialog.this.mIcon.setColorFilter(resources.getColor(R.color.color_accent));
         }

         public void stopListening() {
            if(FingerprintDialog.this.mCancellationSignal != null) {
               FingerprintDialog.this.mCancellationSignal.cancel();
               // Setting the field to null makes later calls do nothing until startListening
               // creates a new signal.
               FingerprintDialog.this.mCancellationSignal = null;
            }

         }
      }
   }
}
