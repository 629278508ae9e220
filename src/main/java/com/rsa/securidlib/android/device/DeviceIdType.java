package com.rsa.securidlib.android.device;

/**
 * Kinds of device identifier. The values start at 1; the identifier maps of DeviceIdentifier are
 * keyed by value - 1.
 */
public final class DeviceIdType {

	public static final int randomId = 1;
	public static final int imei = 2;
	public static final int macAddress = 3;
	public static final int serialNumber = 4;

	private static final int[] ALL = {randomId, imei, macAddress, serialNumber};

	private DeviceIdType() {
	}

	public static int[] values() {
		return ALL.clone();
	}
}
