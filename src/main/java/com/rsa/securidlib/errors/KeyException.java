/*
 * Checked CryptoException subtype, constructed only without a message.
 */
package com.rsa.securidlib.errors;

public final class KeyException extends CryptoException
{
	public KeyException(){ super(); }
}
