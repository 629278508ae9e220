/*
 * Shares a clipboard image from the remote host with other apps through a content provider. A
 * caller invokes call with the method name setHostImageItem and the image bytes. cacheImage then
 * writes them as a PNG file under a fixed name in the external cache, or in the internal cache
 * when external storage is unavailable, and returns a content Uri recording which cache was used.
 * openFile decodes that Uri back to the file and opens it read-only. getType always reports PNG,
 * and insert, query, update and delete do nothing.
 */
package com.vmware.view.client.android.clipboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.util.Utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ClipContentProvider extends ContentProvider {
    private static final String TAG = "ClipContentProvider";

    /**
     * Holds only the scheme and authority. Every use calls build() first, so derived Uris never
     * change this shared builder.
     */
    private static final Uri.Builder uriBuilder;
    private static final String CONTENT = "content";
    private static final String CP_AUTHORITY = "com.vmware.view.client.android.clipboard.ClipContentProvider";
    private static final String CP_CALL_METHOD_SET_HOST_IMAGE = "setHostImageItem";

    public static final String KEY_CB_IMAGE_BYTE_ARRAY = "keyCPImageByteArray";
    public static final String KEY_CB_IMAGE_FILE_URI = "keyCPImageFileUri";
    public static final String CP_CLIP_CACHE_PATH = "CACHE";
    public static final String CP_EXT_CLIP_CACHE_PATH = "EXT_CACHE";

    private static final String CP_IMAGE_MIME_TYPE = "image/png";

    private static final String CP_IMAGE_FILENAME = "tempClipImage.png";

    static {
        uriBuilder = new Uri.Builder().scheme(CONTENT).authority(CP_AUTHORITY);
    }

    /**
     * Generate the content Uri to be used by intra device content provider.
     *
     * @return The content Uri
     */
    public static String getContentUri() {
        return uriBuilder.build().toString();
    }

    /**
     * Cache the image into private external storage, if not available, then fallback to internal
     * storage.
     *
     * @param imgByteArray the clipboard image byte array received from host
     *
     * @return the content Uri that contains necessary info to open the image file
     */
    private Uri cacheImage(final byte[] imgByteArray) {
        // An empty result means the bytes are not a recognized image, so nothing is cached and the
        // caller gets a null Uri.
        String imgFormat = Utility.detectImageType(imgByteArray);
        if (TextUtils.isEmpty(imgFormat)) {
            Logger.error(TAG, "The remote byte array is not an image type we know");
            return null;
        }

        String cachePathType;

        String filePath;
        if (Utility.isExternalStorageAvailable(getContext())) {
            filePath = getContext().getExternalCacheDir().getPath();
            cachePathType = CP_EXT_CLIP_CACHE_PATH;
        } else {
            filePath = getContext().getCacheDir().getPath();
            cachePathType = CP_CLIP_CACHE_PATH;
        }

        // The file name is fixed, so each new image replaces the previous one; FileOutputStream
        // truncates an existing file.
        File file = new File(filePath, CP_IMAGE_FILENAME);
        OutputStream os = null;
        try {
            if (file.exists() || file.createNewFile()) {
                os = new BufferedOutputStream(new FileOutputStream(file));

                // The detected type must be the name of a CompressFormat constant, because valueOf
                // accepts no other name.
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.valueOf(imgFormat);
                // PNG bytes are stored as received. Any other format is decoded and re-encoded as
                // PNG, so the file always matches the image/png type that getType reports.
                if (compressFormat == Bitmap.CompressFormat.PNG) {
                    os.write(imgByteArray);
                } else {
                    Bitmap bitmap =
                            BitmapFactory.decodeByteArray(imgByteArray, 0, imgByteArray.length);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                os.flush();
                Logger.debug(TAG, "The image is cached into private folder.");
            } else {
                Logger.error(TAG, "Fail to create the image file.");
                return null;
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "IOException when writing image out.", e);
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.errorWithThrowable(TAG, "IOException when closing the output stream.", e);
                }
            }
        }
        return uriBuilder.build().buildUpon().path(cachePathType).query(CP_IMAGE_FILENAME).build();
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        final Bundle bundle = new Bundle();

        // Any other method name yields an empty bundle. On this path the bundle holds the Uri
        // under KEY_CB_IMAGE_FILE_URI, or null when caching failed.
        if (CP_CALL_METHOD_SET_HOST_IMAGE.equals(method)) {
            final byte[] byteArray = extras.getByteArray(KEY_CB_IMAGE_BYTE_ARRAY);
            final Uri uri = cacheImage(byteArray);
            bundle.putParcelable(KEY_CB_IMAGE_FILE_URI, uri);
        }

        return bundle;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        Logger.debug(TAG, "getType " + CP_IMAGE_MIME_TYPE);
        return CP_IMAGE_MIME_TYPE;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        Logger.debug(TAG, "onCreate");
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
        // Removing slashes turns a path such as "/EXT_CACHE" back into the cache type written by
        // cacheImage.
        String pathType = uri.getPath().replace("/", "");
        String queryFileName = uri.getQuery();

        ParcelFileDescriptor pfd = null;
        String path = null;
        if (CP_EXT_CLIP_CACHE_PATH.equals(pathType)) {
            path = getContext().getExternalCacheDir().getPath();
        } else if (CP_CLIP_CACHE_PATH.equals(pathType)) {
            path = getContext().getCacheDir().getPath();
        }

        // Only the fixed image name inside a known cache directory is opened; any other Uri
        // returns a null descriptor. The mode argument is ignored and the file is always opened
        // read-only.
        if (path != null && CP_IMAGE_FILENAME.equals(queryFileName)) {
            final File file = new File(path, queryFileName);
            try {
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                Logger.errorWithThrowable(TAG, "IOException when opening the file.", e);
            }
        }
        return pfd;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return 0;
    }

}
