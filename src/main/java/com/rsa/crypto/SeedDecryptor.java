package com.rsa.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the outside crypto toolkit's SeedDecryptor (not in this source tree): AES-CBC
 * decryption without padding, from the platform's providers.
 */
public final class SeedDecryptor {
    public final byte[] decrypt(byte[] data, byte[] iv, byte[] key) throws DecryptFailException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, 16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DecryptFailException();
        }
    }
}
