/*
 * SecurIDLib error for a failed cryptographic setup.
 */
package com.rsa.securidlib.exceptions;

public class CryptoInitializationException extends SecurIDLibException
{
	public CryptoInitializationException()
	{
	}
}
