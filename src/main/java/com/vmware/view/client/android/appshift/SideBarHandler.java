/*
 * Shows a small draggable tab in a PopupWindow over an anchor view and keeps it within the
 * anchor's vertical span. A DragHelper moves the popup and calls onTap, onPositionChanged and
 * onDragEnd, which forward to a SideBarListener, so setListener must run before the first drag.
 * The vertical place is kept as dragRatio, a fraction of anchor height minus tab height, saved to
 * shared preferences after each drag and read back in the constructor so moveSidebar can rebuild a
 * position for a new height. In gesture mode, taps and drag ends also toggle the listener's
 * dragging flag.
 */
package com.vmware.view.client.android.appshift;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.screen.DragHelper;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class SideBarHandler implements DragHelper.DragCallback {

    //last known position of the sidebar tab
    private int lastX, lastY;
    //vertical position of the tab as a fraction of the draggable height
    private float dragRatio;
    /**
     * Intrinsic size of the tab drawable; sets the popup size and every vertical clamp.
     */
    private int tabWidth, tabHeight;
    private ImageView icon;

    private SideBarListener sideBarListener = null;
    private PopupWindow popup;
    private DragHelper dragHandler;
    private Activity activity;
    private View anchorView;
    private SideBarScrollView scrollView;

    private final String tag = "SidebarHandler";

    private boolean visible = true;

    public SideBarHandler(Activity activity, SideBarScrollView scrollView, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.scrollView = scrollView;

        popup = new PopupWindow(activity);

        icon = new ImageView(activity);
        icon.setImageResource(R.drawable.app_sidebar_tab);
        icon.setId(android.R.id.icon);

        popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popup.setContentView(icon);
        popup.setBackgroundDrawable(null);

        dragHandler = new DragHelper(anchorView, popup);

        dragHandler.setThreshold((int) activity.getResources().getDimension(R.dimen.drag_min_squared_distance));
        dragHandler.attachTouchListener(icon);
        dragHandler.setCallback(this);
        dragHandler.setBounded(true);

        // With gestures enabled the tab moves freely; otherwise only up and down.
        if (this.scrollView.isGestureEnabled()) {
            dragHandler.setAxis(DragHelper.DragAxis.OMNIDIRECTIONAL);
        } else {
            dragHandler.setAxis(DragHelper.DragAxis.VERTICAL);
        }

        Drawable tabDrawable = this.activity.getDrawable(R.drawable.app_sidebar_tab);
        tabWidth = tabDrawable.getIntrinsicWidth();
        tabHeight = tabDrawable.getIntrinsicHeight();

        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Falls back to 0.5, the middle of the range, when no position has been stored.
        dragRatio = SharedPreferencesUtil.getSidebarPositionYRatio(this.activity, 0.5f);
    }

    /**
     * Excludes the left system gesture area from gesture navigation for the anchor view and the sidebar tab.
     */
    public void disableGestureNavigation() {
        // The exclusion strip runs from x 0 to the system left gesture inset and 20000 pixels down
        // so it covers any height. Any exception, such as null root insets before the view is
        // attached, is only logged.
        try {
            List<Rect> rects = new ArrayList<>();
            int systemGestureLeftInset =
                    anchorView.getRootWindowInsets().getSystemGestureInsets().left;
            Rect leftEdge = new Rect(0, 0, systemGestureLeftInset, 20000);
            rects.add(leftEdge);

            anchorView.setSystemGestureExclusionRects(rects);
            icon.setSystemGestureExclusionRects(rects);
        } catch(Exception e) {
            Logger.debugWithThrowable(tag, "Error when disabling left gestural navigation", e);
        }
    }

    public void disableClipping() {
        popup.setClippingEnabled(false);
    }

    @Override
    public void onDragEnd() {
        if (scrollView.isGestureEnabled()) {
            sideBarListener.setDragging(false);
            dragHandler.setAxis(DragHelper.DragAxis.OMNIDIRECTIONAL);
        }

        int anchorLocation[] = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        // Turns the last clamped y into a ratio of the draggable range: anchor top 100, height 900
        // and tab height 100 with lastY 300 give (300 - 100) / 800 = 0.25, which is then saved.
        dragRatio = (float) (lastY - anchorLocation[1]) / (getAnchorHeight() - tabHeight);
        SharedPreferencesUtil.setSidebarPositionYRatio(activity, dragRatio);
    }

    @Override
    public void onTap() {
        // In gesture mode a tap puts the listener into dragging state; onDragEnd clears it.
        if (scrollView.isGestureEnabled()) {
            sideBarListener.setDragging(true);
            dragHandler.setAxis(DragHelper.DragAxis.OMNIDIRECTIONAL);
        }
    }

    public int getAnchorHeight() {
        return anchorView.getMeasuredHeight();
    }

    @Override
    public void onPositionChanged(int x, int y) {
        // With anchor top 100, height 900 and tab height 100, y may range from 0 to 900, so a drag
        // to 950 is held at 900.
        int anchorLocation[] = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        //Ensure the sidebar isn't outside the draggable area
        lastY = Math.min(Math.max(y, 0), getAnchorHeight() - tabHeight + anchorLocation[1]);
        // The listener gets x minus the previous clamped x but y as the clamped absolute position;
        // lastX is updated only afterwards, so the next call measures from this x.
        sideBarListener.onDragged(x - lastX, lastY);
        lastX = Math.min(Math.max(x, 0), ResolutionSettings.getInstance().getScaling());
    }

    public int getTabHeight() {
        return tabHeight;
    }

    public float getDragRatio() {
        return dragRatio;
    }

    /**
     * Hides the content before dismissing, so a later show must make it visible again, which
     * showSidebar does.
     */
    public void hideSidebar() {
            ImageView v = (ImageView) popup.getContentView();
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
            popup.dismiss();
    }

    /**
     * Moves the tab to the anchor's screen x, keeping lastY; this uses screen coordinates, unlike
     * the window coordinates of the drag methods.
     */
    public void alignWithAnchor(int width, int height) {
        int anchorLocation[] = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        lastX = anchorLocation[0];
        //Ensure the sidebar isn't outside the draggable area
        lastX = Math.min(Math.max(lastX, 0), ResolutionSettings.getInstance().getScaling());
        popup.update(lastX, lastY, -1, -1, true);
    }

    /**
     * Places the tab at exactly the given point, showing it if needed, and stores it without
     * clamping or changing dragRatio; errors are logged, not thrown.
     */
    public void resetPosition(int x, int y) {
        try {
            if (popup.isShowing()) {
                popup.update(x, y, -1, -1, true);
            } else {
                showSidebar(x, y);
            }
            lastX = x;
            lastY = y;
        } catch (Exception e) {
            Logger.debugWithThrowable(tag, "Error when resetting sidebar window", e);
        }
    }

    /**
     * When the tab would end below the new visible height, y is rebuilt from dragRatio: height
     * 500, tab 100, ratio 0.25 and anchor top 100 give 400 * 0.25 + 100 = 200. A height no taller
     * than the tab hides it instead.
     */
    public void moveSidebar(int x, int y, int height) {
        int anchorLocation[] = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        // If the sidebar bottom is below the scrollview bottom, we need to move the sidebar so it is in view
        if (lastY + tabHeight > height + anchorLocation[1]) {
            // In such cases we check if the scrollview is too small for the sidebar, if so, we hide it
            if (height <= tabHeight) {
                hideSidebar();
                return;
            }
            // Otherwise we get the y value for the highest point the sidebar can have in the current ratio
            // (where the bottom of the sidebar always remains at the same height)
            y = (int) ((height - tabHeight) * dragRatio) + anchorLocation[1];
        }
        try {
            // A negative y on a showing tab hides it; a hidden tab is shown at the given point.
            if (popup.isShowing()) {
                if (y < 0) {
                    hideSidebar();
                    return;
                }
                popup.update(x, y, -1, -1, true);
            } else {
                showSidebar(x, y);
            }
            lastX = x;
            lastY = y;
            // The ratio is recomputed from the anchor's measured height, not the height argument,
            // and is not saved to preferences, unlike onDragEnd.
            dragRatio =  (float) (lastY - anchorLocation[1]) / (getAnchorHeight() - tabHeight);
        } catch (Exception e) {
            Logger.debugWithThrowable(tag, "Error when resetting sidebar window", e);
        }
    }

    public void setDragAxis(DragHelper.DragAxis axis) {
        if (null != dragHandler) dragHandler.setAxis(axis);
    }

    public void setListener(SideBarListener listener) {
        this.sideBarListener = listener;
    }

    /**
     * Sizes the popup to the tab drawable before showing it and records the point as the last
     * position.
     */
    public void showSidebar(int x, int y) {
        popup.setWidth(tabWidth);
        popup.setHeight(tabHeight);

        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        lastX = x;
        lastY = y;

        ImageView v = (ImageView) popup.getContentView();
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same placement as alignWithAnchor: anchor screen x, clamped, with lastY kept.
     */
    public void realignWithAnchor(int width) {
        int anchorLocation[] = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        lastX = anchorLocation[0];
        //Ensure the sidebar isn't outside the draggable area
        lastX = Math.min(Math.max(lastX, 0), ResolutionSettings.getInstance().getScaling());
        popup.update(lastX, lastY, -1, -1, true);
    }

    public interface SideBarListener {
        void onDragged(int dx, int dy);
        void setDragging(boolean isDragging);
    }

    // members DesktopHelper calls
    /**
     * Shows or hides the tab by a view visibility: anything but VISIBLE takes it off the screen
     * until it is placed again.
     */
    public void setState(int state) {
        visible = state == View.VISIBLE;
        if (!visible) {
            hideSidebar();
        }
    }
}
