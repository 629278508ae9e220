package com.rsa.securidlib.android.crypto;

import java.security.SecureRandom;

/**
 * fill with random data uses java.security.SecureRandom
 */
public final class SecureRandomSource implements com.rsa.tt.tt.RandomSource {

	/**
	 * shared instance across library
	 */
	private static SecureRandomSource instance;

	/**
	 * private constructor for singleton pattern
	 */
	private SecureRandomSource() {
	}
	
	/**
	 * obtain (or create) singleton.
	 */
	public static synchronized SecureRandomSource getInstance() {
		if(instance == null) {
			instance = new SecureRandomSource();
		}
		return instance;
	}

	/**
	 * fills the buffer with random bytes.
	 */
	@Override
	public final void fill(byte[] buffer) throws com.rsa.tt.m.RandomSourceException {
		if (buffer != null && buffer.length != 0) {
			try {
				SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");
				srand.nextBytes(buffer);
			} catch (Exception e) {
				throw new com.rsa.tt.m.RandomSourceException();
			}		
		}
	}
}
