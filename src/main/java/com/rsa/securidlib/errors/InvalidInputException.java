package com.rsa.securidlib.errors;

/**
 * Exception indicates an invalid/unexpected input data.
 * 
 *
 */
public final class InvalidInputException extends CryptoException
{
	public InvalidInputException(String m) { super(m); }
}
