/*
 * Converts between TokenEntry objects and rows of the tokens table, encrypting each row's seed and
 * checking the row's integrity. On write, toContentValues copies metadata into columns and
 * encrypts the seed with the device ID. It also stores an HMAC-SHA256, keyed by the same device
 * ID, over the serialized metadata and the encrypted seed. On read, readToken rebuilds the entry
 * from the current row, decrypts the seed and recomputes that HMAC. It rejects the row on
 * mismatch. readCurrentToken reads the row the cursor is on, and readAllTokens walks every row.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import java.util.Arrays;
import java.util.Vector;

public final class TokenRecordMapper
{
	/**
	 * Supplies the device ID passed as the key to both seed encryption and the HMAC.
	 */
	private KeyUpgrader deviceIdSource;
	
	
	/**
	 * The context is only checked for null and is not kept; deviceIdSource is stored without a
	 * check.
	 */
	public TokenRecordMapper(final Context context, final KeyUpgrader deviceIdSource) throws InvalidParameterException {
		if (context ==  null)
			throw new InvalidParameterException();
		this.deviceIdSource = deviceIdSource;
	}

	/**
	 * Metadata is hashed before the encrypted seed. Write and read both call this method, so the
	 * byte order matches on both paths. A SerializationException is reported as
	 * InvalidParameterException.
	 */
	private byte[] computeTokenHash(final TokenEntry tokenEntry, final byte[] encryptedSeed) throws CryptoInitializationException, InvalidParameterException, DecryptFailException, DeviceIDInaccessibleException {
		if (tokenEntry == null || encryptedSeed == null)
			throw new InvalidParameterException();

		final HmacSha256 hmac = new HmacSha256(deviceIdSource.getDeviceId());
		try {
			hmac.update(tokenEntry.metadata.serialize());                       // include token metadata
		} catch (final SerializationException e) {
			throw new InvalidParameterException();
		}

		hmac.update(encryptedSeed);                                             // include encrypted seed

		return hmac.finish();                                                   // return digest
	}

	private TokenEntry readToken(final Cursor cursor) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
		if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast())
			throw new InvalidParameterException();

		int idx = 0;
		// Columns are read by fixed TokenField positions. A null column becomes null, 0, or -1 for
		// algorithm, maxTxCount and the signature count.
		final String nickname = (cursor.isNull(idx = TokenField.NICKNAME.position) ? null : cursor.getString(idx));
		final String serialNumber = (cursor.isNull(idx = TokenField.SERIAL_NUMBER.position) ? null : cursor.getString(idx));
		final long expirationDate = (cursor.isNull(idx = TokenField.EXPIRATION_DATE.position) ? 0 : cursor.getLong(idx));
		final int pinType = (cursor.isNull(idx = TokenField.PIN_TYPE.position) ? 0 : cursor.getInt(idx));
		final int prnPeriod = (cursor.isNull(idx = TokenField.PRN_PERIOD.position) ? 0 : cursor.getInt(idx));
		final int prnLength = (cursor.isNull(idx = TokenField.PRN_LENGTH.position) ? 0 : cursor.getInt(idx));

		SecureBytes seed = null;
		byte[] payload = null;
		// payload keeps the stored ciphertext because the hash covers it, not the plain seed. If
		// ROOT_SEED is null, payload stays null and computeTokenHash throws
		// InvalidParameterException.
		if (!cursor.isNull(idx = TokenField.ROOT_SEED.position)) {
			payload = cursor.getBlob(idx);
			seed = new SecureBytes(CryptoProvider.getInstance().decrypt(payload, deviceIdSource.getDeviceId()));
		}
		
		final int otpMode = (cursor.isNull(idx = TokenField.OTP_MODE.position) ? 0 : cursor.getInt(idx));
		final String bindingData = (cursor.isNull(idx = TokenField.DEVICE_BINDING_DATA.position) ? null : cursor.getString(idx));
		final byte[] tokenHash = (cursor.isNull(idx = TokenField.TOKEN_HASH.position) ? null : cursor.getBlob(idx));
		final int algorithm = (cursor.isNull(idx = TokenField.ALGORITHM.position) ? -1 : cursor.getInt(idx));
		final int maxTxCount = (cursor.isNull(idx = TokenField.MAX_TXCOUNT.position) ? -1 : cursor.getInt(idx));
		final int txCount = (cursor.isNull(idx = TokenField.SIGNATURE_COUNT.position) ? -1 : cursor.getInt(idx));
		final long birthDate = (cursor.isNull(idx = TokenField.BIRTH_DATE.position) ? 0 : cursor.getLong(idx));
		final long lastTxTime = (cursor.isNull(idx = TokenField.LAST_TX_TIME.position) ? 0:cursor.getLong(idx));
	    final int compliance = (cursor.isNull(idx = TokenField.DEVICE_COMPLIANCE.position) ? 0:cursor.getInt(idx));
	    final int disabled  = (cursor.isNull(idx = TokenField.DISABLED.position) ? 0:cursor.getInt(idx));

		// create token record
		TokenEntry tokenEntry = new TokenEntry(
				seed, nickname, serialNumber, birthDate, expirationDate,
				prnLength, prnPeriod, otpMode, pinType, bindingData,
				algorithm, maxTxCount, txCount, lastTxTime, compliance, disabled);
		
		// verify record
		final byte[] newTokenHash = computeTokenHash(tokenEntry, payload);
		// The blob is wiped only after hashing, because computeTokenHash needs it.
		SecureBytes.wipe(payload);
		// A row whose hashed metadata or seed blob was altered, or that was written under another
		// device ID, fails here. A null stored hash also fails, since Arrays.equals(null, digest)
		// is false.
		if (!Arrays.equals(tokenHash, newTokenHash))
			throw new DecryptFailException();

		// return token entry
		return tokenEntry;
	}

	/**
	 * Reads only the row the cursor is on, so the caller must move the cursor first, as findToken
	 * does with moveToFirst.
	 */
	public final TokenEntry readCurrentToken(final Cursor cursor) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
		if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast())
			throw new InvalidParameterException();

		return readToken(cursor);
	}

	public final void toContentValues(final TokenEntry tokenEntry, final ContentValues values) throws InvalidParameterException, DecryptFailException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
		if (tokenEntry == null)
			throw new InvalidParameterException();

		// copy metadata
		values.put(TokenField.SERIAL_NUMBER.columnName, tokenEntry.metadata.getSerialNumber());
		values.put(TokenField.NICKNAME.columnName, tokenEntry.metadata.getNickname());
		values.put(TokenField.EXPIRATION_DATE.columnName, tokenEntry.metadata.getExpirationDate());
		values.put(TokenField.PIN_TYPE.columnName, tokenEntry.metadata.getType());
		values.put(TokenField.PRN_PERIOD.columnName, tokenEntry.metadata.getInterval());
		values.put(TokenField.PRN_LENGTH.columnName, tokenEntry.metadata.getLength());

		// encrypt seed
		final byte[] seedBytes = tokenEntry.secret.decrypt();
		final byte[] encryptedSeed = CryptoProvider.getInstance().encrypt(seedBytes, deviceIdSource.getDeviceId());
		// The plain seed is wiped as soon as it has been encrypted.
		SecureBytes.wipe(seedBytes);

		// compute token hash
		final byte[] tokenHash = computeTokenHash(tokenEntry, encryptedSeed);

		// save encrypted seed and hash
		values.put(TokenField.ROOT_SEED.columnName, encryptedSeed);
		values.put(TokenField.OTP_MODE.columnName, tokenEntry.metadata.getMode());
		values.put(TokenField.DEVICE_BINDING_DATA.columnName, tokenEntry.metadata.getDeviceBindingData());
		values.put(TokenField.ALGORITHM.columnName, tokenEntry.metadata.getAlgorithm());
		values.put(TokenField.MAX_TXCOUNT.columnName,tokenEntry.metadata.getMaxTxCount());
		values.put(TokenField.SIGNATURE_COUNT.columnName, tokenEntry.metadata.getTxCount());
		values.put(TokenField.BIRTH_DATE.columnName, tokenEntry.metadata.getBirthDate());
		values.put(TokenField.LAST_TX_TIME.columnName, tokenEntry.metadata.getLastTxTime());
		// The long casts select the Long overload of ContentValues.put for these two columns.
		values.put(TokenField.DEVICE_COMPLIANCE.columnName, (long) tokenEntry.metadata.getDeviceCompliance());
		values.put(TokenField.DISABLED.columnName, (long) tokenEntry.metadata.getDisabled());
		values.put(TokenField.TOKEN_HASH.columnName, tokenHash);
	}

	public final Vector readAllTokens(final Cursor cursor) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
		if (cursor == null || cursor.getCount() == 0)
			throw new InvalidParameterException();

		// Reading always starts from the first row, wherever the cursor was.
		cursor.moveToFirst();

		final Vector vector = new Vector();
		// The loop ends when moveToNext returns false past the last row. An exception from any row
		// aborts the whole read, and the partial vector is not returned.
		do {
			vector.add(readToken(cursor));
		} while (cursor.moveToNext());
		return vector;     
	}
	
}
