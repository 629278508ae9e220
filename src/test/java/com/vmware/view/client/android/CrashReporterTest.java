/*
 * Passes a fake crash to the application's default uncaught-exception handler while a
 * DialogActivity is current. It then polls for an alert dialog titled with the crash title string
 * and checks that the dialog's message contains the app name.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void crashShowsTheCrashDialogWithTheAppName() throws Exception {
        VMwareViewApplication app = (VMwareViewApplication) RuntimeEnvironment.getApplication();
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // Confirms the application tracks the activity just created as its current one.
        assertEquals(activity, app.getActivity());

        // Calls the handler directly on the test thread instead of throwing, so the test thread
        // itself doesn't die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("crash"));

        // The reporter shows its dialog from a thread of its own.
        ShadowAlertDialog crash = null;
        // Polls up to 100 times, 50 ms apart (about five seconds), because the dialog appears from
        // another thread.
        for (int i = 0; i < 100 && crash == null; i++) {
            Thread.sleep(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Skips rounds where no dialog exists yet or the latest one isn't an alert dialog.
            if (!(dialog instanceof AlertDialog)) {
                continue;
            }
            ShadowAlertDialog shadow = Shadows.shadowOf((AlertDialog) dialog);
            if (app.getString(R.string.dialog_crash_title).equals(String.valueOf(shadow.getTitle()))) {
                crash = shadow;
                Handler handler = ReflectionHelpers.getField(dialog, "mHandler");
                // The dialog's handler runs on the looper of the thread that created it.
                // quitSafely lets that looper end after its queued messages are handled.
                handler.getLooper().quitSafely();
            }
        }
        assertNotNull(crash);
        assertTrue(crash.getMessage().toString().contains(app.getString(R.string.app_name)));
    }
}
