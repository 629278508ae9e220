/*
 * ParameterException subtype, hence a CryptoException, with message-less constructor.
 */
package com.rsa.securidlib.errors;

public final class SequenceException extends ParameterException
{
	public SequenceException(){ super(); }
}
