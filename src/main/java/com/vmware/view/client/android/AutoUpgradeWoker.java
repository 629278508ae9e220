/*
 * Runs as a WorkManager job that clears the saved flag suppressing the upgrade dialog, so the
 * prompt can appear again; any exception while writing the preference is reported as a failed
 * result instead of crashing.
 */
package com.vmware.view.client.android;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.vmware.view.client.android.util.SharedPreferencesUtil;

public class AutoUpgradeWoker extends Worker {
   
    public AutoUpgradeWoker(Context context, WorkerParameters params) {
        super(context,params);
    }

    private void resetUpgradePrompt() {
        Logger.debug("AutoUpgradeWoker", "Modify the preference to popup dialog again"); 

        SharedPreferencesUtil.setUpgradeDialogSuppressed(false);
    }

    @Override
    public ListenableWorker.Result doWork() {

        try {

            resetUpgradePrompt();

            return Result.success();
        }
        catch (Exception e) {
            return Result.failure();
        }
    }
}
