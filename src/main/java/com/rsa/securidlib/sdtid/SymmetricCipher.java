/*
 * A keyed cipher that encrypts or decrypts a whole byte array per call. TokenDecoder encrypts
 * single 16-byte blocks and decrypts the Base64-decoded seed with it.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * A keyed cipher made by AesCipherFactory.
 */
public interface SymmetricCipher {
	public byte[] encrypt(byte[] payload) throws EncryptFailException, InvalidParameterException;

	public byte[] decrypt(byte[] payload) throws DecryptFailException, InvalidParameterException;
}
