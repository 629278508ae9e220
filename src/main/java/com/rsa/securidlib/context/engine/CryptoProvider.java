package com.rsa.securidlib.context.engine;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.engine.CmacGenerator;

import java.util.Vector;

/**
 * Provider for cryptographic operations.
 * Implements the Singleton pattern to ensure only one instance exists.
 * Delegates crypto operations to the configured crypto engine.
 * Provides key mixing functionality using CmacGenerator.
 */
public final class CryptoProvider implements CryptoEngine {

	// ============================================================================
	// Instance Variables
	// ============================================================================

	private CryptoEngine cryptoEngine;

	private static CryptoProvider instance = null;

	// ============================================================================
	// Constructors
	// ============================================================================

	/**
	 * Private constructor to enforce singleton pattern.
	 * Prevents external instantiation of this class.
	 */
	private CryptoProvider(){
		// Singleton pattern: private constructor
	}

	// ============================================================================
	// Static Methods
	// ============================================================================

	/**
	 * Mixes key material by chaining four CmacGenerator passes,
	 * each over the previous result plus a slice of the input.
	 * 
	 * @param input input bytes to mix
	 * @return mixed byte array (null if input is empty)
	 * @throws InvalidParameterException if input is too large
	 */
	public static byte[] mixBytes(byte[] input) throws InvalidParameterException{

		// This guard keeps 3 * input.length, computed below, from overflowing int. A null input
		// throws NullPointerException here.
		if (input.length > Integer.MAX_VALUE / 3){
			throw new InvalidParameterException();
		}

		byte[] result = null;

		// An empty input returns null rather than a MAC.
		if (input.length > 0){
			CmacGenerator generator = new CmacGenerator();

			byte[] mac = generator.computeCmac(input);
			int i1 = mac.length;
			// For a 10-byte input, the later passes append bytes 0..4, then 4..8, then 2..6 to the
			// previous MAC.
			int i2 = input.length >> 1;

			byte buffer[] = new byte[i1 + i2];
			System.arraycopy(mac, 0, buffer, 0, i1);
			System.arraycopy(input, 0, buffer, i1, i2);

			mac = generator.computeCmac(buffer);
			int i3 = mac.length;

			buffer = new byte[(i3 + input.length) - i2];
			System.arraycopy(mac, 0, buffer, 0, i3);
			// The slice starts one byte before the second half and has length input.length - i2,
			// so it stays in range for odd and even lengths. For a 1-byte input it is the whole
			// input.
			System.arraycopy(input, input.length - i2 - 1, buffer, i3, input.length - i2);

			mac = generator.computeCmac(buffer);
			int i4 = mac.length;
			int i5 = input.length >> 2;
			// Multiplication binds tighter than the shift, so this is (3 * length) / 4.
			int i6 = 3 * input.length >> 2;

			buffer = new byte[i4 + (i6 - i5)];
			System.arraycopy(mac, 0, buffer, 0, i4);
			System.arraycopy(input, i5, buffer, i4, i6 - i5);

			result = generator.computeCmac(buffer);
		}

		return result;
	}

	/**
	 * Returns the singleton instance of CryptoProvider.
	 * Creates a new instance if one doesn't exist.
	 * Thread-safe implementation using synchronized keyword.
	 * 
	 * @return the singleton CryptoProvider instance
	 */
	public synchronized static CryptoProvider getInstance(){
		// Synchronized so that two threads cannot each create an instance.
		if (instance == null){
			instance = new CryptoProvider();
		}
		return instance;
	}

	// ============================================================================
	// Public Methods
	// ============================================================================

	/**
	 * Returns the engine's id list.
	 * 
	 * @return a vector of ids (null if no engine is set)
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	@Override
	public final Vector listIds() throws DeviceIDInaccessibleException{
		Vector list = null;

		if (cryptoEngine != null){
			list = cryptoEngine.listIds();
		}

		return list;
	}

	/**
	 * Sets the crypto engine for this provider.
	 * Can only be set once before use.
	 * 
	 * @param engine the crypto engine implementation
	 * @throws InvalidParameterException if the engine is null
	 * @throws CryptoInitializationException if an engine is already set or the engine is this provider
	 */
	public final void setEngine(CryptoEngine engine) throws InvalidParameterException, CryptoInitializationException{
		// Checked first, because an engine that is this provider would pass every call back to
		// itself without end.
		if (engine == this){
			throw new CryptoInitializationException();
		}
		// Checked before the null test, so once an engine is set, even a null argument yields
		// CryptoInitializationException. No method replaces or clears the engine.
		if (this.cryptoEngine != null){
			throw new CryptoInitializationException();
		}
		if (engine == null){
			throw new InvalidParameterException();
		}

		this.cryptoEngine = engine;
	}

	/**
	 * Checks if the crypto engine is ready for use.
	 * 
	 * @return true if engine is initialized
	 */
	public final boolean isReady(){
		return this.cryptoEngine != null;
	}

	/**
	 * Passes a byte array to the engine's wipe.
	 * Does nothing if no engine is set.
	 * Synchronized on the engine.
	 * 
	 * @param data byte array to wipe
	 * @throws InvalidParameterException if input is invalid
	 * @throws EncryptFailException if the engine fails
	 */
	@Override
	public final void wipe(byte[] data) throws InvalidParameterException, EncryptFailException{

		if (cryptoEngine != null){
			// wipe, encrypt and decrypt all lock the shared engine, so their calls run one at a
			// time across threads. listIds and listKeyIds take no lock.
			synchronized(cryptoEngine){
				cryptoEngine.wipe(data);
			}
		}
	}

	/**
	 * Encrypts data using the crypto engine.
	 * Synchronized on the engine.
	 * Returns null if crypto engine is not available.
	 * 
	 * @param data plaintext to encrypt
	 * @param key encryption key
	 * @return encrypted data (null if engine unavailable)
	 * @throws EncryptFailException if encryption fails
	 * @throws InvalidParameterException if parameters are invalid
	 */
	@Override
	public final byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException{
		
		byte result[] = null;

		// Without an engine, callers get null instead of an exception.
		if (cryptoEngine != null){
			synchronized(cryptoEngine){
				result = cryptoEngine.encrypt(data, key);
			}
		}

		return result;
	}

	/**
	 * Returns the engine's key id list.
	 * 
	 * @return a vector of key ids (null if no engine is set)
	 * @throws DeviceIDInaccessibleException if the device ID is inaccessible
	 */
	@Override
	public final Vector listKeyIds() throws DeviceIDInaccessibleException{

		Vector result = null;

		if (this.cryptoEngine != null){
			result = cryptoEngine.listKeyIds();
		}

		return result;
	}

	/**
	 * Decrypts data using the crypto engine.
	 * Synchronized on the engine.
	 * Returns null if crypto engine is not available.
	 * 
	 * @param data ciphertext to decrypt
	 * @param key encryption key
	 * @return decrypted data (null if engine unavailable)
	 * @throws DecryptFailException if decryption fails
	 * @throws InvalidParameterException if parameters are invalid
	 */
	@Override
	public final byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException{
		
		byte result[] = null;

		if (cryptoEngine != null){
			synchronized(cryptoEngine){
				result = cryptoEngine.decrypt(data, key);
			}
		}

		return result;
	}
}
