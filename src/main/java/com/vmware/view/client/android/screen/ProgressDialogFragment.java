/*
 * Shows a dialog with a horizontal progress bar on a 0 to 100 scale that the user cannot cancel.
 * The progress value lives in the fragment, not the dialog. incrementProgress raises the stored
 * value and pushes it to the dialog when one exists. onCreateDialog starts each new dialog at the
 * stored value, so a rebuilt dialog keeps its place. Dismissal, by whatever path, ends with the
 * listener's callback.
 */
package com.vmware.view.client.android.screen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.vmware.view.client.android.R;

/**
 * The session's loading dialog: a bar that DesktopHelper moves on while the desktop connects
 * (argument "EXTRA_IS_APP_SESSION" picks the app or desktop wording). The listener is told when
 * the dialog goes away.
 */
public class ProgressDialogFragment extends DialogFragment {

   public interface OnProgressFinishedListener {
      void onProgressFinished();
   }

   private OnProgressFinishedListener listener;
   /**
    * Kept here and not only in the dialog, so a dialog built later starts where the last one
    * stood.
    */
   private int progress;

   public static ProgressDialogFragment newInstance(OnProgressFinishedListener listener) {
      ProgressDialogFragment fragment = new ProgressDialogFragment();
      fragment.listener = listener;
      fragment.setCancelable(false);
      return fragment;
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      boolean appSession = args != null && args.getBoolean("EXTRA_IS_APP_SESSION", false);
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setTitle(appSession ? R.string.dialog_loading_app : R.string.dialog_loading_desktop);
      dialog.setMax(100);
      dialog.setProgress(progress);
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }

   public int getProgress() {
      return progress;
   }

   public void incrementProgress(int step) {
      // Capped at 100: at 95 a step of 10 gives 100, not 105.
      progress = Math.min(100, progress + step);
      Dialog dialog = getDialog();
      // Before onCreateDialog or after teardown there is no dialog, so only the field moves.
      if (dialog instanceof ProgressDialog) {
         ((ProgressDialog) dialog).setProgress(progress);
      }
   }

   @Override
   public void onDismiss(@NonNull DialogInterface dialog) {
      super.onDismiss(dialog);
      if (listener != null) {
         listener.onProgressFinished();
      }
   }
}
