/*
 * Creates AesCipher instances for ECB, CBC and CTR, all without padding. ECB is set up here by
 * filling the cipher's package-private fields directly, because AesCipher.init2 insists on a
 * non-empty IV. CBC and CTR go through init2 with the caller's IV. Setup failures from the
 * platform are reported as EncryptFailException.
 */
package com.rsa.securidlib.android.crypto.aes;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.sdtid.AesCipherFactory;
import com.rsa.securidlib.sdtid.SymmetricCipher;
import com.rsa.securidlib.context.engine.CryptoMarker;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CipherFactory implements AesCipherFactory, CryptoMarker {
	@Override
	public final SymmetricCipher newEcbCipher(byte[] key) 
    		throws InvalidParameterException, EncryptFailException {
    	AesCipher cipher = new AesCipher();
    	CipherMode mode = CipherMode.ECB;
    	PaddingMode padding = PaddingMode.NoPadding;
    	// The mode and padding are constants here, so only a null or empty key can trip this
    	// check.
    	if (key == null || mode == null || padding == null || key.length == 0) {
    		throw new InvalidParameterException();
    	}
    	SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    	String cipherString = "AES/" + mode.toString() + "/" + padding.toString();
    	try {
    		cipher.encryptCipher = Cipher.getInstance(cipherString);
    		// ECB is initialised with the key alone; an AES key of the wrong length raises
    		// InvalidKeyException, which becomes EncryptFailException.
    		cipher.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
    		cipher.decryptCipher = Cipher.getInstance(cipherString);
    		cipher.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
    		return cipher;
    	} catch (NoSuchAlgorithmException e) {
    		throw new EncryptFailException();
    	} catch (NoSuchPaddingException e) {
    		throw new EncryptFailException();
    	} catch (InvalidKeyException e) {
    		throw new EncryptFailException();
    	}
    }
    
	@Override
    public final SymmetricCipher newCbcCipher(byte[] key, byte[] iv)
    		throws InvalidParameterException, EncryptFailException {
    	AesCipher cipher = new AesCipher();
    	cipher.init2(key, CipherMode.CBC, PaddingMode.NoPadding, iv);
    	return cipher;
    }
    
    
	@Override
    public final SymmetricCipher newCtrCipher(byte[] key, byte[] iv)
    		throws InvalidParameterException, EncryptFailException {
    	AesCipher cipher = new AesCipher();
    	// CTR needs a 16-byte IV, and any other length makes init2 fail with EncryptFailException.
    	// NoPadding has no effect in CTR, so payloads of any length are accepted.
    	cipher.init2(key, CipherMode.CTR, PaddingMode.NoPadding, iv);
    	return cipher;
    }

}
