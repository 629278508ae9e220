package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;

import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.unity.UnityManagerImpl;

import app.cytanor.FolderRedirectionManager;

/**
 * The Java end of the display-protocol native library's up-calls: the library reports session
 * events to the handlers set here (the session screen's notification handler, the clipboard and
 * the app switcher), draws on the screen view and asks for the keyboard layout.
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
}
