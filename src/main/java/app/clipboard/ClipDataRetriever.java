/*
 * Reads the first item of the primary clipboard clip into public fields: plain text, HTML in
 * clipboard form, RTF, and image bytes as PNG. refresh drives everything. It checks that a clip
 * exists and skips an item it has already handled. It then resets state and the size limit and
 * takes either the HTML path or the content-URI path. On the HTML path, convertHtmlToRtf must run
 * before loadImageFromUrl, because the image URL reaches the loader through the static
 * RtfConverter.srcUrl that the converter sets. Downloaded images are kept in a byte-sized LRU
 * cache keyed by URL, so repeated copies of the same image skip the network.
 */
package app.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class ClipDataRetriever {
    /**
     * Public result fields are read by callers after refresh; each is null when the current item
     * supplied no such content.
     */
    public String htmlPlainText;
    private ClipboardManager clipboardManager;
    public byte[] imageBytes;
    /**
     * Last item processed by refresh; used to skip work when the clipboard still holds the same
     * item.
     */
    private ClipData.Item lastClipItem;
    /**
     * Byte limit, reloaded from native code in resetClipState; every loader rejects content above
     * it.
     */
    private int maxClipBytes;
    public String plainText;
    public String rtfText;
    private LruCache<String, byte[]> imageCache = null;
    private static final String TAG = "ClipDataRetriever";

    public ClipDataRetriever(ClipboardManager clipboardManager) {
        // imageCache is always null at this point, so a new cache is always made. Because sizeOf
        // counts each entry by its array length, the 4194304 limit applies to total bytes, and the
        // least recently used images are evicted once it is passed.
        this.imageCache = this.imageCache == null ? new LruCache<String, byte[]>(4194304) {
            @Override // android.util.LruCache
            protected int sizeOf(String key, byte[] bytes) {
                return bytes.length;
            }
        } : this.imageCache;
        this.clipboardManager = clipboardManager;
    }

    /**
     * Called by refresh before each new item is read, so fields from the previous item never carry
     * over into the new result, and the loaders use the current limit.
     */
    private void resetClipState() {
        this.plainText = null;
        this.htmlPlainText = null;
        this.rtfText = null;
        this.imageBytes = null;
        this.maxClipBytes = Native.getInstance().nativeGetCapsMaxClipboardBytes();
    }

    // Downloads the image referenced by the last parsed HTML "src" attribute, cached per URL and converted to PNG.
    private byte[] loadImageFromUrl() {
        // Null when the parsed HTML had no src attribute, so HTML without images yields no image
        // bytes.
        String imgUrl = RtfConverter.srcUrl;
        InputStream inputStream = null;
        if (imgUrl == null) {
            return null;
        }
        byte[] bytes = null;
        ByteArrayOutputStream outputStream;
        HttpURLConnection connection = null;
        try {
            // A cache hit skips the download but still goes through the PNG check and the put
            // below, which also marks the entry as recently used.
            bytes = this.imageCache.get(imgUrl);
            if (bytes == null) {
                URL url = new URL(imgUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                int size = connection.getContentLength();
                // getContentLength returns -1 when the server gives no length, which passes this
                // check; the running total below then enforces the limit while streaming.
                if (size > this.maxClipBytes) {
                    Logger.error(TAG, "Image size " + size + " exceeds the limitation " + this.maxClipBytes);
                    return null;
                }
                inputStream = connection.getInputStream();
                outputStream = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                long total = 0;
                while (true) {
                    int count = inputStream.read(data, 0, data.length);
                    if (count != -1) {
                        total += count;
                        // Example: with a limit of 1000000, a 1000500-byte body is rejected on the
                        // read that takes the total past 1000000, before the rest is buffered.
                        if (total > this.maxClipBytes) {
                            Logger.error(TAG, "Image size exceeds the limitation " + this.maxClipBytes);
                            return null;
                        }
                        outputStream.write(data, 0, count);
                    } else {
                        bytes = outputStream.toByteArray();
                        break;
                    }
                }
            }
            // Non-PNG data is decoded and re-encoded as PNG at quality 100; if decoding yields no
            // bitmap, the original bytes are kept and cached as they are.
            if (!Utility.isValidPng(bytes)) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    outputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    bytes = outputStream.toByteArray();
                }
            }
            this.imageCache.put(imgUrl, bytes);
            // The URL is cleared only on success, so a failed download leaves srcUrl set until the
            // next htmlToRtfDocument call resets it.
            RtfConverter.srcUrl = null;
            return bytes;
        } catch (ClassCastException e2) {
            Logger.errorWithThrowable(TAG, "The url is not http.", e2);
            return bytes;
        } catch (IOException e4) {
            Logger.errorWithThrowable(TAG, "No image files in the clipboard.", e4);
            return bytes;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e6) {
                    Logger.errorWithThrowable(TAG, "Image input stream close error!", e6);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private byte[] loadImageFromUri(Uri uri, ContentResolver cr) {
        String mimeType = cr.getType(uri);
        // Only content whose MIME type contains "image" is decoded; anything else, and a PNG
        // larger than maxClipBytes, gives null.
        if (mimeType != null && mimeType.contains("image")) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                if (bitmap != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    if (os.toByteArray().length <= this.maxClipBytes) {
                        return os.toByteArray();
                    }
                }
                return null;
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "Cannot find image bitmap", e);
                return null;
            } catch (NullPointerException e2) {
                Logger.errorWithThrowable(TAG, "The bitmap is null", e2);
                return null;
            }
        }
        return null;
    }

    private String readTextFromUri(Uri uri, ContentResolver cr) {
        String mimeType = cr.getType(uri);
        // Only text/plain content is read: the whole stream is buffered and decoded with the
        // detected encoding. The limit is then compared with the decoded character count, not the
        // byte count.
        if (mimeType != null && mimeType.contains("text/plain")) {
            BufferedInputStream bufferedInputStream = null;
            String encoding = null;
            String readTxt = null;
            try {
                bufferedInputStream = new BufferedInputStream(cr.openInputStream(uri));
                encoding = Utility.detectEncoding(bufferedInputStream);
                StringBuilder fileTxt = new StringBuilder();
                ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
                byte[] fileContent = new byte[1024];
                while (true) {
                    int readCnt = bufferedInputStream.read(fileContent);
                    if (readCnt == -1) {
                        break;
                    }
                    fileBytes.write(fileContent, 0, readCnt);
                }
                fileTxt.append(new String(fileBytes.toByteArray(), encoding));
                if (fileTxt.length() <= this.maxClipBytes) {
                    readTxt = fileTxt.toString();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Read text file exception", e);
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (Exception e3) {
                        Logger.errorWithThrowable(TAG, "Close buffered stream exception", e3);
                    }
                }
            }
            return readTxt;
        }
        return null;
    }

    private String convertHtmlToRtf(String htmlText) {
        String rtfText;
        Logger.debug(TAG, "Clipboard item html text: " + htmlText);
        // Each caught parse failure is logged and turned into null, so a bad HTML fragment costs
        // only the RTF form, not the plain text or the image.
        try {
            rtfText = RtfConverter.htmlToRtfDocument(htmlText);
        } catch (XmlPullParserException e) {
            Logger.errorWithThrowable(TAG, "XmlPullParserException", e);
            rtfText = null;
        } catch (IOException e2) {
            Logger.errorWithThrowable(TAG, "Xml parse IOException", e2);
            rtfText = null;
        } catch (RuntimeException e3) {
            Logger.errorWithThrowable(TAG, "Xml parse RuntimeException", e3);
            rtfText = null;
        }
        return rtfText;
    }

    public boolean hasClipData() {
        boolean hasClip = false;
        try {
            // True only when hasPrimaryClip reports a clip and getPrimaryClip actually returns
            // one; a RuntimeException from the clipboard service counts as no clip.
            hasClip = (!this.clipboardManager.hasPrimaryClip() || this.clipboardManager.getPrimaryClip() == null) ? false : true;
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(TAG, "Can't get primary clip.", e);
        }
        return hasClip;
    }

    public void refresh(Context c) {
        CharSequence text;
        Uri itemUri;
        String htmlText;
        if (!hasClipData()) {
            return;
        }
        ClipData.Item item;
        try {
            // Only the first item of the clip is read.
            item = this.clipboardManager.getPrimaryClip().getItemAt(0);
            // A repeat of the last item returns early, before resetClipState, so every result
            // field keeps its value from the earlier call.
            if (this.lastClipItem != null && this.lastClipItem.equals(item)) {
                Logger.debug(TAG, "This clip data has been retrieved.");
                return;
            }
            // Recorded before the content is read, so later refresh calls skip this item even if
            // some of its content comes back null.
            this.lastClipItem = item;
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Can't get clip item", e);
            return;
        }
        htmlText = item.getHtmlText();
        text = this.lastClipItem.getText();
        itemUri = this.lastClipItem.getUri();
        // Runs after the item's parts are read but before any field is set.
        resetClipState();
        if (!TextUtils.isEmpty(text)) {
            this.plainText = text.toString();
        }
        // HTML takes precedence: when it is present the URI branch is skipped, and plainText keeps
        // the item's own text.
        if (!TextUtils.isEmpty(htmlText)) {
            this.htmlPlainText = HtmlClipboard.toClipboardFormat(htmlText);
            this.rtfText = convertHtmlToRtf(htmlText);
            this.imageBytes = loadImageFromUrl();
            return;
        }
        // For a URI item, plainText is replaced by the file's text or null. Only the reader whose
        // MIME check matches can return a value.
        if (itemUri != null) {
            ContentResolver cr = c.getContentResolver();
            this.plainText = readTextFromUri(itemUri, cr);
            this.imageBytes = loadImageFromUri(itemUri, cr);
        }
    }
}
