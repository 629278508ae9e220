package com.rsa.securidlib;

/**
 * Result of signing a transaction: the signature bytes and the counter used.
 */
public final class TransactionSignature {
	public final byte[] signature;
	public final int counter;

	public TransactionSignature(byte[] signature, int counter) {
		this.signature = signature;
		this.counter = counter;
	}
}
