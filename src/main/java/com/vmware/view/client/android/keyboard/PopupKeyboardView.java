/*
 * Popup-window panel anchored to a view. It records the popup's last screen position in popupX and
 * popupY, which showAtOffset, updatePosition and the drag callback all update. Content is inflated
 * with setContentLayout and sized with measurePopup, then shown at an offset inside the anchor.
 * Visibility is read straight from the PopupWindow.
 */
package com.vmware.view.client.android.keyboard;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.vmware.view.client.android.screen.DragHelper;

public abstract class PopupKeyboardView extends PopupController implements DragHelper.DragCallback {
    protected Context context;
    protected View anchor;
    protected PopupWindow popupWindow;
    protected int popupX;
    protected int popupY;
    protected DragHelper positioner;

    PopupKeyboardView(Context ctx, KeyboardManager manager, View anchor) {
        super(manager);
        this.context = ctx;
        this.anchor = anchor;

        popupWindow = new PopupWindow(context);
        // With clipping disabled, the window may be placed partly beyond the screen edges.
        popupWindow.setClippingEnabled(false);
    }

    @Override
    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    @Override
    protected void hidePopup() {
        popupWindow.dismiss();
    }

    @Override
    public void onTap() {
        // ignored when not overridden
    }

    @Override
    public void onDragEnd() {
        // ignored when not overridden
    }

    @Override
    public void onPositionChanged(int x, int y) {
        popupX = x;
        popupY = y;
    }

    /**
     * The context must be an Activity because of the cast. The content is measured with the
     * display size as the upper bound, and the window takes that size, so call this after
     * setContentLayout.
     */
    public void measurePopup() {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        View v = popupWindow.getContentView();
        v.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));

        popupWindow.setWidth(v.getMeasuredWidth());
        popupWindow.setHeight(v.getMeasuredHeight());
    }

    /**
     * The DragHelper is built once, for the anchor field and the popup. Each call attaches its
     * touch listener to the view passed in, whose name shadows the field.
     */
    public void showPopupFor(View anchor) {
        if (positioner == null) {
            positioner = new DragHelper(this.anchor, popupWindow);
        }
        positioner.attachTouchListener(anchor);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setContentLayout(int res) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(res, null);
        popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(null);
    }

    /**
     * Offsets are relative to the anchor's top-left corner on screen. With the anchor at (0, 100)
     * and an offset of (20, 30), the popup shows at (20, 130).
     */
    public void showAtOffset(int xInAnchor, int yInAnchor) {
        int coords[] = new int[2];
        anchor.getLocationOnScreen(coords);
        int x = coords[0] + xInAnchor;
        int y = coords[1] + yInAnchor;
        popupX = x;
        popupY = y;

        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * x is clamped to the range from 0 to anchor width minus popup width. With an anchor 1000 wide
     * and a popup 300 wide, x 800 becomes 700 and -20 becomes 0, and a popup wider than its anchor
     * ends up at 0. y is not clamped, and the -1 arguments keep the current size.
     */
    public void updatePosition(int x, int y) {
        // keep the popup inside the anchor's width
        if (x > anchor.getWidth() - popupWindow.getWidth()) {
            x = anchor.getWidth() - popupWindow.getWidth();
        }
        int xpos = (x < 0) ? 0 : x;
        popupX = xpos;
        popupY = y;
        popupWindow.update(xpos, y, -1, -1, true);
    }
}
