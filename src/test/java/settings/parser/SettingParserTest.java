/*
 * Feeds one managed-settings JSON document to SettingParser, reads the broker list from it and
 * applies its settings to the app's shared preferences. The test then checks the parsed servers,
 * the override URL and three stored preferences.
 */
package settings.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.vmware.view.client.android.BrokerInfo;
import com.vmware.view.client.android.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingParserTest {

    /**
     * Three server entries are given; the one with an empty server is expected to be dropped,
     * leaving two. The entry marked default is expected to become the override URL. The resolution
     * value is padded with spaces and the start screen is capitalised, to test how each is stored.
     */
    private static final String JSON = "{\"settings\":{"
            + "\"server-list\":["
            + "{\"server\":\"first.example.com\",\"description\":\"First\",\"username\":\"ann\",\"domain\":\"CORP\"},"
            + "{\"server\":\"\"},"
            + "{\"server\":\"second.example.com\",\"default\":true}],"
            + "\"setting-list\":{\"screen_resolution\":\" 1/2 \",\"default_startscreen\":\"Servers\","
            + "\"enable_h264\":false}}}";

    /**
     * The override URL is static state in Utility that applySettings sets, so it is cleared after
     * each test to keep it from reaching other tests.
     */
    @After
    public void clearOverrideUrl() {
        Utility.setOverrideUrl(null);
    }

    @Test
    public void managedSettingsGiveServersAndPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        SettingParser parser = new SettingParser(JSON);

        List<BrokerInfo> servers = parser.parseBrokerList();
        parser.applySettings(context);

        assertEquals(2, servers.size());
        assertEquals("first.example.com", servers.get(0).serverUrl);
        assertEquals("First", servers.get(0).nickname);
        assertEquals("ann", servers.get(0).windowsUsername);
        assertEquals("CORP", servers.get(0).domain);
        assertEquals("second.example.com", servers.get(1).serverUrl);
        assertEquals("https://second.example.com", Utility.getOverrideUrl());
        SharedPreferences prefs = Utility.getAppSharedPreferences(context);
        // The padded text value is expected to be stored as an int; the -1 fallback makes a
        // missing key fail the assert.
        assertEquals(4, prefs.getInt(
                "com.vmware.view.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", -1));
        // The start screen is expected to be stored lower-cased.
        assertEquals("servers", prefs.getString("option_default_launch_view", null));
        // The fallback is true, so assertFalse proves false was written rather than the key left
        // unset.
        assertFalse(prefs.getBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_ENABLE_H264", true));
    }
}
