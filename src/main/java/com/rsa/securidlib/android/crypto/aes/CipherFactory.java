package com.rsa.securidlib.android.crypto.aes;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.CipherMode;
import com.rsa.securidlib.sdtid.MultiLaunchItem;
import com.rsa.securidlib.sdtid.PadState;
import com.rsa.securidlib.sdtid.SymmetricCipher;
import com.rsa.securidlib.context.engine.CryptoMarker;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CipherFactory implements PadState, CryptoMarker {
	@Override
	public final SymmetricCipher newEcbCipher(byte[] key) 
    		throws InvalidParameterException, EncryptFailException {
    	AesCipher cipher = new AesCipher();
    	CipherMode mode = CipherMode.ECB;
    	MultiLaunchItem padding = MultiLaunchItem.NoPadding;
    	if (key == null || mode == null || padding == null || key.length == 0) {
    		throw new InvalidParameterException();
    	}
    	SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    	String cipherString = "AES/" + mode.toString() + "/" + padding.toString();
    	try {
    		cipher.encryptCipher = Cipher.getInstance(cipherString, "JsafeJCE");
    		cipher.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
    		cipher.decryptCipher = Cipher.getInstance(cipherString, "JsafeJCE");
    		cipher.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
    		return cipher;
    	} catch (NoSuchAlgorithmException e) {
    		throw new EncryptFailException();
    	} catch (NoSuchPaddingException e) {
    		throw new EncryptFailException();
    	} catch (InvalidKeyException e) {
    		throw new EncryptFailException();
    	} catch (NoSuchProviderException e) {
    		throw new EncryptFailException();
    	}
    }
    
	@Override
    public final SymmetricCipher newCbcCipher(byte[] key, byte[] iv)
    		throws InvalidParameterException, EncryptFailException {
    	AesCipher cipher = new AesCipher();
    	cipher.init2(key, CipherMode.CBC, MultiLaunchItem.NoPadding, iv);
    	return cipher;
    }
    
    
	@Override
    public final SymmetricCipher newCtrCipher(byte[] key, byte[] iv)
    		throws InvalidParameterException, EncryptFailException {
    	AesCipher cipher = new AesCipher();
    	cipher.init2(key, CipherMode.CTR, MultiLaunchItem.NoPadding, iv);
    	return cipher;
    }

}
