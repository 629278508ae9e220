/*
 * Checked CryptoException subtype, built with or without a message.
 */
package com.rsa.securidlib.errors;

public final class DerivationException extends CryptoException
{
    public DerivationException() { super(); }
    public DerivationException(String m) { super(m); }
}
