/*
 * A ScrollView that never intercepts touch events, so every touch goes on to its child views
 * instead of being taken to scroll.
 */
package com.vmware.view.client.android.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DesktopScrollView extends ScrollView {

	public DesktopScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
