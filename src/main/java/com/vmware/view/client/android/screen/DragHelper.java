/*
 * Moves a PopupWindow by dragging. As the touch listener on a handle view, it turns each move past
 * a threshold into a new window position kept inside the anchor view's area, and reports taps,
 * moves and drag ends through DragCallback. ACTION_DOWN must come first, because it records the
 * start point and returns true so the rest of the gesture is delivered. Each applied move resets
 * the start point, so offsets are measured from the last applied position.
 */
package com.vmware.view.client.android.screen;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.settings.ResolutionSettings;

public class DragHelper implements View.OnTouchListener {

    /**
     * Chooses which offsets a move keeps; OMNIDIRECTIONAL keeps both.
     */
    public enum DragAxis {
        HORIZENTAL,
        VERTICAL,
        OMNIDIRECTIONAL
    }

    private View anchorView;
    private PopupWindow popup;
    private DragCallback callback;
    private DragAxis axis;
    /**
     * Smallest sum of |dx| and |dy|, in pixels, at which a move is applied.
     */
    private int threshold = 50;
    private boolean enabled = true;
    private boolean dragging = false;
    /**
     * When set, the first applied move of a gesture locks the axis to its larger offset, and x is
     * also clamped to ResolutionSettings' scaling value.
     */
    private boolean bounded = false;
    /**
     * True from ACTION_DOWN until the bounded axis lock happens.
     */
    private boolean gestureStarted;
    private int downX, downY;

    public DragHelper(View anchor, PopupWindow window) {
        axis = DragAxis.OMNIDIRECTIONAL;
        anchorView = anchor;
        popup = window;
        callback = null;
    }

    public void attachTouchListener(View view) {
        view.setOnTouchListener(this);
    }

    public void setAxis(DragAxis mode) {
        axis = mode;
    }

    public void setCallback(DragCallback cb) {
        callback = cb;
    }

    public void setEnabled(boolean state) {
        enabled = state;
    }

    public void setThreshold(int px) {
        threshold = px;
    }

    public void setBounded(boolean limited) {
        bounded = limited;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When disabled the event is not consumed, so the view handles it as usual.
        if (!enabled) {
            return false;
        }
        // Every event counts as user activity while enabled, even one that moves nothing.
        Util.updateLastUserActivityTimestampInSeconds();
        int action = event.getAction();
        int currentX = (int) event.getRawX();
        int currentY = (int) event.getRawY();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    int dx = currentX - downX;
                    int dy = currentY - downY;
                    // Small moves are dropped without updating downX and downY, so they add up:
                    // with threshold 50, a step of 30,15 (sum 45) is dropped, and a further 10,0
                    // makes 40,15 (sum 55), which is applied.
                    if (Math.abs(dx) + Math.abs(dy) < threshold) {
                        Logger.debug("DragHelper", "x and y are too small");
                        return false;
                    }
                    Logger.debug("DragHelper", "drag update x=" + dx + " y=" + dy);
                    switch (axis) {
                        case HORIZENTAL:
                            dy = 0;
                            break;
                        case VERTICAL:
                            dx = 0;
                            break;
                        default:
                            break;
                    }
                    // The popup's window position lives in WindowManager.LayoutParams, taken from
                    // the content view or else from its parent.
                    View contentView = popup.getContentView();
                    View target = contentView;
                    ViewGroup.LayoutParams params = contentView.getLayoutParams();
                    if (!(params instanceof WindowManager.LayoutParams)) {
                        target = (View) contentView.getParent();
                        params = target.getLayoutParams();
                    }
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) params;
                    int[] location = new int[2];
                    anchorView.getLocationInWindow(location);
                    int newX;
                    if (bounded) {
                        // The lock is written to the axis field itself, so it also holds for later
                        // gestures until setAxis is called again.
                        if (gestureStarted && axis == DragAxis.OMNIDIRECTIONAL) {
                            if (Math.abs(dx) > Math.abs(dy)) {
                                axis = DragAxis.HORIZENTAL;
                                dy = 0;
                            } else {
                                axis = DragAxis.VERTICAL;
                                dx = 0;
                            }
                            gestureStarted = false;
                        }
                        // x is held between 0 and ResolutionSettings' getScaling value before the
                        // anchor limits below are applied.
                        newX = Math.min(Math.max(lp.x + dx, 0), ResolutionSettings.getInstance().getScaling());
                    } else {
                        newX = lp.x + dx;
                    }
                    int newY = lp.y + dy;
                    // y stays between the anchor's top in its window and its bottom minus the
                    // popup height; the lower bound is applied last, so it wins when the popup is
                    // taller than the anchor.
                    if (newY >= anchorView.getHeight() + location[1] - popup.getHeight()) {
                        newY = anchorView.getHeight() + location[1] - popup.getHeight();
                    }
                    if (newY < location[1]) {
                        newY = location[1];
                    }
                    // x stays between 0 and the anchor width minus the popup width; again the
                    // lower bound wins when the popup is wider.
                    if (newX >= anchorView.getWidth() - popup.getWidth()) {
                        newX = anchorView.getWidth() - popup.getWidth();
                    }
                    if (newX < 0) {
                        newX = 0;
                    }
                    if (callback != null) {
                        callback.onPositionChanged(newX, newY);
                    }
                    // Width and height of -1 keep the popup's current size, and true forces the
                    // update.
                    popup.update(newX, newY, -1, -1, true);
                    dragging = true;
                    // The next offset is measured from this applied position.
                    downX = currentX;
                    downY = currentY;
                    return false;
                }
                // Any action other than down, up, move and cancel is passed on untouched.
                if (action != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
            } else if (!dragging && callback != null) {
                callback.onTap();
            }
            // Both up and cancel end a drag, but cancel never reports a tap.
            if (dragging && callback != null) {
                callback.onDragEnd();
            }
            return false;
        }
        gestureStarted = true;
        downX = currentX;
        downY = currentY;
        dragging = false;
        return true;
    }

    public interface DragCallback {
        void onTap();

        void onPositionChanged(int x, int y);

        void onDragEnd();
    }
}
