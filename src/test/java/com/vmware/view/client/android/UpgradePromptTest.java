/*
 * Walks the deferral path of the dialog that BaseActivity asks for on resume. Ticking its checkbox
 * and pressing the negative button sets the suppression preference and enqueues one
 * AutoUpgradeWoker job tagged with its class name. While suppression is on, a new activity shows
 * no dialog. Running the worker directly clears the preference, after which a new activity asks
 * for dialog 3000 again.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.vmware.view.client.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradePromptTest {

    @Test
    public void laterEnqueuesTheWorkerWhichTurnsThePromptBackOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        // On resume the activity asks for the upgrade dialog; Robolectric's showDialog does not
        // reach onCreateDialog(int, Bundle), so the dialog is made and shown here.
        assertEquals(Integer.valueOf(3000), Shadows.shadowOf(controller.get()).getLastShownDialogId());
        // A null Bundle is enough here; the dialog must be shown before getButton and the decor
        // view hold its views.
        AlertDialog dialog = (AlertDialog) controller.get().onCreateDialog(3000, null);
        dialog.show();
        // The checkbox is found by walking the view tree rather than by id.
        findCheckBox(dialog.getWindow().getDecorView()).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted to the main looper, so the preference and the enqueued
        // job are in place before the asserts.
        ShadowLooper.idleMainLooper();

        assertTrue(SharedPreferencesUtil.isUpgradeDialogSuppressed());
        // The tag lookup returns a future; get() blocks until it holds the list, which must have
        // exactly one enqueued entry.
        List<WorkInfo> work = WorkManager.getInstance(context)
                .getWorkInfosByTag(AutoUpgradeWoker.class.getName()).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        assertNull(Shadows.shadowOf(Robolectric.buildActivity(BaseActivity.class).setup().get())
                .getLastShownDialogId());

        // The worker is built and run synchronously instead of through WorkManager, so its effect
        // is seen at once.
        AutoUpgradeWoker worker = TestListenableWorkerBuilder.from(context, AutoUpgradeWoker.class).build();
        assertTrue(worker.doWork() instanceof ListenableWorker.Result.Success);
        assertFalse(SharedPreferencesUtil.isUpgradeDialogSuppressed());
        assertEquals(Integer.valueOf(3000), Shadows.shadowOf(Robolectric.buildActivity(BaseActivity.class).setup().get())
                .getLastShownDialogId());
    }

    /**
     * Depth-first search returning the first CheckBox in child order, or null when the tree has
     * none.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox box = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }
}
