/*
 * Holds the client-side state of one window tracked by UnityManager: its attribute flags, type,
 * geometry, title, icon, and the Android activity or popup that shows it. Attribute and type codes
 * come from native code at class initialization and serve as array indexes and comparison values.
 * Updates arrive through the change methods, move and setRegion. move turns the incoming
 * coordinates into display-relative, scaled bounds in borderRect, which startAppActivity later
 * uses as launch bounds. Window commands are passed to the shared UnityManager by windowId.
 * changePrimaryWindow decides whether the window gets an activity of its own.
 */
package com.vmware.view.client.android.unity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.PopupWindow;

import com.vmware.view.client.android.AppActivity;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.Logger;

import java.util.LinkedList;
import java.util.List;

public class UnityWindow {
	/**
	 * Padding in pixels added to every side of borderRect when the window is resizable; the same
	 * value is stored in border.
	 */
	public static final int RESIZE_BORDER = 2;
	private static final String TAG = "UnityWindow";

    /**
     * Class initialization calls these native getters for the constants below, so the native
     * library must be loaded before UnityWindow is first used.
     */
    private static native int getAttrBorderLess();
    private static native int getAttrMinimizable();
    private static native int getAttrMaximizable();
    private static native int getAttrMaximized();
    private static native int getAttrClosable();
    private static native int getAttrHasTitlebar();
    private static native int getAttrVisible();
    private static native int getAttrChildWindow();
    private static native int getAttrHasTaskbarBtn();
    private static native int getAttrMovable();
    private static native int getAttrResizable();
    private static native int getAttrAlwaysAbove();
    private static native int getAttrAlwaysBelow();
    private static native int getAttrDisabled();
    private static native int getAttrNoActivate();
    private static native int getAttrSysMenu();
    private static native int getAttrToolWindow();
    private static native int getAttrAppWindow();
    private static native int getAttrFullScreenable();
    private static native int getAttrFullScreened();
    private static native int getAttrAttnWanted();
    private static native int getAttrShadeable();
    private static native int getAttrShaded();
    private static native int getAttrStickable();
    private static native int getAttrSticky();
    private static native int getAttrModal();
    private static native int getAttrMinimized();
    private static native int getAttrFocused();
    private static native int getAttrTransparent();
    private static native int getMaxAttributes();

    public static native int getTypeNone();
    public static native int getTypeNormal();
    public static native int getTypePanel();
    public static native int getTypeDialog();
    public static native int getTypeMenu();
    public static native int getTypeTooltip();
    public static native int getTypeSplash();
    public static native int getTypeToolbar();
    public static native int getTypeDock();
    public static native int getTypeDesktop();
    public static native int getTypeCombox();
    public static native int getTypeWidget();
    public static native int getTypeStartScreen();
    public static native int getTypeSlideInPanel();
    public static native int getTypeTaskbar();
    public static native int getTypeMetroFullscreenApp();
    public static native int getTypeMetroDockedApp();
    public static native int getMaxTypes();

