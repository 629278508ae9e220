package com.rsa.securidlib.errors;

/**
 * Base exception of the passcode engine.
 * 
 *
 */
public class CryptoException extends Exception
{
	public CryptoException(){ super(); }
	public CryptoException(String msg) {super(msg);}
}
