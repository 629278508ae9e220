/*
 * Looks up tokens by serial in the shared TokenStore and computes passcodes and transaction
 * signatures from them. Each operation on a token goes through findEntry, which checks that a
 * store is installed and that the serial is valid. checkEntry then turns an absent token into
 * TokenNotFoundException. The PIN or seed is decrypted from SecureBytes only for one call and is
 * wiped in a finally block, so it is cleared whether the computation succeeds or throws. Crypto
 * failures are rethrown as new library exceptions.
 */
package com.rsa.securidlib;

import com.rsa.securidlib.android.tdp.TransactionParser;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.engine.TokenCalculator;
import com.rsa.securidlib.errors.CryptoException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.HashMap;

/**
 * Shared manager of the stored tokens: lookups, additions and the codes computed from them.
 */
public final class TokenManager {
	private static TokenManager instance;

	/** the storage, installed by the first AndroidSecurIDLib */
	public TokenStore tokenStore;

	private TokenManager() {
	}

	/**
	 * Synchronized so that two threads calling for the first time cannot create two managers.
	 */
	public static synchronized TokenManager getInstance() {
		if (instance == null) {
			instance = new TokenManager();
		}
		return instance;
	}

	/**
	 * Until tokenStore is set, every lookup and addition here fails with DatabaseException.
	 */
	public final void ensureOpen() throws DatabaseException {
		if (tokenStore == null)
			throw new DatabaseException();
	}

	/**
	 * Serials are 1 to 12 digits.
	 */
	public static void checkTokenId(String serial) throws InvalidParameterException {
		// Example: "0012" passes, while "", "12a4" and a 13-digit serial are rejected.
		if (serial == null || serial.length() == 0 || serial.length() > 12 || !serial.matches("[0-9]+"))
			throw new InvalidParameterException();
	}

	public static void checkEntry(TokenEntry entry) throws TokenNotFoundException {
		if (entry == null)
			throw new TokenNotFoundException();
	}

	/**
	 * Returns null when no token has the serial.
	 */
	public final TokenEntry findEntry(String serial) throws SecurIDLibException {
		// The store check comes first, so a missing store reports DatabaseException even when the
		// serial is also bad.
		ensureOpen();
		checkTokenId(serial);
		try {
			// An absent token, signalled by the store with an exception, becomes null here;
			// checkEntry later turns that null back into TokenNotFoundException.
			return tokenStore.findToken(serial);
		} catch (TokenNotFoundException e) {
			return null;
		}
	}

	public final TokenMetadata getTokenMetadata(String serial) throws SecurIDLibException {
		TokenEntry entry = findEntry(serial);
		return entry == null ? null : entry.metadata;
	}

	public final boolean containsSerial(String serial) throws SecurIDLibException {
		return findEntry(serial) != null;
	}

	public final void addToken(TokenEntry entry) throws SecurIDLibException {
		ensureOpen();
		// Unlike a lookup, this does not validate the entry's serial; what a repeated serial does
		// is left to saveToken.
		tokenStore.saveToken(entry);
	}

	/**
	 * The PIN may be empty; otherwise it is 4 to 8 digits. The code is that of the interval
	 * holding nowMs, or of the interval after it when next is set.
	 */
	public final Otp generateOtp(String serial, SecureBytes pin, long nowMs, boolean next) throws SecurIDLibException {
		TokenEntry entry = findEntry(serial);
		checkEntry(entry);
		byte[] pinBytes = pin.decrypt();
		try {
			// Length 0 means no PIN. Lengths 1 to 3 and 9 or more fail, e.g. "123".
			if (pinBytes.length > 0 && (pinBytes.length < 4 || pinBytes.length > 8))
				throw new InvalidPinLengthException();
			for (byte b : pinBytes) {
				if (b < '0' || b > '9')
					throw new InvalidPinException();
			}
			int interval = entry.metadata.getInterval();
			// With next set, the time moves one whole interval ahead, e.g. 60000 ms for a
			// 60-second token.
			long time = nowMs + (next ? interval * 1000L : 0L);
			String code = new TokenCalculator(entry).getTokenCode(time, pinBytes);
			if (code == null)
				throw new SecurIDLibException();
			// Seconds left in the current interval, plus one full interval for the next code. At
			// nowMs 125000 with interval 60: 60 - 125 % 60 = 55, or 115 with next.
			int remaining = (int) (interval - (nowMs / 1000) % interval) + (next ? interval : 0);
			return new Otp(code, remaining);
		} catch (CryptoException e) {
			throw new SecurIDLibException();
		} finally {
			// Runs after success and after any exception, so the decrypted PIN array is cleared on
			// every path.
			SecureBytes.wipe(pinBytes);
		}
	}

	public final TransactionSignature signTdp(String serial, SecureBytes pin, byte[] tdp, TransactionParser parser) throws SecurIDLibException {
		TokenEntry entry = findEntry(serial);
		checkEntry(entry);
		byte[] pinBytes = pin.decrypt();
		try {
			TokenCalculator calculator = new TokenCalculator(entry);
			// The PIN is read as UTF-8 text; any failure here, including an encoding failure,
			// becomes TransactionSigningException.
			byte[] signature = calculator.signTransactionData(new String(pinBytes, "UTF-8"), parser);
			// The counter reported here is the fixed base 32768, without the token's transaction
			// count.
			return new TransactionSignature(signature, 32768);
		} catch (Exception e) {
			throw new TransactionSigningException();
		} finally {
			SecureBytes.wipe(pinBytes);
		}
	}

	public final HashMap extractTdpData(String serial, byte[] tdp, TransactionParser parser) throws SecurIDLibException {
		TokenEntry entry = findEntry(serial);
		checkEntry(entry);
		byte[] key = entry.secret.decrypt();
		try {
			return new TokenCalculator(entry).buildTdpData(key, parser);
		} catch (CryptoException e) {
			throw new TransactionSigningException();
		} finally {
			SecureBytes.wipe(key);
		}
	}

	/**
	 * Signs the challenge and stores the advanced transaction count.
	 */
	public final TransactionSignature signTransaction(String serial, SecureBytes pin, byte[] challenge) throws SecurIDLibException {
		TokenEntry entry = findEntry(serial);
		checkEntry(entry);
		// Checked after the lookup, so an unknown serial reports TokenNotFoundException even when
		// the challenge is also empty.
		if (challenge == null || challenge.length == 0)
			throw new InvalidParameterException();
		byte[] pinBytes = pin.decrypt();
		try {
			// Read before signing: with a count of 5, the returned counter is 32773.
			int counter = 32768 + entry.metadata.getTxCount();
			byte[] signature = new TokenCalculator(entry).signPayload(challenge, new String(pinBytes, "UTF-8"));
			// Written back after signPayload, so any change it made to the entry is persisted; if
			// signing throws, this write is skipped.
			tokenStore.updateToken(serial, entry);
			return new TransactionSignature(signature, counter);
		} catch (CryptoException | java.io.UnsupportedEncodingException e) {
			throw new TransactionSigningException();
		} finally {
			SecureBytes.wipe(pinBytes);
		}
	}
}
