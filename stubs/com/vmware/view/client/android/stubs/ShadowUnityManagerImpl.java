package com.vmware.view.client.android.stubs;

import android.graphics.Rect;

import com.vmware.view.client.android.unity.UnityManagerImpl;
import com.vmware.view.client.android.unity.UnityWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the remote-app-window ("unity") part of the native session library behind the
 * native methods of UnityManagerImpl (a Robolectric shadow; registered in robolectric.properties,
 * with ShadowUnityWindow for UnityWindow's natives of the same library). It keeps the windows the
 * remote side has open and reports them through the library's up-calls
 * (UnityManagerImpl.nativeCallback_*): a window opened on the remote side is added, given its
 * attributes, type and place, and the z-order is sent; a full update sends every window again; a
 * move, minimize, maximize or close asked for by the app is applied and reported back. The
 * capability indices are 0..13. Other natives do nothing.
 */
@Implements(UnityManagerImpl.class)
public class ShadowUnityManagerImpl {

    /** The windows open on the remote side, by id, bottom first. */
    private static final Map<Integer, Object[]> windows = new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        windows.clear();
    }

    /** The remote side opens an application window; it is reported as the library does. */
    public static void openWindow(int id, String title, String path, Rect rect) {
        windows.put(id, new Object[] { title, path, new Rect(rect) });
        reportWindow(id);
        reportZOrder();
    }

    /** The remote side closes a window. */
    public static void closeRemoteWindow(int id) {
        if (windows.remove(id) != null) {
            UnityManagerImpl.nativeCallback_removeWindow(id);
            if (!windows.isEmpty()) {
                reportZOrder();
            }
        }
    }

    private static void reportWindow(int id) {
        Object[] w = windows.get(id);
        Rect r = (Rect) w[2];
        // a window is added with its window path and executable path (UnityWindow's constructor);
        // its title follows
        UnityManagerImpl.nativeCallback_addWindow(id, (String) w[1], (String) w[1]);
        UnityManagerImpl.nativeCallback_changeWindowTitle(id, (String) w[0]);
        UnityManagerImpl.nativeCallback_changeWindowType(id, UnityWindow.UNITY_WINDOW_TYPE_NORMAL);
        UnityManagerImpl.nativeCallback_changeWindowAttribute(id, UnityWindow.UNITY_WINDOW_ATTR_APPWINDOW, true);
        UnityManagerImpl.nativeCallback_changeWindowAttribute(id, UnityWindow.UNITY_WINDOW_ATTR_VISIBLE, true);
        UnityManagerImpl.nativeCallback_changePrimaryWindow(id, 0);
        UnityManagerImpl.nativeCallback_moveWindow(id, r.left, r.top, r.right, r.bottom);
    }

    /** Topmost first. */
    private static void reportZOrder() {
        List<Integer> ids = new ArrayList<>(windows.keySet());
        int[] order = new int[ids.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = ids.get(order.length - 1 - i);
        }
        UnityManagerImpl.nativeCallback_changeZOrder(order);
    }

    @Implementation
    protected static void initFields() {
    }

    @Implementation
    protected void getUpdateFull() {
        for (Integer id : new ArrayList<>(windows.keySet())) {
            reportWindow(id);
        }
        reportZOrder();
    }

    @Implementation
    protected void moveResizeWindow(int windowId, int x, int y, int w, int h) {
        Object[] win = windows.get(windowId);
        if (win != null) {
            win[2] = new Rect(x, y, x + w, y + h);
            UnityManagerImpl.nativeCallback_moveWindow(windowId, x, y, x + w, y + h);
        }
    }

    @Implementation
    protected void closeWindow(int windowId) {
        closeRemoteWindow(windowId);
    }

    @Implementation
    protected void minimize(int windowId) {
        setAttribute(windowId, UnityWindow.UNITY_WINDOW_ATTR_MINIMIZED, true);
    }

    @Implementation
    protected void unminimize(int windowId) {
        setAttribute(windowId, UnityWindow.UNITY_WINDOW_ATTR_MINIMIZED, false);
    }

    @Implementation
    protected void maximize(int windowId) {
        setAttribute(windowId, UnityWindow.UNITY_WINDOW_ATTR_MAXIMIZED, true);
    }

    @Implementation
    protected void unmaximize(int windowId) {
        setAttribute(windowId, UnityWindow.UNITY_WINDOW_ATTR_MAXIMIZED, false);
    }

    private static void setAttribute(int windowId, int attribute, boolean value) {
        if (windows.containsKey(windowId)) {
            UnityManagerImpl.nativeCallback_changeWindowAttribute(windowId, attribute, value);
        }
    }

    @Implementation protected static int getUnitySvcCap() { return 0; }
    @Implementation protected static int getUnitySvcWorkAreaCap() { return 1; }
    @Implementation protected static int getUnitySvcMultiMonCap() { return 2; }
    @Implementation protected static int getUnitySvcTaskbarCap() { return 3; }
    @Implementation protected static int getUnitySvcWindowContentsCap() { return 4; }
    @Implementation protected static int getUnitySvcGhiShellActionRunCap() { return 5; }
    @Implementation protected static int getUnitySvcGhiSetFocusedWindowCap() { return 6; }
    @Implementation protected static int getUnitySvcMouseButtonSwappingCap() { return 7; }
    @Implementation protected static int getUnitySvcGhiSetAppEntitlementCap() { return 8; }
    @Implementation protected static int getUnitySvcGhiTrayIconsCap() { return 9; }
    @Implementation protected static int getUnitySvcCaretPositionCap() { return 10; }
    @Implementation protected static int getUnitySvcUrlRedirectionCap() { return 11; }
    @Implementation protected static int getUnitySvcGhiShellActionCap() { return 12; }
    @Implementation protected static int getUnitySvcGhiShellActionBrowseCap() { return 13; }
}
