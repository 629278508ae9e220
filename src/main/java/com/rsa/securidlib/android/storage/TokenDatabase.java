/*
 * Stores token records in an SQLite table named "tokens" and implements the TokenStore list, save,
 * delete, update and find operations over it. Each operation takes a class-wide lock and opens the
 * database through the helper. It then works on the table and closes the helper in a finally
 * block, so no connection stays open between calls. A TokenRecordMapper turns rows into TokenEntry
 * objects and back, encrypting and verifying seeds with the device ID from the same KeyUpgrader
 * that the helper receives. Serial numbers used as keys must be 1 to 12 ASCII digits.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.Enumeration;
import java.util.Vector;

public class TokenDatabase implements TokenStore
{
	private TokenDatabaseHelper dbHelper;
	private KeyUpgrader deviceIdSource;
	private TokenRecordMapper tokenMapper;
	/**
	 * Each operation reassigns database and cursor, and touches them only while the class lock is
	 * held.
	 */
	private SQLiteDatabase database;
	private Cursor cursor;
	
	public TokenDatabase(final Context context) throws InvalidParameterException {
		if (context == null)
			throw new InvalidParameterException();

		dbHelper = TokenDatabaseHelper.getInstance(context);
		deviceIdSource = new KeyUpgrader(context);
		tokenMapper = new TokenRecordMapper(context, deviceIdSource);
		cursor = null;
		// The helper gets the shared KeyUpgrader before the first getWritableDatabase call, so it
		// is already set when the database is opened here.
		dbHelper.upgrader = deviceIdSource;
		dbHelper.getWritableDatabase();
    }
	
	/**
	 * Checks each byte of the default-charset encoding against ASCII '0' to '9', so "12a" fails at
	 * 'a'. An empty string passes, which is why callers reject length 0 separately.
	 */
	private static boolean isDigitsOnly(String str) {
		byte[] bytes = str.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] < '0' || bytes[i] > '9') return false;
		}
		return true;
	}
	
	/**
	 * This runs from finally blocks, so it accepts a cursor that is null or already closed.
	 */
	private void closeCursor() {
		if (cursor != null) {
			if (!cursor.isClosed())
				cursor.close();
			cursor = null;
		}
	}

	@Override
	public final Enumeration listTokens() throws InvalidParameterException, DatabaseException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException 
	{
		// The lock is on the class rather than the instance, so store access is serialized across
		// every TokenDatabase object.
		synchronized (TokenDatabase.class) {
			Vector v = new Vector();
			try {
				
	            if (this.dbHelper==null){
	                throw new DatabaseException();}
				database = dbHelper.getWritableDatabase();
				if (database == null)
					throw new DatabaseException();

				cursor = database.query("tokens", null, null, null, null, null, null);
				if (cursor == null)
					throw new DatabaseException();

				// readAllTokens rejects an empty cursor with InvalidParameterException, so an
				// empty table is handled here and yields an empty enumeration.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					v = tokenMapper.readAllTokens(cursor);
				}
				else
					v.clear();

			} catch (SQLException e) {
				throw new DatabaseException();

			} finally {
				closeCursor();
			    if(this.dbHelper!= null){dbHelper.close();} 
			    
			}


			// Only metadata leaves this method: after the metadata is copied, each entry's secret
			// has destroy called and v is emptied.
			Vector ret = new Vector();	
			ret.clear();
			for (int i = 0; i < v.size(); i++)
				ret.addElement(((TokenEntry)(v.elementAt(i))).metadata);		//put the metadata of each token entry in a vector
			
			
			for (int i = 0; i < v.size(); i++)									//cleanup secrets in the v vector that contains the tokens enteries 
				((TokenEntry)(v.elementAt(i))).secret.destroy();
			v.clear();
			
			return ret.elements();												//return the tokenmetadata values in ret as a enumeration
		}
	}
	
	@Override
	public final void saveToken(TokenEntry tokenEntry) throws InvalidParameterException, DatabaseException, DecryptFailException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
	{
		synchronized (TokenDatabase.class) {
			if (tokenEntry == null)
				throw new InvalidParameterException();

			
			try {
	            if (this.dbHelper==null){
	                throw new DatabaseException();
	            }
	            
				ContentValues values = new ContentValues();
				// Mapping runs before the database is opened, so seed encryption or hashing
				// failures surface before any table access.
				tokenMapper.toContentValues(tokenEntry, values);


				database = dbHelper.getWritableDatabase();
				if (database == null)
					throw new DatabaseException();

				// insert reports failure as -1 rather than throwing, so that case is turned into
				// DatabaseException here.
				long id = database.insert("tokens", null, values);
				if (id==-1)
					throw new DatabaseException();

			} catch (SQLException e) {
				throw new DatabaseException();

			} finally {
			    if(this.dbHelper!= null){dbHelper.close();} 
			}
		}
	}


	@Override
	public final void deleteToken(Object serialNumber) throws InvalidParameterException, TokenNotFoundException, DatabaseException 
	{	
		synchronized (TokenDatabase.class) {
			// A valid serial is 1 to 12 ASCII digits. "000123456789" passes, while "1234567890123"
			// (13 digits) and "" are rejected. updateToken and findToken use the same check.
			if (serialNumber == null ||
					(
							serialNumber.toString().length() > 12
									||
							serialNumber.toString().length() == 0
									||
							!isDigitsOnly(serialNumber.toString())
					)
			)
				throw new InvalidParameterException();

			try {
	            if (this.dbHelper==null){
	                 throw new DatabaseException();}
				database = dbHelper.getWritableDatabase();
				if (database == null)
					throw new DatabaseException();

				String serial = serialNumber.toString();
				String selection = TokenField.SERIAL_NUMBER.columnName + "=?";
				String[] selectionArgs = {serial};
				
				// delete returns the number of rows removed, and 0 means no row had this serial.
				// TokenNotFoundException is not an SQLException, so it reaches the caller
				// unchanged while finally still closes the helper.
				int delCount = database.delete("tokens", selection, selectionArgs);
				if (delCount==0)
					throw new TokenNotFoundException();

			} catch (SQLException e) {
				throw new DatabaseException();

			} finally {
			    if(this.dbHelper!= null){dbHelper.close();} 
			}
		}
	}

	
	@Override
	public final void updateToken(Object serialNumber, TokenEntry tokenEntry) throws InvalidParameterException, TokenNotFoundException, DatabaseException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException 
	{
		synchronized (TokenDatabase.class) {
			if (tokenEntry == null || 
					serialNumber == null ||
					(
							serialNumber.toString().length() > 12
									||
							serialNumber.toString().length() == 0
	                                    ||       !isDigitsOnly(serialNumber.toString())

					)
			)
				throw new InvalidParameterException();

			try {
	            if (this.dbHelper==null){
	                throw new DatabaseException();
	            }

				ContentValues values = new ContentValues();
				// The values include the serial from tokenEntry, so the matched row takes that
				// serial even if it differs from the serialNumber used to select it.
				tokenMapper.toContentValues(tokenEntry, values);

				database = dbHelper.getWritableDatabase();
				if (database == null)
					throw new DatabaseException();

				String selection = TokenField.SERIAL_NUMBER.columnName + "=?";
				String[] selectionArgs = {serialNumber.toString()};
				// update returns the affected row count, and 0 means nothing matched the serial.
				int id = database.update("tokens", values, selection, selectionArgs);
				if (id==0)
					throw new TokenNotFoundException();

			} catch (SQLException e) {
				throw new DatabaseException();

			} finally {
			    if(this.dbHelper!= null){dbHelper.close();} 
			}
		}
	}

	@Override
	public final TokenEntry findToken(Object serialNumber) throws InvalidParameterException, TokenNotFoundException, DatabaseException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
    {
		synchronized (TokenDatabase.class) {
		    if (serialNumber == null ||
					(
		                                        serialNumber.toString().length() > 12
		                                                ||
		                                        serialNumber.toString().length() == 0
		                                                || !isDigitsOnly(serialNumber.toString())
					)
			)
				throw new InvalidParameterException();

			try {
		            if (this.dbHelper==null){
		                throw new DatabaseException();
		            }

				database = dbHelper.getWritableDatabase();
				if (database == null)
					throw new DatabaseException();

				String selection = TokenField.SERIAL_NUMBER.columnName + "=?";
				String[] selectionArgs = {serialNumber.toString()};
				cursor = database.query("tokens", null, selection, selectionArgs, null, null, null);
				if (cursor == null)
					throw new DatabaseException();

				if (cursor.getCount() == 0)
					throw new TokenNotFoundException();
				// If several rows share the serial, only the first is read.
				cursor.moveToFirst();

				// The entry is built while the cursor is still open; finally closes the cursor and
				// helper only after this read.
				return tokenMapper.readCurrentToken(cursor);

			} catch (SQLException e) {
				throw new DatabaseException();

			} finally {
				closeCursor();
			    if(this.dbHelper!= null){dbHelper.close();} 
			}
		}
	}
}
