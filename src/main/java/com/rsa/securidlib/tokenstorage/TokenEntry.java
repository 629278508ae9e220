package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.TokenCryptoContext;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.models.ITokenMetadata;
import com.rsa.securidlib.models.TokenRecord;

/**
 * Represents a token record containing metadata and the token's secret data.
 * Implements TokenRecord to provide access to token metadata and the secret.
 * The secret is held in encrypted form using secure bytes.
 */
public final class TokenEntry implements TokenRecord {

	// ============================================================================
	// Instance Variables
	// ============================================================================

	public TokenMetadata metadata;

	public SecureBytes secret;

	// ============================================================================
	// Constructors
	// ============================================================================

	/**
	 * Creates a new TokenEntry with a birth date of 0, algorithm 1 and
	 * defaults of 0 for the remaining metadata values.
	 * 
	 * @param sb encrypted token secret
	 * @param nickname token nickname
	 * @param serialNumber token serial number
	 * @param expirationDate expiration date, ms since the epoch
	 * @param length number of code digits
	 * @param interval code interval
	 * @param mode token mode
	 * @param type token type
	 * @param deviceBindingData device binding data
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String nickname, String serialNumber, long expirationDate, int length,
			int interval, int mode, int type, String deviceBindingData) throws InvalidParameterException {
		// Through the fourteen-argument overload below, this yields birthDate 0, algorithm 1, maxTxCount
		// 0, txCount 0 and lastTxTime 0, and then deviceCompliance 0 and disabled 0.
		this(sb, nickname, serialNumber, 0L, expirationDate, length, interval, mode, type, deviceBindingData, 1, 0, 0, 0L);
	}

	/**
	 * Creates a new TokenEntry with a device compliance value.
	 * Uses a birth date of 0, algorithm 1 and defaults of 0 for the other values.
	 * 
	 * @param sb encrypted token secret
	 * @param nickname token nickname
	 * @param serialNumber token serial number
	 * @param expirationDate expiration date, ms since the epoch
	 * @param length number of code digits
	 * @param interval code interval
	 * @param mode token mode
	 * @param type token type
	 * @param deviceBindingData device binding data
	 * @param deviceCompliance device compliance value
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String nickname, String serialNumber, long expirationDate, int length,
			int interval, int mode, int type, String deviceBindingData, int deviceCompliance) throws InvalidParameterException {
		// Same defaults as the constructor above, except deviceCompliance is passed on; disabled stays 0.
		this(sb, nickname, serialNumber, 0L, expirationDate, length, interval, mode, type, deviceBindingData, 1, 0, 0, 0L, deviceCompliance, 0);
	}

	/**
	 * Creates a new TokenEntry with maxTxCount, txCount and lastTxTime.
	 * Calls full constructor, defaulting deviceCompliance and disabled to 0.
	 * 
	 * @param sb encrypted token secret
	 * @param nickname token nickname
	 * @param serialNumber token serial number
	 * @param birthDate birth date, ms since the epoch
	 * @param expirationDate expiration date, ms since the epoch
	 * @param length number of code digits
	 * @param interval code interval
	 * @param mode token mode
	 * @param type token type
	 * @param deviceBindingData device binding data
	 * @param algorithm token algorithm
	 * @param maxTxCount maximum transaction count
	 * @param txCount transaction count
	 * @param lastTxTime time of the last transaction
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String nickname, String serialNumber, long birthDate, long expirationDate,
			int length, int interval, int mode, int type,
			String deviceBindingData, int algorithm, int maxTxCount, int txCount, long lastTxTime) throws InvalidParameterException {
		// This overload and the next both take fourteen arguments and differ only in the order of
		// the trailing int and long values. A call ending in three int literals fits both and does
		// not compile, so write lastTxTime with an L suffix.
		this(sb, nickname, serialNumber, birthDate, expirationDate, length, interval, mode, type, deviceBindingData, algorithm, maxTxCount, txCount, lastTxTime, 0, 0);
	}

	/**
	 * Creates a new TokenEntry with maxTxCount, lastTxTime and deviceCompliance.
	 * Calls full constructor, defaulting txCount and disabled to 0.
	 * 
	 * @param sb encrypted token secret
	 * @param nickname token nickname
	 * @param serialNumber token serial number
	 * @param birthDate birth date, ms since the epoch
	 * @param expirationDate expiration date, ms since the epoch
	 * @param length number of code digits
	 * @param interval code interval
	 * @param mode token mode
	 * @param type token type
	 * @param deviceBindingData device binding data
	 * @param algorithm token algorithm
	 * @param maxTxCount maximum transaction count
	 * @param lastTxTime time of the last transaction
	 * @param deviceCompliance device compliance value
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String nickname, String serialNumber, long birthDate, long expirationDate,
			int length, int interval, int mode, int type,
			String deviceBindingData, int algorithm, int maxTxCount, long lastTxTime, int deviceCompliance) throws InvalidParameterException {
		// The trailing values here are maxTxCount, lastTxTime and deviceCompliance, with txCount forced to 0.
		// Neither fourteen-argument overload sets txCount and deviceCompliance together; only the full
		// constructor does.
		this(sb, nickname, serialNumber, birthDate, expirationDate, length, interval, mode, type, deviceBindingData, algorithm, maxTxCount, 0, lastTxTime, deviceCompliance, 0);
	}

	/**
	 * Creates a new TokenEntry with full parameter set.
	 * Validates that sb, nickname, serialNumber, and deviceBindingData are non-null.
	 * Creates token metadata with all provided parameters.
	 * 
	 * @param sb encrypted token secret (required, non-null)
	 * @param nickname token nickname (required, non-null)
	 * @param serialNumber token serial number (required, non-null)
	 * @param birthDate birth date, ms since the epoch
	 * @param expirationDate expiration date, ms since the epoch
	 * @param length number of code digits
	 * @param interval code interval
	 * @param mode token mode
	 * @param type token type
	 * @param deviceBindingData device binding data (required, non-null)
	 * @param algorithm token algorithm
	 * @param maxTxCount maximum transaction count
	 * @param txCount transaction count
	 * @param lastTxTime time of the last transaction
	 * @param deviceCompliance device compliance value
	 * @param disabled disabled flag
	 * @throws InvalidParameterException if any required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String nickname, String serialNumber, long birthDate, long expirationDate,
			int length, int interval, int mode, int type,
			String deviceBindingData, int algorithm, int maxTxCount, int txCount, long lastTxTime,
			int deviceCompliance, int disabled) throws InvalidParameterException{

		// All four checks run before any field is assigned, so a rejected call leaves no
		// half-built entry. Numeric values are not range-checked.
		if (sb == null || nickname == null || serialNumber == null || deviceBindingData == null){
			throw new InvalidParameterException();
		}

		// The reference is kept, not copied. Destroying the passed SecureBytes later also empties
		// this entry's secret.
		this.secret = sb;
		this.metadata = new TokenMetadata(nickname, 
				serialNumber, birthDate, expirationDate, length, interval, mode, type,
				deviceBindingData, algorithm, maxTxCount, txCount, lastTxTime, deviceCompliance, disabled);
	}

	// ============================================================================
	// Public Methods
	// ============================================================================

	/**
	 * Gets the token metadata.
	 * 
	 * @return the token metadata
	 */
	@Override
	public final ITokenMetadata getMetadata(){
		// Returns the live metadata object, so later setCounter and setLastSync changes show
		// through it.
		return this.metadata;
	}

	/**
	 * Sets the counter value in the metadata, if present.
	 * 
	 * @param value counter value
	 */
	@Override
	public final void setCounter(int value){
		if (this.metadata != null){
			// metadata is a public, non-final field. If it has been set to null, the update is
			// dropped without error.
			this.metadata.counter = value;
		}
	}

	/**
	 * Sets the last sync time in the metadata, if present.
	 * 
	 * @param time last sync time
	 */
	@Override
	public final void setLastSync(long time){
		if (this.metadata != null){
			this.metadata.lastSync = time;
		}
	}

	/**
	 * Gets the context holding the token's encrypted secret.
	 * 
	 * @return the secret as a TokenCryptoContext
	 */
	@Override
	public final TokenCryptoContext getCodeSource(){
		// Returns the same SecureBytes held in secret, not a copy.
		return this.secret;
	}
}
