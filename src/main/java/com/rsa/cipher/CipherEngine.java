package com.rsa.cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stands in for the outside crypto toolkit's CipherEngine (not in this source tree): the one-way
 * transform of CT-F v3 password checks, done with the platform's SHA-256.
 */
public final class CipherEngine {
    public final byte[] process(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
