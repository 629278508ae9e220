/*
 * Integer codes for the kinds of device identifier; SettingsStore keys cached values and blob
 * flags by these codes and ignores 0.
 */
package com.rsa.securidlib.android.storage;

public final class DeviceIdType {

    protected DeviceIdType() {
    }

    public static final int IMEI        = 1;
    public static final int ALT_IMEI    = 2;
    public static final int MAC_ADDRESS = 3;
    public static final int HW_SERIAL   = 4;
    private static final int[] ALL_TYPES = new int[]{IMEI, ALT_IMEI, MAC_ADDRESS, HW_SERIAL};
}