    /**
     * Each attribute constant is used as an index into attributes, so it must lie below
     * UNITY_MAX_ATTRIBUTES.
     */
    public static final int UNITY_WINDOW_ATTR_BORDERLESS = getAttrBorderLess();
    public static final int UNITY_WINDOW_ATTR_MINIMIZABLE = getAttrMinimizable();
    public static final int UNITY_WINDOW_ATTR_MAXIMIZABLE = getAttrMaximizable();
    public static final int UNITY_WINDOW_ATTR_MAXIMIZED = getAttrMaximized();
    public static final int UNITY_WINDOW_ATTR_CLOSABLE = getAttrClosable();
    public static final int UNITY_WINDOW_ATTR_HAS_TITLEBAR = getAttrHasTitlebar();
    public static final int UNITY_WINDOW_ATTR_VISIBLE = getAttrVisible();
    public static final int UNITY_WINDOW_ATTR_CHILD_WINDOW = getAttrChildWindow();
    public static final int UNITY_WINDOW_ATTR_HAS_TASKBAR_BTN = getAttrHasTaskbarBtn();
    public static final int UNITY_WINDOW_ATTR_MOVABLE = getAttrMovable();
    public static final int UNITY_WINDOW_ATTR_RESIZABLE = getAttrResizable();
    public static final int UNITY_WINDOW_ATTR_ALWAYS_ABOVE = getAttrAlwaysAbove();
    public static final int UNITY_WINDOW_ATTR_ALWAYS_BELOW = getAttrAlwaysBelow();
    public static final int UNITY_WINDOW_ATTR_DISABLED = getAttrDisabled();
    public static final int UNITY_WINDOW_ATTR_NOACTIVATE = getAttrNoActivate();
    public static final int UNITY_WINDOW_ATTR_SYSMENU = getAttrSysMenu();
    public static final int UNITY_WINDOW_ATTR_TOOLWINDOW = getAttrToolWindow();
    public static final int UNITY_WINDOW_ATTR_APPWINDOW = getAttrAppWindow();
    public static final int UNITY_WINDOW_ATTR_FULLSCREENABLE = getAttrFullScreenable();
    public static final int UNITY_WINDOW_ATTR_FULLSCREENED = getAttrFullScreened();
    public static final int UNITY_WINDOW_ATTR_ATTN_WANTED = getAttrAttnWanted();
    public static final int UNITY_WINDOW_ATTR_SHADEABLE = getAttrShadeable();
    public static final int UNITY_WINDOW_ATTR_SHADED = getAttrShaded();
    public static final int UNITY_WINDOW_ATTR_STICKABLE = getAttrStickable();
    public static final int UNITY_WINDOW_ATTR_STICKY = getAttrSticky();
    public static final int UNITY_WINDOW_ATTR_MODAL = getAttrModal();
    public static final int UNITY_WINDOW_ATTR_MINIMIZED = getAttrMinimized();
    public static final int UNITY_WINDOW_ATTR_FOCUSED = getAttrFocused();
    public static final int UNITY_WINDOW_ATTR_TRANSPARENT = getAttrTransparent();
    public static final int UNITY_MAX_ATTRIBUTES = getMaxAttributes();

    /**
     * Type codes compared against the type field; type starts at -1 until changeType is called.
     */
    public static final int UNITY_WINDOW_TYPE_NONE = getTypeNone();
    public static final int UNITY_WINDOW_TYPE_NORMAL = getTypeNormal();
    public static final int UNITY_WINDOW_TYPE_PANEL = getTypePanel();
    public static final int UNITY_WINDOW_TYPE_DIALOG = getTypeDialog();
    public static final int UNITY_WINDOW_TYPE_MENU = getTypeMenu();
    public static final int UNITY_WINDOW_TYPE_TOOLTIP = getTypeTooltip();
    public static final int UNITY_WINDOW_TYPE_SPLASH = getTypeSplash();
    public static final int UNITY_WINDOW_TYPE_TOOLBAR = getTypeToolbar();
    public static final int UNITY_WINDOW_TYPE_DOCK = getTypeDock();
    public static final int UNITY_WINDOW_TYPE_DESKTOP = getTypeDesktop();
    public static final int UNITY_WINDOW_TYPE_COMBOX = getTypeCombox();
    public static final int UNITY_WINDOW_TYPE_WIDGET = getTypeWidget();
    public static final int UNITY_WINDOW_TYPE_START_SCREEN = getTypeStartScreen();
    public static final int UNITY_WINDOW_TYPE_SLIDE_IN_PANEL = getTypeSlideInPanel();
    public static final int UNITY_WINDOW_TYPE_TASKBAR = getTypeTaskbar();
    public static final int UNITY_WINDOW_TYPE_METRO_FULLSCREEN_APP = getTypeMetroFullscreenApp();
    public static final int UNITY_WINDOW_TYPE_METRO_DOCKED_APP = getTypeMetroDockedApp();
    public static final int UNITY_MAX_WINDOW_TYPES = getMaxTypes();

