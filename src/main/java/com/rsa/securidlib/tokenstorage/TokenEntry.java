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
	 * Creates a new TokenEntry with a creation time of 0, version 1 and
	 * defaults of 0 for the remaining metadata values.
	 * 
	 * @param sb encrypted token secret
	 * @param seid security identifier
	 * @param alias token alias
	 * @param issued issuance timestamp
	 * @param tokenMode token mode
	 * @param displayDigits number of digits to display
	 * @param interval token interval
	 * @param attributes attribute flags
	 * @param algorithm token algorithm
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String seid, String alias, long issued, int tokenMode,
			int displayDigits, int interval, int attributes, String algorithm) throws InvalidParameterException {
		// Through the fourteen-argument overload below, this yields created 0, version 1, status
		// 0, timeout 0 and lastAuth 0, and then keyUnlock 0 and timePin 0.
		this(sb, seid, alias, 0L, issued, tokenMode, displayDigits, interval, attributes, algorithm, 1, 0, 0, 0L);
	}

	/**
	 * Creates a new TokenEntry with a key unlock value.
	 * Uses a creation time of 0, version 1 and defaults of 0 for the other values.
	 * 
	 * @param sb encrypted token secret
	 * @param seid security identifier
	 * @param alias token alias
	 * @param issued issuance timestamp
	 * @param tokenMode token mode
	 * @param displayDigits number of digits to display
	 * @param interval token interval
	 * @param attributes attribute flags
	 * @param algorithm token algorithm
	 * @param keyUnlock key unlock value
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String seid, String alias, long issued, int tokenMode,
			int displayDigits, int interval, int attributes, String algorithm, int keyUnlock) throws InvalidParameterException {
		// Same defaults as the constructor above, except keyUnlock is passed on; timePin stays 0.
		this(sb, seid, alias, 0L, issued, tokenMode, displayDigits, interval, attributes, algorithm, 1, 0, 0, 0L, keyUnlock, 0);
	}

	/**
	 * Creates a new TokenEntry with status, timeout and lastAuth.
	 * Calls full constructor, defaulting keyUnlock and timePin to 0.
	 * 
	 * @param sb encrypted token secret
	 * @param seid security identifier
	 * @param alias token alias
	 * @param created creation timestamp
	 * @param issued issuance timestamp
	 * @param tokenMode token mode
	 * @param displayDigits display digits
	 * @param interval interval
	 * @param attributes attributes
	 * @param algorithm algorithm
	 * @param version version
	 * @param status token status
	 * @param timeout timeout
	 * @param lastAuth last authentication timestamp
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String seid, String alias, long created, long issued,
			int tokenMode, int displayDigits, int interval, int attributes,
			String algorithm, int version, int status, int timeout, long lastAuth) throws InvalidParameterException {
		// This overload and the next both take fourteen arguments and differ only in the order of
		// the trailing int and long values. A call ending in three int literals fits both and does
		// not compile, so write lastAuth with an L suffix.
		this(sb, seid, alias, created, issued, tokenMode, displayDigits, interval, attributes, algorithm, version, status, timeout, lastAuth, 0, 0);
	}

	/**
	 * Creates a new TokenEntry with status, lastAuth and keyUnlock.
	 * Calls full constructor, defaulting timeout and timePin to 0.
	 * 
	 * @param sb encrypted token secret
	 * @param seid security identifier
	 * @param alias token alias
	 * @param created creation timestamp
	 * @param issued issuance timestamp
	 * @param tokenMode token mode
	 * @param displayDigits display digits
	 * @param interval interval
	 * @param attributes attributes
	 * @param algorithm algorithm
	 * @param version version
	 * @param status status
	 * @param lastAuth last auth timestamp
	 * @param keyUnlock key unlock value
	 * @throws InvalidParameterException if a required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String seid, String alias, long created, long issued,
			int tokenMode, int displayDigits, int interval, int attributes,
			String algorithm, int version, int status, long lastAuth, int keyUnlock) throws InvalidParameterException {
		// The trailing values here are status, lastAuth and keyUnlock, with timeout forced to 0.
		// Neither fourteen-argument overload sets timeout and keyUnlock together; only the full
		// constructor does.
		this(sb, seid, alias, created, issued, tokenMode, displayDigits, interval, attributes, algorithm, version, status, 0, lastAuth, keyUnlock, 0);
	}

	/**
	 * Creates a new TokenEntry with full parameter set.
	 * Validates that sb, seid, alias, and algorithm are non-null.
	 * Creates token metadata with all provided parameters.
	 * 
	 * @param sb encrypted token secret (required, non-null)
	 * @param seid security identifier (required, non-null)
	 * @param alias token alias (required, non-null)
	 * @param created creation timestamp
	 * @param issued issuance timestamp
	 * @param tokenMode token mode
	 * @param displayDigits display digits
	 * @param interval interval
	 * @param attributes attributes
	 * @param algorithm algorithm (required, non-null)
	 * @param version version
	 * @param status status
	 * @param timeout timeout
	 * @param lastAuth last auth timestamp
	 * @param keyUnlock key unlock value
	 * @param timePin time pin
	 * @throws InvalidParameterException if any required parameter is null
	 */
	public TokenEntry(SecureBytes sb, String seid, String alias, long created, long issued,
			int tokenMode, int displayDigits, int interval, int attributes,
			String algorithm, int version, int status, int timeout, long lastAuth,
			int keyUnlock, int timePin) throws InvalidParameterException{

		// All four checks run before any field is assigned, so a rejected call leaves no
		// half-built entry. Numeric values are not range-checked.
		if (sb == null || seid == null || alias == null || algorithm == null){
			throw new InvalidParameterException();
		}

		// The reference is kept, not copied. Destroying the passed SecureBytes later also empties
		// this entry's secret.
		this.secret = sb;
		this.metadata = new TokenMetadata(seid, 
				alias, created, issued, tokenMode, displayDigits, interval, attributes,
				algorithm, version, status, timeout, lastAuth, keyUnlock, timePin);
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
	 * @param hortationNumber counter value
	 */
	@Override
	public final void setCounter(int hortationNumber){
		if (this.metadata != null){
			// metadata is a public, non-final field. If it has been set to null, the update is
			// dropped without error.
			this.metadata.counter = hortationNumber;
		}
	}

	/**
	 * Sets the last sync time in the metadata, if present.
	 * 
	 * @param iterationTime last sync time
	 */
	@Override
	public final void setLastSync(long iterationTime){
		if (this.metadata != null){
			this.metadata.lastSync = iterationTime;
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
