/*
 * Thrown by TokenMetadata.serialize when writing the attribute bytes fails with an IOException.
 */
package com.rsa.securidlib.exceptions;

public class SerializationException extends SecurIDLibException
{
	public SerializationException()
	{
	}
}
