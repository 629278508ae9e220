package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanrilor.stubs.StandInAnchorAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKProfileManagerTest {

    /**
     * One Logging group g1 with two settings; %s becomes the level value, and period stays 60 in
     * both versions.
     */
    private static final String PROFILE = "{\"profileGroups\":[{\"type\":\"Logging\",\"uniqueIdentifier\":\"g1\","
            + "\"settings\":[{\"name\":\"level\",\"value\":\"%s\"},{\"name\":\"period\",\"value\":\"60\"}]}]}";

    @Test
    public void readsTheAgentsProfileAndTellsListenersTheChangedSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInAnchorAgent agent = StandInAnchorAgent.install(app);
        agent.profileJson = String.format(PROFILE, "4");
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // getInstance runs off the main thread because binding waits for a connection that arrives
        // on the main looper, which the loop below keeps running.
        Future<SDKProfileManager> made = worker.submit(() -> SDKProfileManager.getInstance(SDKManager.initialize(app)));
        while (!made.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        SDKProfileManager profiles = made.get();
        worker.shutdown();

        assertEquals("4", profiles.getSettingsByType("Logging").get(0).getValue());
        assertEquals(2, profiles.getSettingsByUUID("g1").size());
        // A type with no group gives null, not an empty list.
        assertNull(profiles.getSettingsByType("Other"));
        assertTrue(agent.profileListeners.contains(app.getPackageName()));

        Map<String, Set<String>> changed = new HashMap<>();
        profiles.registerOnConfigurationChangeListener((profile, keys) -> changed.putAll(keys));
        agent.profileJson = String.format(PROFILE, "3");
        profiles.updateSDKProfile();
        // Listeners are called through the main looper, so it is idled before the map is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only level changed, from 4 to 3, yet both level and period are reported, so a change
        // reports every key of the changed group.
        assertEquals(Collections.singletonMap("Logging", Set.of("level", "period")), changed);
    }
}
