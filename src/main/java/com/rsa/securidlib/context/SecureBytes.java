package com.rsa.securidlib.context;

import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Holds bytes in encrypted form using the shared CryptoProvider.
 * The encryption key is itself stored sealed under a key derived from a key blob,
 * and is unsealed on each use.
 */
public final class SecureBytes implements TokenCryptoContext {

	// ============================================================================
	// Instance Variables
	// ============================================================================

	private byte[] sealedKey;

	/**
	 * sealedKey is encrypted under mixBytes(keyBlob). Changing or replacing keyBlob makes later
	 * unsealing, and so decrypt, fail.
	 */
	private byte[] keyBlob;

	private byte[] ciphertext;

	private int length;

	private static CryptoProvider provider = null;

	// ============================================================================
	// Constructors
	// ============================================================================

	/**
	 * Creates a new SecureBytes instance from plaintext.
	 * Encrypts the plaintext with a key obtained from unsealKey().
	 * 
	 * @param plaintext plaintext to encrypt (null creates empty instance)
	 * @throws EncryptFailException if encryption fails
	 * @throws InvalidParameterException if parameters are invalid
	 */
	public SecureBytes(byte[] plaintext) throws EncryptFailException, InvalidParameterException{

		this.length = 0;

		// This lazy fetch is not synchronized. Concurrent constructors may both assign it, but
		// getInstance always returns the same singleton, so the result is the same.
		if (provider == null){
			provider = CryptoProvider.getInstance();
		}

		if (null != plaintext){
			this.length = plaintext.length;

			try{
				if (provider != null){
					// Without an engine the provider returns null. ciphertext then stays null, and
					// decrypt later returns null.
					this.ciphertext = provider.encrypt(plaintext, this.unsealKey());
				}

			} catch (DecryptFailException cfe){
				// Key unsealing can throw DecryptFailException; here it is reported as an
				// encryption failure. decrypt maps failures the other way.
				throw new EncryptFailException();
			}
		}
	}

	// ============================================================================
	// Static Methods
	// ============================================================================

	/**
	 * Overwrites a byte array, first with 0x00, then with 0xFF,
	 * then passes it to the CryptoProvider's wipe.
	 * 
	 * @param data byte array to wipe (null safe)
	 * @throws InvalidParameterException if wiping fails
	 * @throws EncryptFailException if the provider fails
	 */
	public static void wipe(byte[] data) throws InvalidParameterException, EncryptFailException{

		if (null != data){
			for (int i = 0, len = data.length; i < len; i++){
				data[i] = 0;
			}
		}

		if (null != data){
			for (int i = 0, len = data.length; i < len; i++){
				data[i] = -1;
			}
		}

		// This provider pass runs only after some SecureBytes has been constructed, since the
		// static provider is first fetched there.
		if (null != data && provider != null){
			provider.wipe(data);
		}

	}

	// ============================================================================
	// Private Methods
	// ============================================================================

	/**
	 * On first use fills a new key blob and key through the provider and stores the key
	 * sealed under the mixed key blob; later calls unseal and return the stored key.
	 */
	private byte[] unsealKey() throws EncryptFailException, InvalidParameterException, DecryptFailException{

		byte[] key = null;

		// The first call comes from the constructor. It fills a 401-byte blob and a 144-byte key
		// through the provider and returns that fresh key. Every later call decrypts the stored
		// sealedKey, so encrypt and decrypt use the same key.
		if (this.sealedKey == null){
			if (provider != null){
				this.keyBlob = new byte[17 * 23 + 10];
				provider.wipe(this.keyBlob);

				key = new byte[18 * 8];
				provider.wipe(key);

				this.sealedKey = provider.encrypt(key, CryptoProvider.mixBytes(this.keyBlob));
			}
		} else {
			key = provider.decrypt(this.sealedKey, CryptoProvider.mixBytes(this.keyBlob));
		}

		return key;
	}

	// ============================================================================
	// Public Methods
	// ============================================================================

	/**
	 * Returns the plaintext (same as decrypt).
	 * 
	 * @return decrypted plaintext
	 * @throws DecryptFailException if decryption fails
	 * @throws InvalidParameterException if parameters are invalid
	 */
	@Override
	public final byte[] getPlainText() throws DecryptFailException, InvalidParameterException{
		return decrypt();
	}

	/**
	 * Destroys this instance by wiping both ciphertext and sealed key.
	 * Sets both fields to null after wiping.
	 * 
	 * @throws InvalidParameterException if wiping fails
	 * @throws EncryptFailException if wiping fails
	 */
	public final void destroy() throws InvalidParameterException, EncryptFailException{
		wipe(this.ciphertext);
		wipe(this.sealedKey);

		this.ciphertext = null;
		// With ciphertext null, decrypt afterwards returns null instead of throwing.
		this.sealedKey = null;
	}

	/**
	 * Decrypts and returns the plaintext.
	 * Unseals the key and decrypts the ciphertext with it.
	 * 
	 * @return decrypted plaintext (null if not initialized)
	 * @throws DecryptFailException if decryption fails
	 * @throws InvalidParameterException if parameters are invalid
	 */
	public final byte[] decrypt() throws DecryptFailException, InvalidParameterException{

		byte plain[] = null;

		try{
			if (null != this.ciphertext){
				if (provider != null){
					plain = provider.decrypt(this.ciphertext, this.unsealKey());
				}
			}

		} catch (EncryptFailException cfe){
			throw new DecryptFailException();
		}
		
		return plain;
	}
}
