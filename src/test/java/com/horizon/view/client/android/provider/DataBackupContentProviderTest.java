/*
 * Checks that the backup content provider serves a file from the app's databases directory by a
 * path relative to its content URI. It also checks that the provider refuses a path into the files
 * directory with FileNotFoundException.
 */
package com.horizon.view.client.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DataBackupContentProviderTest {

    @Test
    public void backupReadsTheAppsDatabaseFileAndNothingOutsideIt() throws Exception {
        // Registers the provider under its authority, so the resolver below routes the content
        // URIs to it.
        Robolectric.setupContentProvider(DataBackupContentProvider.class,
                DataBackupContentProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath("servers.db");
        // getDatabasePath only names the file, so the directory is created before the file is
        // written.
        db.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(db)) {
            out.write("rows".getBytes(StandardCharsets.UTF_8));
        }
        ContentResolver resolver = context.getContentResolver();

        // The path after the content URI is relative to the app's data directory:
        // "databases/servers.db" reaches the file written above.
        Uri uri = Uri.withAppendedPath(DataBackupContentProvider.CONTENT_URI, "databases/servers.db");
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("rows", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        try {
            resolver.openInputStream(Uri.withAppendedPath(
                    DataBackupContentProvider.CONTENT_URI, "files/secret.txt"));
            // Reached only if the provider opened the file, which fails the test; the expected
            // exception lets the test end normally.
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
