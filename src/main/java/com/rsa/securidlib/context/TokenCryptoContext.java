package com.rsa.securidlib.context;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Holder of a token secret, read back in plain form when a code is computed.
 */
public interface TokenCryptoContext {
	public byte[] getPlainText() throws DecryptFailException, InvalidParameterException;
}