    public int windowId;
    public int displayId;
    public int primaryWinId;
    public int type;
    private UnityWindow primaryWin;
    /**
     * Shared manager that receives every window command issued by this class.
     */
    private UnityManager unityMgr = UnityManagerImpl.getInstance();
    /**
     * One flag per attribute, indexed by the UNITY_WINDOW_ATTR constants and sized from the native
     * maximum.
     */
    public boolean[] attributes = new boolean[UNITY_MAX_ATTRIBUTES];
    /**
     * Bounds after applying extent as an offset; these are used to choose the display.
     */
    public Rect rect;
    /**
     * Raw coordinates from the last move call. They are kept so the next move can tell a drag from
     * a resize and so changeAttribute and setRegion can replay them.
     */
    private Rect originalRect;
    public int border;
    /**
     * rect translated to its display's origin, scaled by that display's pointer scale, and widened
     * by border.
     */
    public Rect borderRect;
    public Rect titlebarRect;
    private String execPath;
    public String title;
    public Bitmap icon;
    /**
     * Set once by startAppActivity so the launch happens only a single time.
     */
    public boolean isActivityStarted = false;
    public DesktopView mView;
    public AppActivity activity;
    public String windowPath;
    public boolean needInvalidate;
    /**
     * Wall-clock milliseconds when MAXIMIZED was last set true; lastUnmaxAttrTs records when it
     * was last set false.
     */
    public long lastMaxAttrTs;
    public long lastUnmaxAttrTs;
    public DisplayLayout status;
    public int displayIndex;
    /**
     * Extent passed to the last successful defineRegion; move treats it as an offset for the
     * incoming coordinates.
     */
    public Rect extent;
    /**
     * Pointer scale that regionPath was last built with. It starts at 0, so the first move that
     * sees a positive scale updates it.
     */
    public float scaleFactor;
    /**
     * Flat array of left, top, right, bottom groups; its length must be a multiple of four.
     */
    private int[] regionRects;
    /**
     * Once this is non-null, move skips resize tracking for the window.
     */
    public Path regionPath;
    public List<UnityWindow> pendingPopupWindows;
    public PopupWindow popupWindow;
    public AppActivity parentActivity;
    public UnityWindow parentWin;
    /**
     * Starts at 0 and is compared with displayIndex in move to detect a change of display.
     */
    public int lastDisplayIndex;
    public boolean matchWatermarkFilter;
    public boolean isPopupCreated;

    /**
     * primaryWinId and type start at -1 as "not yet set"; changePrimaryWindow acts only once
     * primaryWinId becomes 0.
     */
    public UnityWindow(int id, String path, String exec) {
        windowId = id;
        primaryWinId = -1;
        type = -1;
        rect = new Rect();
        originalRect = new Rect();
        borderRect = new Rect();
        titlebarRect = new Rect();
        isActivityStarted = false;
        needInvalidate = false;
        status = DisplayLayout.getInstance();
        pendingPopupWindows = new LinkedList<UnityWindow>();
        matchWatermarkFilter = true;

        // A null path becomes an empty string, and startAppActivity refuses to launch a window
        // whose path is empty.
        if (path == null) {
            windowPath = "";
        } else {
            windowPath = path;
        }
        execPath = exec;
    }

    /**
     * Builds regionPath from each group of four values in rects, shifted to extent's origin and
     * scaled. Example: values 110,220,310,420 with extent at 100,200 and scale 2 give a rectangle
     * from 20,40 to 420,440. A negative scale returns early and leaves an empty path, with extent
     * and regionRects unchanged.
     */
    private void defineRegion(Rect extent, int[] rects) {
        regionPath = new Path();
        float cs = status.getPointerScale(displayIndex);
        if (cs < 0) {
            return;
        }
        for (int i = 0; i < rects.length; i += 4) {
            regionPath.addRect((rects[i] - extent.left) * cs,
                    (rects[i+1] - extent.top) * cs,
                    (rects[i+2] - extent.left) * cs,
                    (rects[i+3] - extent.top) * cs,
                    Path.Direction.CW);
        }
        this.extent = extent;
        regionRects = rects;
        // Redraws only when an activity already shows this window.
        if (activity != null) {
            activity.refreshWindow();
            mView.postInvalidate();
        }
    }

    public void changeType(int newType) {
    	type = newType;
    }

    /**
     * The new title reaches the screen only through an existing activity.
     */
    public void changeWindowTitle(String newTitle) {
        title = newTitle;
        if (activity != null) {
            activity.updateTitle();
        }
    }

