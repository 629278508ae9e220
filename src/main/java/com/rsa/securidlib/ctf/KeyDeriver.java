/*
 * Derives a 32-byte key with PBKDF2-HMAC-SHA256 at 1000 iterations from a salt and password bytes,
 * then clears the password held by the key spec.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class KeyDeriver {
    private final int iterationCount = 1000;
    private final String algorithmName = "PBKDF2WithHmacSHA256";

    /**
     * Derives a 256-bit key with PBKDF2; the password bytes are read as UTF-16 characters.
     */
    public final byte[] deriveKey(byte[] saltData, byte[] initialKeyName) throws InvalidParameterException, EncryptFailException {
        PBEKeySpec kek = null;

        try {
            // Thrown before the inner try, so a null salt reaches the caller as
            // InvalidParameterException, not EncryptFailException.
            if (saltData == null) {
                throw new InvalidParameterException();
            }
            try {
                SdkSettings.getInstance();
                int initialKeyNameLength = initialKeyName.length;
                // Each pair of bytes becomes one big-endian char, so a 36-byte input gives 18
                // chars and an odd last byte is dropped.
                char[] password = ByteBuffer.wrap(initialKeyName).asCharBuffer().toString().toCharArray();
                SdkSettings.getInstance();
                int passwordLength = password.length;
                kek = new PBEKeySpec(password, saltData, iterationCount, 256);
                byte[] derivedKey = SecretKeyFactory.getInstance(algorithmName).generateSecret(kek).getEncoded();
                SdkSettings.getInstance();
                SdkSettings.getInstance();
                return derivedKey;
            } catch (Exception e) {
                throw new EncryptFailException();
            }
        } finally {
            // Runs on success and on failure, so the key spec never keeps the password.
            if (kek != null) {
                kek.clearPassword();
            }
        }
    }
}
