package com.rsa.securidlib.errors;

/**
 * Exception occurred while processing input data or cryptographic routine.
 * 
 *
 */
public final class ProcessingException extends CryptoException
{
    public ProcessingException() { super(); }
    public ProcessingException(String msg) { super(msg); }
}