    /**
     * Takes left/top (x1, y1) and right/bottom (x2, y2) coordinates. It records them, recomputes
     * rect, the display and borderRect, refreshes whatever shows the window, and finally tells the
     * DesktopView about a drag or resize it is tracking.
     */
    public void move(int x1, int y1, int x2, int y2) {
        ResizeView.Handle resizeHandle = ResizeView.Handle.NONE;
        boolean handleResizeView = false;
        boolean handleMoveView = false;

        // Only windows without a region are tracked. The new coordinates are compared with the
        // previous originalRect, so this must run before originalRect is overwritten.
        if (mView != null && mView.resizeTracking && regionPath == null) {
            // same size at another position is a plain move
            if (originalRect.width() == (x2 - x1) &&
                    originalRect.height() == (y2 - y1) &&
                    (originalRect.left != x1 || originalRect.top != y1)) {
                handleMoveView = true;
            } else {
                // Each edge that stayed put sets a bit: left 1, top 2, right 4, bottom 8. The
                // edges that stayed put show which handle moved. For example, 3 means left and top
                // are fixed, so the bottom-right corner was dragged; 7 means only the bottom edge
                // moved. Any other value, including 15 for no change, leaves the handle at NONE.
                int flag = (originalRect.left == x1 ? 1 : 0) +
                        (originalRect.top == y1 ? 2 : 0) +
                        (originalRect.right == x2 ? 4 : 0) +
                        (originalRect.bottom == y2 ? 8 : 0);
                switch (flag) {
                    case 3:
                        resizeHandle = ResizeView.Handle.RIGHT_BOTTOM;
                        break;
                    case 6:
                        resizeHandle = ResizeView.Handle.LEFT_BOTTOM;
                        break;
                    case 9:
                        resizeHandle = ResizeView.Handle.RIGHT_TOP;
                        break;
                    case 12:
                        resizeHandle = ResizeView.Handle.LEFT_TOP;
                        break;
                    case 7:
                        resizeHandle = ResizeView.Handle.BOTTOM;
                        break;
                    case 13:
                        resizeHandle = ResizeView.Handle.TOP;
                        break;
                    case 14:
                        resizeHandle = ResizeView.Handle.LEFT;
                        break;
                    case 11:
                        resizeHandle = ResizeView.Handle.RIGHT;
                        break;
                    default:
                        break;
                }
            }
            // This is set whenever tracking applies, but the view is notified only if a move or a
            // known handle was found.
            handleResizeView = true;
        }

        originalRect.left = x1;
        originalRect.top = y1;
        originalRect.right = x2;
        originalRect.bottom = y2;

        if (extent == null) {
        	rect.left = x1;
        	rect.top = y1;
        	rect.right = x2;
        	rect.bottom = y2;
        } else {
            // With an extent, x1 and y1 are read as offsets from the extent's top-left corner.
            rect.left = extent.left + x1;
            rect.top = extent.top + y1;
            rect.right = extent.right + rect.left;
            rect.bottom = extent.bottom + rect.top;
        }
        // The display is chosen from rect, so rect must be complete before this lookup.
        displayIndex = status.findDisplayIndex(rect);

        // Scaled path. For example, with rect.left 2020, a display starting at 1920, scale 1.5 and
        // the resizable flag set, borderRect.left is (100 * 1.5) - 2 = 148.
        if (status.displayRects.length > 0 || status.getPointerScale(displayIndex) != 1.0f) {
	        float scale = status.getPointerScale(displayIndex);
	        displayId = status.gridIndices[displayIndex];
	        Rect t = status.displays.get(displayIndex).rect;
	        if (attributes[UNITY_WINDOW_ATTR_RESIZABLE]) {
	        	border = RESIZE_BORDER;
	        	borderRect.left = (int)((rect.left - t.left) * scale) - RESIZE_BORDER;
	        	borderRect.top = (int)((rect.top - t.top) * scale) - RESIZE_BORDER;
	        	borderRect.right = (int)((rect.right - t.left) * scale) + RESIZE_BORDER;
	        	borderRect.bottom = (int)((rect.bottom - t.top) * scale) + RESIZE_BORDER;
	        } else {
	        	border = 0;
	        	borderRect.left = (int)((rect.left - t.left) * scale);
	        	borderRect.top = (int)((rect.top - t.top) * scale);
	        	borderRect.right = (int)((rect.right - t.left) * scale);
	        	borderRect.bottom = (int)((rect.bottom - t.top) * scale);
	        }
        } else {
        	if (attributes[UNITY_WINDOW_ATTR_RESIZABLE]) {
	        	border = RESIZE_BORDER;
	        	borderRect.left = rect.left - RESIZE_BORDER;
	        	borderRect.top = rect.top - RESIZE_BORDER;
	        	borderRect.right = rect.right + RESIZE_BORDER;
	        	borderRect.bottom = rect.bottom + RESIZE_BORDER;
        	} else {
	        	border = 0;
	        	borderRect.left = rect.left;
	        	borderRect.top = rect.top;
	        	borderRect.right = rect.right;
	        	borderRect.bottom = rect.bottom;
        	}
        	// Without display data or scaling, borderRect is just rect, optionally padded, and the
        	// window is placed on display 0.
        	displayId = 0;
        }

        // When the window lands on another display, the current activity is detached from this
        // window and finished. Clearing activity.unityWindow first keeps the finishing activity
        // from acting on this window.
        if (lastDisplayIndex != displayIndex) {
            if (activity != null) {
                activity.unityWindow = null;
                activity.finish();
                activity = null;
            }
            lastDisplayIndex = displayIndex;
        }

        // Either the window's own activity refreshes, or the parent activity updates the popup
        // that shows it.
        if (activity != null) {
            activity.refreshWindow();
        } else if (popupWindow != null && parentActivity != null) {
            parentActivity.updatePopupWindow(this);
        }

        // regionPath depends on the pointer scale, so a positive scale change rebuilds it from the
        // stored rectangles.
        float cs = status.getPointerScale(displayIndex);
        if (cs > 0 && scaleFactor != cs) {
            if (regionRects != null) {
                defineRegion(extent, regionRects);
            }
            scaleFactor = cs;
        }

        // Notification happens last so the view sees the updated geometry.
        if (handleResizeView) {
            if (handleMoveView) {
                mView.onWindowMoved();
            } else if (resizeHandle != ResizeView.Handle.NONE) {
                mView.onWindowResized(resizeHandle);
            }
        }
    }

