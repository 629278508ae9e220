package com.rsa.securidlib.android.crypto;

/**
 * This enum is used to set the AesCipher mode.
 */
public enum CipherMode {
	/**
	 * Cipher Block Chaining Mode
	 */
	CBC,
	
	/**
	 * Counter Mode
	 */
	CTR,
	
	/**
	 * Electronic CodeBook Mode
	 */
	ECB
}
