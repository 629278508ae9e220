/*
 * A horizontal scroll view that slides between two panels, a left menu panel and a right main
 * panel, placed side by side in its single child layout. setPanels must be called before layout or
 * event dispatch, since those read the panels array and closedScrollX. A scroll offset of 0 shows
 * the left panel and an offset of closedScrollX (the scaling width given to the left panel) shows
 * the right one. Touch drags move the view through the gesture detector, and a release snaps to
 * whichever side is nearer. Key and hover events go to the visible panel, and a listener hears
 * about panel changes, drags, releases and the right panel's window position.
 */
package com.vmware.view.client.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

public class LeftScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener {
    private GestureDetector gestureDetector = new GestureDetector(getContext(), this);
    /**
     * Scroll offset that hides the left panel; equals the scaling width given to panels[0] in
     * setPanels.
     */
    protected int closedScrollX;
    protected boolean leftPanelShown = false;
    /**
     * Set by drags and scrollHorizontally and cleared by showLeftPanel and showRightPanel; while
     * it is set and gestures are on, onLayout keeps the current offset instead of snapping.
     */
    protected boolean hasUserScrolled = false;
    protected boolean gestureEnabled = false;
    private boolean reportLocation = false;
    /**
     * Reused buffer that getLocationInWindow fills on each draw.
     */
    private int[] location = new int[2];
    private Context context;
    /**
     * Width in pixels, taken from a dimension resource, of the left edge strip where a touch-down
     * may start dragging the closed menu open.
     */
    private int sidebarWidth;
    protected int menuMode;
    protected LeftScrollViewListener listener = null;
    protected View[] panels;

