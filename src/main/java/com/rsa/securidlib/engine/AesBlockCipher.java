/*
 * Encrypts exactly one 16-byte block with a 16-byte AES key. The cipher instance comes from
 * cipherHolder, one per thread, and is re-keyed on every call. The inputs are checked first. Every
 * later failure, including an error remembered in lastError, is rethrown as one of the library's
 * own exception types.
 */
package com.rsa.securidlib.engine;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class AesBlockCipher {

    // one cipher per thread
    private static ThreadLocal cipherHolder
            = new AesCipherHolder();
    /**
     * Shared by all threads, unlike the ciphers. It is only read here, and when it is null a
     * generic ProcessingException is thrown in its place.
     */
    static Exception lastError;

    public static byte[] aesEncryptBlock(byte[] data, byte[] key)
            throws com.rsa.securidlib.errors.ProcessingException, com.rsa.securidlib.errors.KdfException, com.rsa.securidlib.errors.InvalidInputException, com.rsa.securidlib.errors.DerivationException {

        if ((null == data)
                || (null == key)) {
            throw new com.rsa.securidlib.errors.InvalidInputException(
                    "Invalid buffer (null)");
        }

        // Both arrays must be one AES block (128 bits) long; a wrong length is reported as
        // KdfException rather than InvalidInputException.
        if ((16 != data.length)
                || (16 != key.length)) {
            throw new com.rsa.securidlib.errors.KdfException("Invalid buffer length");
        }

        try {
            // Get AES Cipher
            Cipher tcgenCipher = (Cipher) cipherHolder.get();

            if (null == tcgenCipher) {
                // This exception is thrown inside the try, so it passes through the handlers below
                // and leaves as ProcessingException or DerivationException, depending on its type.
                Exception th = lastError;

                if (null == lastError) {
                    th = new com.rsa.securidlib.errors.ProcessingException(
                            "Unknown Cipher exception");
                }

                // exception raised on an earlier use of this object in this thread
                throw th;
            }

            tcgenCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return tcgenCipher.doFinal(data);

        } catch (IllegalStateException ex) {
            throw new com.rsa.securidlib.errors.ProcessingException("IllegalStateException");
        } catch (IllegalBlockSizeException ex) {
            throw new com.rsa.securidlib.errors.ProcessingException("IllegalBlockSizeException");
        } catch (BadPaddingException ex) {
            throw new com.rsa.securidlib.errors.ProcessingException("TcgenCryptoException");
        } catch (NoSuchPaddingException ex) {
            // Neither init nor doFinal declares NoSuchPaddingException or
            // NoSuchAlgorithmException, so these two handlers only see them when they come from
            // lastError.
            throw new com.rsa.securidlib.errors.ProcessingException("NoSuchPaddingException");
        } catch (NoSuchAlgorithmException ex) {
            throw new com.rsa.securidlib.errors.ProcessingException("NoSuchAlgorithmException");
        } catch (InvalidKeyException ex) {
            throw new com.rsa.securidlib.errors.ProcessingException("InvalidKeyException");
        } catch (Exception ex) {
            throw new com.rsa.securidlib.errors.DerivationException("Unknown exception: class: " + ex.getClass().getName() + " message: " + ex.getMessage());
        }   
    }
}
