package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vmware.view.client.android.screen.DesktopHelper;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.unity.UnityManagerImpl;

import app.cytanor.FolderRedirectionManager;

/**
 * The Java end of the display-protocol native library's up-calls: the library reports session
 * events to the handlers set here (the session screen's notification handler, the clipboard and
 * the app switcher), draws on the screen view and asks for the keyboard layout. The first frame,
 * the remote's viewport and caret, its DPI and the camera and microphone requests of the desktop
 * go to the notification handler (messages 1004, 1010, 1033, 1023-1026), the remote clipboard to
 * the clipboard handler.
 */
public final class NativeCallback {

    /** True when the session shows remote applications rather than a whole desktop. */
    public static boolean isAppMode;

    private static Context context;
    private static Handler notificationHandler;
    private static Handler copyPasteHandler;
    private static Handler appShiftHandler;
    private static DesktopView screenView;

    private NativeCallback() {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void setNotificationHandler(Handler handler) {
        notificationHandler = handler;
    }

    public static void setCopyPasteHandler(Handler handler) {
        copyPasteHandler = handler;
    }

    public static void setAppShiftHandler(Handler handler) {
        appShiftHandler = handler;
    }

    public static void setScreenView(DesktopView view) {
        screenView = view;
    }

    /** Sends the device's keyboard layout to the session again. */
    public static native void resetKeyboardLayout();

    /** The remote session was locked: the layout for the lock screen applies. */
    public static native void setKeyboardLayoutForLock();

    /** The remote session was unlocked: the user's layout applies again. */
    public static native void setKeyboardLayoutForUnlock();

    /** The user signed in to the remote session. */
    public static native void notifySessionLogon();

    /**
     * The session's connection state changed: status 1 is connected, 0 disconnected. The session
     * screen's notification handler gets it as message 1001 (arg1 status, arg2 error code).
     */
    public static void nativeCallback_ConnectionStatus(int status, int errorCode) {
        Handler handler = notificationHandler;
        if (handler != null) {
            handler.obtainMessage(1001, status, errorCode).sendToTarget();
        }
    }

    /**
     * The library has new desktop pixels in the given rect (desktop coordinates): each display it
     * touches is marked for a native draw (DisplayInfo.visible) and its view is redrawn. An app
     * session's displays have no view: the remote windows the rect touches are redrawn instead.
     */
    public static void nativeCallback_UpdateRect(int x, int y, int width, int height) {
        Rect updated = new Rect(x, y, x + width, y + height);
        if (isAppMode) {
            UnityManagerImpl.getInstance().invalidate(updated);
            return;
        }
        for (DisplayLayout.DisplayInfo display : DisplayLayout.getInstance().displays) {
            if (Rect.intersects(display.rect, updated)) {
                display.visible = true;
                display.view.postInvalidate();
            }
        }
    }

    /** The library has drawn the session's first frame (message 1004). */
    public static void nativeCallback_FirstFrame() {
        post(notificationHandler, 1004, 0, 0, null, null);
    }

    /**
     * The remote's viewport and caret (message 1010): the caret's and the edited field's bounds in
     * desktop coordinates, all 0 when no field has the focus, and shown 1 while the remote keyboard
     * is up.
     */
    public static void nativeCallback_UpdateViewport(int caretLeft, int caretTop, int caretRight, int caretBottom,
            int editorLeft, int editorTop, int editorRight, int editorBottom, int shown) {
        post(notificationHandler, 1010, 0, 0, new DesktopHelper.ViewportState(caretLeft, caretTop, caretRight,
                caretBottom, editorLeft, editorTop, editorRight, editorBottom, shown), null);
    }

    /** The remote desktop's DPI changed (message 1033, the DPI in arg1). */
    public static void nativeCallback_DpiChanged(int dpi) {
        post(notificationHandler, 1033, dpi, 0, null, null);
    }

    /**
     * The remote cursor's shape: size, hotspot, visibility and ARGB pixels. It is kept in
     * DisplayLayout, and the screen view draws it on its next frame.
     */
    public static void nativeCallback_DefineCursor(int width, int height, int hotspotX, int hotspotY,
            boolean visible, int[] pixels) {
        DisplayLayout layout = DisplayLayout.getInstance();
        layout.cursorWidth = width;
        layout.cursorHeight = height;
        layout.cursorHotspotX = hotspotX;
        layout.cursorHotspotY = hotspotY;
        layout.cursorVisible = visible;
        layout.cursorPixels = pixels;
        if (screenView != null) {
            screenView.postInvalidate();
        }
    }

    /**
     * The library's answer to a folder ADD command (Native.nativeSendRdpdrCmd): the folder
     * redirection manager that sent it marks the folder and sends its next queued command.
     */
    public static void nativeCallback_FolderRedirectionResult(boolean success) {
        FolderRedirectionManager.getInstance(context).onRedirectionResult(success);
    }

    /**
     * The desktop opened the camera: the device captures width x height at the frame rate in the
     * pixel format named ("I420", "YV12", "H264", ...). Message 1023, with "RtavFrameRate" and
     * "RtavPixelFormat" in its data.
     */
    public static void nativeCallback_StartCamera(int width, int height, int frameRate, String pixelFormat) {
        Bundle data = new Bundle();
        data.putInt("RtavFrameRate", frameRate);
        data.putString("RtavPixelFormat", pixelFormat);
        post(notificationHandler, 1023, width, height, null, data);
    }

    /** The desktop closed the camera (message 1024). */
    public static void nativeCallback_StopCamera() {
        post(notificationHandler, 1024, 0, 0, null, null);
    }

    /**
     * The desktop opened the microphone: the device records at the sample rate and hands the
     * library frames of frameSize bytes (message 1025).
     */
    public static void nativeCallback_StartAudioIn(int sampleRate, int frameSize) {
        post(notificationHandler, 1025, sampleRate, frameSize, null, null);
    }

    /** The desktop closed the microphone (message 1026). */
    public static void nativeCallback_StopAudioIn() {
        post(notificationHandler, 1026, 0, 0, null, null);
    }

    /** The desktop asks for the device's clipboard: it is offered when it holds a clip (1001). */
    public static void nativeCallback_ClipboardRequest() {
        post(copyPasteHandler, 1001, 0, 0, null, null);
    }

    /** The device's clip has reached the desktop (1004). */
    public static void nativeCallback_ClipboardSent() {
        post(copyPasteHandler, 1004, 0, 0, null, null);
    }

    /** The desktop's clipboard holds text (1002). */
    public static void nativeCallback_SetHostText(String text) {
        post(copyPasteHandler, 1002, 0, 0, text, null);
    }

    /** The desktop's clipboard holds plain (ANSI) text (1007). */
    public static void nativeCallback_SetHostPlainText(String text) {
        post(copyPasteHandler, 1007, 0, 0, text, null);
    }

    /** The desktop's clipboard holds an image, the bytes of a PNG or JPEG file (1006). */
    public static void nativeCallback_SetHostImage(byte[] image) {
        post(copyPasteHandler, 1006, 0, 0, image, null);
    }

    /** The desktop's clipboard holds rich text with its plain text (1008). */
    public static void nativeCallback_SetHostRtf(String rtf, String text) {
        Bundle data = new Bundle();
        data.putString("keySetHostRtfString", rtf);
        data.putString("keySetHostTextString", text);
        post(copyPasteHandler, 1008, 0, 0, null, data);
    }

    /** The desktop's clipboard holds HTML (the clipboard's HTML format) with its plain text (1009). */
    public static void nativeCallback_SetHostHtml(String html, String text) {
        Bundle data = new Bundle();
        data.putString("keySetHostHtmlString", html);
        data.putString("keySetHostTextString", text);
        post(copyPasteHandler, 1009, 0, 0, null, data);
    }

    private static void post(Handler handler, int what, int arg1, int arg2, Object obj, Bundle data) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what, arg1, arg2, obj);
            if (data != null) {
                msg.setData(data);
            }
            msg.sendToTarget();
        }
    }
}
