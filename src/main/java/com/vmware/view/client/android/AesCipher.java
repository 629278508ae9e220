package com.vmware.view.client.android;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private final byte[] keyBytes;
    private final SecretKeySpec secretKey;
    private static int KEY_LENGTH = 32; // bytes
    private static String KEY_ALGORITHM = "AES";
    private static String CIPHER_TRANSFORMATION = "AES";

    public AesCipher(String rawKey) {
        keyBytes = xorFold(rawKey.getBytes(Charset.defaultCharset()), KEY_LENGTH);
        secretKey = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
    }

    private byte[] crypt(byte[] input, int opmode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(CIPHER_TRANSFORMATION);

        c.init(opmode, secretKey);
        byte[] output = c.doFinal(input);

        return output;
    }

    /**
     * Byte-wise XOR the input bytes in a folding fashion so that all of the
     * input gets used
     *
     * If there are fewer characters than default key length, only use a
     * partial block; the remaining key bytes stay zero.
     *
     * @param input
     * @param keyLen
     * @return byte[] of size keyLen
     *
     */
    private byte[] xorFold(byte[] input, int keyLen) {
        byte[] folded = new byte[keyLen];
        int i = 0;
        int j = 0;

        // Fold full blocks of the plaintext through the key buffer
        for (; input.length - i > keyLen; i += keyLen) {
            for (j = 0; j < keyLen; ++j) {
                folded[j] ^= input[i + j];
            }
        }

        // If there is extra, XOR it into the beginning of the key.
        // Length of extra must be less than the key length.
        int extra = input.length - i;
        for (j = 0; j < extra; ++j) {
            folded[j] ^= input[i + j];
        }
        return folded;
    }

    /**
     * Wipe the internal secret key value
     */
    public void wipe() {
        CredentialStore.wipe(keyBytes);
    }

    /**
     * Decrypt input bytes and return decrypted bytes
     */
    public byte[] decrypt(byte[] input) throws GeneralSecurityException {
        return crypt(input, Cipher.DECRYPT_MODE);
    }

    /**
     * Encrypt input bytes and return encrypted bytes
     */
    public byte[] encrypt(byte[] input) throws GeneralSecurityException {
        return crypt(input, Cipher.ENCRYPT_MODE);
    }
}
