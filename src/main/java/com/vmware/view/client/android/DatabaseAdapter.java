/*
 * Stores per-server connection settings, credentials and tokens, recent-launch shortcut positions
 * and multi-launch flags in one SQLite database, and moves older database files forward to the
 * current schema. Each public static entry point is synchronized on the class and fetches the
 * shared adapter. It then calls open() to build a fresh helper and writable database, runs its
 * queries or writes through the thin instance wrappers, and calls close() in a finally block. The
 * instance wrappers and getAuthInfo use the database field that open() sets, so they only work
 * between an open() and a close(). Server rows are matched on the server URL column after the URL
 * passes through UrlLabel.getBrokerUrl, so writes and lookups agree on one stored form of each
 * URL.
 */
package com.vmware.view.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.UrlLabel;
import app.task.CryptoHelper;

import java.util.ArrayList;

/**
 * Shared handle over one SQLite file; its only mutable state is the helper and database from the
 * latest open(), which every static method reuses in turn under the class lock.
 */
public class DatabaseAdapter {
   private static DatabaseAdapter instance = null;
   private Context context;
   /**
    * Assigned by each open(); it is not cleared by close(), so between calls it refers to the
    * database of the last helper that was closed.
    */
   private SQLiteDatabase database;
   /**
    * Replaced by a new helper on every open(); close() closes this helper and with it the database
    * it handed out.
    */
   private DatabaseHelper dbHelper;

   private DatabaseAdapter(Context context) {
      this.context = context;
   }

