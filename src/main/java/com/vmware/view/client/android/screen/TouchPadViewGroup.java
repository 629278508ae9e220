/*
 * LinearLayout that holds a TouchPadButtonState given through setButtonState and leaves touch
 * interception to LinearLayout's default, so events reach its child views as usual.
 */
package com.vmware.view.client.android.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchPadViewGroup extends LinearLayout {

    private TouchPadButtonState buttonState;

    public TouchPadViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonState(TouchPadButtonState state) {
        this.buttonState = state;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
