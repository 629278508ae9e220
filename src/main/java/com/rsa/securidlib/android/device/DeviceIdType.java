package com.rsa.securidlib.android.device;

/**
 * <code>DeviceIdType</code> enumerates the types of device identifiers handled by the  {@link DeviceIdentifier} class.
 */
public enum DeviceIdType {

	/** The random id. */
	randomId,
	/** The imei. */
	imei,
	/** The mac address. */
	macAddress,
	/** The serial number. */
	serialNumber,
}
