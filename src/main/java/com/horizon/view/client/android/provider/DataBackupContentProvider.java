/*
 * Serves read-only file descriptors for files in this app's databases and shared_prefs directories
 * through openFile. Every other ContentProvider operation returns null or 0 and changes nothing.
 * onCreate does no setup, so openFile resolves its paths from the context on each call.
 */
package com.horizon.view.client.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the package that Utility.grantBackupPermission names read this app's data for a backup:
 * content://AUTHORITY/databases/NAME and content://AUTHORITY/shared_prefs/NAME open the file of
 * that name read-only. Nothing else is served.
 */
public class DataBackupContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.vmware.view.client.android.databackup";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode) || uri.getPathSegments().size() != 2) {
            throw new FileNotFoundException(uri.toString());
        }
        String dir = uri.getPathSegments().get(0);
        if (!"databases".equals(dir) && !"shared_prefs".equals(dir)) {
            throw new FileNotFoundException(uri.toString());
        }
        // The first segment picks databases or shared_prefs under the app's data directory, and
        // the second names the file inside it.
        File base = new File(getContext().getApplicationInfo().dataDir, dir);
        File file = new File(base, uri.getPathSegments().get(1));
        try {
            // The file's canonical parent must be the canonical base directory. A name that
            // resolves elsewhere, such as a segment of .. or a symbolic link leading out of the
            // directory, is refused. An IOException while resolving also ends as
            // FileNotFoundException.
            if (!file.getCanonicalFile().getParentFile().equals(base.getCanonicalFile())) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
