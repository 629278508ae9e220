/*
 * Block cipher failure, a final CryptoException with a no-argument constructor.
 */
package com.rsa.securidlib.errors;

public final class BlockCipherException extends CryptoException
{
	public BlockCipherException(){ super(); }
}
