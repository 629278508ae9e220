package com.rsa.securidlib.android.crypto;

/**
 * Core library key derivation API
 */
public interface KeyDerivation {
    /**
     * Derive a key from a password
     * @param password Password to derive key from
     * @return keybytes
     */
	byte[] derive(String password);
}
