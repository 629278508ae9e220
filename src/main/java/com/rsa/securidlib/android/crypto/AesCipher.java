package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt & Decrypt data using Advanced Encryption Standard
 * using a given AES Mode of Operation and Padding Scheme
 */
public final class AesCipher {
    /**
     * The byte array used for the default IV
     */
    private static final byte[] DEFAULT_IV = new byte[] { 0x28, -0x09, -0x62, -0x58,
        0x7F, 0x5A, 0x57, -0x4F, -0x7D, 0x31, -0x34, -0x2D, -0x20, -0x57, 0x07, 0x34 };
    
    /**
     * The mode encoded for Jsafe
     */
    private String mode;
    
    /**
     * The padding encoded for Jsafe
     */
    private String padding;
    
    /**
     * The AES Initialization Vector
     * <br />
     * This value may or may not be set depending on
     * the selected mode.
     */
    private AlgorithmParameterSpec ivSpec;
    
    /**
     * Flag indicating whether the cipher uses an IV.
     */
    private boolean usesIv;
    
    /**
     * The Jsafe AES Cipher used for Encrypting
     */
    private Cipher encryptor;
    
    /**
     * The Jsafe AES Cipher used for Decrypting
     */
    private Cipher decryptor;
    
    /**
     * Create an AES Cipher with the given Mode and Padding.
     * @param mode The {@link CipherMode} for the Cipher
     * @param padding The {@link PaddingMode} for the Cipher
     * @throws InvalidParameterException
     */
    public AesCipher(CipherMode mode, PaddingMode padding) throws InvalidParameterException {
        if (mode == null || padding == null) {
            throw new InvalidParameterException();
        } else {
            this.mode = mode.toString();
            this.padding = padding.toString();
        }
        
        if (this.mode == CipherMode.CBC.toString() || this.mode == CipherMode.CTR.toString()) {
            /*
             * CBC and CTR Cipher modes use an Initialization Vector (IV);
             * ECB does not.
             */            
            this.ivSpec = new IvParameterSpec(DEFAULT_IV);
            this.usesIv = true;
        }
        
        /* 
         * The Jsafe transformation string: "AES/<mode>/<padding>"
         */
        String algorithm = "AES/" + this.mode + "/" + this.padding;
        
        try {
            this.encryptor = Cipher.getInstance(algorithm);
            this.decryptor = Cipher.getInstance(algorithm);
        } catch (NoSuchPaddingException ex) {
            throw new InvalidParameterException();
        } catch (NoSuchAlgorithmException ex) {
            throw new InvalidParameterException();
        }
    }
    
    /**
     * Initialize the Encryptor and Decryptor Cipher objects with
     * the given (derived) key.
     * @param skeySpec
     */
    private void initCiphers(SecretKeySpec skeySpec)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        if (this.usesIv) {
            this.encryptor.init(Cipher.ENCRYPT_MODE, skeySpec, this.ivSpec);
            this.decryptor.init(Cipher.DECRYPT_MODE, skeySpec, this.ivSpec);
        } else {
            this.encryptor.init(Cipher.ENCRYPT_MODE, skeySpec);
            this.decryptor.init(Cipher.DECRYPT_MODE, skeySpec);
        }
    }
    
    /**
     * Encrypt the contents of the supplied plaintext buffer.
     * @param plainText
     * @return The Encrypted text
     * @exception EncryptFailException on encryption failure
     */
    public byte[] encrypt(byte[] plainText, byte[] cipherKey)
            throws EncryptFailException, InvalidParameterException {
        if (plainText == null) {
            throw new InvalidParameterException();
        }
        
        if (cipherKey == null || cipherKey.length == 0) {
            throw new InvalidParameterException();
        }
        
        // only the first 16 bytes of the key are used (AES-128)
        byte[] keyBytes = new byte[16];
        System.arraycopy(cipherKey, 0, keyBytes, 0, 16);
        
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            initCiphers(skeySpec);

            this.encryptor.getOutputSize(plainText.length);
            return this.encryptor.doFinal(plainText);
        } catch (GeneralSecurityException ex) {
            throw new EncryptFailException();
        }
    }
    
    /**
     * Decrypt the contents of the supplied ciphertext buffer.
     * @param cipherText
     * @return The Decrypted text
     * @exception DecryptFailException on decryption failure
     */
    public byte[] decrypt(byte[] cipherText, byte[] cipherKey)
            throws DecryptFailException, InvalidParameterException {
        if (cipherText == null || cipherKey == null) {
            throw new InvalidParameterException();
        }
        
        if (cipherText.length == 0 || cipherKey.length == 0) {
            throw new InvalidParameterException();
        }
        
        // only the first 16 bytes of the key are used (AES-128)
        byte[] keyBytes = new byte[16];
        System.arraycopy(cipherKey, 0, keyBytes, 0, 16);
        
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            initCiphers(skeySpec);
            
            this.decryptor.getOutputSize(cipherText.length);
            return this.decryptor.doFinal(cipherText);
        } catch (GeneralSecurityException ex) {
            throw new DecryptFailException();
        }
    }
}
