package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Data;

import com.lanrilor.stubs.StandInAnchorAgent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClearDataHandlerTest {

    /** The SDK binds on a worker thread and waits; the connection arrives on the main looper. */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = worker.submit(call);
            // Keeps running main-looper work while the worker waits, so the service connection can
            // be delivered. Without this the bound call would block and the loop would never end.
            while (!result.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // get rethrows any exception from the call, wrapped in ExecutionException.
            return result.get();
        } finally {
            worker.shutdown();
        }
    }

    /**
     * Builds the WorkManager Data of a clear message. The token is the field the handler checks
     * against the agent, and 3 is sent as the request code.
     */
    private static Data clearMessage(String token) {
        return new Data.Builder().putString("message_type", "clear_app_data").putString("message_token", token)
                .putBoolean("need_clear_appdata", true).putInt("clear_app_request_code", 3).build();
    }

    @Test
    public void clearsTheAnchorEnrollmentOnlyForAMessageTheAgentIssued() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInAnchorAgent agent = StandInAnchorAgent.install(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ClearDataHandler handler = new ClearDataHandler();

        assertFalse(onWorker(() -> handler.handleClearMessage(app, clearMessage("forged"))));
        // A rejected message leaves the enrolled package untouched.
        assertEquals(StandInAnchorAgent.PACKAGE, prefs.getString("awSdkEnrolledAnchorAppPkgName", null));

        String token = agent.issueToken();
        // Uses a token the agent issued itself, so the same message is now accepted.
        assertTrue(onWorker(() -> handler.handleClearMessage(app, clearMessage(token))));
        assertEquals("", prefs.getString("awSdkEnrolledAnchorAppPkgName", null));
        assertEquals(anchor.AnchorAppInfo.ANCHOR_APP.code(), handler.getClearStatus());
    }
}
