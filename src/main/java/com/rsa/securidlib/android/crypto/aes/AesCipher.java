/*
 * Wraps a pair of javax.crypto AES ciphers behind SymmetricCipher. init2, or CipherFactory setting
 * the fields directly, builds one cipher for encryption and one for decryption from the same key
 * and parameters. encrypt and decrypt each run a single doFinal over a whole payload, so
 * initialisation must happen before either call. Provider errors and null or empty inputs become
 * the library's own exceptions.
 */
package com.rsa.securidlib.android.crypto.aes;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.sdtid.SymmetricCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher implements SymmetricCipher {
	/**
	 * Package-private so CipherFactory can fill it for ECB, which takes no IV; kept apart from
	 * decryptCipher so the two directions never share state.
	 */
	Cipher encryptCipher;
	Cipher decryptCipher;
	
	public final void init2(byte[] key, CipherMode mode, PaddingMode padding, byte[] iv)
			throws InvalidParameterException, EncryptFailException {
    	
    	if (key == null || mode == null || padding == null || iv == null
    		|| key.length == 0 || iv.length == 0) {
    		throw new InvalidParameterException();
    	}
    	
    	AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		SecretKeySpec key2 = new SecretKeySpec(key, "AES");
		// Builds a JCA transformation such as "AES/CBC/NoPadding"; with NoPadding in ECB or CBC
		// the payload length must be a multiple of 16 bytes.
		String cipherString = "AES/" + mode.toString() + "/" + padding.toString();
		// Every setup failure, including a key that is not 16, 24 or 32 bytes long, surfaces as
		// EncryptFailException, even though the decrypt cipher is built here too.
		try {
			encryptCipher = Cipher.getInstance(cipherString);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key2, paramSpec);
			decryptCipher = Cipher.getInstance(cipherString);
			decryptCipher.init(Cipher.DECRYPT_MODE, key2, paramSpec);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptFailException();
		} catch (NoSuchPaddingException e) {
			throw new EncryptFailException();
		} catch (InvalidKeyException e) {
			throw new EncryptFailException();
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptFailException();
		}

    }

	@Override
    public final byte[] encrypt(byte[] payload)
			throws EncryptFailException, InvalidParameterException {
		try {
			if (payload == null || payload.length == 0) {
				throw new InvalidParameterException();
			}

			if (payload.length == 0) {
				throw new InvalidParameterException();
			}
			int size = encryptCipher.getOutputSize(payload.length);
			
			// doFinal resets the cipher to its initialised state, so each call starts again from
			// the same IV; a 20-byte payload under CBC/NoPadding raises IllegalBlockSizeException
			// and becomes EncryptFailException, while 32 bytes yield 32 bytes.
			return encryptCipher.doFinal(payload);
		}  catch (IllegalBlockSizeException e) {
			throw new EncryptFailException();
		} catch (BadPaddingException e) {
			throw new EncryptFailException();
		}
	}

	@Override
	public final byte[] decrypt(byte[] payload) throws DecryptFailException,
			InvalidParameterException {
		try {
			if (payload == null || payload.length == 0) {
				throw new InvalidParameterException();
			}

			int size = decryptCipher.getOutputSize(payload.length);
			byte[] result = decryptCipher.doFinal(payload);

			return result;
		} catch (IllegalBlockSizeException e) {
			throw new DecryptFailException();
		} catch (BadPaddingException e) {
			throw new DecryptFailException();
		} 
	}
	
}