   /**
    * Sets the saved anonymous account of one server row to null. Returns true only when exactly
    * one row changed: an empty URL returns false before the database is touched, no matching row
    * gives 0, and duplicate rows are all cleared but still report false. Any exception is logged
    * and also gives false.
    */
   public static synchronized boolean clearAnonymousAccount(Context context, String serverUrl) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         // open() must come first, because update() uses the database field that open() assigns.
         adapter.open();
         ContentValues values = new ContentValues();
         values.putNull("com_vmware_view_client_android_db_server_anonymous_account");
         // The URL is normalized the same way addServer stored it, so a caller may pass any URL
         // form that UrlLabel maps to the stored one.
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         // Runs even when the update throws, so no open helper is left behind for the next call.
         adapter.close();
      }
      return result;
   }

   /**
    * Forgets the saved login of one server: the secret and credential type become null and the
    * credential timestamp becomes 0, the same timestamp the version 4 and 5 rebuild writes. True
    * only when exactly one row changed; empty URL or any exception gives false.
    */
   public static synchronized boolean clearCredentials(Context context, String serverUrl) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.putNull("com_vmware_view_client_android_db_server_secret");
         values.put("com_vmware_view_client_android_db_server_client_credential_timestamp", Integer.valueOf(0));
         values.putNull("com_vmware_view_client_android_db_server_credential_type");
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Removes the refresh token and its key in one update, so the row is not left holding only one
    * of the pair.
    */
   public static synchronized boolean clearRefreshToken(Context context, String serverUrl) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.putNull("com_vmware_view_client_android_db_server_refresh_token_key");
         values.putNull("com_vmware_view_client_android_db_server_refresh_token");
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Saves the login fields of an AuthInfo into its server row, choosing columns by authInfoType.
    * Windows password writes user name, domain, secret, timestamp and credential type; anonymous
    * writes only the anonymous account; every other type writes only the SecurID user name. The
    * broker URL column is rewritten each time. Returns true only when exactly one row matched; a
    * null authInfo returns false at once.
    */
   public static synchronized boolean updateAuthInfo(Context context, AuthInfo authInfo, Boolean skipDomain) {
      if (authInfo == null) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         // The same normalized URL is written here and used for the WHERE match below, so the two
         // columns end up holding the same form.
         values.put("com_vmware_view_client_android_db_server_broker_url", toBrokerUrl(authInfo.brokerUrl));
         int authInfoType = authInfo.authInfoType;
         if (authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            values.put("com_vmware_view_client_android_db_server_windows_username", authInfo.username);
            // With skipDomain true the domain column is left out of the update and keeps its
            // stored value.
            if (!skipDomain) {
               values.put("com_vmware_view_client_android_db_server_domain", authInfo.domain);
            }
            // When savePassword is false the secret is written as null, so any earlier saved
            // secret is wiped instead of kept.
            values.put("com_vmware_view_client_android_db_server_secret", authInfo.savePassword ? authInfo.secret : null);
            values.put("com_vmware_view_client_android_db_server_client_credential_timestamp",
                  Long.valueOf(authInfo.clientCredentialTimestamp));
            values.put("com_vmware_view_client_android_db_server_credential_type", authInfo.credentialType);
         } else if (authInfoType == AuthInfo.TYPE_ANONYMOUS) {
            values.put("com_vmware_view_client_android_db_server_anonymous_account", authInfo.anonymousAccount);
         } else {
            // Any type other than Windows password and anonymous lands here and touches only the
            // SecurID user name column.
            values.put("com_vmware_view_client_android_db_server_securid_username", authInfo.username);
         }
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(authInfo.brokerUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Stores the flag as a Boolean; getBrokerInfo and getBrokerInfoList read it back with getInt
    * and treat any nonzero value as true. True only for exactly one changed row.
    */
   public static synchronized boolean setAnonymousDialogSuppress(Context context, String serverUrl, boolean suppress) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_anonymous_dialog_suppress", Boolean.valueOf(suppress));
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Writes the domain of one server; passing a null domain clears the column. True only when
    * exactly one row changed.
    */
   public static synchronized boolean setDomain(Context context, String serverUrl, String domain) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_domain", domain);
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Stored and read back like the anonymous-dialog flag: written as a Boolean, read as getInt !=
    * 0.
    */
   public static synchronized boolean setPrivateMode(Context context, String serverUrl, boolean privateMode) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_private_mode", Boolean.valueOf(privateMode));
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Writes token and key in a single update statement, so both change together or neither does.
    */
   public static synchronized boolean setRefreshToken(Context context, String serverUrl, String refreshToken, String refreshTokenKey) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_refresh_token", refreshToken);
         values.put("com_vmware_view_client_android_db_server_refresh_token_key", refreshTokenKey);
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Sets both WS1 columns at once; setWs1Hostname and setWs1SpId each change just one of them and
    * leave the other as stored.
    */
   public static synchronized boolean setWs1Info(Context context, String serverUrl, String ws1Hostname, String ws1SpId) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_ws1_hostname", ws1Hostname);
         values.put("com_vmware_view_client_android_db_server_ws1_sp_id", ws1SpId);
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   public static synchronized boolean setWs1Hostname(Context context, String serverUrl, String ws1Hostname) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_ws1_hostname", ws1Hostname);
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   public static synchronized boolean setWs1SpId(Context context, String serverUrl, String ws1SpId) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_ws1_sp_id", ws1SpId);
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Stores one of two fixed token strings rather than a number. isTrusted compares the column to
    * the token for true by exact string, so these literals must stay identical in addServer,
    * isTrusted and the version 4 and 5 rebuild.
    */
   public static synchronized boolean setTrusted(Context context, String serverUrl, boolean trusted) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_trusted",
               trusted ? "com_vmware_view_client_android_trusted" : "com_vmware_view_client_android_not_trusted");
         if (adapter.update("com_vmware_view_client_android_connection_servers_table", values,
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   // Copies the smart card rows into a new table with the PIN encrypted, then replaces the old table.
   private static void migrateSmartCardPins(SQLiteDatabase database) {
      Cursor cursor = database.rawQuery("SELECT * from smart_cards", null);
      // Only runs when the old table has rows; with no rows the cursor is closed and smart_cards
      // is left exactly as it is.
      if (cursor != null && cursor.getCount() > 0) {
         Logger.debug("DatabaseAdapter", "Update smart card PIN");
         // The copy table has the same columns as smart_cards, so after the rename the schema is
         // unchanged and only the PIN text differs.
         database.execSQL("CREATE TABLE IF NOT EXISTS smart_cards_temp (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, pin_failed_count INTEGER DEFAULT 0);");
         // All inserts share one transaction; they are committed at endTransaction only if
         // setTransactionSuccessful was reached.
         database.beginTransaction();

         try {
            cursor.moveToFirst();

            do {
               ContentValues values = new ContentValues();
               // The id is read as text and written back into the INTEGER PRIMARY KEY column, so
               // each card keeps its old id in the new table.
               values.put("id", cursor.getString(cursor.getColumnIndex("id")));
               values.put("name", cursor.getString(cursor.getColumnIndex("name")));
               // Each PIN goes through CryptoHelper.encrypt with CryptoHelper.getSecret(). The old
               // and new pin columns are both TEXT.
               values.put("pin", CryptoHelper.encrypt(cursor.getString(cursor.getColumnIndex("pin")), CryptoHelper.getSecret()));
               values.put("pin_failed_count", cursor.getString(cursor.getColumnIndex("pin_failed_count")));
               database.insert("smart_cards_temp", null, values);
            } while (cursor.moveToNext());

            database.setTransactionSuccessful();
         } catch (Exception e) {
            Logger.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
         } finally {
            // The cursor over smart_cards is closed before that table is dropped below.
            cursor.close();
            database.endTransaction();
         }

         // Dropping the old table and renaming the copy puts the rows with encrypted PINs under
         // the original table name.
         database.execSQL("DROP TABLE smart_cards");
         database.execSQL("ALTER TABLE  smart_cards_temp RENAME TO smart_cards");
      } else if (cursor != null) {
         cursor.close();
      }
   }

   /**
    * Deletes every multi-launch row for the broker URL, which is matched as given without
    * normalizing. Returns true only when exactly one row was deleted, so a broker with two saved
    * items loses both but reports false. Only SQLException is caught; other exceptions pass
    * through after close() has run.
    */
   public static synchronized boolean deleteMultiLaunchItems(Context context, String brokerUrl) {
      DatabaseAdapter adapter = getInstance(context);
      boolean result = false;
      try {
         adapter.open();
         if (adapter.delete("com_vmware_view_client_android_multi_launch_item_table", "broker_url=?", new String[]{brokerUrl}) == 1) {
            result = true;
         }
      } catch (SQLException e) {
         Logger.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Deletes the server row matched on its normalized URL; true only for exactly one deleted row.
    * SQLException is logged and gives false; other exceptions propagate after close().
    */
   public static synchronized boolean deleteServer(Context context, String serverUrl) {
      DatabaseAdapter adapter = getInstance(context);
      boolean result = false;
      try {
         adapter.open();
         if (adapter.delete("com_vmware_view_client_android_connection_servers_table",
               "com_vmware_view_client_android_db_server_url=?", new String[]{toBrokerUrl(serverUrl)}) == 1) {
            result = true;
         }
      } catch (SQLException e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Matches on the normalized connection id, the same form saveRecentLaunchItem writes, so ids
    * that differ only in their query part hit the same row. Null item returns false.
    */
   public static synchronized boolean deleteRecentLaunchItem(Context context, ShortcutItem item) {
      if (item == null) {
         return false;
      }
      boolean result = false;
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         if (adapter.delete("com_vmware_view_client_android_recent_launch_item_table", "connection_id=?",
               new String[]{normalizeConnectionId(item.itemId)}) == 1) {
            result = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return result;
   }

   /**
    * Canonical form for every server URL stored in or matched against the servers table; changing
    * it would stop lookups from finding rows saved under the old form.
    */
   private static String toBrokerUrl(String url) {
      return (new UrlLabel(url)).getBrokerUrl();
   }

   /**
    * Creates the adapter on the first call only; later calls return it and ignore their context,
    * so the first Context given is the one every open() uses.
    */
   public static synchronized DatabaseAdapter getInstance(Context context) {
      if (instance == null) {
         instance = new DatabaseAdapter(context);
      }
      return instance;
   }

   // Removes the part from '?' up to the next '/'.
   private static String normalizeConnectionId(String connectionId) {
      // Null, empty or '?'-free ids come back unchanged.
      if (!TextUtils.isEmpty(connectionId) && connectionId.contains("?")) {
         // For "a/b?x=1/c", queryStart is 3 and queryEnd is 7, so the result is "a/b" plus "/c",
         // giving "a/b/c".
         int queryStart = connectionId.indexOf("?");
         // If no '/' follows the '?', indexOf returns -1 and everything from the '?' on is
         // dropped.
         int queryEnd = connectionId.indexOf("/", queryStart);
         connectionId = connectionId.substring(0, queryStart) + (queryEnd < 0 ? "" : connectionId.substring(queryEnd));
      }
      return connectionId;
   }

   /**
    * Inserts a new server row with its normalized URL, nickname and trust token. It does not look
    * for an existing row, so adding the same URL twice gives two rows, and later single-row
    * updates for that URL then return false. Returns the new row id, or -1 when insert fails or an
    * exception is logged.
    */
   public static synchronized long addServer(Context context, String serverUrl, String nickname, boolean trusted) {
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("com_vmware_view_client_android_db_server_url", toBrokerUrl(serverUrl));
         values.put("com_vmware_view_client_android_db_server_nickname", nickname);
         values.put("com_vmware_view_client_android_db_server_trusted",
               trusted ? "com_vmware_view_client_android_trusted" : "com_vmware_view_client_android_not_trusted");
         // The row id is computed before finally closes the adapter, so the returned value
         // survives the close.
         return adapter.insert("com_vmware_view_client_android_connection_servers_table",
               "com_vmware_view_client_android_db_entry_id", values);
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         adapter.close();
      }
      return -1L;
   }

   /**
    * Replaces the saved multi-launch rows of a broker: in one transaction it deletes the rows
    * carrying the first item's broker URL, then inserts each item with its flag stored as 1 or 0.
    * A null or empty list returns false without opening the database, and a failed open also
    * returns false.
    */
   public static synchronized boolean saveMultiLaunchItems(Context context, ArrayList<MultiLaunchItem> items) {
      if (items != null && !items.isEmpty()) {
         DatabaseAdapter adapter = getInstance(context);

         try {
            adapter.open();
         } catch (Exception e) {
            return false;
         }

         SQLiteDatabase db = adapter.getDatabase();
         // Works on the database directly because the adapter has no wrappers for the transaction
         // calls.
         db.beginTransaction();

         try {
            // Only the first item's broker URL drives the delete; items carrying any other broker
            // URL are inserted next to whatever rows that URL already has.
            adapter.delete("com_vmware_view_client_android_multi_launch_item_table", "broker_url=?",
                  new String[]{items.get(0).brokerUrl});

            for (MultiLaunchItem item : items) {
               ContentValues values = new ContentValues();
               values.put("broker_url", item.brokerUrl);
               values.put("id", item.id);
               values.put("is_multilaunch", Integer.valueOf(item.multiLaunch ? 1 : 0));
               adapter.insert("com_vmware_view_client_android_multi_launch_item_table",
                     "com_vmware_view_client_android_db_entry_id", values);
            }

            db.setTransactionSuccessful();
         } catch (SQLException e) {
            Logger.errorWithThrowable("DatabaseAdapter", "Can not insert to database!", e);
            return false;
         } finally {
            // endTransaction must come before close(), since closing the helper closes the
            // database the transaction is on.
            db.endTransaction();
            adapter.close();
         }

         return true;
      }
      return false;
   }

   /**
    * Upserts a shortcut's grid position keyed by normalized connection id: it first updates an
    * existing row and inserts only when the update did not change exactly one row. Returns the new
    * row id after an insert, and -1 after a successful update, for a null item and on
    * SQLException, so -1 by itself does not signal failure.
    */
   public static synchronized long saveRecentLaunchItem(Context context, ShortcutItem item) {
      long rowId = -1L;
      if (item == null) {
         return -1L;
      }
      DatabaseAdapter adapter = getInstance(context);
      try {
         adapter.open();
         ContentValues values = new ContentValues();
         values.put("cellx", Integer.valueOf(item.cellX));
         values.put("celly", Integer.valueOf(item.cellY));
         values.put("countx", Integer.valueOf(item.maxX));
         values.put("county", Integer.valueOf(item.maxY));
         values.put("screen", Integer.valueOf(item.screen));
         // Inserts a new row only when no existing row was updated.
         if (adapter.update("com_vmware_view_client_android_recent_launch_item_table", values, "connection_id=?",
               new String[]{normalizeConnectionId(item.itemId)}) != 1) {
            // connection_id is added only for the insert; the update leaves it out because it is
            // already the match key.
            values.put("connection_id", normalizeConnectionId(item.itemId));
            rowId = adapter.insert("com_vmware_view_client_android_recent_launch_item_table",
                  "com_vmware_view_client_android_db_entry_id", values);
         }
      } catch (SQLException e) {
         Logger.error("DatabaseAdapter", "Can not insert to database!");
      } finally {
         adapter.close();
      }
      return rowId;
   }

   /**
    * Returns true only when exactly one row has this normalized URL and the token for true in its
    * trust column. No row, a row with the other token, duplicate rows, an empty URL or any
    * exception all give false.
    */
   public static synchronized boolean isTrusted(Context context, String serverUrl) {
      if (TextUtils.isEmpty(serverUrl)) {
         return false;
      }
      boolean trusted = false;
      DatabaseAdapter adapter = getInstance(context);
      Cursor cursor = null;
      try {
         adapter.open();
         // Only the URL column is fetched because the answer depends on the row count alone.
         cursor = adapter.query("com_vmware_view_client_android_connection_servers_table",
               new String[]{"com_vmware_view_client_android_db_server_url"},
               "com_vmware_view_client_android_db_server_url=? and com_vmware_view_client_android_db_server_trusted=?",
               new String[]{toBrokerUrl(serverUrl), "com_vmware_view_client_android_trusted"}, null, null, null);
         if (cursor != null && cursor.getCount() == 1) {
            trusted = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         adapter.close();
      }
      return trusted;
   }

   /**
    * An empty table name returns false without opening the database, while a failed query, for
    * example on a table name that does not exist, is logged and reported as empty.
    */
   public static synchronized boolean isTableEmpty(Context context, String tableName) {
      if (TextUtils.isEmpty(tableName)) {
         return false;
      }
      boolean isEmpty = false;
      DatabaseAdapter adapter = getInstance(context);
      Cursor cursor = null;
      try {
         adapter.open();
         cursor = adapter.queryAll(tableName);
         if (cursor == null || cursor.getCount() <= 0) {
            isEmpty = true;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
         isEmpty = true;
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         adapter.close();
      }
      return isEmpty;
   }

   /**
    * Reads every server row into a BrokerInfo, leaving out the secret column, which only
    * getBrokerInfo loads. Returns an empty list when the table has no rows or on SQLException.
    */
   public static synchronized ArrayList<BrokerInfo> getBrokerInfoList(Context context) {
      ArrayList<BrokerInfo> list = new ArrayList<>();
      DatabaseAdapter adapter = getInstance(context);
      Cursor cursor = null;
      try {
         adapter.open();
         cursor = adapter.queryAll("com_vmware_view_client_android_connection_servers_table");
         if (cursor != null && cursor.getCount() > 0) {
            // Positions on the first row so the do-while reads a row before advancing; the loop
            // ends when moveToNext passes the last row.
            cursor.moveToFirst();
            do {
               BrokerInfo info = new BrokerInfo();
               info.nickname = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_nickname"));
               info.serverUrl = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_url"));
               info.trusted = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_trusted"));
               info.brokerUrl = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_broker_url"));
               info.windowsUsername = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_windows_username"));
               info.securIdUsername = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_securid_username"));
               info.domain = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_domain"));
               // A null timestamp, as in rows never given credentials, reads as 0 through getLong,
               // the same value clearCredentials writes.
               info.clientCredentialTimestamp = cursor.getLong(cursor.getColumnIndex("com_vmware_view_client_android_db_server_client_credential_timestamp"));
               info.credentialType = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_credential_type"));
               info.ws1Hostname = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_ws1_hostname"));
               info.ws1SpId = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_ws1_sp_id"));
               info.anonymousAccount = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_anonymous_account"));
               info.anonymousDialogSuppress = cursor.getInt(cursor.getColumnIndex("com_vmware_view_client_android_db_server_anonymous_dialog_suppress")) != 0;
               info.refreshTokenKey = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_refresh_token_key"));
               info.refreshToken = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_refresh_token"));
               info.privateMode = cursor.getInt(cursor.getColumnIndex("com_vmware_view_client_android_db_server_private_mode")) != 0;
               list.add(info);
            } while (cursor.moveToNext());
         }
      } catch (SQLException e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         adapter.close();
      }
      return list;
   }

   /**
    * Loads every recent-launch row as a ShortcutItem, mapping countx and county onto maxX and maxY
    * as saveRecentLaunchItem wrote them. Returns an empty list when there are no rows or on
    * SQLException.
    */
   public static synchronized ArrayList<ShortcutItem> getRecentLaunchItems(Context context) {
      ArrayList<ShortcutItem> list = new ArrayList<>();
      DatabaseAdapter adapter = getInstance(context);
      Cursor cursor = null;
      try {
         adapter.open();
         cursor = adapter.queryAll("com_vmware_view_client_android_recent_launch_item_table");
         if (cursor != null && cursor.getCount() > 0) {
            // No moveToFirst here: queryAll goes through queryByColumn, which has already placed
            // the cursor on the first row.
            do {
               String connectionId = cursor.getString(cursor.getColumnIndex("connection_id"));
               int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
               int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
               int countX = cursor.getInt(cursor.getColumnIndex("countx"));
               int countY = cursor.getInt(cursor.getColumnIndex("county"));
               int screen = cursor.getInt(cursor.getColumnIndex("screen"));
               ShortcutItem item = new ShortcutItem();
               item.itemId = connectionId;
               item.cellX = cellX;
               item.cellY = cellY;
               item.maxX = countX;
               item.maxY = countY;
               item.screen = screen;
               list.add(item);
            } while (cursor.moveToNext());
         }
      } catch (SQLException e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         adapter.close();
      }
      return list;
   }

   /**
    * Looks up one server row by any column. For the two URL columns the value is normalized first
    * so it matches the stored form; other columns are matched as given. Returns null, with an
    * error logged, when no row or more than one row matches or on any exception.
    */
   public static synchronized BrokerInfo getBrokerInfo(Context context, String columnName, String value) {
      if ("com_vmware_view_client_android_db_server_url".equals(columnName)
            || "com_vmware_view_client_android_db_server_broker_url".equals(columnName)) {
         value = toBrokerUrl(value);
      }
      DatabaseAdapter adapter = getInstance(context);
      Cursor cursor = null;
      BrokerInfo info = null;
      try {
         adapter.open();
         // queryByColumn drops the filter when columnName or value is empty, so an empty value
         // matches the whole table and yields null unless the table holds exactly one row.
         cursor = adapter.queryByColumn("com_vmware_view_client_android_connection_servers_table", columnName, value);
         if (cursor == null || cursor.getCount() == 0) {
            Logger.error("DatabaseAdapter", "No BrokerInfo entry is found");
         } else if (cursor.getCount() > 1) {
            Logger.error("DatabaseAdapter", "Too many BrokerInfo entries are found");
         } else {
            info = new BrokerInfo();
            info.nickname = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_nickname"));
            info.serverUrl = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_url"));
            info.trusted = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_trusted"));
            info.brokerUrl = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_broker_url"));
            info.windowsUsername = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_windows_username"));
            info.securIdUsername = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_securid_username"));
            info.domain = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_domain"));
            // The secret goes into CredentialStore slot 0, not into the BrokerInfo. A null blob is
            // passed on as it is.
            byte[] secret = cursor.getBlob(cursor.getColumnIndex("com_vmware_view_client_android_db_server_secret"));
            CredentialStore.getInstance().putBytes(0, secret);
            info.clientCredentialTimestamp = cursor.getLong(cursor.getColumnIndex("com_vmware_view_client_android_db_server_client_credential_timestamp"));
            info.credentialType = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_credential_type"));
            info.ws1Hostname = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_ws1_hostname"));
            info.ws1SpId = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_ws1_sp_id"));
            info.anonymousAccount = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_anonymous_account"));
            info.anonymousDialogSuppress = cursor.getInt(cursor.getColumnIndex("com_vmware_view_client_android_db_server_anonymous_dialog_suppress")) != 0;
            info.refreshTokenKey = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_refresh_token_key"));
            info.refreshToken = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_refresh_token"));
            info.privateMode = cursor.getInt(cursor.getColumnIndex("com_vmware_view_client_android_db_server_private_mode")) != 0;
         }
      } catch (Exception e) {
         Logger.error("DatabaseAdapter", "Failed to access database");
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         adapter.close();
      }
      return info;
   }

   /**
    * Finds the multi-launch row for one item id under one broker URL. Both are required, and
    * either one empty returns null without opening the database. When several rows match, an error
    * is logged and the first row is used.
    */
   public static synchronized MultiLaunchItem getMultiLaunchItem(Context context, String brokerUrl, String id)
   {
     if (TextUtils.isEmpty(id) || TextUtils.isEmpty(brokerUrl)) {
       return null;
     }
     MultiLaunchItem item = null;
     DatabaseAdapter adapter = getInstance(context);
     Cursor cursor = null;
     try
     {
       adapter.open();
       // Argument order follows the placeholders in the selection: id first, then broker_url.
       String[] selectionArgs = new String[2];
       selectionArgs[0] = id;
       selectionArgs[1] = brokerUrl;
       cursor = adapter.query("com_vmware_view_client_android_multi_launch_item_table", null,
           "id=? AND broker_url=?", selectionArgs, null, null, null);
       if (cursor != null && cursor.getCount() > 0) {
         if (cursor.getCount() > 1) {
           Logger.error("DatabaseAdapter", "The matched multi launch number is more than one!");
         }
         // query, unlike queryByColumn, leaves the cursor before the first row, so it must be
         // moved before reading.
         cursor.moveToFirst();
         String itemId = cursor.getString(cursor.getColumnIndex("id"));
         String itemBrokerUrl = cursor.getString(cursor.getColumnIndex("broker_url"));
         int multiLaunch = cursor.getInt(cursor.getColumnIndex("is_multilaunch"));
         item = new MultiLaunchItem();
         item.id = itemId;
         item.brokerUrl = itemBrokerUrl;
         // Only the stored value 1 counts as enabled, matching the 1 or 0 written by
         // saveMultiLaunchItems.
         item.multiLaunch = multiLaunch == 1;
       }
     }
     catch (SQLException e)
     {
       Logger.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
     }
     finally
     {
       if (cursor != null) {
         cursor.close();
       }
       adapter.close();
     }
     return item;
   }

   /**
    * Lists the multi-launch rows whose broker URL equals the given one, matched without
    * normalizing. A null or empty brokerUrl makes queryByColumn drop the filter, so rows of every
    * broker are returned.
    */
   public static synchronized ArrayList<MultiLaunchItem> getMultiLaunchItems(Context context, String brokerUrl)
   {
     ArrayList<MultiLaunchItem> list = new ArrayList<>();
     DatabaseAdapter adapter = getInstance(context);

     Cursor cursor = null;
     try
     {
       adapter.open();
       cursor = adapter.queryByColumn("com_vmware_view_client_android_multi_launch_item_table", "broker_url", brokerUrl);
       if (cursor != null && cursor.getCount() > 0)
       {
         // Reads before advancing, relying on queryByColumn having positioned the cursor on the
         // first row.
         do
         {
           String itemId = cursor.getString(cursor.getColumnIndex("id"));
           String itemBrokerUrl = cursor.getString(cursor.getColumnIndex("broker_url"));
           int multiLaunch = cursor.getInt(cursor.getColumnIndex("is_multilaunch"));
           MultiLaunchItem item = new MultiLaunchItem();
           item.id = itemId;
           item.brokerUrl = itemBrokerUrl;
           item.multiLaunch = multiLaunch == 1;
           list.add(item);
         } while (cursor.moveToNext());
       }
     }
     catch (SQLException e)
     {
       Logger.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
     }
     finally
     {
       if (cursor != null) {
         cursor.close();
       }
       adapter.close();
     }
     return list;
   }

   /**
    * This wrapper and those below act on the database set by the latest open(), so each needs a
    * prior open() and must be called before close().
    */
   public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
      return this.database.update(table, values, whereClause, whereArgs);
   }

   /**
    * Closing the helper also closes the database it returned, which is why the static methods
    * close their cursors first.
    */
   public void close() {
      this.dbHelper.close();
   }

   public int delete(String table, String whereClause, String[] whereArgs) {
      return this.database.delete(table, whereClause, whereArgs);
   }

   public SQLiteDatabase getDatabase() {
      return this.database;
   }

   /**
    * Returns the new row id, or -1 when SQLiteDatabase.insert reports a failure.
    */
   public long insert(String table, String nullColumnHack, ContentValues values) {
      return this.database.insert(table, nullColumnHack, values);
   }

   /**
    * Builds a new helper on each call; getWritableDatabase creates the file through onCreate or
    * runs onUpgrade when the stored version is below 10, before any query runs.
    */
   public void open() throws SQLException {
      this.dbHelper = new DatabaseHelper(this.context);
      this.database = this.dbHelper.getWritableDatabase();
   }

   /**
    * Returns a cursor already moved to its first row, filtered by columnName = value when both are
    * non-empty and over the whole table otherwise; an empty table name gives null. The distinct
    * flag cannot merge rows of the tables created here, since each has an integer primary key.
    */
   public Cursor queryByColumn(String table, String columnName, String value) {
      if (TextUtils.isEmpty(table)) {
         return null;
      }
      String selection;
      String[] selectionArgs;
      if (!TextUtils.isEmpty(columnName) && !TextUtils.isEmpty(value)) {
         selection = columnName + "=?";
         selectionArgs = new String[]{value};
      } else {
         selection = null;
         selectionArgs = null;
      }

      Cursor cursor = this.database.query(true, table, null, selection, selectionArgs, null, null, null, null);
      if (cursor != null) {
         cursor.moveToFirst();
      }
      return cursor;
   }

   /**
    * Passes straight through and, unlike queryByColumn, leaves the cursor before the first row.
    */
   public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
      return this.database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
   }

   /**
    * Whole-table form of queryByColumn, so its cursor also starts on the first row.
    */
   public Cursor queryAll(String table) {
      return this.queryByColumn(table, null, null);
   }

   public Cursor rawQuery(String sql, String[] selectionArgs) {
      return this.database.rawQuery(sql, selectionArgs);
   }

   /**
    * The user saved for the server row whose column holds value, read back the way updateAuthInfo
    * wrote it for authType; null when no row matches. The database must be open.
    */
   public AuthInfo getAuthInfo(String columnName, String value, int authType) {
      AuthInfo authInfo = null;
      // Only the first matching row is read, even when several rows match.
      Cursor cursor = queryByColumn("com_vmware_view_client_android_connection_servers_table", columnName, value);
      if (cursor != null && cursor.getCount() > 0) {
         authInfo = new AuthInfo();
         authInfo.authInfoType = authType;
         // brokerUrl is taken from the server URL column, not from the broker URL column that
         // updateAuthInfo writes.
         authInfo.brokerUrl = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_url"));
         if (authType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            authInfo.username = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_windows_username"));
            authInfo.domain = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_domain"));
         } else {
            authInfo.username = cursor.getString(cursor.getColumnIndex("com_vmware_view_client_android_db_server_securid_username"));
         }
      }
      // Only the cursor is closed here; the database stays open for the caller to close.
      if (cursor != null) {
         cursor.close();
      }
      return authInfo;
   }

   /**
    * Opens the database file at schema version 10. A new file gets the full current schema from
    * onCreate, and an older file is brought forward one version step at a time by onUpgrade.
    */
   private static class DatabaseHelper extends SQLiteOpenHelper {
      DatabaseHelper(Context context) {
         // Raising this version number is what makes onUpgrade run; each new version needs its own
         // case in the switch below, or it only logs an error.
         super(context, "com_vmware_view_client_android_database.db", null, 10);
      }

      @Override
      public void onCreate(SQLiteDatabase database) {
         // Same column list as the rebuild in the version 4 and 5 step; the two statements must
         // stay identical so new and upgraded files end up with the same table.
         database.execSQL("CREATE TABLE IF NOT EXISTS com_vmware_view_client_android_connection_servers_table (com_vmware_view_client_android_db_entry_id INTEGER PRIMARY KEY,com_vmware_view_client_android_db_server_url TEXT,com_vmware_view_client_android_db_server_nickname TEXT,com_vmware_view_client_android_db_server_trusted TEXT,com_vmware_view_client_android_db_server_broker_url TEXT,com_vmware_view_client_android_db_server_windows_username TEXT,com_vmware_view_client_android_db_server_securid_username TEXT,com_vmware_view_client_android_db_server_domain TEXT,com_vmware_view_client_android_db_server_secret BLOB,com_vmware_view_client_android_db_server_client_credential_timestamp INTEGER,com_vmware_view_client_android_db_server_credential_type TEXT,com_vmware_view_client_android_db_server_ws1_hostname TEXT,com_vmware_view_client_android_db_server_ws1_sp_id TEXT,com_vmware_view_client_android_db_server_anonymous_account TEXT,com_vmware_view_client_android_db_server_anonymous_dialog_suppress INTEGER,com_vmware_view_client_android_db_server_refresh_token_key TEXT,com_vmware_view_client_android_db_server_refresh_token TEXT,com_vmware_view_client_android_db_server_private_mode INTEGER);");
         database.execSQL("CREATE TABLE IF NOT EXISTS com_vmware_view_client_android_recent_launch_item_table (com_vmware_view_client_android_db_entry_id INTEGER PRIMARY KEY,cellx INTEGER,celly INTEGER,countx INTEGER,county INTEGER,screen INTEGER,connection_id TEXT);");
         database.execSQL("CREATE TABLE IF NOT EXISTS com_vmware_view_client_android_multi_launch_item_table (com_vmware_view_client_android_db_entry_id INTEGER PRIMARY KEY,broker_url TEXT NOT NULL,id TEXT NOT NULL,is_multilaunch INTEGER NOT NULL);");
         // The smart card tables are created here too, so a new file never needs the version 8
         // step.
         database.execSQL("CREATE TABLE IF NOT EXISTS smart_cards (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, pin_failed_count INTEGER DEFAULT 0);");
         database.execSQL("CREATE TABLE IF NOT EXISTS card_certs (id INTEGER PRIMARY KEY,card_id INTEGER NOT NULL,type TEXT NOT NULL,alias TEXT NOT NULL,hash TEXT NOT NULL);");
      }

      @Override
      public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
         Logger.info("DatabaseAdapter", "Database is upgrading from version " + oldVersion + " to " + newVersion);
         // Walks from the stored version to 10 one step at a time. Starting from 6, steps 7, 8, 9
         // and 10 all run; starting from 3, steps 4 and 5 both rebuild the server table, 6 only
         // logs, 7 and 10 are skipped, and 8 and 9 run.
         int version = oldVersion;
         // Set by a rebuild so the later ALTER TABLE steps do not add columns the rebuilt table
         // already has, which SQLite would reject as duplicates.
         boolean serverTableRebuilt = false;

         while (version < newVersion) {
            // Pre-increment: the case number is the version being reached, not the one being left.
            switch (++version) {
            case 4:
            case 5:
               // The table is renamed aside, recreated with the full current column list, refilled
               // from the renamed copy, and that copy is then dropped.
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table RENAME TO com_vmware_view_client_android_connection_servers_backup_table");
               database.execSQL("DROP TABLE IF EXISTS com_vmware_view_client_android_connection_servers_table");
               database.execSQL("CREATE TABLE IF NOT EXISTS com_vmware_view_client_android_connection_servers_table (com_vmware_view_client_android_db_entry_id INTEGER PRIMARY KEY,com_vmware_view_client_android_db_server_url TEXT,com_vmware_view_client_android_db_server_nickname TEXT,com_vmware_view_client_android_db_server_trusted TEXT,com_vmware_view_client_android_db_server_broker_url TEXT,com_vmware_view_client_android_db_server_windows_username TEXT,com_vmware_view_client_android_db_server_securid_username TEXT,com_vmware_view_client_android_db_server_domain TEXT,com_vmware_view_client_android_db_server_secret BLOB,com_vmware_view_client_android_db_server_client_credential_timestamp INTEGER,com_vmware_view_client_android_db_server_credential_type TEXT,com_vmware_view_client_android_db_server_ws1_hostname TEXT,com_vmware_view_client_android_db_server_ws1_sp_id TEXT,com_vmware_view_client_android_db_server_anonymous_account TEXT,com_vmware_view_client_android_db_server_anonymous_dialog_suppress INTEGER,com_vmware_view_client_android_db_server_refresh_token_key TEXT,com_vmware_view_client_android_db_server_refresh_token TEXT,com_vmware_view_client_android_db_server_private_mode INTEGER);");
               // Only URL, nickname, broker URL, Windows and SecurID user names and domain are
               // copied; every row gets the not-trusted token and a timestamp of '0', and the
               // secret and all other columns start null.
               database.execSQL("INSERT INTO com_vmware_view_client_android_connection_servers_table (com_vmware_view_client_android_db_server_url, com_vmware_view_client_android_db_server_nickname, com_vmware_view_client_android_db_server_trusted, com_vmware_view_client_android_db_server_broker_url, com_vmware_view_client_android_db_server_windows_username, com_vmware_view_client_android_db_server_domain, com_vmware_view_client_android_db_server_client_credential_timestamp, com_vmware_view_client_android_db_server_securid_username) SELECT com_vmware_view_client_android_db_server_url, com_vmware_view_client_android_db_server_nickname, 'com_vmware_view_client_android_not_trusted', com_vmware_view_client_android_db_server_broker_url, com_vmware_view_client_android_db_server_windows_username, com_vmware_view_client_android_db_server_domain, '0', com_vmware_view_client_android_db_server_securid_username FROM com_vmware_view_client_android_connection_servers_backup_table");
               database.execSQL("DROP TABLE IF EXISTS com_vmware_view_client_android_connection_servers_backup_table");
               serverTableRebuilt = true;
               break;
            // Step 7 adds four server columns with ALTER TABLE, unless steps 4 and 5 rebuilt the
            // table in this upgrade. Existing rows hold null in them, and the boolean one reads as false.
            case 7:
               if (serverTableRebuilt) {
                  break;
               }
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table ADD COLUMN com_vmware_view_client_android_db_server_anonymous_account TEXT");
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table ADD COLUMN com_vmware_view_client_android_db_server_anonymous_dialog_suppress INTEGER");
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table ADD COLUMN com_vmware_view_client_android_db_server_ws1_hostname TEXT");
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table ADD COLUMN com_vmware_view_client_android_db_server_ws1_sp_id TEXT");
               break;
            case 8:
               // IF NOT EXISTS lets this step run even on a file where one of these tables already
               // exists.
               database.execSQL("CREATE TABLE IF NOT EXISTS smart_cards (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, pin_failed_count INTEGER DEFAULT 0);");
               database.execSQL("CREATE TABLE IF NOT EXISTS card_certs (id INTEGER PRIMARY KEY,card_id INTEGER NOT NULL,type TEXT NOT NULL,alias TEXT NOT NULL,hash TEXT NOT NULL);");
               database.execSQL("CREATE TABLE IF NOT EXISTS com_vmware_view_client_android_multi_launch_item_table (com_vmware_view_client_android_db_entry_id INTEGER PRIMARY KEY,broker_url TEXT NOT NULL,id TEXT NOT NULL,is_multilaunch INTEGER NOT NULL);");
               break;
            case 9:
               // Runs after step 8 within the same upgrade, so smart_cards exists before its PINs
               // are migrated; a table with no rows is left as it is.
               DatabaseAdapter.migrateSmartCardPins(database);
               break;
            // Step 10 adds the token and private-mode columns, unless steps 4 and 5 rebuilt the
            // table in this upgrade. The PINs were encrypted by step 9.
            case 10:
               if (serverTableRebuilt) {
                  break;
               }
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table ADD COLUMN com_vmware_view_client_android_db_server_refresh_token_key TEXT");
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table ADD COLUMN com_vmware_view_client_android_db_server_refresh_token TEXT");
               database.execSQL("ALTER TABLE com_vmware_view_client_android_connection_servers_table ADD COLUMN com_vmware_view_client_android_db_server_private_mode INTEGER");
               break;
            // Versions with no listed step, here 2, 3 and 6, only log an error, and the loop moves
            // on to the next version.
            default:
               Logger.error("DatabaseAdapter", "Upgrade is not supported");
               break;
            }
         }
      }
   }
}
