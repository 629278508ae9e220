package com.rsa.securidlib.models;

import com.rsa.securidlib.context.TokenCryptoContext;

/**
 * Fundamental OTP token structure
 *
 */
public interface TokenRecord
{
	/**
	 * @return Token metadata
	 */
    ITokenMetadata getMetadata();

    /**
     * @param value the counter value
     */
    void setCounter (int value);
    
    /**
     * @param time Time
     */
    void setLastSync (long time);

    /**
     * @return codeSource Source the one-time passcode.
     */
    TokenCryptoContext getCodeSource();
}
