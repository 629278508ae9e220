package com.rsa.securidlib.context.engine;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Interface for cryptographic operations.
 * Defines the contract for encryption/decryption operations
 * and id lookups.
 */
public interface CryptoEngine {

	// ============================================================================
	// Id lookups
	// ============================================================================

	/**
	 * Returns a list of ids.
	 * 
	 * @return a vector of ids
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	public Vector listIds() throws DeviceIDInaccessibleException;

	// ============================================================================
	// Cryptographic Operations for wipe
	// ============================================================================

	/**
	 * Fills the given byte array; used both to overwrite sensitive data
	 * and to fill new key material.
	 * 
	 * @param data byte array to fill
	 * @throws InvalidParameterException if input is invalid
	 * @throws EncryptFailException if the operation fails
	 */
	public void wipe(byte[] data) throws InvalidParameterException, EncryptFailException;

	// ============================================================================
	// Cryptographic Operations for encrypt
	// ============================================================================

	/**
	 * Encrypts data using the provided key.
	 * 
	 * @param data plaintext to encrypt
	 * @param key encryption key
	 * @return encrypted data
	 * @throws EncryptFailException if encryption fails
	 * @throws InvalidParameterException if parameters are invalid
	 */
	public byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException;

	// ============================================================================
	// Key id lookups
	// ============================================================================

	/**
	 * Returns a list of key ids.
	 * 
	 * @return a vector of key ids
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	public Vector listKeyIds() throws DeviceIDInaccessibleException;

	// ============================================================================
	// Cryptographic Operations for decrypt
	// ============================================================================

	/**
	 * Decrypts data using the provided key.
	 * 
	 * @param data ciphertext to decrypt
	 * @param key encryption key
	 * @return decrypted data
	 * @throws DecryptFailException if decryption fails
	 * @throws InvalidParameterException if parameters are invalid
	 */
	public byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException;
}
