package com.rsa.securidlib.errors;

/**
 * Exception indicating invalid parameter value.
 *
 */
public class ParameterException extends CryptoException
{
	public ParameterException() { super(); }
	public ParameterException(String msg){ super(msg); }
}
