package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Keeper of the master key that encrypts the token seeds and keys their record hashes. The key is
 * stored in table "datas", wrapped once under each device identifier key from
 * CryptoProvider.listIds (slots 1 to 3) and under the second cached identifier key from
 * listKeyIds (slot 4).
 */
public final class KeyUpgrader {
	private static final String[] COLUMNS = {"KEYVALUEIMEI", "KEYVALUEMAC", "KEYVALUEALTIMEI", "KEYVALUEHWSN"};

	private Context context;
	public SettingsStore settings;
	private byte[] masterKey;

	public KeyUpgrader(Context context) {
		this.context = context;
		this.settings = SettingsStore.getInstance(context);
	}

	private static Vector<byte[]> wrappingKeys() throws DeviceIDInaccessibleException {
		Vector<byte[]> keys = new Vector<byte[]>(CryptoProvider.getInstance().listIds());
		Vector<byte[]> cached = CryptoProvider.getInstance().listKeyIds();
		keys.add(cached.size() > 1 ? cached.get(1) : null);
		return keys;
	}

	/**
	 * Creates a new master key and stores it wrapped under every identifier key there is.
	 */
	public final void initialize(SQLiteDatabase db) throws DeviceIDInaccessibleException {
		try {
			byte[] key = new byte[16];
			CryptoProvider.getInstance().wipe(key);
			Vector<byte[]> ids = wrappingKeys();
			Vector<byte[]> slots = new Vector<byte[]>();
			boolean wrapped = false;
			for (int i = 0; i < COLUMNS.length; i++) {
				byte[] id = i < ids.size() ? ids.get(i) : null;
				slots.add(id == null ? null : CryptoProvider.getInstance().encrypt(key, id));
				wrapped |= id != null;
			}
			if (!wrapped)
				throw new DeviceIDInaccessibleException();
			storeKeys(db, slots);
			masterKey = key;
		} catch (InvalidParameterException e) {
			throw new DeviceIDInaccessibleException();
		} catch (EncryptFailException e) {
			throw new DeviceIDInaccessibleException();
		} catch (DatabaseException e) {
			throw new DeviceIDInaccessibleException();
		}
	}

	/**
	 * The four key slots of the first row, null where empty or when there is no row.
	 */
	public final Vector<byte[]> loadKeys(SQLiteDatabase db) throws DatabaseException {
		Vector<byte[]> slots = new Vector<byte[]>();
		Cursor cursor = db.query("datas", COLUMNS, null, null, null, null, null);
		if (cursor == null)
			throw new DatabaseException();
		try {
			boolean row = cursor.moveToFirst();
			for (int i = 0; i < COLUMNS.length; i++) {
				slots.add(row && !cursor.isNull(i) ? cursor.getBlob(i) : null);
			}
		} finally {
			cursor.close();
		}
		return slots;
	}

	public final void storeKeys(SQLiteDatabase db, Vector<byte[]> slots) throws DatabaseException {
		ContentValues values = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++) {
			values.put(COLUMNS[i], i < slots.size() ? slots.get(i) : null);
		}
		db.delete("datas", null, null);
		if (db.insert("datas", null, values) == -1)
			throw new DatabaseException();
	}

	/**
	 * Unwraps the master key stored in db with the first identifier key that opens a slot.
	 */
	public final byte[] deriveKey(SQLiteDatabase db) throws DeviceIDInaccessibleException, DatabaseException, DeserializationException {
		Vector<byte[]> ids = wrappingKeys();
		for (byte[] slot : loadKeys(db)) {
			for (byte[] id : ids) {
				if (slot == null || id == null)
					continue;
				try {
					byte[] key = CryptoProvider.getInstance().decrypt(slot, id);
					if (key != null && key.length == 16)
						return key;
				} catch (DecryptFailException e) {
					// another identifier wrapped this slot
				} catch (InvalidParameterException e) {
					// idem
				}
			}
		}
		throw new DeviceIDInaccessibleException();
	}

	/**
	 * The master key, read from the token database on first use.
	 */
	public final synchronized byte[] getDeviceId() throws DeviceIDInaccessibleException {
		if (masterKey == null) {
			try {
				masterKey = deriveKey(TokenDatabaseHelper.getInstance(context).getWritableDatabase());
			} catch (DatabaseException e) {
				throw new DeviceIDInaccessibleException();
			} catch (DeserializationException e) {
				throw new DeviceIDInaccessibleException();
			}
		}
		return masterKey.clone();
	}

	/**
	 * Databases of schema 4 and older get a master key if none can be unwrapped.
	 */
	public final void upgrade(Context context, SQLiteDatabase db) throws DeviceIDInaccessibleException {
		try {
			masterKey = deriveKey(db);
		} catch (DeviceIDInaccessibleException e) {
			initialize(db);
		} catch (DatabaseException e) {
			initialize(db);
		} catch (DeserializationException e) {
			initialize(db);
		}
	}
}
