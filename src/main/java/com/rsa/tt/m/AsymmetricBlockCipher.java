package com.rsa.tt.m;

/**
 * Stands in for the outside crypto toolkit's block cipher interface (not in this source tree):
 * getInputBlockSize, getOutputBlockSize, init and processBlock.
 */
public interface AsymmetricBlockCipher {
	int getInputBlockSize();

	int getOutputBlockSize();

	void init(boolean encrypt, CipherParameters keyParams);

	byte[] processBlock(byte[] block, int offset, int len);
}
