/*
 * Runs the CancelLogCollection worker directly and checks that it succeeds. It must also remove
 * the stored log request id, period and level from the default shared preferences.
 */
package com.lanrilor.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import logging.SDKLogManager;

@RunWith(RobolectricTestRunner.class)
public class CancelLogCollectionTest {

    @Test
    public void endsTheTimedLogRequest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SDKLogManager.INSTANCE.initializeDefaultLogger(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so all three keys are stored before the worker starts.
        prefs.edit().putLong("logRequestId", 42).putInt("logPeriod", 3600).putInt("logLevel", 3).commit();

        CancelLogCollection worker = TestListenableWorkerBuilder.from(app, CancelLogCollection.class).build();
        // startWork returns a future; get blocks until the work finishes, so the checks below see
        // its effect.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        assertFalse(prefs.contains("logRequestId"));
        assertFalse(prefs.contains("logPeriod"));
        assertFalse(prefs.contains("logLevel"));
    }
}
