/*
 * Creates and migrates the SQLite store behind the token library: a tokens table with one row per
 * token, keyed by serial number, and a datas table with four blob slots for wrapped copies of a
 * master key. SQLiteOpenHelper calls onCreate for a new database and onUpgrade for an older schema
 * version. onUpgrade runs three transactions in turn: reshaping datas and rewrapping keys through
 * migrateKeys, rebuilding tokens and recomputing each token hash, then passing databases from
 * version 4 or older to the KeyUpgrader. Every key step goes through the upgrader field, which
 * supplies key loading, storing, derivation and settings, so it must be set before the database is
 * first opened. Callers share one helper through getInstance.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.Arrays;
import java.util.Vector;

/**
 * This helper class manages the creation, opening, and upgrading of the
 * token database
 */
public class TokenDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = TokenDatabaseHelper.class.getName();
	
    /**
     * Kept so onCreate and onUpgrade can reach SettingsStore and pass it to upgrader.upgrade;
     * those callbacks run only on the first open of the database.
     */
    Context context;
    /**
     * Null by default. When it is null, the key work in migrateKeys, onCreate and onUpgrade is
     * skipped. reencryptTokens and encryptTokenData call it directly, so token rebuilding depends
     * on it being set.
     */
    KeyUpgrader upgrader = null;

	private static TokenDatabaseHelper instance = null;	

	/**
	 * Creates the shared helper on the first call and returns that same object afterwards. The
	 * Context given on the first call is the one kept; later arguments are ignored.
	 */
	public static TokenDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new TokenDatabaseHelper(context);
		}
		return instance;
	}

	/**
	 * Create a helper object to create, open, and/or manage a database.
	 * The database is not actually created or opened until one of
	 * getWritableDatabase or getReadableDatabase is called.
	 */
	private TokenDatabaseHelper(Context context) {
		// database "securidDB", schema version 6
        super(context, "securidDB", null, 6);
        // Stored after super() so the callbacks triggered by getWritableDatabase or
        // getReadableDatabase can use it.
        this.context = context;                
	}
	
	/**
	 * Widens datas from three columns to four, then, if an upgrader is set, recovers the master
	 * key and rewrites the slots. It tries every device identifier against every stored slot. The
	 * result keeps slot one, clears slots two and three, and fills slot four if it was empty. Only
	 * onUpgrade calls it, for old versions 1, 2 and 3, inside the first transaction; the checked
	 * exceptions caught below are swallowed, so that transaction can still commit.
	 */
	private void migrateKeys(SQLiteDatabase db) throws SecurIDLibException {
		
        // The temporary table already has the KEYVALUEHWSN column, so the copy can fill it with
        // null. The select names only the three older columns, so it works on a three-column datas
        // table.
        db.execSQL("create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null, KEYVALUEHWSN blob null);");

        db.execSQL("insert into datas_temp select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,null from datas;");

        // Dropping and recreating the table is how the fourth column is added; the round trip
        // through datas_temp keeps each row's three existing blobs.
        db.execSQL("drop table datas;");

        db.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null, KEYVALUEHWSN blob null);");

        db.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,KEYVALUEHWSN from datas_temp;");

        db.execSQL("drop table datas_temp;");

		// Find the master key by trying every device identifier on every stored key,
		// then rewrap it and store the updated key slots

		if (upgrader != null) {
			byte[] device_id1 = null;
			byte[] device_id2 = null;
			byte[] device_id3 = null;
			byte[] device_id4 = null;
			byte[] masterKey = null;

			try {

				// Slots are read by index 0 to 3. A shorter vector throws an unchecked index
				// exception that none of the catches below handle, so it reaches onUpgrade's
				// catch, although the finally block still runs.
				Vector<byte[]> keys = upgrader.loadKeys(db);
				device_id1 = keys.get(0);
				device_id2 = keys.get(1);
				device_id3 = keys.get(2);
				device_id4 = keys.get(3);

				// Positions 0, 1 and 2 of listIds are taken as hw_serial, iccid and imei, and
				// position 1 of listKeyIds as deviceIdKey. Any of these may be null.
				Vector<byte[]> ids = CryptoProvider.getInstance().listIds();
				byte[] hw_serial = ids.get(0);
				byte[] iccid = ids.get(1);
				byte[] imei = ids.get(2);

				Vector<byte[]> keyIds = CryptoProvider.getInstance().listKeyIds();
				byte[] deviceIdKey = keyIds.get(1);

				// With all four candidates null there is nothing to decrypt with. The exception is
				// caught below, so storeKeys is skipped and the slots stay as loaded, while the
				// finally block still wipes the buffers.
				if (hw_serial == null && iccid == null && imei == null && deviceIdKey == null) {
					throw new DeviceIDInaccessibleException();
				}
				// Appending deviceIdKey lets the inner loop try it after the three device
				// identifiers.
				ids.add(deviceIdKey);
				// The labeled loop stops early only when a slot opens under hw_serial. Any other
				// successful decrypt sets masterKey and the search goes on, so a later success
				// replaces it. Example: slots [A, B, null, null]; A opens under imei, so masterKey
				// is set and the search continues; B opens under hw_serial, so device_id1 becomes
				// a copy of B and both loops end.
				findKey:
				for (byte[] keyData : keys) {
					// Make sure this is a non-null array
					if (keyData != null) {
						for( byte[] id : ids) {
						    // Null identifiers are skipped because the check above lets some of
						    // them be null.
						    if( id == null) continue;
						    try {
							    // A DecryptFailException here only means this identifier does not
							    // open this slot. The per-identifier catch moves on to the next
							    // one and leaves masterKey unchanged.
							    masterKey = CryptoProvider.getInstance().decrypt(keyData, id);

							    // Arrays.equals compares contents. Since id is non-null here, a
							    // null hw_serial never matches.
							    if (Arrays.equals(id, hw_serial)) {
									// A clone is stored rather than the array from keys, and the
									// finally block wipes it after storeKeys has used it.
									device_id1 = keyData.clone();
							    	break findKey;
                                }
                            }
						    catch (DecryptFailException e) {
						    	// Wrong key, try to decrypt with the next identifier
						    }
                        }
                    }
                }

				// Wrap the master key to the third identifier if that slot is still empty
				if (masterKey != null && device_id4 == null && imei != null) {
					// Slot four is filled only when it is still empty, a master key was recovered
					// and the imei identifier exists. The flag set for it is DeviceIdType.HW_SERIAL.
					byte[] deviceId4 = CryptoProvider.getInstance().encrypt(masterKey, imei);
					// The new slot-four value is the recovered master key encrypted under imei.
					device_id4 = deviceId4;
					upgrader.settings.setBlobFlag(DeviceIdType.HW_SERIAL, true);
				}

				// Slots two and three are set to null just below, so their flags are cleared to
				// match.
				upgrader.settings.setBlobFlag(DeviceIdType.MAC_ADDRESS, false);
				upgrader.settings.setBlobFlag(DeviceIdType.ALT_IMEI, false);
				// If no slot opened under hw_serial, device_id1 is still the original first slot,
				// so slot one is written back unchanged.
				keys.set(0, device_id1);
				keys.set(1, null);
				keys.set(2, null);
				keys.set(3, device_id4);
				upgrader.storeKeys(db, keys);
			} catch (InvalidParameterException e) {
				// do nothing
			} catch (DatabaseException e) {
				// do nothing
			} catch (EncryptFailException e) {
				// do nothing
			} catch (DeviceIDInaccessibleException e) {
				// do nothing
			} finally {
				// Every buffer is wiped only after storeKeys has run, including the original slot
				// arrays taken from keys, so nothing may use keys afterwards. Exceptions from wipe
				// are swallowed so one failure cannot stop the remaining wipes from being
				// attempted.
				try {
					if (masterKey != null) {
						SecureBytes.wipe(masterKey);
					}
					if (device_id1 != null) {
						SecureBytes.wipe(device_id1);
					}
					if (device_id2 != null) {
						SecureBytes.wipe(device_id2);
					}
					if (device_id3 != null) {
						SecureBytes.wipe(device_id3);
					}
					if (device_id4 != null) {
						SecureBytes.wipe(device_id4);
					}
				} catch (EncryptFailException e) {
					// do nothing
				} catch (InvalidParameterException e) {
					// do nothing
				}
			}
		}
	}
	
	/**
	 * Returns the HMAC-SHA256 stored in the TOKEN_HASH column. It is keyed with
	 * upgrader.deriveKey(db) and computed over the serialized metadata followed by the encrypted
	 * seed. The order of the two updates is part of the value, so swapping them gives a different
	 * hash. A null byte array is rejected with InvalidParameterException; a serialization failure
	 * is reported as InvalidParameterException, and a deserialization failure is rethrown as a new
	 * DeserializationException without its cause.
	 */
	private byte[] encryptTokenData(
        TokenEntry entry,
        byte[] tokenEncryptedBytes,
        SQLiteDatabase db
	)
		throws
			CryptoInitializationException,
			InvalidParameterException,
			DecryptFailException,
			DeviceIDInaccessibleException,
			DeserializationException,
			DatabaseException,
			EncryptFailException
	{
        if(tokenEncryptedBytes == null) {
            throw new InvalidParameterException();
        }
        HmacSha256 hmac;
        try {
            TokenMetadata metadata = entry.metadata;
            hmac = new HmacSha256(upgrader.deriveKey(db));
            hmac.update(metadata.serialize());
        } catch (SerializationException e) {
            throw new InvalidParameterException();
        } catch (DeserializationException e) {
            throw new DeserializationException();
        }
        hmac.update(tokenEncryptedBytes);
        return hmac.finish();
	}
	
	/**
	 * Recreates tokens with a fixed set of columns. Ten of them are copied from each existing row,
	 * and the others are filled from their defaults: algorithm gets 1, and birth date, max count,
	 * signature count and last transaction time get 0. Columns of the old table that are not
	 * listed are dropped. Every exception is swallowed, so a failure leaves whatever steps already
	 * ran. Runs only for old versions 1 and 2, before rebuildTokensTableWithCompliance, which
	 * copies the algorithm through last-transaction columns that these older tables may lack.
	 */
	private static void rebuildTokensTable(SQLiteDatabase db) {
		
		try {
			String column1 = TokenField.SERIAL_NUMBER.columnName;
			String column3 = TokenField.NICKNAME.columnName;
			String column6 = TokenField.EXPIRATION_DATE.columnName;
			String column9 = TokenField.PIN_TYPE.columnName;
			String column10 = TokenField.PRN_PERIOD.columnName;
			String column11 = TokenField.PRN_LENGTH.columnName;
			String column12 = TokenField.ROOT_SEED.columnName;
			String column15 = TokenField.TOKEN_HASH.columnName;
			String column16 = TokenField.OTP_MODE.columnName;
			String column17 = TokenField.DEVICE_BINDING_DATA.columnName;
			
			String column22 = TokenField.ALGORITHM.columnName;
			String column23 = TokenField.BIRTH_DATE.columnName; 
			String column24 = TokenField.MAX_TXCOUNT.columnName; 
			String column25 = TokenField.SIGNATURE_COUNT.columnName; 
			String column26 = TokenField.LAST_TX_TIME.columnName; 
				
			String column1Info = TokenField.SERIAL_NUMBER.sqlTypeName;  
			String column3Info = TokenField.NICKNAME.sqlTypeName; 
			String column6Info = TokenField.EXPIRATION_DATE.sqlTypeName; 
			String column9Info = TokenField.PIN_TYPE.sqlTypeName; 
			String column10Info = TokenField.PRN_PERIOD.sqlTypeName; 
			String column11Info = TokenField.PRN_LENGTH.sqlTypeName; 
			String column12Info = TokenField.ROOT_SEED.sqlTypeName; 
			String column15Info = TokenField.TOKEN_HASH.sqlTypeName; 
			String column16Info = TokenField.OTP_MODE.sqlTypeName; 
			String column17Info = TokenField.DEVICE_BINDING_DATA.sqlTypeName; 
			
			String column22Info = TokenField.ALGORITHM.sqlTypeName; 
			String column23Info = TokenField.BIRTH_DATE.sqlTypeName;  
			String column24Info = TokenField.MAX_TXCOUNT.sqlTypeName;  
			String column25Info = TokenField.SIGNATURE_COUNT.sqlTypeName;  
			String column26Info = TokenField.LAST_TX_TIME.sqlTypeName;  

			// create temp table
			db.execSQL("create table tokens_temp ( "
					+ column1 + " " + column1Info + " primary key not null,"
					+ column3 + " " + column3Info + " not null,"
                    + column6 + " " + column6Info + " not null," 
					+ column9 + " " + column9Info + " not null,"
					+ column10 + " " + column10Info + " not null," 
					+ column11 + " " + column11Info	+ " not null,"
					+ column12 + " " + column12Info	+ " not null,"
					+ column16 + " " + column16Info	+ " not null,"
					+ column17 + " " + column17Info	+ " not null,"
					+ column22 + " " + column22Info + " default 1 not null,"
					+ column23 + " " + column23Info + " default 0 not null,"
					+ column24 + " " + column24Info + " default 0 not null,"
					+ column25 + " " + column25Info + " default 0 not null,"
					+ column26 + " " + column26Info + " default 0 not null,"
					+ column15 + " " + column15Info + " not null );");
			
			// copy the kept columns from the existing table
			db.execSQL("insert into tokens_temp ( " 
					+ column1 + ", " 
					+ column3 + ", "
					+ column6 + ", " 
					+ column9 + ", "
					+ column10 + ", " 
					+ column11 + ", "
					+ column12 + ", "
					+ column16 + ", "
					+ column17 + ", "
					+ column15
			        + " ) "
			        + " select p." 
			                    + column1 + ", p." 
                                + column3 + ", p."
							+ column6 + ", p." 
							+ column9 + ", p."
							+ column10 + ", p." 
							+ column11 + ", p."
							+ column12 + ", p."
							+ column16 + ", p."
							+ column17 + ", p."
							+ column15
							+ " from tokens p;");
                                                                       
			// drop the existing table
			db.execSQL("drop table tokens;");
			
			// rename the temp table name
			db.execSQL("alter table tokens_temp rename to tokens;");
			
		} catch (Exception e) {
			// is not expected to occur 
		}
	}
	
	/**
	 * Same rebuild, but it also adds the device compliance and disabled columns, both defaulting
	 * to 0, and copies fifteen columns, including the five this table already had from
	 * rebuildTokensTable. It then recomputes every token hash. Any exception is wrapped in
	 * RuntimeException, which reaches onUpgrade's catch, so the second transaction is not marked
	 * successful.
	 */
	private void rebuildTokensTableWithCompliance(SQLiteDatabase db) {
		
		try {
			String column1 = TokenField.SERIAL_NUMBER.columnName;
			String column3 = TokenField.NICKNAME.columnName;
			String column6 = TokenField.EXPIRATION_DATE.columnName;
			String column9 = TokenField.PIN_TYPE.columnName;
			String column10 = TokenField.PRN_PERIOD.columnName;
			String column11 = TokenField.PRN_LENGTH.columnName;
			String column12 = TokenField.ROOT_SEED.columnName;
			String column15 = TokenField.TOKEN_HASH.columnName;
			String column16 = TokenField.OTP_MODE.columnName;
			String column17 = TokenField.DEVICE_BINDING_DATA.columnName;
			
			String column22 = TokenField.ALGORITHM.columnName;
			String column23 = TokenField.BIRTH_DATE.columnName; 
			String column24 = TokenField.MAX_TXCOUNT.columnName; 
			String column25 = TokenField.SIGNATURE_COUNT.columnName; 
			String column26 = TokenField.LAST_TX_TIME.columnName;

            // These two columns are new at this step; existing rows receive 0 from the defaults,
            // since the copy below does not name them.
            String column27 = TokenField.DEVICE_COMPLIANCE.columnName;
            String column28 = TokenField.DISABLED.columnName;

			String column1Info = TokenField.SERIAL_NUMBER.sqlTypeName;  
			String column3Info = TokenField.NICKNAME.sqlTypeName; 
			String column6Info = TokenField.EXPIRATION_DATE.sqlTypeName; 
			String column9Info = TokenField.PIN_TYPE.sqlTypeName; 
			String column10Info = TokenField.PRN_PERIOD.sqlTypeName; 
			String column11Info = TokenField.PRN_LENGTH.sqlTypeName; 
			String column12Info = TokenField.ROOT_SEED.sqlTypeName; 
			String column15Info = TokenField.TOKEN_HASH.sqlTypeName; 
			String column16Info = TokenField.OTP_MODE.sqlTypeName; 
			String column17Info = TokenField.DEVICE_BINDING_DATA.sqlTypeName; 
			
			String column22Info = TokenField.ALGORITHM.sqlTypeName; 
			String column23Info = TokenField.BIRTH_DATE.sqlTypeName;  
			String column24Info = TokenField.MAX_TXCOUNT.sqlTypeName;  
			String column25Info = TokenField.SIGNATURE_COUNT.sqlTypeName;  
			String column26Info = TokenField.LAST_TX_TIME.sqlTypeName;

            String column27Info = TokenField.DEVICE_COMPLIANCE.sqlTypeName;
            String column28Info = TokenField.DISABLED.sqlTypeName;

			// create temp table
			db.execSQL("create table tokens_temp ( "
					+ column1 + " " + column1Info + " primary key not null,"
					+ column3 + " " + column3Info + " not null,"
                    + column6 + " " + column6Info + " not null," 
					+ column9 + " " + column9Info + " not null,"
					+ column10 + " " + column10Info + " not null," 
					+ column11 + " " + column11Info	+ " not null,"
					+ column12 + " " + column12Info	+ " not null,"
					+ column16 + " " + column16Info	+ " not null,"
					+ column17 + " " + column17Info	+ " not null,"
					+ column22 + " " + column22Info + " default 1 not null,"
					+ column23 + " " + column23Info + " default 0 not null,"
					+ column24 + " " + column24Info + " default 0 not null,"
					+ column25 + " " + column25Info + " default 0 not null,"
					+ column26 + " " + column26Info + " default 0 not null,"
                    + column27 + " " + column27Info + " default 0 not null,"
                    + column28 + " " + column28Info + " default 0 not null,"
					+ column15 + " " + column15Info + " not null );");
			
			// copy the kept columns from the existing table
			db.execSQL("insert into tokens_temp ( " 
					+ column1 + ", " 
					+ column3 + ", "
					+ column6 + ", " 
					+ column9 + ", "
					+ column10 + ", " 
					+ column11 + ", "
					+ column12 + ", "
					+ column16 + ", "
					+ column17 + ", "
					+ column22 + ", "
					+ column23 + ", "
					+ column24 + ", "
					+ column25 + ", "
					+ column26 + ", "
					+ column15
					+ " ) "
			        + " select p." 
			                    + column1 + ", p." 
                                + column3 + ", p."
							+ column6 + ", p." 
							+ column9 + ", p."
							+ column10 + ", p." 
							+ column11 + ", p."
							+ column12 + ", p."
							+ column16 + ", p."
							+ column17 + ", p."
							+ column22 + ", p."
							+ column23 + ", p."
							+ column24 + ", p."
							+ column25 + ", p."
							+ column26 + ", p."
							+ column15
							+ " from tokens p;");
                                                                       
			// drop the existing table
			db.execSQL("drop table tokens;");
			
			// rename the temp table name
			db.execSQL("alter table tokens_temp rename to tokens;");
			
			// Runs after the rename, so it reads and updates the rebuilt tokens table.
			reencryptTokens(db);
			
		} catch (Exception e) {
			// is not expected to occur 
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * For each row it decrypts the root seed with the derived key, builds a TokenEntry,
	 * re-encrypts the seed, and stores a new HMAC in TOKEN_HASH. Only the TOKEN_HASH column is
	 * written; the ROOT_SEED blob is left as it was. The first row that fails stops the loop, and
	 * the method then throws DatabaseException.
	 */
	private void reencryptTokens(SQLiteDatabase db) 
		throws
			DatabaseException,
			InvalidParameterException,
			EncryptFailException,
			DecryptFailException,
			CryptoInitializationException,
			DeviceIDInaccessibleException
	{
		Cursor result = null;
		try {
			if (db == null) {
				throw new DatabaseException();
			}
			// ret becomes false when any row throws, which ends the do-while at the current row
			// and triggers the DatabaseException after the loop.
			boolean ret = true;
			try {
				// extract from the DB all of the tokens
				result = db.query("tokens", 
								   null, 
								   null, 
								   null, null, 
								   null, 
								   null);
				if (result == null) {
					throw new DatabaseException();
				}

				// An empty table returns at once; the finally block still closes the cursor.
				if (result.getCount() <= 0) {
					return;
				} else {
					result.moveToFirst();	// position at first record
				}
			
				do {
					try { 	
					
						if (result.getCount() == 0
	                     || result.isBeforeFirst() 
	                     || result.isAfterLast()) {
							throw new InvalidParameterException();
						}
					
						String nickname;
						// Every column is read by its TokenField.position, which is valid only
						// because query with null columns returns the table's declared column
						// order. Null columns fall back to 0 or null; algorithm falls back to -1.
						TokenField itsField = TokenField.NICKNAME;
						if (!result.isNull(itsField.position)) 
							nickname = result.getString(itsField.position);
						else 
							nickname = null;
					
						String serialNumber;
						itsField = TokenField.SERIAL_NUMBER;
						if (!result.isNull(itsField.position)) 
							serialNumber = result.getString(itsField.position);
						else 
							serialNumber = null;
	
						long expDate;
						itsField = TokenField.EXPIRATION_DATE;
						if (!result.isNull(itsField.position)) 
							expDate = result.getLong(itsField.position);
						else 
							expDate = 0;
					
						int pinEntryType;
						itsField = TokenField.PIN_TYPE;
						if (!result.isNull(itsField.position)) {
							pinEntryType = result.getInt(itsField.position);
						} else {
							pinEntryType = 0;
						}
	
						int interval;
						itsField = TokenField.PRN_PERIOD;
						if (!result.isNull(itsField.position)) {
							interval = result.getInt(itsField.position);
						} else {
							interval = 0;
						}
	
						int respSize;
						itsField = TokenField.PRN_LENGTH;
						if (!result.isNull(itsField.position)) {
							respSize = result.getInt(itsField.position);
						} else {
							respSize = 0;
						}
	
						byte [] tokenRootSeed = null;
						SecureBytes seed_bytes = null;
						itsField = TokenField.ROOT_SEED;
						if (!result.isNull(itsField.position)) {
							tokenRootSeed = result.getBlob(itsField.position);
							// The stored seed is decrypted with the key from
							// upgrader.deriveKey(db). If ROOT_SEED is null, seed_bytes stays null
							// and is passed into TokenEntry as it is.
							seed_bytes = new SecureBytes(CryptoProvider.getInstance().decrypt(tokenRootSeed, upgrader.deriveKey(db)));
						}
					
						int otpMode;
						itsField = TokenField.OTP_MODE;
						if (!result.isNull(itsField.position)) {
							otpMode = result.getInt(itsField.position);
						} else {
							otpMode = 0;
						}
					
						String deviceBindingData;
						itsField = TokenField.DEVICE_BINDING_DATA;
						if (!result.isNull(itsField.position)) {
							deviceBindingData = result.getString(itsField.position);
						} else {
							deviceBindingData = null;
						}
					
						itsField = TokenField.TOKEN_HASH;
						if (!result.isNull(itsField.position)) {
							result.getBlob(itsField.position);
						}

						int algorithm;
						itsField = TokenField.ALGORITHM;
						if (!result.isNull(itsField.position)) {
							algorithm = result.getInt(itsField.position);
						} else {
							algorithm = -1;
						}

						int max_tx_count;
						itsField = TokenField.MAX_TXCOUNT;
						if (!result.isNull(itsField.position)) {
							max_tx_count = result.getInt(itsField.position);
						} else {
							max_tx_count = 0;
						}

						int signatureCount;
						itsField = TokenField.SIGNATURE_COUNT;
						if (!result.isNull(itsField.position)) {
							signatureCount = result.getInt(itsField.position);
						} else {
							signatureCount = 0;
						}

						long birthDate;
						itsField = TokenField.BIRTH_DATE;
						if (!result.isNull(itsField.position)) {
							birthDate = result.getLong(itsField.position);
						} else {
							birthDate = 0;
						}

						long lastTxTime;
						itsField = TokenField.LAST_TX_TIME;
						if (!result.isNull(itsField.position)) {
							lastTxTime = result.getLong(itsField.position);
						} else {
							lastTxTime = 0;
						}

	                    TokenEntry token_entry = new TokenEntry(
	                            seed_bytes,
	                            nickname,
	                            serialNumber,
	                            birthDate,
	                            expDate,
	                            respSize,
	                            interval,
	                            otpMode, 
	                            pinEntryType,
	                            deviceBindingData,
	                            algorithm, 
	                            max_tx_count, 
	                            signatureCount,
	                            lastTxTime);
	          
						// Wipe out the bytes used while reading.
						SecureBytes.wipe(tokenRootSeed);
					
						// A bound parameter carries the serial number, so its text needs no
						// quoting inside the SQL.
						String where_string = TokenField.SERIAL_NUMBER.columnName + "=?";
					
						CryptoProvider mng = CryptoProvider.getInstance();
					
						// The plaintext from token_entry.secret is encrypted under a freshly
						// derived key and wiped right after. The ciphertext is used only as HMAC
						// input and is not stored itself.
						byte[] tempSerial = token_entry.secret.decrypt();
						byte [] upgradeEBytes =  mng.encrypt(tempSerial, upgrader.deriveKey(db));
						SecureBytes.wipe(tempSerial);
									
						byte[] token_encryption_token = encryptTokenData(token_entry, upgradeEBytes, db);
	             
				        ContentValues values = new ContentValues();
				        values.put(TokenField.TOKEN_HASH.columnName, token_encryption_token);
		      
				        // The serial number is the primary key, so each update touches at most one
				        // row.
				        db.update("tokens", 
				        		values, 
				        		where_string,
								new String[]{token_entry.metadata.getSerialNumber().toString()});
					} catch (Exception e) {
						// any failure stops the re-encryption
						ret = false;
					} 
				} while (ret && result.moveToNext());
			} catch (SQLException e) {
				// An SQLException from the query or from moveToNext is reported as
				// DatabaseException; per-row failures are handled by the inner catch instead.
				throw new DatabaseException();	// there was a database problem
			}
			
			if (ret == false) {
				throw new DatabaseException();	// there was a problem re-encrypting
			}
		} finally {
			if (!result.isClosed()) {
				result.close();
			}
		}
	}
	
	/**
	 * Builds a fresh schema at version 6. It records PBKDF as the biometric key algorithm, creates
	 * tokens with all seventeen columns and no defaults, so every insert must supply every column,
	 * creates datas with four nullable slots, and, if an upgrader is set, lets it fill the slots.
	 * The column order must match TokenField.position and both rebuild methods, because
	 * reencryptTokens reads by index.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
        // A new database uses the PBKDF algorithm
		SettingsStore.getInstance(context).setBiometricKeyAlg("PBKDF");

		// generate SQL string to create the token table with respect to the columns enumerated
		String column1 = TokenField.SERIAL_NUMBER.columnName;
		String column1Info = TokenField.SERIAL_NUMBER.sqlTypeName; 

		String column3 = TokenField.NICKNAME.columnName;
		String column3Info = TokenField.NICKNAME.sqlTypeName; 

		String column5 = TokenField.EXPIRATION_DATE.columnName;
		String column5Info = TokenField.EXPIRATION_DATE.sqlTypeName; 

		String column8 = TokenField.PIN_TYPE.columnName;
		String column8Info = TokenField.PIN_TYPE.sqlTypeName; 

		String column9 = TokenField.PRN_PERIOD.columnName;
		String column9Info = TokenField.PRN_PERIOD.sqlTypeName; 

		String column10 = TokenField.PRN_LENGTH.columnName;
		String column10Info = TokenField.PRN_LENGTH.sqlTypeName; 

		String column11 = TokenField.ROOT_SEED.columnName;
		String column11Info = TokenField.ROOT_SEED.sqlTypeName; 

		String column12 = TokenField.OTP_MODE.columnName;
		String column12Info = TokenField.OTP_MODE.sqlTypeName; 

		String column13 = TokenField.DEVICE_BINDING_DATA.columnName;
		String column13Info = TokenField.DEVICE_BINDING_DATA.sqlTypeName; 

		String column14 = TokenField.TOKEN_HASH.columnName;
		String column14Info = TokenField.TOKEN_HASH.sqlTypeName; 

		String column15 = TokenField.ALGORITHM.columnName;
		String column15Info = TokenField.ALGORITHM.sqlTypeName; 

		String column16 = TokenField.BIRTH_DATE.columnName; 
		String column16Info = TokenField.BIRTH_DATE.sqlTypeName;  

		String column17 = TokenField.MAX_TXCOUNT.columnName; 
		String column17Info = TokenField.MAX_TXCOUNT.sqlTypeName;  

		String column18 = TokenField.SIGNATURE_COUNT.columnName; 
		String column18Info = TokenField.SIGNATURE_COUNT.sqlTypeName;  

		String column19 = TokenField.LAST_TX_TIME.columnName; 
		String column19Info = TokenField.LAST_TX_TIME.sqlTypeName;

        String column20 = TokenField.DEVICE_COMPLIANCE.columnName;
        String column20Info = TokenField.DEVICE_COMPLIANCE.sqlTypeName;

        String column21 = TokenField.DISABLED.columnName;
        String column21Info = TokenField.DISABLED.sqlTypeName;

		String create_database = "create table tokens ("
                                + column1 + " " + column1Info + " primary key not null," 
                                + column3 + " " + column3Info + " not null," 
                                + column5 + " " + column5Info + " not null," 
                                + column8 + " " + column8Info + " not null," 
                                + column9 + " " + column9Info + " not null,"
                                + column10 + " " + column10Info + " not null," 
                                + column11 + " " + column11Info + " not null,"
                                + column12 + " " + column12Info + " not null,"
                                + column13 + " " + column13Info + " not null,"
								+ column15 + " " + column15Info + " not null,"
								+ column16 + " " + column16Info + " not null,"
								+ column17 + " " + column17Info + " not null,"
								+ column18 + " " + column18Info + " not null,"
								+ column19 + " " + column19Info + " not null,"
                                + column20 + " " + column20Info + " not null,"
								+ column21 + " " + column21Info + " not null,"
								+ column14 + " " + column14Info + " not null);";
		// TOKEN_HASH is declared last, the same position as in the rebuild methods.
		db.execSQL(create_database);
		
		String create_c = "create table datas (" +
				 		  "KEYVALUEIMEI blob  null," +
                          "KEYVALUEMAC blob  null," +
						  "KEYVALUEALTIMEI blob  null," +
						  "KEYVALUEHWSN blob  null);";
		db.execSQL(create_c);

		// If device identifiers are not available, initialization is skipped; both tables still
		// exist, but datas may have no key rows.
		if (upgrader != null) {
			try {
				upgrader.initialize(db);
			} catch (DeviceIDInaccessibleException e) {
				// Do Nothing
			}
		}
	}

	/**
	 * Runs three transactions in sequence, each with every exception swallowed, so onUpgrade
	 * itself returns normally. A transaction that fails ends without setTransactionSuccessful, so
	 * its changes are not committed, and the next transaction still runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Versions before 5 use AES128, later ones PBKDF
		if (oldVersion < 5) {
            SettingsStore.getInstance(context).setBiometricKeyAlg("AES128");
        } else {
            SettingsStore.getInstance(context).setBiometricKeyAlg("PBKDF");
        }

		// First transaction, datas only. Version 1 first moves its single DATAVALUE column into a
		// three-column datas table. Versions 1, 2 and 3 then go through migrateKeys, which adds
		// the fourth slot. Versions 4 and 5 need no datas change here.
		db.beginTransaction();
		try {
			switch (oldVersion) {
			case (1):
				// Migrate the single data value into the IMEI field
				db.execSQL("create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");

				// The old single value becomes the IMEI slot, and the MAC and ALTIMEI slots start
				// as null.
				db.execSQL("insert into datas_temp select DATAVALUE,null,null from datas;");

				db.execSQL("drop table datas;");

				db.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");

				db.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from datas_temp;");

				db.execSQL("drop table datas_temp;");

				migrateKeys(db);
			break;
			case (2):
			case (3):
				migrateKeys(db);
			break;
			 default:
				 break;
			}
			// Reached only if every step above succeeded; otherwise endTransaction below ends this
			// transaction without committing.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// nothing
		}
		
		db.endTransaction();
		
		// Second transaction, tokens only. Example: old version 2 runs rebuildTokensTable, which
		// adds the algorithm through last-transaction columns with defaults, then the compliance
		// rebuild, which copies those columns and adds two more. Old versions 3, 4 and 5 already
		// have those columns and take only the compliance rebuild.
		db.beginTransaction();
		try {
			switch(oldVersion) {
			
			case (1):
			case (2):
				// rebuild db w/o unknown fields 
				rebuildTokensTable(db);
				rebuildTokensTableWithCompliance(db);
			break;
			case (3):
			case (4):
			case (5):
				rebuildTokensTableWithCompliance(db);
			break;
		 default:
			 break;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// nothing 
		}
		
		db.endTransaction();


		// Third transaction: only databases at version 4 or older are passed to upgrader.upgrade.
		// Missing device identifiers are ignored, like any other failure here.
		db.beginTransaction();
		try {
	        if (oldVersion <= 4 && upgrader != null) {
	        	try {
					upgrader.upgrade(context, db);
				} catch (DeviceIDInaccessibleException e) {
					// Do Nothing
				}
	        }
	        db.setTransactionSuccessful();
        } catch (Exception e) {
        	// nothing
        }
		db.endTransaction();

	}
}
