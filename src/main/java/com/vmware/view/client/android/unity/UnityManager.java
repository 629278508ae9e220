/*
 * Declares what an implementation must provide to track and drive a set of windows, with no state
 * or behaviour of its own. Methods cover context and keyboard layout settings, focus tracking, and
 * window operations keyed by integer id such as move, resize, minimize and maximize. They also
 * cover z-order and tray icon updates, plus callback_ methods that hand in title, state, geometry,
 * icon and region changes. getWindow maps those same ids to UnityWindow objects.
 */
package com.vmware.view.client.android.unity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public interface UnityManager {

   void setContext(Context context);

   Context getContext();

   void setKeyboardLayoutId(int keyboardLayoutIdentifier);

   int getKeyboardLayoutId();

   void onResolutionChanged();

   boolean hasFocus();

   void setFocusedWindow(UnityWindow window);

   UnityWindow getFocusedWindow();

   void obtainFocus(UnityWindow window);

   void loseFocus(UnityWindow window);

   void invalidate(Rect rect);

   void updateWindowsPosition();

   void updateWindowsZOrder();

   void closeAllWindows();

   void closeWindow(int windowId);

   /**
    * Overload of setFocusedWindow that takes an id instead of a UnityWindow.
    */
   void setFocusedWindow(int focusedWindowId);

   UnityWindow getWindow(int windowId);

   UnityWindow findPossibleParent(UnityWindow window);

   void setTopWindow(int windowId);

   void setTopWindowOnResume(int windowId);

   void updateLastZOrderUpdateTS();

   void sendTrayIconEvent(String trayIconId, int event, int x, int y);

   void setLaunchItemId(String id);

   String getLaunchItemId();

   void setWatermarkAppFilter(String mawEnabledAppIds);

   void getUpdateFull();

   void startTrayIconUpdate();

   void stopTrayIconUpdate();

   void makeWindowsActive();

   /**
    * Geometry is x, y, width and height, the same order as callback_moveWindow.
    */
   void moveResizeWindow(int windowId, int x, int y, int width, int height);

   void minimize(int windowId);

   void maximize(int windowId);

   void unminimize(int windowId);

   void unmaximize(int windowId);

   void showWindow(int windowId);

   void defineCursor(Bitmap img);

   void disconnectSession();

   void addStartActivityRunnable(Runnable runnable);

   void callback_addWindow(int windowId, String exePath, String windowTitle);

   void callback_changeWindowTitle(int windowId, String windowTitle);

   void callback_changeWindowState(int windowId, int state);

   void callback_guestAppChanged(int sessionState);

   void callback_moveWindow(int windowId, int x, int y, int width, int height);

   void callback_changeZOrder(int[] windowIds);

   void callback_changeWindowType(int windowId, int windowType);

   /**
    * Takes left, top, right and bottom edges rather than a width and height, unlike
    * callback_moveWindow.
    */
   void callback_changeTitlebarArea(int windowId, int left, int top,
         int right, int bottom);

   void callback_changeCaretPosition(int caretWindowId, int x, int y,
         int width, int height);

   void callback_changeWindowIconData(int windowId, int width, byte[] iconArr);

   void callback_changeWindowIcon(int windowId, int windowState);

   /**
    * Links one primary id to several secondary ids; callback_changePrimaryWindow carries the
    * single reverse link.
    */
   void callback_changeSecondaryWindows(int primaryHwnd, int[] secondaryHwnds);

   void callback_changePrimaryWindow(int secondaryHwnd, int primaryHwnd);

   /**
    * Besides the four edges, the rect array carries further region data whose layout this
    * interface does not fix.
    */
   void callback_changeWindowRegion(int windowId, int left, int top, int right,
         int bottom, int[] rect);

   void callback_removeWindow(int windowId);

   void callback_changeResizingBorder(int windowId, int x, int y, int width,
         int height, int horizontalBorder);

   void callback_changeWindowDesktop(int windowId, int desktopNumber);

   void callback_changeWindowAttribute(int windowId, int newValue, boolean show);

   void callback_notifyClient(boolean success);

   void callback_updateWindowPath(int id, String path);

   void callback_updateTrayIcon(String trayIconId, int width, int height,
         int param3, int param4, byte[] imgData, String tooltip, String title);

   void callback_setFeatureSupported(int j, boolean enabled);

   void getWindowIcon(int id, int length);
}
