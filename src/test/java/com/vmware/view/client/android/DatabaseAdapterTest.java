/*
 * Exercises DatabaseAdapter on the Robolectric database file. It covers the whole life of a server
 * row, with credentials, trust and deletion, and of recent launch items, which are saved, moved
 * and deleted. It also checks upgrades from older schema versions. For those, the test writes a
 * version 4 or 8 file by hand and then lets the adapter's first open upgrade it, before reading
 * the results back through the adapter.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vmware.view.client.android.cdk.AuthInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.task.CryptoHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {
    /**
     * Table and column names as the adapter writes them. The upgrade tests need them to hand-build
     * old schemas that the adapter will recognise.
     */
    private static final String SERVERS = "com_vmware_view_client_android_connection_servers_table";
    private static final String URL_COLUMN = "com_vmware_view_client_android_db_server_url";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The adapter keeps the first Context it is given; each test has a new application.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
    }

    @Test
    public void serverIsSavedReadUpdatedAndDeleted() {
        // A positive return is the new row's id.
        assertTrue(DatabaseAdapter.addServer(context, "view.example.com", "Office", false) > 0);
        List<BrokerInfo> servers = DatabaseAdapter.getBrokerInfoList(context);
        assertEquals(1, servers.size());
        assertEquals("Office", servers.get(0).nickname);
        // Later calls use the URL as the adapter stored it, not the typed text.
        String url = servers.get(0).serverUrl;

        AuthInfo auth = new AuthInfo();
        auth.authInfoType = AuthInfo.TYPE_WINDOWS_PASSWORD;
        auth.brokerUrl = "view.example.com";
        auth.username = "alice";
        auth.domain = "CORP";
        auth.savePassword = true;
        auth.secret = new byte[] {1, 2, 3};
        auth.clientCredentialTimestamp = 1700000000000L;
        auth.credentialType = "PWD";
        // Credentials are matched to the server through auth.brokerUrl.
        assertTrue(DatabaseAdapter.updateAuthInfo(context, auth, false));
        assertTrue(DatabaseAdapter.setTrusted(context, url, true));

        // The server can still be found by the address as it was first typed.
        BrokerInfo info = DatabaseAdapter.getBrokerInfo(context, URL_COLUMN, "view.example.com");
        assertEquals("alice", info.windowsUsername);
        assertEquals("CORP", info.domain);
        assertEquals(1700000000000L, info.clientCredentialTimestamp);
        // The secret does not come back on BrokerInfo. It sits in CredentialStore under slot 0.
        assertArrayEquals(new byte[] {1, 2, 3}, CredentialStore.getInstance().getBytes(0));
        assertTrue(DatabaseAdapter.isTrusted(context, url));

        // Clearing credentials resets the timestamp to 0 and empties the stored secret.
        assertTrue(DatabaseAdapter.clearCredentials(context, url));
        info = DatabaseAdapter.getBrokerInfo(context, URL_COLUMN, url);
        assertEquals(0L, info.clientCredentialTimestamp);
        assertNull(CredentialStore.getInstance().getBytes(0));

        assertTrue(DatabaseAdapter.deleteServer(context, url));
        assertTrue(DatabaseAdapter.getBrokerInfoList(context).isEmpty());
        assertNull(DatabaseAdapter.getBrokerInfo(context, URL_COLUMN, url));
    }

    @Test
    public void recentItemsAreSavedListedAndRemoved() {
        ShortcutItem desktop = item("https://view.example.com:443/desktop-1", 0);
        ShortcutItem app = item("https://view.example.com:443/app-2", 1);
        assertTrue(DatabaseAdapter.saveRecentLaunchItem(context, desktop) > 0);
        assertTrue(DatabaseAdapter.saveRecentLaunchItem(context, app) > 0);

        // Saving a known item again moves it instead of adding a row.
        desktop.cellX = 3;
        // Re-saving an item with a known itemId updates its row and returns -1 instead of a new
        // row id.
        assertEquals(-1L, DatabaseAdapter.saveRecentLaunchItem(context, desktop));
        List<ShortcutItem> items = DatabaseAdapter.getRecentLaunchItems(context);
        assertEquals(2, items.size());
        assertEquals(3, find(items, desktop.itemId).cellX);

        // Deletion is by item, and the other item stays.
        assertTrue(DatabaseAdapter.deleteRecentLaunchItem(context, desktop));
        items = DatabaseAdapter.getRecentLaunchItems(context);
        assertEquals(1, items.size());
        assertEquals(app.itemId, items.get(0).itemId);
    }

    @Test
    public void storedPinIsEncryptedByTheUpgradeAndChecked() {
        // A version 8 database, whose smart card PINs are plain text.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("com_vmware_view_client_android_database.db"), null);
        db.execSQL("CREATE TABLE " + SERVERS + " (com_vmware_view_client_android_db_entry_id INTEGER PRIMARY KEY,"
                + URL_COLUMN + " TEXT,com_vmware_view_client_android_db_server_nickname TEXT)");
        db.execSQL("CREATE TABLE smart_cards (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, pin_failed_count INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO smart_cards (id, name, pin) VALUES (1, 'card', '123456')");
        // The lower version makes the adapter's first open run its upgrade steps on this file.
        db.setVersion(8);
        db.close();

        DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
        adapter.open();
        Cursor cursor = adapter.rawQuery("SELECT pin FROM smart_cards", null);
        cursor.moveToFirst();
        String stored = cursor.getString(0);
        cursor.close();
        adapter.close();

        // After the upgrade the stored PIN is no longer the plain digits, yet isPinMatch still
        // accepts the right PIN and rejects a wrong one.
        assertNotEquals("123456", stored);
        assertTrue(CryptoHelper.isPinMatch("123456", stored));
        assertFalse(CryptoHelper.isPinMatch("654321", stored));
        // A PIN still held as plain text does not match, so every stored PIN has to be encrypted.
        assertFalse(CryptoHelper.isPinMatch("123456", "123456"));
    }

    @Test
    public void serverOfAVersion4DatabaseIsKeptByTheUpgrade() {
        // A version 4 database: the server table before the upgrade rebuilds it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("com_vmware_view_client_android_database.db"), null);
        db.execSQL("CREATE TABLE " + SERVERS + " (com_vmware_view_client_android_db_entry_id INTEGER PRIMARY KEY,"
                + URL_COLUMN + " TEXT,com_vmware_view_client_android_db_server_nickname TEXT,"
                + "com_vmware_view_client_android_db_server_broker_url TEXT,"
                + "com_vmware_view_client_android_db_server_windows_username TEXT,"
                + "com_vmware_view_client_android_db_server_securid_username TEXT,"
                + "com_vmware_view_client_android_db_server_domain TEXT)");
        db.execSQL("INSERT INTO " + SERVERS + " (" + URL_COLUMN + ", com_vmware_view_client_android_db_server_nickname)"
                + " VALUES ('view.example.com', 'Office')");
        db.setVersion(4);
        db.close();

        // The first adapter call opens and upgrades the file, and the upgraded table still holds
        // the old row.
        List<BrokerInfo> servers = DatabaseAdapter.getBrokerInfoList(context);
        assertEquals(1, servers.size());
        assertEquals("Office", servers.get(0).nickname);
        // Inserting a new row works on the upgraded table.
        assertTrue(DatabaseAdapter.addServer(context, "home.example.com", "Home", false) > 0);
    }

    /**
     * Builds a recent item on screen 0, row 0, in a grid whose maxX and maxY are set to 4 and 3.
     */
    private static ShortcutItem item(String id, int cellX) {
        ShortcutItem item = new ShortcutItem();
        item.itemId = id;
        item.cellX = cellX;
        item.cellY = 0;
        item.maxX = 4;
        item.maxY = 3;
        item.screen = 0;
        return item;
    }

    /**
     * Returns null when no item has that id.
     */
    private static ShortcutItem find(List<ShortcutItem> items, String id) {
        for (ShortcutItem item : items) {
            if (id.equals(item.itemId)) {
                return item;
            }
        }
        return null;
    }
}
