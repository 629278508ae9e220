/*
 * Checked CryptoException subtype, constructed only without a message.
 */
package com.rsa.securidlib.errors;

public final class RangeException extends CryptoException
{
	public RangeException(){ super(); }
}
