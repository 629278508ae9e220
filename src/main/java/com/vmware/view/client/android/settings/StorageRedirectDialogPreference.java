/*
 * Shows a StorageRedirectView as the body of a preference dialog with no Cancel button; closing
 * the dialog stores whether it was confirmed as this preference's boolean.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import app.cytanor.StorageRedirectView;

public class StorageRedirectDialogPreference extends DialogPreference {
   StorageRedirectView storageView;
   public StorageRedirectDialogPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      setNegativeButtonText(null);
   }

   @Override
   protected View onCreateDialogView() {
      storageView = new StorageRedirectView(getContext());
      return storageView.createView();
   }

   @Override
   protected void onDialogClosed(boolean positiveResult) {
      super.onDialogClosed(positiveResult);
      persistBoolean(positiveResult);
      // Released after every close; the next opening builds a new view in onCreateDialogView.
      storageView.release();
   }
}
