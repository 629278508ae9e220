package com.rsa.securidlib.errors;

public final class BlockCipher extends CryptoException
{
	public BlockCipher(){ super(); }
}
