package com.rsa.securidlib.android.crypto.engine;

import com.rsa.ctkip.client.CryptoProvider;
import com.rsa.securidlib.android.crypto.SecureRandomSource;
import com.rsa.securidlib.exceptions.CryptoInitializationException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * CryptoProvider backed by the shared random source and the platform's RSA cipher.
 */
public final class SecureCipher implements CryptoProvider {
	private SecureRandomSource random;

	public SecureCipher() { 
		this.random = SecureRandomSource.getInstance();
	}

	/**
	 * Fills the key from the random source; a null or empty key is ignored.
	 * @param key
	 * @throws CryptoInitializationException
	 */
	@Override
	public final void fillRandom(byte[] key) throws CryptoInitializationException {
		if (key == null || key.length == 0) {
			return;
		}
		
		try {
			this.random.fill(key);
		} catch (com.rsa.tt.m.RandomSourceException e) {
			throw new CryptoInitializationException();
		}
	}

	/**
	 * Returns the data encrypted 
	 * @param payload The payload data to encrypt.
	 * @throws CryptoInitializationException if any argument is null or the cipher fails
	 */
	@Override
	public final byte[] encrypt(byte[] payload, BigInteger modulus, BigInteger exponent) throws CryptoInitializationException {
		if (payload == null || modulus == null || exponent == null) {
			throw new CryptoInitializationException();
		}
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
			return rsa.doFinal(payload);
		} catch (Exception e) {
			throw new CryptoInitializationException();
		}
	}

	@Override
	public final boolean isValid() {
		return true;
	}
}
