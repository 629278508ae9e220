/*
 * Reads display topology from the ChromeOS device-information service and registers a
 * device-information callback when listeners are added. The service instance lives in a static
 * field that each constructor call reassigns, so all instances share the most recent one. When
 * that field is null, getDisplayTopology returns -1 and addListener only records the listener.
 */
package device;

import android.graphics.Point;

import com.google.android.chromeos.ChromeOsDeviceInformation;

import java.util.HashSet;
import java.util.Set;

public class DisplayTopologyProvider {

    public interface Listener {
    }

    private final ChromeOsDeviceInformation.ArcDeviceInformationCallback arcCallback = new ChromeOsDeviceInformation.ArcDeviceInformationCallback() {
    };
    private static ChromeOsDeviceInformation deviceInfo;
    /**
     * A HashSet, so adding the same listener twice keeps one entry; access is guarded by
     * synchronizing on the set itself.
     */
    private final Set<Listener> listeners = new HashSet<>();

    public DisplayTopologyProvider() {
        deviceInfo = ChromeOsDeviceInformation.getInstance(1);
    }

    public int getDisplayTopology(int displayId, Point resolution) {
        ChromeOsDeviceInformation chromeOsDeviceInformation = deviceInfo;
        if (chromeOsDeviceInformation == null) {
            return -1;
        }
        return chromeOsDeviceInformation.getDisplayTopology(displayId, resolution);
    }

    public void addListener(Listener listener) {
        synchronized (this.listeners) {
            // The device callback is registered once, together with the first listener, when an instance is held.
            ChromeOsDeviceInformation chromeOsDeviceInformation = deviceInfo;
            if (this.listeners.isEmpty() && chromeOsDeviceInformation != null) {
                chromeOsDeviceInformation.registerArcDeviceInformationCallback(this.arcCallback);
            }
            this.listeners.add(listener);
        }
    }

}
