/*
 * Derives a 16-byte key from a password with PBKDF2 over HMAC-SHA256, using the fixed salt and 100
 * iterations.
 */
package com.rsa.securidlib.android.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a key with PBKDF2 (PBKDF2 with HMAC-SHA256),
 * 100 iterations, 128-bit key.
 */
public final class Pbkdf2KeyDerivation implements KeyDerivation {
    /**
     * Fixed salt for the derivation (placeholder value)
     */
    private static final byte[] SALT = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    
    @Override
    public byte[] derive(String password) {
        byte[] key = null;
        
        try {
            // The 128 in the spec is a length in bits, so getEncoded yields 16 bytes.
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), SALT, 100, 128))
                .getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            // When the platform lacks the algorithm or rejects the spec, the trace is printed and
            // null is returned, so callers must handle a null key.
            ex.printStackTrace();
        }
        
        return key;
    }
}