    public LeftScrollView(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public interface LeftScrollViewListener {
        void onLeftShown();
        void onRightShown();
        void onLocationChanged(int x, int y);
        void onScrolled(int distance);
        void onTouchReleased();
    }

    private void init() {
        this.setHorizontalFadingEdgeEnabled(false);
        this.setVerticalFadingEdgeEnabled(false);
        sidebarWidth = (int)context.getResources().getDimension(R.dimen.sidebar_width);
    }

    /**
     * Without smoothing, the side is chosen from the current offset: with closedScrollX 400, an
     * offset of 150 is under 200 so the menu opens, while 250 closes it. With smoothing, the
     * tracked state is simply flipped.
     */
    public void toggleLeftPanel(boolean useSmooth) {
        if (!useSmooth) {
            if (Math.abs(this.getScrollX()) < this.closedScrollX / 2) {
                showLeftPanel();
            } else {
                showRightPanel();
            }
        } else {
            if (leftPanelShown) {
                showRightPanel();
            } else {
                showLeftPanel();
            }
        }
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    /**
     * Animates to closedScrollX and clears the drag flag, so the next layout snaps back to this
     * side.
     */
    public void showRightPanel() {
        this.smoothScrollTo(closedScrollX, 0);
        leftPanelShown = false;
        hasUserScrolled = false;
        if (listener != null) {
            listener.onRightShown();
        }
    }

    /**
     * Ignored on devices matched by that DeviceQuirks check, so the setting there never changes.
     */
    public void setGestureEnabled(boolean enabled) {
        if (com.vmware.view.client.android.settings.DeviceQuirks.getInstance().isFireTvStick()) {
            return;
        }
        gestureEnabled = enabled;
    }

    /**
     * Hover and key events bypass the scroll view and go only to the visible panel: panels[0]
     * while the menu is shown, otherwise panels[1].
     */
    @TargetApi(14)
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        if (isLeftPanelShown()) {
            return panels[0].dispatchGenericMotionEvent(event);
        } else {
            return panels[1].dispatchGenericMotionEvent(event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isLeftPanelShown()) {
            return panels[0].dispatchKeyEvent(event);
        } else {
            return panels[1].dispatchKeyEvent(event);
        }
    }

    /**
     * Requires exactly two views, and child 0 must be a ViewGroup. panels[0] gets the scaling
     * width and panels[1] fills the rest, and closedScrollX is set to that same width so scrolling
     * by it hides the menu exactly.
     */
    public void setPanels(View[] panels, int menuMode) {
        this.panels = panels;
        this.menuMode = menuMode;
        if (panels.length != 2) {
            throw new RuntimeException("LeftScrollView must initialize with two child views!");
        }

        ViewGroup parent = (ViewGroup) getChildAt(0);
        int scaling = com.vmware.view.client.android.settings.ResolutionSettings.getInstance().getScaling();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scaling, LinearLayout.LayoutParams.MATCH_PARENT);
        parent.addView(panels[0], params);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        parent.addView(panels[1], params2);

        closedScrollX = com.vmware.view.client.android.settings.ResolutionSettings.getInstance().getScaling();
    }

    public boolean isLeftPanelShown() {
        return leftPanelShown;
    }

    public boolean hasScrolled() {
        return hasUserScrolled;
    }

    /**
     * Moves only horizontally, ignoring y, and marks the view as user-scrolled so onLayout leaves
     * the offset alone.
     */
    public void scrollHorizontally(int x, int y) {
        this.scrollBy(x, 0);
        hasUserScrolled = true;
    }

    public void showLeftPanel() {
        this.smoothScrollTo(0, 0);
        leftPanelShown = true;
        hasUserScrolled = false;
        if (listener != null) {
            listener.onLeftShown();
        }
    }

    public void setListener(LeftScrollViewListener listener) {
        this.listener = listener;
    }

    public void setReportLocation(boolean reportLocation) {
        this.reportLocation = reportLocation;
    }

    /**
     * Returning true makes the detector report the down as handled, so onTouchEvent consumes it
     * and keeps receiving the rest of the gesture for scroll callbacks.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    /**
     * When reporting is on, each draw sends the right panel's window position to the listener, so
     * the listener can follow the panel while it slides.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (panels.length > 0 && reportLocation) {
            if (listener != null) {
                panels[1].getLocationInWindow(location);
                listener.onLocationChanged(location[0], location[1]);
            }
        }
    }

    /**
     * Flings are not handled, so a released drag leaves the detector returning false and
     * onTouchEvent snaps the panels.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @TargetApi(12)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Every generic motion counts as user activity before it is handled.
        Util.updateLastUserActivityTimestampInSeconds();
        boolean handled = false;
        // Scroll events are consumed without further processing.
        if (MotionEvent.ACTION_SCROLL == event.getActionMasked()) {
            handled = true;
        } else {
            handled = super.onGenericMotionEvent(event);
        }

        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // No touches are taken from the panels while gestures are off or DisplayLayout is updating
        // its rects.
        if (! gestureEnabled) {
            return false;
        }

        if ((com.vmware.view.client.android.screen.DisplayLayout.getInstance()).updatingRects) {
            return false;
        }
        // intercept touches outside the open menu, or touch-screen presses on the
        // sidebar edge while the menu is closed
        if (isLeftPanelShown() && event.getX() > closedScrollX) {
            // With closedScrollX 400 and the menu open, a touch at x 500 lands on the main panel
            // and is intercepted, so it drags or closes the menu instead of reaching that panel.
            return true;
        } else if (! isLeftPanelShown() && Utility.hasSource(event, InputDevice.SOURCE_TOUCHSCREEN)
                && (event.getAction() == MotionEvent.ACTION_DOWN)
                && (event.getX() < sidebarWidth)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logger.debug("LeftScrollView", "LeftScrollView.onLayout(), l=" + left + ", t=" + top + ", r=" + right + ", b=" + bottom);
        // layout the governing view
        getChildAt(0).layout(0, 0, getChildAt(0).getMeasuredWidth(), bottom);
        // layout the children of the governing view
        left = 0;
        // Panels are placed edge to edge: a 400-wide menu and a 1000-wide main panel span 0 to 400
        // and 400 to 1400.
        right = left + panels[0].getMeasuredWidth();
        bottom = panels[0].getMeasuredHeight();
        panels[0].layout(left, 0, right, bottom);
        left = right;
        right = right + panels[1].getMeasuredWidth();
        bottom = panels[1].getMeasuredHeight();
        panels[1].layout(left, 0, right, bottom);

        // A drag in progress keeps its offset; otherwise the view re-snaps to the side recorded in
        // leftPanelShown, so a relayout never leaves it half open.
        if (isGestureEnabled() && hasScrolled()) {
            return;
        }

        if (isLeftPanelShown()) {
            this.smoothScrollTo(0, 0);
        } else {
            this.smoothScrollTo(closedScrollX, 0);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child is measured wider than the viewport by the scaling width so both panels fit: a
        // 1000-wide view with scaling 400 gives the child an exact 1400. The view itself keeps the
        // given size, and a zero width or height skips measuring the child.
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);

        synchronized (this) {
            if (newWidth != 0 && newHeight != 0) {
                int fullWidth =
                        newWidth + com.vmware.view.client.android.settings.ResolutionSettings.getInstance().getScaling();
                int newWidthSpec = MeasureSpec.makeMeasureSpec(fullWidth,
                        MeasureSpec.EXACTLY);

                View child = getChildAt(0);
                child.measure(newWidthSpec, heightMeasureSpec);
            }
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // make sure the panels don't try to scroll down and latch focus on the viewport changing
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the detector's last minus current x, so dragging the finger left is
        // positive and scrolls toward the main panel. Only non-zero moves reach the listener.
        this.scrollBy((int)distanceX, 0);
        Util.updateLastUserActivityTimestampInSeconds();
        if (!(Math.abs(distanceX) < Float.MIN_VALUE) && getScrollX() >= Integer.MIN_VALUE && listener != null) {
            listener.onScrolled((int)distanceX);
        }
        hasUserScrolled = true;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A tap to the right of closedScrollX closes the menu, but only in thin client mode.
        // Returning true keeps onTouchEvent from also snapping on that release.
        if (SharedPreferencesUtil.isThinClientModeActive(context)) {
            if (event.getX() > closedScrollX) {
                showRightPanel();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (! gestureEnabled) {
            return false;
        }

        // While the menu is closed, a down away from the left edge strip is refused, so the menu
        // can't be dragged open from the middle of the screen.
        if (! isLeftPanelShown() && event.getAction() == MotionEvent.ACTION_DOWN
                && event.getX() > sidebarWidth) {
            return false;
        }
        boolean superHandled = gestureDetector.onTouchEvent(event);
        // A release the detector didn't claim snaps to the nearer side: with closedScrollX 400, an
        // offset of 180 opens the menu and 220 closes it. The listener is then told that the touch
        // ended.
        if (! superHandled && event.getAction() == MotionEvent.ACTION_UP) {
            if (Math.abs(this.getScrollX()) < closedScrollX / 2) {
                showLeftPanel();
            } else {
                showRightPanel();
            }
            if (listener != null) {
                listener.onTouchReleased();
            }
            return true;
        }
        return superHandled;
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // make sure the panels don't try to scroll down and latch focus on the viewport changing
        return true;
    }
}
