/*
 * Connects the device clipboard with a remote session through numbered messages. Native callbacks
 * post codes 1001 to 1009 to messageHandler. Local clipboard changes lead to a grab event, and
 * remote text, HTML, RTF or image data is written to the clipboard through setClipSilently. The
 * clipboard manager, retriever and drag flag are static, so the static getters read through the
 * instance constructed last and need a constructor call first. resultHandler must be set before
 * codes 1003 or 1004 arrive, because those paths post to it. A queued 1003 acts as a timeout that
 * each host-setting method cancels before reporting at once.
 */
package app.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.DragEvent;
import android.widget.Toast;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.NativeCallback;
import com.vmware.view.client.android.NativeSessionBridge;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.clipboard.ClipContentProvider;
import com.vmware.view.client.android.util.Utility;

public final class CopyPasteHelper {
    private static final String TAG = "CopyPasteHelper";
    /**
     * Static and replaced by each constructor call; the static getters below use these.
     */
    private static ClipboardManager clipboardManager = null;
    private static ClipDataRetriever retriever = null;
    /**
     * Set when a drop is written to the clipboard and cleared once the remote side reports the
     * clip as sent.
     */
    private static boolean dragPending = false;
    private Activity activity;
    private Context context;
    private Handler resultHandler;

    private Handler messageHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            Logger.debug(CopyPasteHelper.TAG, "handle clipboard message: " + msg.what);
            // Codes: 1001 grab if a clip exists, 1002 and 1007 plain text, 1003 fetch timeout,
            // 1004 clip sent, 1005 blank clip, 1006 image, 1008 RTF, 1009 HTML. The last two carry
            // their strings in a Bundle; the others use msg.obj where they need data.
            switch (msg.what) {
                case 1001:
                    CopyPasteHelper.this.sendGrabIfClipAvailable();
                    break;
                case 1002:
                    CopyPasteHelper.this.setHostText((String) msg.obj);
                    break;
                case 1003:
                    Logger.warn(CopyPasteHelper.TAG, "timeout during getting remote clipboard data before desktop is destroyed!");
                    CopyPasteHelper.this.postResultReady();
                    break;
                case 1004:
                    CopyPasteHelper.this.onClipSentToRemote();
                    break;
                case 1005:
                    CopyPasteHelper.this.pasteBlankClip();
                    break;
                case 1006:
                    CopyPasteHelper.this.setHostImage((byte[]) msg.obj);
                    break;
                case 1007:
                    CopyPasteHelper.this.setHostPlainText((String) msg.obj);
                    break;
                case 1008:
                    CopyPasteHelper.this.setHostRtf(msg.getData().getString("keySetHostRtfString"), msg.getData().getString("keySetHostTextString"));
                    break;
                case 1009:
                    CopyPasteHelper.this.setHostHtml(msg.getData().getString("keySetHostHtmlString"), msg.getData().getString("keySetHostTextString"));
                    break;
            }
        }
    };
    /**
     * Tracks whether clipChangeListener is registered, so setClipSilently knows whether to detach
     * and reattach it.
     */
    private boolean listening = false;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override // android.content.ClipboardManager.OnPrimaryClipChangedListener
        public void onPrimaryClipChanged() {
            CopyPasteHelper.this.notifyClipChanged();
        }
    };

    public CopyPasteHelper(Context ctx) {
        this.context = ctx;
        if (ctx instanceof Activity) {
            this.activity = (Activity) ctx;
        }
        NativeCallback.setCopyPasteHandler(this.messageHandler);
        clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        retriever = new ClipDataRetriever(clipboardManager);
    }

    /**
     * Sends a grab event only when the clipboard holds a clip, so an empty clipboard is never
     * announced.
     */
    private void sendGrabIfClipAvailable() {
        NativeSessionBridge nativeInstance = Native.getInstance();
        if (retriever.hasClipData()) {
            nativeInstance.nativeSendGrabEvent();
        }
    }

    private void postResultReady() {
        // Reports completion to the caller's handler with code 1003; resultHandler must already be
        // set.
        Message msg = this.resultHandler.obtainMessage(1003);
        this.resultHandler.sendMessage(msg);
    }

    private void pasteBlankClip() {
        // A single space rather than empty text. It is written without setClipSilently and then
        // reported through notifyClipChanged, so a grab is sent for it.
        ClipData clipData = ClipData.newPlainText("", " ");
        clipboardManager.setPrimaryClip(clipData);
        notifyClipChanged();
    }

    private void onClipSentToRemote() {
        Logger.debug(TAG, "Clipboard data has been sent to remote side.");
        if (dragPending) {
            // Only drop-originated clips are acknowledged; removing any queued 1034 first leaves a
            // single one pending.
            Message msg = this.resultHandler.obtainMessage(1034);
            this.resultHandler.removeMessages(1034);
            this.resultHandler.sendMessage(msg);
            dragPending = false;
            // Replace the dropped clip with a blank one shortly afterwards.
            Message pasteMsg = this.messageHandler.obtainMessage(1005);
            this.messageHandler.removeMessages(1005);
            this.messageHandler.sendMessageDelayed(pasteMsg, 500L);
        }
    }

    public static String getHtmlPlainText(Context c) {
        // Each getter refreshes first. refresh returns early when the first clip item equals the
        // one last read, so repeated getter calls on one clip reuse the stored fields.
        retriever.refresh(c);
        return retriever.htmlPlainText;
    }

    public static byte[] getImageBytes(Context c) {
        retriever.refresh(c);
        return retriever.imageBytes;
    }

    public static String getRtfText(Context c) {
        retriever.refresh(c);
        return retriever.rtfText;
    }

    public static String getPlainText(Context c) {
        retriever.refresh(c);
        return retriever.plainText;
    }

    private void setHostHtml(String htmlText, String textForNone) {
        if (!TextUtils.isEmpty(htmlText)) {
            if (TextUtils.isEmpty(textForNone)) {
                textForNone = "";
            }
            // The size test uses the extracted fragment's length in characters. Example: a
            // 70000-character fragment triggers the toast and only textForNone reaches the
            // clipboard, while 65536 characters still go in as HTML.
            String htmlPrefix = HtmlClipboard.extractHtmlFragment(htmlText);
            boolean exceedsSizeLimit = htmlPrefix != null && htmlPrefix.length() > 65536;
            if (exceedsSizeLimit) {
                // Too large for HTML: fall back to the plain text.
                Toast.makeText(this.context, R.string.warning_html_too_large, Toast.LENGTH_LONG).show();
                setHostPlainText(textForNone);
            } else {
                ClipData clipData = ClipData.newHtmlText("remote_clip_data_html", textForNone, htmlPrefix);
                setClipSilently(clipData);
            }
        }
        // Every host-setting method ends this way: if the 5000 ms quit timeout is still queued, it
        // is cancelled and the result is posted now, whether or not anything was written.
        if (this.messageHandler.hasMessages(1003)) {
            this.messageHandler.removeMessages(1003);
            postResultReady();
        }
    }

    private void setHostImage(byte[] imageBytes) {
        if (imageBytes != null && imageBytes.length > 0) {
            Bundle extras = new Bundle();
            extras.putByteArray("keyCPImageByteArray", imageBytes);
            ContentResolver cr = this.context.getContentResolver();
            Uri contentUri = Uri.parse(ClipContentProvider.getContentUri());
            // The bytes go to ClipContentProvider through ContentResolver.call, which answers with
            // a file Uri; the clipboard gets that Uri, not the raw bytes. A null response or Uri
            // leaves the clipboard unchanged.
            Bundle response = cr.call(contentUri, "setHostImageItem", null, extras);
            if (response != null) {
                Uri imageUri = (Uri) response.getParcelable("keyCPImageFileUri");
                if (imageUri != null) {
                    ClipData clipData = ClipData.newUri(cr, "remote_clip_data_image", imageUri);
                    setClipSilently(clipData);
                }
            }
        }
        if (this.messageHandler.hasMessages(1003)) {
            this.messageHandler.removeMessages(1003);
            postResultReady();
        }
    }

    private void setHostRtf(String rtfText, String textForNone) {
        // A non-empty RTF string leads to textForNone being placed on the clipboard as plain text;
        // the RTF string itself is not written.
        if (!TextUtils.isEmpty(rtfText)) {
            setHostPlainText(textForNone);
        }
        if (this.messageHandler.hasMessages(1003)) {
            this.messageHandler.removeMessages(1003);
            postResultReady();
        }
    }

    private void setHostText(String text) {
        // Example: 70000 characters are cut to the first 65535, while 65536 or fewer are kept
        // whole. Null or empty text writes nothing.
        boolean exceedsSizeLimit = (text == null || text.length() <= 65536) ? false : true;
        if (exceedsSizeLimit) {
            text = text.substring(0, 65535);
        }
        if (!TextUtils.isEmpty(text)) {
            ClipData clipData = ClipData.newPlainText("remote_clip_data_text", text);
            setClipSilently(clipData);
        }
        if (this.messageHandler.hasMessages(1003)) {
            this.messageHandler.removeMessages(1003);
            postResultReady();
        }
    }

    private void setHostPlainText(String text) {
        // Same truncation and empty-text rule as setHostText.
        boolean exceedsSizeLimit = (text == null || text.length() <= 65536) ? false : true;
        if (exceedsSizeLimit) {
            text = text.substring(0, 65535);
        }
        if (!TextUtils.isEmpty(text)) {
            ClipData clipData = ClipData.newPlainText("remote_clip_data_text", text);
            setClipSilently(clipData);
        }
        if (this.messageHandler.hasMessages(1003)) {
            this.messageHandler.removeMessages(1003);
            postResultReady();
        }
    }

    public static boolean isDragPending() {
        return dragPending;
    }

    public void setResultHandler(Handler h) {
        this.resultHandler = h;
    }

    public void setClipSilently(ClipData clipData) {
        // When listening, clipChangeListener is detached for the duration of the write, so remote
        // content is not routed through the listener to notifyClipChanged; it is reattached right
        // after.
        if (this.listening) {
            clipboardManager.removePrimaryClipChangedListener(this.clipChangeListener);
        }
        clipboardManager.setPrimaryClip(clipData);
        if (this.listening) {
            clipboardManager.addPrimaryClipChangedListener(this.clipChangeListener);
        }
    }

    public void setListening(boolean listen) {
        // Keeps listening in step with the registration, which setClipSilently relies on.
        if (listen) {
            clipboardManager.addPrimaryClipChangedListener(this.clipChangeListener);
            this.listening = true;
        } else {
            clipboardManager.removePrimaryClipChangedListener(this.clipChangeListener);
            this.listening = false;
        }
    }

    public void fetchRemoteClipBeforeQuit() {
        Logger.debug(TAG, "get remote clipboard data before quit.");
        // Releases the grab first, then queues 1003 for 5000 ms. A host-setting message arriving
        // before then cancels it and posts the result early; otherwise 1003 posts it as a timeout.
        releaseRemoteGrab();
        Message msg = this.messageHandler.obtainMessage(1003);
        this.messageHandler.sendMessageDelayed(msg, 5000L);
    }

    public void handleDrop(DragEvent event) {
        handleDropInActivity(event, this.activity);
    }

    public void handleDropInActivity(DragEvent event, Activity activity) {
        // Requires multi-window support and an Activity. activity is null when the helper was
        // built from a non-Activity context, and the drop is then ignored.
        if (Utility.isMultiWindowAvailable() && activity != null) {
            activity.requestDragAndDropPermissions(event);
            dragPending = true;
            // Written silently and then notified explicitly, so the grab check comes from this
            // call rather than from the listener. dragPending makes the later 1004 acknowledge the
            // drop and schedule the blank clip.
            setClipSilently(event.getClipData());
            notifyClipChanged();
        }
    }

    public void releaseRemoteGrab() {
        NativeSessionBridge nativeInstance = Native.getInstance();
        nativeInstance.nativeSendUngrabEvent();
    }

    public void notifyClipChanged() {
        // Shared entry point for the clipboard listener, drops and blank clips; it sends a grab
        // only when a clip exists.
        sendGrabIfClipAvailable();
    }
}
