/*
 * SecurIDLib error for when no device identifier key can wrap or unwrap the master key.
 */
package com.rsa.securidlib.exceptions;

public class DeviceIDInaccessibleException extends SecurIDLibException
{
	public DeviceIDInaccessibleException()
	{
	}
}
