package com.rsa.securidlib.android.crypto.engine;

import com.rsa.ctkip.client.CryptoProvider;
import com.rsa.engine.CryptoEngine;
import com.rsa.engine.core.CryptoEngineException;
import com.rsa.params.core.CryptoParameter;
import com.rsa.securidlib.android.crypto.SecureRandomSource;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * CryptoProvider backed by the shared random source and the crypto engine.
 */
public final class SecureCipher implements CryptoProvider {
	private SecureRandomSource cipherCore;
	private CryptoEngine engine;

	public SecureCipher() { 
		this.cipherCore = SecureRandomSource.getInstance();
		this.engine = CryptoEngine.getInstance();
	}

	/**
	 * Passes the key to the random source; a null or empty key is ignored.
	 * @param key
	 * @throws EncryptFailException
	 */
	@Override
	public final void initKey(byte[] key) throws EncryptFailException {
		if (key == null || key.length == 0) {
			return;
		}
		
		try {
			this.cipherCore.fill(key);
		} catch (CryptoEngineException e) {
			throw new EncryptFailException();
		}
	}

	/**
	 * Returns the data encrypted 
	 * @param payload The payload data to encrypt.
	 * @throws InvalidParameterException if any argument is null
	 */
	@Override
	public final byte[] encrypt(byte[] payload, CryptoParameter algorithm, CryptoParameter mode) throws InvalidParameterException {
		if (payload == null || algorithm == null || mode == null) {
			throw new InvalidParameterException();
		}
		return CryptoEngine.encrypt(payload, algorithm, mode, cipherCore);
	}

	@Override
	public final boolean isReady() {
		return true;
	}
}