    /**
     * Each window command is sent to the manager by windowId, then the manager's z-order timestamp
     * is updated.
     */
    public void maximize() {
        unityMgr.maximize(windowId);
        unityMgr.updateLastZOrderUpdateTS();
    }

    public void minimize() {
        unityMgr.minimize(windowId);
        unityMgr.updateLastZOrderUpdateTS();
    }

    public void unmaximize() {
        unityMgr.unmaximize(windowId);
        unityMgr.updateLastZOrderUpdateTS();
    }

    public void unminimize() {
        unityMgr.unminimize(windowId);
        unityMgr.updateLastZOrderUpdateTS();
    }

    /**
     * attributeId must be between 0 and UNITY_MAX_ATTRIBUTES - 1, or the array store throws. The
     * value is stored before any side effect runs, so the reactions below read the new state.
     */
    public void changeAttribute(int attributeId, boolean value) {
        attributes[attributeId] = value;
        Logger.debug(TAG, "update attr " + attributeId + " value " + value + " for window " + windowId);

        if (attributeId == UNITY_WINDOW_ATTR_VISIBLE) {
            Logger.debug(TAG, "attrId is " + attributeId + " ATTR_VISIBLE is " + UNITY_WINDOW_ATTR_VISIBLE);
        } else if (attributeId == UNITY_WINDOW_ATTR_MINIMIZED) {
            if (activity != null) {
                if (value)
                    activity.minimizeWindow();
                else
                    activity.restoreWindow();
            }
        } else if (attributeId == UNITY_WINDOW_ATTR_FOCUSED) {
            // A window is recorded as focused only when it gains focus and is flagged as an app
            // window.
            if (value && attributes[UNITY_WINDOW_ATTR_APPWINDOW]) {
                unityMgr.setFocusedWindow(this);
            }
        } else if (attributeId == UNITY_WINDOW_ATTR_RESIZABLE) {
            // border and borderRect depend on RESIZABLE, so the stored coordinates are replayed.
            // With tracking active, identical coordinates give flag 15, so no move or resize is
            // reported.
            move(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
        } else if (attributeId == UNITY_WINDOW_ATTR_MAXIMIZED) {
            if (value) {
                // These timestamps record when each maximize state change arrived.
                lastMaxAttrTs = System.currentTimeMillis();
            } else {
                lastUnmaxAttrTs = System.currentTimeMillis();
            }
            if (activity != null) {
                activity.refreshWindow();
            }
        }
    }

    /**
     * A value of 0 treats the window as top-level. A normal window gets an activity if it is an
     * app window, or if it is always-above and not a tool window; its icon is requested when
     * missing. Modal, tool, menu, dialog and tooltip windows get one only when the manager finds
     * no possible parent.
     */
    public void changePrimaryWindow(int winId) {
        Logger.debug(TAG, "set primaryWinId " + winId + " for window " + windowId);
        primaryWinId = winId;

        if (primaryWinId == 0) {
            if (type == UNITY_WINDOW_TYPE_NORMAL) {
                if (attributes[UNITY_WINDOW_ATTR_APPWINDOW] ||
                    (attributes[UNITY_WINDOW_ATTR_ALWAYS_ABOVE] && !attributes[UNITY_WINDOW_ATTR_TOOLWINDOW])) {
                    startAppActivity();
                    if (icon == null) {
                        unityMgr.getWindowIcon(windowId, 0);
                    }
                }
            } else if (attributes[UNITY_WINDOW_ATTR_MODAL] ||
                        attributes[UNITY_WINDOW_ATTR_TOOLWINDOW] ||
                        type == UNITY_WINDOW_TYPE_MENU ||
                        type == UNITY_WINDOW_TYPE_DIALOG ||
                        type == UNITY_WINDOW_TYPE_TOOLTIP) {

                if (unityMgr.findPossibleParent(this) == null) {
                    startAppActivity();
                }
            }
        }
    }

    /**
     * The region is defined first, so the replayed move already sees a non-null regionPath and the
     * current extent.
     */
    public void setRegion(Rect extent, int[] rects) {
        defineRegion(extent, rects);
        move(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
    }

    public void show() {
        unityMgr.showWindow(windowId);
    }

    /**
     * Without a view there is nothing to redraw, and needInvalidate stays unchanged.
     */
    public void invalidate() {
        if (mView == null) {
            return;
        }
        needInvalidate = true;
        mView.postInvalidate();
    }

    /**
     * Launches at most once, and only with a non-empty windowPath. The activity opens on displayId
     * with borderRect as its bounds, so move must have run for these to be meaningful.
     */
    public void startAppActivity() {
        if (isActivityStarted || TextUtils.isEmpty(windowPath)) {
            return;
        }

        isActivityStarted = true;
        Logger.debug(TAG, "going to start AppActivity for window " + windowId);

        final Context context = unityMgr.getContext();
        final Intent intent = new Intent();
        intent.setClass(context, AppActivity.class);
        intent.putExtra("EXTRA_WINDOW_ID", windowId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

        final ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(displayId);
        options.setLaunchBounds(borderRect);

        // Grouping key built from the manager's launch item id plus windowPath; windows with the
        // same path get the same value.
        intent.putExtra("org.chromium.arc.shelf_group_id", unityMgr.getLaunchItemId() + windowPath);
        // The launch is handed to the manager rather than started here directly.
        unityMgr.addStartActivityRunnable(new Runnable() {

            @Override
            public void run() {
                context.startActivity(intent, options.toBundle());

                try {
                    // Holds whichever thread runs this for one second after each launch.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Tears down the activity and any popup, and clears both references so repeated calls do
     * nothing.
     */
    public void remove() {
        if (activity != null) {
            activity.onWindowRemoving();
            activity.releaseResources();
            activity.minimizeWindow();
            activity.finish();
            activity = null;
        }
        if (popupWindow != null && parentActivity != null) {
            parentActivity.removePopupWindow(this);
            popupWindow = null;
            parentActivity = null;
        }
    }

    /**
     * Only normal, panel, dialog and splash windows consult the filter; every other type returns
     * false.
     */
    public boolean needShowWatermark() {
        if (type == UNITY_WINDOW_TYPE_NORMAL || type == UNITY_WINDOW_TYPE_PANEL ||
                type == UNITY_WINDOW_TYPE_DIALOG || type == UNITY_WINDOW_TYPE_SPLASH) {
            return matchWatermarkFilter;
        }
        return false;
    }

    /**
     * False when no activity shows this window; otherwise the activity decides.
     */
    public boolean hasMenuChild() {
        if (activity == null) {
            return false;
        }
        return activity.hasMenuChild();
    }

    public boolean hasModalChild() {
        if (activity == null) {
            return false;
        }
        return activity.hasModalChild();
    }
}
