/*
 * Creates keyed AES ciphers in ECB, CBC or CTR mode. TokenDecoder takes ECB ciphers from it,
 * encrypting a 16-byte block to derive the MAC and seed keys and decrypting the stored seed.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Maker of the AES ciphers that decode a token file.
 */
public interface AesCipherFactory {
	public SymmetricCipher newEcbCipher(byte[] key) throws InvalidParameterException, EncryptFailException;

	public SymmetricCipher newCbcCipher(byte[] key, byte[] iv) throws InvalidParameterException, EncryptFailException;

	public SymmetricCipher newCtrCipher(byte[] key, byte[] iv) throws InvalidParameterException, EncryptFailException;
}
