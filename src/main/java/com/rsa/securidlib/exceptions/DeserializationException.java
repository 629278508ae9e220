/*
 * SecurIDLib error for stored data that cannot be read back; KeyUpgrader.upgrade answers it with a
 * new master key.
 */
package com.rsa.securidlib.exceptions;

public class DeserializationException extends SecurIDLibException
{
	public DeserializationException()
	{
	}
}
