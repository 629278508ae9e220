package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanrilor.stubs.StandInAnchorAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureAppInfoTest {

    @Test
    public void readsAndUpdatesTheEnrollmentCredentialsOfTheAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInAnchorAgent agent = StandInAnchorAgent.install(app);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // initialize runs on a worker thread while the main looper is idled, because the service
        // connection it waits for arrives on the main looper.
        Future<SDKManager> bound = worker.submit(() -> SDKManager.initialize(app));
        while (!bound.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        bound.get();
        worker.shutdown();
        // Taken only after binding has finished, since it reads through the bound SDK.
        SecureAppInfo info = SecureAppInfo.getInstance();

        // With no username set on the agent, the call throws rather than returning null.
        assertThrows(SDKException.class, info::getEnrollmentUsername);

        agent.userName = "alice";
        agent.password = "old";
        assertEquals("alice", info.getEnrollmentUsername());
        assertTrue(info.updateEnrollmentCredentials("alice", "new"));
        assertEquals("new", info.getEnrollmentPassword());
        // Bob isn't the enrolled user, so the call returns false.
        assertFalse(info.updateEnrollmentCredentials("bob", "x"));
    }
}
