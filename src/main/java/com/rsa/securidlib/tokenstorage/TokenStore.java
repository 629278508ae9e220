package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

/**
 * Interface for token storage operations.
 * Defines the contract for token persistence and retrieval.
 */
public interface TokenStore {

	// ============================================================================
	// Token Management Methods
	// ============================================================================

	/**
	 * Retrieves all stored tokens.
	 * 
	 * @return an enumeration of the stored tokens
	 * @throws InvalidParameterException if parameters are invalid
	 * @throws DatabaseException if a database operation fails
	 * @throws EncryptFailException if encryption fails
	 * @throws DecryptFailException if decryption fails
	 * @throws CryptoInitializationException if crypto initialization fails
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	public Enumeration listTokens()
			throws InvalidParameterException, DatabaseException, EncryptFailException,
			DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

	/**
	 * Saves a token record.
	 * 
	 * @param record the token record to save
	 * @throws InvalidParameterException if parameters are invalid
	 * @throws DatabaseException if a database operation fails
	 * @throws DecryptFailException if decryption fails
	 * @throws EncryptFailException if encryption fails
	 * @throws CryptoInitializationException if crypto initialization fails
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	public void saveToken(TokenEntry record)
			throws InvalidParameterException, DatabaseException, DecryptFailException,
			EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

	/**
	 * Deletes a token record.
	 * 
	 * @param recordID the ID of the record to delete
	 * @throws InvalidParameterException if parameters are invalid
	 * @throws TokenNotFoundException if the token is not found
	 * @throws DatabaseException if a database operation fails
	 */
	public void deleteToken(Object recordID)
			throws InvalidParameterException, TokenNotFoundException, DatabaseException;

	/**
	 * Updates a token record.
	 * 
	 * @param recordID the ID of the record to update
	 * @param record the updated token record data
	 * @throws InvalidParameterException if parameters are invalid
	 * @throws TokenNotFoundException if the token is not found
	 * @throws DatabaseException if a database operation fails
	 * @throws EncryptFailException if encryption fails
	 * @throws DecryptFailException if decryption fails
	 * @throws CryptoInitializationException if crypto initialization fails
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	public void updateToken(Object recordID, TokenEntry record)
			throws InvalidParameterException, TokenNotFoundException, DatabaseException,
			EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

	/**
	 * Retrieves a token record.
	 * 
	 * @param recordID the ID of the token record to retrieve
	 * @return the token record
	 * @throws InvalidParameterException if parameters are invalid
	 * @throws TokenNotFoundException if the token is not found
	 * @throws DatabaseException if a database operation fails
	 * @throws EncryptFailException if encryption fails
	 * @throws DecryptFailException if decryption fails
	 * @throws CryptoInitializationException if crypto initialization fails
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	public TokenEntry findToken(Object recordID)
			throws InvalidParameterException, TokenNotFoundException, DatabaseException,
			EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;
}
