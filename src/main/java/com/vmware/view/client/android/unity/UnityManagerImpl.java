/*
 * Keeps a Java-side model of the remote application windows that native code reports, and maps
 * them onto Android activities, popups and placeholder desktop windows. Native code calls the
 * static nativeCallback_ methods, which forward each event to the singleton's callback_ methods;
 * these update the window map keyed by window id, attach popup-like windows to a parent, and start
 * activities for top-level windows. Z-order changes are debounced through a Handler that activates
 * activities from a chosen window up to the top of the list. When the connection pauses or a reply
 * times out, every window is closed and one placeholder per display stands in until a connect or
 * z-order message arrives. setContext must be called before any path that broadcasts or builds
 * placeholders, because mContext is read without a check.
 */
package com.vmware.view.client.android.unity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vmware.view.client.android.AppActivity;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.NativeCallback;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;

import app.task.WorkQueue;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton implementation of UnityManager; all state below is per-instance except the instance
 * and recordInvocations.
 */
public class UnityManagerImpl implements UnityManager {

    private static final String TAG = "UnityManager";

    /**
     * Message codes handled by mHandler; each kind is kept to at most one pending copy by removing
     * before posting, except MSG_UNITY_TIMEOUT, which is removed by callback_changeZOrder.
     */
    private static final int MSG_UPDATE_Z_ORDER = 1001;
    private static final int MSG_CHECK_FOCUS = 1002;
    private static final int MSG_UNITY_TIMEOUT = 1003;
    private static final int MSG_UNITY_NOT_READY = 1004;
    /**
     * Z-order activation is posted this many ms after the last z-order array; updateWindowsZOrder
     * skips when less than half of it (100 ms) has passed since the last activation.
     */
    private static final int UPDATE_Z_ORDER_DELAY_MS = 200;
    private static final int CHECK_FOCUS_DELAY_MS = 200;
    /**
     * After a connect notice, native code has 20 s to deliver a z-order update before the Handler
     * pauses and shows placeholders.
     */
    private static final int UNITY_TIMEOUT_MS = 20000;
    /**
     * Delay between a disconnect notice and the pause, so a quick reconnect can cancel it.
     */
    private static final int UNITY_NOT_READY_DELAY_MS = 500;

    /**
     * The nativeCallback_ methods dereference this without a check, so getInstance must have run
     * before native code delivers any event.
     */
    private static UnityManager instance;

    // Unity service capability indices, read once from native code
    public static final int UNITY_SVC_CAP = UnityManagerImpl.getUnitySvcCap();
    /**
     * Each capability constant is used as an index into featureSupported, for example in
     * loseFocus.
     */
    public static final int UNITY_SVC_WORK_AREA_CAP = UnityManagerImpl.getUnitySvcWorkAreaCap();
    public static final int UNITY_SVC_MULTI_MON_CAP = UnityManagerImpl.getUnitySvcMultiMonCap();
    public static final int UNITY_SVC_TASKBAR_CAP = UnityManagerImpl.getUnitySvcTaskbarCap();
    public static final int UNITY_SVC_WINDOW_CONTENTS_CAP = UnityManagerImpl.getUnitySvcWindowContentsCap();
    public static final int UNITY_SVC_GHI_SHELL_ACTION_RUN_CAP = UnityManagerImpl.getUnitySvcGhiShellActionRunCap();
    public static final int UNITY_SVC_GHI_SET_FOCUSED_WINDOW_CAP = UnityManagerImpl.getUnitySvcGhiSetFocusedWindowCap();
    public static final int UNITY_SVC_MOUSE_BUTTON_SWAPPING_CAP = UnityManagerImpl.getUnitySvcMouseButtonSwappingCap();
    public static final int UNITY_SVC_GHI_SET_APP_ENTITLEMENT_CAP = UnityManagerImpl
            .getUnitySvcGhiSetAppEntitlementCap();
    public static final int UNITY_SVC_GHI_TRAY_ICONS_CAP = UnityManagerImpl.getUnitySvcGhiTrayIconsCap();
    public static final int UNITY_SVC_CARET_POSITION_CAP = UnityManagerImpl.getUnitySvcCaretPositionCap();
    public static final int UNITY_SVC_URL_REDIRECTION_CAP = UnityManagerImpl.getUnitySvcUrlRedirectionCap();
    public static final int UNITY_SVC_GHI_SHELL_ACTION_CAP = UnityManagerImpl.getUnitySvcGhiShellActionCap();
    public static final int UNITY_SVC_GHI_SHELL_ACTION_BROWSE_CAP = UnityManagerImpl
            .getUnitySvcGhiShellActionBrowseCap();

    // Max length of feature supported flags
    public final static int MAX_SUPPORTED_FEATURE = 20;

    private final static int[] PAUSE_ZORDER = { 0, 1 };

