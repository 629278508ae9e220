/*
 * Gives each thread its own lazily created AES/ECB/NoPadding Cipher; if creation fails it records
 * the exception in AesBlockCipher.lastError and yields null.
 */
package com.rsa.securidlib.engine;

import javax.crypto.Cipher;

final class AesCipherHolder extends ThreadLocal {
    private static Cipher createCipher() {
        try {
            String transformation = "AES/ECB/NoPadding";
            return Cipher.getInstance(transformation);

        } catch (Exception th) {
            AesBlockCipher.lastError = th;

            return null;
        }
    }

    @Override
    public final Object initialValue() {
        return createCipher();
    }
}
