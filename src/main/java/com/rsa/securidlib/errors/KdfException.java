/*
 * Checked CryptoException subtype whose only constructor takes a message.
 */
package com.rsa.securidlib.errors;

public final class KdfException extends CryptoException
{
	public KdfException(String m) { super(m); }
}