    /**
     * Window id to window; placeholder desktop windows use the display index (0, 1, ...) as their
     * id and so share this key space with remote window ids. ConcurrentHashMap lets callbacks
     * modify it while other methods iterate it.
     */
    private Map<Integer, UnityWindow> mWindows = new ConcurrentHashMap<Integer, UnityWindow>();
    private WorkQueue activityLaunchQueue = new WorkQueue();
    private Context mContext;
    /**
     * Id from which MSG_UPDATE_Z_ORDER starts activating; set by the z-order diff in
     * callback_changeZOrder or by setTopWindowOnResume.
     */
    private int topmostWinId;
    /**
     * Last z-order array accepted, index 0 topmost; negative ids mark popup entries and are
     * skipped when diffing.
     */
    private int[] ZOrderIds;
    /**
     * Wall-clock ms of the last activation pass, compared in updateWindowsZOrder and
     * setTopWindowOnResume.
     */
    private long lastZorderUpdateTS;
    private UnityWindow latestActivityWindow; // AppActivity that has focus
    private int keyboardLayoutId = 1; // default keyboard layout id
    private String launchItemId;
    /**
     * Indexed by the UNITY_SVC_* constants and filled by callback_setFeatureSupported; indices
     * outside 0..19 are ignored there.
     */
    public boolean featureSupported[] = new boolean[MAX_SUPPORTED_FEATURE];
    /**
     * Lower-cased regular expressions, one per line of the filter string; null until
     * setWatermarkAppFilter runs.
     */
    private String appFilters[];
    /**
     * Placeholder windows indexed by display, created in pauseUnity and resized in
     * onResolutionChanged; null while not paused.
     */
    private UnityWindow[] desktopWindow;
    /**
     * True from pauseUnity until a connect notice or a z-order update after a timeout; while true
     * callback_changeZOrder returns before touching windows.
     */
    private boolean isPausing = false;
    /**
     * Set only on the timeout path, so that the next z-order update tears down the placeholders
     * itself.
     */
    private boolean isWaitingUnityMessage = false;
    private static boolean recordInvocations = false;

    /**
     * Only written by setFocusedWindow(UnityWindow) and read by getFocusedWindow; independent of
     * latestActivityWindow.
     */
    private UnityWindow focusedWindow;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the instance; every
     * delayed step below runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_Z_ORDER:
                // The array is the one stored in ZOrderIds, passed by reference, not copied.
                int[] args = (int[]) msg.obj;

                // topmost windows come first in args
                int i;

                // Example: args {7, 5, 3} with topmostWinId 5; the first loop stops at i = 1, the
                // second activates window 5 then window 7, so the window nearest the top is
                // activated last. If topmostWinId is absent, i ends at -1 and nothing is
                // activated.
                if (args.length > 0) {
                    // find the topmost window in the z-order list
                    for (i = args.length - 1; i >= 0; i--) {
                        if (topmostWinId == args[i])
                            break;
                    }

                    // handle child windows ( first step), focus the window and bring all child
                    // windows to top
                    for (; i >= 0; i--) { // target window get focus at the last
                        UnityWindow wnd = mWindows.get(args[i]);

                        if (wnd != null && wnd.activity != null) {
                            wnd.activity.activate();
                        }
                    }
                }
                // Stamped even for an empty array, so nearby resume and refresh requests are
                // suppressed.
                updateLastZOrderUpdateTS();
                break;

            case MSG_CHECK_FOCUS:
                // Posted by loseFocus; if no activity called obtainFocus within the delay, the
                // native setFocusedWindow(0) lets the remote side pick the focus.
                if (latestActivityWindow == null) {
                    // No active window, notify Unity to give the focus to the first window in
                    // z-order.
                    setFocusedWindow(0);
                }
                break;

