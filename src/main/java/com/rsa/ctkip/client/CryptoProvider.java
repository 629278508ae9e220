package com.rsa.ctkip.client;

import com.rsa.securidlib.exceptions.CryptoInitializationException;

import java.math.BigInteger;

/**
 * The randomness and RSA encryption a CT-KIP client needs.
 */
public interface CryptoProvider {
	public boolean isValid();

	public void fillRandom(byte[] buffer) throws CryptoInitializationException;

	/** RSAES-PKCS1-v1_5 encryption under the public key (modulus, exponent) */
	public byte[] encrypt(byte[] payload, BigInteger modulus, BigInteger exponent) throws CryptoInitializationException;
}
