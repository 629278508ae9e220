/*
 * Installs the agent into the package manager and initializes SDKManager on a worker thread while
 * the main looper is pumped. It waits for the log aggregator, then writes one line through
 * EventLogger and requests a log upload. The agent is expected to receive that line prefixed with
 * the level letter and tag.
 */
package logging;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanrilor.sdk.SDKManager;
import com.lanrilor.stubs.StandInAnchorAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eventlog.EventLogger;

@RunWith(RobolectricTestRunner.class)
public class SDKLogManagerTest {

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, so it returns
     * after about 10 s without failing. The following get or assert must catch a timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void sendsTheAppsLogLinesToTheAgentOnRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInAnchorAgent agent = StandInAnchorAgent.install(app);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // initialize runs on a worker so this thread can keep idling the main looper, where
        // Robolectric delivers service-connection callbacks, until it returns.
        Future<SDKManager> bound = worker.submit(() -> SDKManager.initialize(app));
        waitFor(bound::isDone);
        // Rethrows any exception thrown by initialize, which fails the test.
        bound.get();
        worker.shutdown();
        waitFor(() -> SDKLogManager.INSTANCE.getTorraVia().getAggregator().initialized());

        EventLogger.info("SDKLogManagerTest", "line for the agent");
        SDKLogManager.INSTANCE.startLogRequest(app, null, null, false);
        // The upload is only expected once the logged line is in some uploaded log; the assert
        // then checks its exact formatted form.
        waitFor(() -> agent.uploadedLogs.stream().anyMatch(log -> log.contains("line for the agent")));

        assertTrue(agent.uploadedLogs.stream().anyMatch(log -> log.contains("I/SDKLogManagerTest: line for the agent")));
    }
}