            // Reached only if no z-order update cancelled the timer; the flag is set after
            // pauseUnity so that its own internal z-order call does not take the recovery branch.
            case MSG_UNITY_TIMEOUT:
                pauseUnity();
                isWaitingUnityMessage = true;
                break;
            // Posted after a disconnect notice and cancelled if a connect notice arrives first.
            case MSG_UNITY_NOT_READY:
                pauseUnity();
                break;
            }
        }
    };

    @Override
    public void addStartActivityRunnable(Runnable runnable) {
        // Runnables are handed to the WorkQueue in call order.
        activityLaunchQueue.enqueue(runnable);
    }
    // Unity features, class members read by JNI code
    // Any update on member variable type or name will crash the app.
    private static native void initFields();

    /**
     * Private so only getInstance creates it; initFields lets native code bind the fields it
     * reads, which is why their names and types must stay fixed.
     */
    private UnityManagerImpl() {
        initFields();
    }

    /**
     * Lazily creates the single instance; with recordInvocations the caller receives a dynamic
     * proxy over the UnityManager interface whose handler wraps the real object, so callbacks
     * through instance also pass through that handler.
     */
    public static UnityManager getInstance() {
        // debug: use proxy to log all invocations
        if (instance == null) {
            if (recordInvocations) {
                // Use a reflective proxy to listen to the invocations of the UnityManager
                // interface.
                UnityManagerImpl impl = new UnityManagerImpl();
                instance = (UnityManager) Proxy.newProxyInstance(UnityManager.class.getClassLoader(),
                        new Class[] { UnityManager.class }, new ReflectiveInvocationHandler(impl));
            } else {
                instance = new UnityManagerImpl();
            }
        }
        return instance;
    }

    public static native int getUnitySvcCap();

    public static native int getUnitySvcCaretPositionCap();

    public static native int getUnitySvcGhiSetAppEntitlementCap();

    public static native int getUnitySvcGhiSetFocusedWindowCap();

    public static native int getUnitySvcGhiShellActionBrowseCap();

    public static native int getUnitySvcGhiShellActionCap();

    public static native int getUnitySvcGhiShellActionRunCap();

    public static native int getUnitySvcGhiTrayIconsCap();

    public static native int getUnitySvcMouseButtonSwappingCap();

    public static native int getUnitySvcMultiMonCap();

    public static native int getUnitySvcTaskbarCap();

    public static native int getUnitySvcUrlRedirectionCap();

    public static native int getUnitySvcWindowContentsCap();

    public static native int getUnitySvcWorkAreaCap();

    /**
     * Static entry points for native code; each forwards its arguments unchanged to the matching
     * callback_ method on instance.
     */
    public static void nativeCallback_addWindow(int windowId, String title, String windowPath) {
        instance.callback_addWindow(windowId, title, windowPath);
    }

    public static void nativeCallback_changeCaretPosition(int windowId, int x, int y, int w, int h) {
        instance.callback_changeCaretPosition(windowId, x, y, w, h);
    }

    public static void nativeCallback_changePrimaryWindow(int windowId, int wndId) {
        instance.callback_changePrimaryWindow(windowId, wndId);
    }

    public static void nativeCallback_changeResizingBorder(int windowId, int l, int t, int r, int b, int width) {
        instance.callback_changeResizingBorder(windowId, l, t, r, b, width);
    }

    public static void nativeCallback_changeSecondaryWindows(int windowId, int[] wndIds) {
        instance.callback_changeSecondaryWindows(windowId, wndIds);
    }

    public static void nativeCallback_changeTitlebarArea(int windowId, int l, int t, int r, int b) {
        instance.callback_changeTitlebarArea(windowId, l, t, r, b);
    }

    public static void nativeCallback_changeWindowAttribute(int windowId, int att, boolean value) {
        instance.callback_changeWindowAttribute(windowId, att, value);
    }

    public static void nativeCallback_changeWindowDesktop(int windowId, int desktopId) {
        instance.callback_changeWindowDesktop(windowId, desktopId);
    }

    public static void nativeCallback_changeWindowIcon(int windowId, int iconSize) {
        instance.callback_changeWindowIcon(windowId, iconSize);
    }

    public static void nativeCallback_changeWindowIconData(int windowId, int size, byte[] data) {
        instance.callback_changeWindowIconData(windowId, size, data);
    }

    public static void nativeCallback_changeWindowRegion(int windowId, int l, int t, int r, int b, int[] rects) {
        instance.callback_changeWindowRegion(windowId, l, t, r, b, rects);
    }

    public static void nativeCallback_changeWindowState(int windowId, int state) {
        instance.callback_changeWindowState(windowId, state);
    }

    public static void nativeCallback_changeWindowTitle(int windowId, String windowTitle) {
        instance.callback_changeWindowTitle(windowId, windowTitle);
    }

    public static void nativeCallback_changeWindowType(int windowId, int type) {
        instance.callback_changeWindowType(windowId, type);
    }

    public static void nativeCallback_changeZOrder(int[] windowIds) {
        instance.callback_changeZOrder(windowIds);
    }

    public static void nativeCallback_guestAppChanged(int appState) {
        instance.callback_guestAppChanged(appState);
    }

    public static void nativeCallback_moveWindow(int windowId, int l, int t, int r, int b) {
        instance.callback_moveWindow(windowId, l, t, r, b);
    }

    public static void nativeCallback_notifyClient(boolean isConnected) {
        instance.callback_notifyClient(isConnected);
    }

    public static void nativeCallback_removeWindow(int windowId) {
        instance.callback_removeWindow(windowId);
    }

    public static void nativeCallback_setFeatureSupported(int feature, boolean supported) {
        instance.callback_setFeatureSupported(feature, supported);
    }

    public static void nativeCallback_updateTrayIcon(String iconID, int operation, int trayIconFlags,
                                                     int imagePixelWidth, int imagePixelHeight,
                                                     byte[] trayIconImage, String toolTip, String blacklistKey) {
        instance.callback_updateTrayIcon(iconID, operation, trayIconFlags, imagePixelWidth,
                                         imagePixelHeight, trayIconImage, toolTip, blacklistKey);
    }

    public static void nativeCallback_updateWindowPath(int windowId, String windowPath) {
        instance.callback_updateWindowPath(windowId, windowPath);
    }

    /**
     * Enters paused mode: drops all windows, builds one placeholder per display, runs a z-order
     * pass over them, stops tray icon updates and tells tray receivers to stop.
     */
    private void pauseUnity() {
        // close existing windows, stop tray icon
        closeAllWindows();
        DisplayLayout dl = DisplayLayout.getInstance();

        // The existing array is reused when it already has room for every display; its surplus
        // slots are left as they were.
        if (desktopWindow == null || desktopWindow.length < dl.displays.size()) {
            desktopWindow = new UnityWindow[dl.displays.size()];
        }
        // Placeholder ids equal their display index, so zList is {0, 1, ..., n-1} with display 0
        // topmost.
        int[] zList = new int[dl.displays.size()];

        // paint each display with desktop
        for (int i = 0; i < dl.displays.size(); i++) {
            addDesktopWindow(i);
            zList[i] = i;
        }

        // isPausing is still false here, so this pass is not cut short: it stores zList as
        // ZOrderIds and schedules activation of the placeholders.
        callback_changeZOrder(zList);

        stopTrayIconUpdate();
        Intent intent = new Intent("ACTION_TRAY_ICON_STOP");
        intent.putExtra("EXTRA_SESSION_ID", launchItemId);
        // Only receivers holding the named permission get this broadcast; launchItemId tells them
        // which session stopped.
        mContext.sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");

        // When entering paused state, all the windows should be closed already.
        // desktopWindow array will live until unity sends either the feature support
        // message or requests the full update.

        isPausing = true;
    }

    @Override
    public void callback_addWindow(int windowId, String title, String windowPath) {
        // A second add for an id already present is logged and dropped; the first window keeps its
        // title and path.
        if (mWindows.get(windowId) != null) {
            Logger.error(TAG, "add duplicated window " + windowId);
            return;
        }

        UnityWindow window = new UnityWindow(windowId, title, windowPath);
        // Without filters the window keeps the watermark flag its constructor set.
        if ( appFilters != null && appFilters.length > 0) {
            filterWindow(window);
        }
        mWindows.put(windowId, window);
    }

    @Override
    public void callback_changeCaretPosition(int windowId, int x, int y, int w, int h) {
        // Here we can attach one view and get the x/y, h/w from the unity message. We
        // need to animate the window based on the view position change.
    }

    @Override
    public void callback_changePrimaryWindow(int windowId, int primaryWinId) {
        UnityWindow wnd = mWindows.get(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for change Primary window " + windowId);
            return;
        }

        // The popup handling in callback_changeZOrder only considers windows whose primaryWinId is
        // 0.
        wnd.changePrimaryWindow(primaryWinId);
    }

    @Override
    public void callback_changeResizingBorder(int windowId, int l, int t, int r, int b, int width) {
        // TODO: for supporting resizing window with borders
    }

    @Override
    public void callback_changeSecondaryWindows(int windowId, int[] wndIds) {
        // TODO: change secondary window list
    }

    @Override
    public void callback_changeTitlebarArea(int windowId, int l, int t, int r, int b) {
        UnityWindow wnd = mWindows.get(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for change title bar area " + windowId);
            return;
        }

        // Edits the existing rectangle in place, so any holder of titlebarRect sees the new
        // bounds.
        wnd.titlebarRect.left = l;
        wnd.titlebarRect.top = t;
        wnd.titlebarRect.right = r;
        wnd.titlebarRect.bottom = b;
    }

    @Override
    public void callback_changeWindowAttribute(int windowId, int att, boolean value) {
        UnityWindow wnd = mWindows.get(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for remove " + windowId);
            return;
        }

        wnd.changeAttribute(att, value);
    }

    @Override
    public void callback_changeWindowDesktop(int windowId, int id) {
    }

    @Override
    public void callback_changeWindowIcon(int windowId, int size) {
        // native code delivers the icon through callback_changeWindowIconData
        getWindowIcon(windowId, size);
    }

    @Override
    public void callback_changeWindowIconData(int windowId, int size, byte[] data) {
        try {
            // Decoding happens before the lookup; a null data array throws and is logged by the
            // catch, and data BitmapFactory cannot decode yields a null bitmap that is still
            // stored.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            UnityWindow wnd = mWindows.get(windowId);
            if (wnd == null) {
                Logger.error(TAG, "cannot find window for change window icon " + windowId);
                return;
            }

            // A running activity shows the icon now; the cached copy in wnd.icon serves an
            // activity started later.
            if (wnd.activity != null) {
                wnd.activity.setIcon(bmp);
            }

            wnd.icon = bmp;
        } catch (Exception e) {
            Logger.error(TAG, "get decode exception " + e);
        }
    }

    @Override
    public void callback_changeWindowRegion(int windowId, int l, int t, int r, int b, int[] rects) {
        UnityWindow wnd = mWindows.get(windowId);
        if (wnd == null) {
            Logger.error(TAG, "cannot find window for change region " + windowId);
            return;
        }

        // right, bottom are not offsets. They are already the (w,h) of the region.
        if (wnd.regionPath == null && r == wnd.rect.width() && b == wnd.rect.height() && l == 0 && t == 0
                && rects.length == 4 && rects[0] == 0 && rects[1] == 0 && rects[2] == r && rects[3] == b) {
            // do nothing, means full rect already
        } else {
            // Skipped only when no region was ever set and the region equals the whole window; for
            // an 800x600 window, l=0, t=0, r=800, b=600 with rects {0, 0, 800, 600} is ignored,
            // while any other shape or an existing region is applied.
            wnd.setRegion(new Rect(l, t, r, b), rects);
        }
    }

    @Override
    public void callback_changeWindowState(int windowId, int state) {
    }

    @Override
    public void callback_changeWindowTitle(int windowId, String windowTitle) {
        UnityWindow wnd = mWindows.get(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for change window title " + windowId);
            return;
        }

        wnd.changeWindowTitle(windowTitle);
    }

    @Override
    public void callback_changeWindowType(int windowId, int type) {
        UnityWindow wnd = mWindows.get(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for change window title " + windowId);
            return;
        }
        // The type field is also written here because callback_changeZOrder reads wnd.type to
        // decide which windows are popup-like.
        wnd.changeType(type);
        wnd.type = type;
    }

    @Override
    public void callback_changeZOrder(int[] paramArrayOfInt) {
        // a z-order update means unity answered, cancel the timeout
        mHandler.removeMessages(MSG_UNITY_TIMEOUT);
        // Recovery after a timeout: placeholder ids 0..n-1 are removed using the current display
        // count, and normal z-order handling resumes in this same call.
        if (isWaitingUnityMessage) {
            // if it was paused due to a timeout
            DisplayLayout dl = DisplayLayout.getInstance();

            // remove the desktop windows added while paused
            for (int i = 0; i < dl.displays.size(); i++) {
                callback_removeWindow(i);
            }

            desktopWindow = null;

            isWaitingUnityMessage = false;
            isPausing = false;
        }

        // On the disconnect path this returns before ZOrderIds is replaced, so the placeholder
        // order stays stored.
        if (isPausing) {
            // While in paused, don't configure ZOrder
            return;
        }

        // First pass, top to bottom: only popup-like windows not yet placed are attached to a
        // parent or started as their own activity.
        for (int i = 0; i < paramArrayOfInt.length; i++) {
            UnityWindow wnd = mWindows.get(paramArrayOfInt[i]);

            if (wnd == null) {
                // window could be still pending, ignored
                continue;
            }

            if (!(wnd.attributes[UnityWindow.UNITY_WINDOW_ATTR_MODAL]
                    || wnd.attributes[UnityWindow.UNITY_WINDOW_ATTR_TOOLWINDOW]
                    || wnd.type == UnityWindow.UNITY_WINDOW_TYPE_MENU
                    || wnd.type == UnityWindow.UNITY_WINDOW_TYPE_DIALOG
                    || wnd.type == UnityWindow.UNITY_WINDOW_TYPE_TOOLTIP
                    || wnd.type == UnityWindow.UNITY_WINDOW_TYPE_COMBOX
                    || wnd.type == UnityWindow.UNITY_WINDOW_TYPE_WIDGET)) {
                // not a popup-like window, skip
                continue;
            }

            // isPopupCreated is set when a window is started or parked as pending, so such a
            // window is not handled again on later updates.
            if (wnd.primaryWinId == 0 && !wnd.isPopupCreated) { // if it is topwindow, create activity
                UnityWindow parentWnd = null;
                // Looks below the window in z-order for the first positive id that is a known app
                // window with the same path; tooltips accept a parent with any path.
                for (int j = i + 1; j < paramArrayOfInt.length; j++) {
                    int parentWndId = paramArrayOfInt[j];
                    if (parentWndId <= 0) {
                        continue;
                    }

                    parentWnd = mWindows.get(parentWndId);

                    if (parentWnd == null) {
                        continue;
                    }

                    if (!parentWnd.attributes[UnityWindow.UNITY_WINDOW_ATTR_APPWINDOW]) {
                        // skip window that not AppWindow
                        parentWnd = null;
                        continue;
                    }

                    if (!wnd.windowPath.equals(parentWnd.windowPath)
                            && wnd.type != UnityWindow.UNITY_WINDOW_TYPE_TOOLTIP) {
                        // skip window path was not equal
                        parentWnd = null;
                        continue;
                    }

                    break;
                }

                // Parent with an activity receives the popup directly; parent without one keeps it
                // pending until started; no parent means the popup is launched as a normal top
                // window.
                if (parentWnd != null) {
                    if (parentWnd.activity != null) {
                        parentWnd.activity.addPopupWindow(wnd);
                    } else if (!parentWnd.pendingPopupWindows.contains(wnd)) {
                        // parent activity not started yet, keep the popup pending
                        parentWnd.pendingPopupWindows.add(wnd);
                        wnd.parentWin = parentWnd;
                        wnd.isPopupCreated = true;
                    }
                } else {
                    // this is normal top window with no parent, see if we can launch an activity or
                    // not
                    wnd.isPopupCreated = true;
                    wnd.startAppActivity();
                }
            }
        }

        // common ending, if all the index is same with ZOrder, the top element is
        // topmost window id
        if (ZOrderIds != null) {
            // Walks both arrays from the bottom, skipping negative ids, until they differ; that
            // entry becomes topmostWinId. Example: old {5, 7, 3}, new {7, 5, 3}: 3 matches, then 5
            // and 7 differ at i = 1, so topmostWinId = 5. Identical arrays run to i = 0 and give
            // the topmost entry; old {5, 3}, new {9, 5, 3} runs out of old entries at i = 0 and
            // gives 9.
            int i, j;

            for (i = paramArrayOfInt.length - 1, j = ZOrderIds.length - 1; i >= 0 && j >= 0; i--, j--) {
                // search from the front until found one different or run out of loop,
                // skipping popup entries which have negative ids
                for (; i >= 0 && paramArrayOfInt[i] < 0; i--)
                    ;

                if (i < 0) {
                    break;
                }
                for (; j >= 0 && ZOrderIds[j] < 0; j--)
                    ; // filter popup

                if (j < 0) {
                    break;
                }
                if (paramArrayOfInt[i] != ZOrderIds[j]) {
                    break;
                }
                if (i == 0) {
                    break;
                }
            }
            // i is negative only when the remaining new entries are all negative ids; then the
            // first entry is kept if it equals the old first entry, else the last entry is taken.
            if (i >= 0) {
                topmostWinId = paramArrayOfInt[i];
            } else if (paramArrayOfInt.length > 0) {
                int n = paramArrayOfInt[0];

                if (n == ZOrderIds[0]) {
                    topmostWinId = n;
                } else {
                    if (paramArrayOfInt.length >= 1) {
                        topmostWinId = paramArrayOfInt[paramArrayOfInt.length - 1];
                    }
                }
            }
        }

        // Stored after the diff so the next update compares against this array; activation is
        // deferred and debounced.
        ZOrderIds = paramArrayOfInt;
        activeWindowPerZOrder(ZOrderIds);
    }

    @Override
    public void callback_guestAppChanged(int appState) {
    }

    @Override
    public void callback_moveWindow(int windowId, int l, int t, int r, int b) {
        UnityWindow wnd = mWindows.get(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for move " + windowId);
            return;
        }

        // Coordinates are passed through as received from native code.
        wnd.move(l, t, r, b);
    }

    @Override
    public void callback_notifyClient(boolean isConnected) {
        // Connect notice: lock or unlock keyboard layout comes first, then the pending pause is
        // cancelled and a fresh timeout started.
        if (isConnected) {
            // The connection status has changed from Paused to Working now. Update the
            // Unity keyboard layout.
            NativeCallback.setKeyboardLayoutForUnlock();

            // Cancels a pause scheduled by a disconnect notice that has not fired yet.
            mHandler.removeMessages(MSG_UNITY_NOT_READY);

            // Set a timer to pause unity if no z-order update arrives in time.
            Message msg = mHandler.obtainMessage(MSG_UNITY_TIMEOUT);
            mHandler.sendMessageDelayed(msg, UNITY_TIMEOUT_MS);

            // Leaving paused mode here clears placeholders ids 0..n-1 and asks native code for a
            // full update so real windows are resent.
            if (isPausing) {
                // If Connect is received, delete all desktop windows.
                DisplayLayout dl = DisplayLayout.getInstance();

                for (int i = 0; i < dl.displays.size(); i++) {
                    callback_removeWindow(i);
                }

                desktopWindow = null;
                isPausing = false;
                getUpdateFull();
            }
        } else {
            // Switch the keyboard layout when the connection status has changed to
            // Paused/Pausing.
            NativeCallback.setKeyboardLayoutForLock();

            // A pause is scheduled only when not already paused; removing before posting keeps at
            // most one pending.
            if (!isPausing) {
                mHandler.removeMessages(MSG_UNITY_NOT_READY);
                // pause unity and show the desktop after a short delay
                Message msg = mHandler.obtainMessage(MSG_UNITY_NOT_READY);
                mHandler.sendMessageDelayed(msg, UNITY_NOT_READY_DELAY_MS);
            }
        }
    }

    @Override
    public void callback_removeWindow(int windowId) {
        // remove returns the entry, so the map no longer holds the window even if its own cleanup
        // fails.
        UnityWindow wnd = mWindows.remove(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for remove " + windowId);
            return;
        }

        wnd.remove();
    }

    @Override
    public void callback_setFeatureSupported(int feature, boolean supported) {
        // Rejects indices outside the array instead of throwing; such features stay unrecorded.
        if (feature < 0 || feature >= MAX_SUPPORTED_FEATURE) {
            Logger.debug(TAG, "Out of supported features range " + feature);
        } else {
            // save a copy;
            featureSupported[feature] = supported;
        }
    }

    // Handle traffic from local (native) ghi
    @Override
    public void callback_updateTrayIcon(String iconID, int op, int trayIconFlags, int imagePixelWidth,
            int imagePixelHeight, byte[] trayIconImage, String toolTip, String blacklistKey) {
        // Save stuff in intent extras and send out notification
        Intent intent = new Intent("ACTION_TRAY_ICON_UPDATE");
        intent.putExtra("EXTRA_SESSION_ID", launchItemId);
        intent.putExtra("EXTRA_TRAY_ICON_ID", iconID);
        intent.putExtra("EXTRA_TRAY_ICON_OP", op);
        intent.putExtra("EXTRA_TRAY_ICON_FLAGS", trayIconFlags);
        intent.putExtra("EXTRA_TRAY_ICON_WIDTH", imagePixelWidth);
        intent.putExtra("EXTRA_TRAY_ICON_HEIGHT", imagePixelHeight);
        // Each flag bit gates one optional extra, so receivers must test the same bits before
        // reading image, tooltip or key.
        if ((trayIconFlags & 1) > 0)
            intent.putExtra("EXTRA_TRAY_ICON_DATA", trayIconImage);
        if ((trayIconFlags & 2) > 0)
            intent.putExtra("EXTRA_TRAY_ICON_TOOLTIP", toolTip);
        if ((trayIconFlags & 4) > 0)
            intent.putExtra("EXTRA_TRAY_ICON_BLACKLISTKEY", blacklistKey);
        // Sent only to receivers holding the named permission.
        mContext.sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
    }

    @Override
    public void callback_updateWindowPath(int windowId, String windowPath) {
        UnityWindow wnd = mWindows.get(windowId);

        if (wnd == null) {
            Logger.error(TAG, "cannot find window for updating window path " + windowId);
            return;
        }

        // An empty or null path is rejected and the previous path kept.
        if (TextUtils.isEmpty(windowPath)) {
            Logger.error(TAG, "empty path for window " + windowId);
            return;
        }

        wnd.windowPath = windowPath;

        // Reapplies the unchanged primary window id after the path is updated.
        wnd.changePrimaryWindow(wnd.primaryWinId);
    }

    @Override
    public void closeAllWindows() {
        UnityWindow wnd;

        // For each running activity, resources are released and the back link cleared before
        // finish, so later callbacks reach no window through it; the map is then emptied,
        // placeholders included, while ZOrderIds stays as it was.
        for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
            wnd = it.next();
            if (wnd.activity != null) {
                wnd.activity.prepareClose();
                wnd.activity.releaseResources();
                wnd.activity.unityWindow = null;
                wnd.activity.finish();
                wnd.activity = null;
            }
        }
        mWindows.clear();
    }

    @Override
    public native void closeWindow(int windowId);

    @Override
    public void defineCursor(Bitmap cursorImage) {
        UnityWindow wnd;
        for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
            wnd = it.next();
            // Only windows that already have a view receive the cursor image.
            if (wnd.mView != null) {
                wnd.mView.updatePointerIcon(cursorImage);
            }
        }
    }

    @Override
    public void disconnectSession() {
        // The receiver identifies the session by launchItemId.
        Intent intent = new Intent("ACTION_DISCONNECT_SESSION");
        intent.putExtra("LAUNCH_ITEM_ID", launchItemId);
        mContext.sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
    }

    @Override
    public UnityWindow findPossibleParent(UnityWindow wnd) {
        // Finds the first window below wnd in the last z-order that has a running activity and the
        // same path, or any path for a tooltip.
        if (ZOrderIds == null || ZOrderIds.length == 0) {
            return null;
        }

        int start = 0;
        // The loop does not break, so the last occurrence of wnd decides start; if wnd is absent,
        // start stays 0 and the whole list is searched.
        for (int i = 0; i < ZOrderIds.length; i++) {
            if (ZOrderIds[i] == wnd.windowId) { // window self should be skipped
                start = i + 1;
                if (start == ZOrderIds.length) { // if window on the bottom, no more parent to search
                    return null;
                }
            }
        }

        for (int i = start; i < ZOrderIds.length; i++) {
            UnityWindow parentWnd = mWindows.get(ZOrderIds[i]);

            if (parentWnd == null) { // skip non-top-level window
                continue;
            }
            if (!wnd.windowPath.equals(parentWnd.windowPath)
                    && wnd.type != UnityWindow.UNITY_WINDOW_TYPE_TOOLTIP) { // skip window path was not equal
                continue;
            }
            if (parentWnd.activity != null) { // only a window with a running activity can be a parent
                return parentWnd;
            }

        }
        return null;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public UnityWindow getFocusedWindow() {
        return focusedWindow;
    }

    @Override
    public int getKeyboardLayoutId() {
        return keyboardLayoutId;
    }

    @Override
    public String getLaunchItemId() {
        return launchItemId;
    }

    @Override
    public native void getUpdateFull();

    @Override
    public UnityWindow getWindow(int windowId) {
        return mWindows.get(windowId);
    }

    @Override
    public native void getWindowIcon(int windowId, int size);

    @Override
    public boolean hasFocus() {
        // True between obtainFocus and a matching loseFocus.
        return latestActivityWindow != null;
    }

    @Override
    public void invalidate(Rect rect) {
        UnityWindow wnd;
        // A null rect repaints every window; otherwise only windows whose rect intersects it are
        // flagged and repainted.
        if (rect == null) {
            for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
                wnd = it.next(); // update all window's view
                wnd.invalidate();
            }
        } else {
            for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
                wnd = it.next(); // update related window's view
                if (Rect.intersects(wnd.rect, rect)) {
                    wnd.needInvalidate = true;
                    wnd.invalidate();
                }
            }
        }
    }

    @Override
    public void loseFocus(UnityWindow activityWnd) {
        // Without the set-focused-window capability focus is never handed back to the remote side.
        if (!featureSupported[UNITY_SVC_GHI_SET_FOCUSED_WINDOW_CAP]) {
            // set focus to agent is not support
            return;
        }

        // Only reset latestActivityWindow if the window that loses focus is the same
        // as
        // the one that had focus.
        if (latestActivityWindow == activityWnd) {
            latestActivityWindow = null;

            // Check focus after 200ms.
            Message msg = mHandler.obtainMessage(MSG_CHECK_FOCUS);
            // The message just obtained is not queued yet, so only an older pending check is
            // removed.
            mHandler.removeMessages(MSG_CHECK_FOCUS);
            mHandler.sendMessageDelayed(msg, CHECK_FOCUS_DELAY_MS);
        }
    }

    @Override
    public void makeWindowsActive() {
        UnityWindow wnd;
        int j;
        for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
            wnd = it.next();

            if (!wnd.attributes[UnityWindow.UNITY_WINDOW_ATTR_FOCUSED]) {
                continue;
            }

            Logger.debug(TAG, "focus window" + wnd.windowId);
            if (ZOrderIds.length > 0) {
                // find the focused window in the z-order list
                int i;
                // Activation runs from the focused window up to index 0, so the topmost window is
                // activated last; if the window is not in the list i is -1 and nothing happens.
                for (i = ZOrderIds.length - 1; i >= 0; i--) {
                    if (ZOrderIds[i] == wnd.windowId) {
                        break;
                    }
                }

                // handle child windows ( first step), focus the target window and bring all
                // child
                // window to top
                for (j = i; j >= 0; j--) { // target window get focus at the last
                    UnityWindow chldwnd = mWindows.get(ZOrderIds[j]);

                    Logger.debug(TAG, "handle ActiveWindow, window " + chldwnd);

                    if (chldwnd != null && chldwnd.activity != null) {
                        chldwnd.activity.activate();
                    }
                }
            }
            break;
        }
    }

    @Override
    public native void maximize(int windowId);

    @Override
    public native void minimize(int windowId);

    @Override
    public native void moveResizeWindow(int windowId, int x, int y, int w, int h);

    @Override
    public void obtainFocus(UnityWindow activityWnd) {
        // Recorded so loseFocus and the delayed focus check know an activity holds focus.
        latestActivityWindow = activityWnd;
    }

    @Override
    public void onResolutionChanged() {
        // need to move the root window
        if (isPausing) { // if it is in paused mode, add dummy window
            DisplayLayout dl = DisplayLayout.getInstance();

            // Fewer displays: placeholders at indices at or beyond the new count are removed from
            // the map and the array is cut down to the kept ones.
            if (desktopWindow.length > dl.displays.size()) {
                for (int i = dl.displays.size(); i < desktopWindow.length; i++) {
                    callback_removeWindow(i);
                }

                UnityWindow[] desktopWindow1 = new UnityWindow[dl.displays.size()];
                int[] zList = new int[dl.displays.size()];

                for (int i = 0; i < dl.displays.size(); i++) {
                    desktopWindow1[i] = desktopWindow[i];
                    desktopWindow[i].move(dl.displays.get(i).rect.left, dl.displays.get(i).rect.top,
                            dl.displays.get(i).rect.right, dl.displays.get(i).rect.bottom);
                    zList[i] = i;
                }
                desktopWindow = desktopWindow1;
                callback_changeZOrder(zList);
            } else if (desktopWindow.length < dl.displays.size()) {
                UnityWindow[] desktopWindow1 = new UnityWindow[dl.displays.size()];
                int[] zList = new int[dl.displays.size()];
                int oldLength = desktopWindow.length;

                for (int i = 0; i < desktopWindow.length; i++) {
                    desktopWindow1[i] = desktopWindow[i];
                    zList[i] = i;
                    desktopWindow[i].move(dl.displays.get(i).rect.left, dl.displays.get(i).rect.top,
                            dl.displays.get(i).rect.right, dl.displays.get(i).rect.bottom);

                }
                desktopWindow = desktopWindow1;
                // paint each new display with desktop
                for (int i = oldLength; i < dl.displays.size(); i++) {
                    addDesktopWindow(i);
                    zList[i] = i;
                }

                callback_changeZOrder(zList);
            } else { // just move all windows
                for (int i = 0; i < desktopWindow.length; i++) {
                    desktopWindow[i].move(dl.displays.get(i).rect.left, dl.displays.get(i).rect.top,
                            dl.displays.get(i).rect.right, dl.displays.get(i).rect.bottom);
                }
            }

        }
    }

    @Override
    public native void sendTrayIconEvent(String trayIconID, int mouseEvent, int xPosition, int yPosition);

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public native void setFocusedWindow(int windowId);

    @Override
    public void setFocusedWindow(UnityWindow wnd) {
        focusedWindow = wnd;
    }

    @Override
    public void setKeyboardLayoutId(int langId) {
        keyboardLayoutId = langId;

        UnityWindow wnd;
        for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
            wnd = it.next();
            if (wnd.activity != null) {
                wnd.activity.setKeyboardLayoutId(langId);
            }
        }
    }

    @Override
    public void setLaunchItemId(String launchItemId) {
        this.launchItemId = launchItemId;
    }

    @Override
    public native void setTopWindow(int windowId);

    @Override
    public void setTopWindowOnResume(int windowId) {
        // topmostWinId is always updated; native code is asked only when more than 300 ms passed
        // since the last activation. Example: activation at t = 1000, resume at 1200 (200 ms)
        // skips the call, resume at 1400 sends it.
        topmostWinId = windowId;
        long interval = System.currentTimeMillis() - lastZorderUpdateTS;

        // previous zorder change and current request coming from App start is on the
        // same zorder
        if (interval > 300) {
            setTopWindow(windowId);
        }
    }

    @Override
    public void setWatermarkAppFilter(String filter) {

        // split and tolower-case
        String[] matcherArray = filter.split("\n");
        appFilters = new String[matcherArray.length];
        for (int i = 0; i < matcherArray.length; i++) {
            appFilters[i] = matcherArray[i].toLowerCase();
        }

        // appFilters is never null at this point; only its length decides between filtering and
        // marking every window.
        if ( appFilters != null && appFilters.length > 0) {

            // apply the filter to all existing windows
            for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
                UnityWindow wnd = it.next();
                filterWindow(wnd);
            }
        } else {
            // there is no filter set, always draw watermark
            for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
                UnityWindow wnd = it.next();
                wnd.matchWatermarkFilter = true;
            }
        }
    }

    @Override
    public native void showWindow(int windowId);

    @Override
    public native void startTrayIconUpdate();

    @Override
    public native void stopTrayIconUpdate();

    @Override
    public native void unmaximize(int windowId);

    @Override
    public native void unminimize(int windowId);

    @Override
    public void updateLastZOrderUpdateTS() {
        // Called from the activation pass in mHandler.
        lastZorderUpdateTS = System.currentTimeMillis();
    }

    @Override
    public void updateWindowsPosition() {
        UnityWindow wnd;
        for (Iterator<UnityWindow> it = mWindows.values().iterator(); it.hasNext();) {
            wnd = it.next();
            if (wnd.mView != null) {
                wnd.mView.updateLayoutSize();
            }
        }
    }

    @Override
    public void updateWindowsZOrder() {
        // Nothing to do before the first z-order array is stored.
        if (ZOrderIds == null) {
            return;
        }

        long current = System.currentTimeMillis();

        // Skips a refresh within 100 ms of the last activation.
        if (current - lastZorderUpdateTS < UPDATE_Z_ORDER_DELAY_MS / 2) {
            // if left incoming zorder message less than 100 ms, don't need to update
            return;
        }

        activeWindowPerZOrder(ZOrderIds);
    }

    /**
     * Debounces activation: each call replaces any pending message, so several updates 50 ms apart
     * give one activation 200 ms after the last. The new message is obtained before removal but
     * not yet queued, so it survives removeMessages.
     */
    private synchronized void activeWindowPerZOrder(int[] ids) {
        // always cancel previous execution of the handler before next posting
        Message msg = mHandler.obtainMessage(MSG_UPDATE_Z_ORDER);

        msg.obj = ids;
        mHandler.removeMessages(MSG_UPDATE_Z_ORDER);
        mHandler.sendMessageDelayed(msg, UPDATE_Z_ORDER_DELAY_MS);
    }

    /**
     * Requires desktopWindow to have room for index i and mContext to be set; put replaces any
     * window already stored under id i.
     */
    private void addDesktopWindow(int i) {
        DisplayLayout dl = DisplayLayout.getInstance();

        // An index with no matching display creates nothing, leaving that slot as it was.
        if (dl.displays.size() <= i) {
            // this is invalid displaylayout message, do not create dummy window
            return;
        }

        // The placeholder is set up like a normal top-level app window with no primary window,
        // using the display bounds and a localized title.
        desktopWindow[i] = new UnityWindow(i, "desktop", "desktop");
        mWindows.put(i, desktopWindow[i]);
        desktopWindow[i].move(dl.displays.get(i).rect.left, dl.displays.get(i).rect.top,
                dl.displays.get(i).rect.right, dl.displays.get(i).rect.bottom);
        desktopWindow[i].changeWindowTitle(mContext.getString(R.string.remote_apps));
        desktopWindow[i].changeType(UnityWindow.UNITY_WINDOW_TYPE_NORMAL);
        desktopWindow[i].changeAttribute(UnityWindow.UNITY_WINDOW_ATTR_APPWINDOW, true);
        desktopWindow[i].isActivityStarted = false;
        desktopWindow[i].changePrimaryWindow(0);
    }

    private void filterWindow(UnityWindow window) {

        // Reset first so a window whose path is not a file URI, or matches no pattern, ends up
        // unmatched.
        window.matchWatermarkFilter = false;

        if (!window.windowPath.startsWith("file:///")) {
            return;
        }

        // strip the file scheme
        String path = window.windowPath.substring("file:///".length());
        try {
            path = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // On failure the undecoded remainder is still matched.
            Logger.debug(TAG, "failed on URLDecode for windowPath " + window.windowPath + " exception " + e);
        }
        for ( String filter : appFilters) {
            // The first matching pattern sets the flag and ends the search.
            if ( path.toLowerCase().matches(filter)) {
                window.matchWatermarkFilter = true;
                break;
            }
        }
    }
}
