/*
 * A linear layout that records user activity whenever touch events pass through it toward its
 * children.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.vmware.view.client.android.cdk.Util;

public class SideBarLayout extends LinearLayout {

    public SideBarLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Updates the last-activity timestamp, then returns super.onTouchEvent's result as the
     * decision whether to take the gesture from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Util.updateLastUserActivityTimestampInSeconds();
        return super.onTouchEvent(event);
    }

}
