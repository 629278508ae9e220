package com.google.android.chromeos;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chrome OS device information service (main compile path and tests only). Off
 * Chrome OS there is no display topology to report, so getDisplayTopology answers -1 (unknown)
 * and registered callbacks are only kept.
 */
public class ChromeOsDeviceInformation {
    public interface ArcDeviceInformationCallback {
    }

    private final List<ArcDeviceInformationCallback> callbacks = new ArrayList<>();

    public static ChromeOsDeviceInformation getInstance(int version) {
        return new ChromeOsDeviceInformation();
    }

    public int getDisplayTopology(int displayId, Point resolution) {
        return -1;
    }

    public void registerArcDeviceInformationCallback(ArcDeviceInformationCallback callback) {
        callbacks.add(callback);
    }
}
