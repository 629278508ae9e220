/*
 * Holds a focusable view that turns Android pointer capture on and off and routes the captured
 * mouse events to a DesktopView. acquireCapture and releaseCapture change capture only where the
 * platform supports it, and the capturePointer flag makes repeated calls do nothing.
 * resetCapturePointerListener installs a listener on whichever view has focus. Every event that
 * listener receives passes through handleCapturedPointerEvent to the DesktopView given in
 * setDesktopView, so that view must be set before capture starts.
 */
package com.vmware.view.client.android.presentation;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.util.Utility;

public class PresentationMouseHandleView extends View {
    private static String TAG = "PresentationMouseHandleView";
    public float scale = 1;
    private boolean capturePointer = false;
    private DesktopView desktopView;

    public PresentationMouseHandleView(Context context, AttributeSet attrs){
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Down, move, cancel, outside and up actions go to the desktop's pointer path. Every other
     * action, such as scroll or hover, goes to its generic motion handler. Returning true marks
     * each captured event as consumed.
     */
    public boolean handleCapturedPointerEvent (View view, MotionEvent event){
        int eventAction = event.getActionMasked();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                this.desktopView.onPointerEvent(event);
                break;
            default:
                this.desktopView.onGenericMotionEvent(event);
                break;
        }
        return true;
    }

    public void releaseCapture(){
        // The flag keeps a release from running when no capture was requested through this view.
        if (Utility.supportsPointerCapture() && capturePointer){
            releasePointerCapture();
            capturePointer = false;
        }
    }

    public void acquireCapture(){
        if (Utility.supportsPointerCapture() && !capturePointer) {
            requestPointerCapture();
            capturePointer = true;
        }
    }

    /**
     * Captured events are sent to the focused view, so the listener goes on the activity's current
     * focus. If nothing has focus, this view requests it first, which its constructor allows. The
     * context must be an Activity for the casts to work.
     */
    public void resetCapturePointerListener (){
        if(Utility.supportsPointerCapture() && capturePointer) {
            View focused = ((Activity) getContext()).getCurrentFocus();
            if(focused == null){
                requestFocus();
                focused = ((Activity) getContext()).getCurrentFocus();
            }
            final View focusedView = focused;
            Logger.debug(TAG, "resetCapturePointerListener, focused " + focusedView);
            if(focusedView != null) {
                focusedView.setOnCapturedPointerListener(new View.OnCapturedPointerListener() {
                    @Override
                    public boolean onCapturedPointer(View view, MotionEvent event) {
                        return handleCapturedPointerEvent(view, event);
                    }
                });
            }
        }
    }

    /**
     * Links both ways so the desktop view can reach this handle.
     */
    public void setDesktopView(DesktopView desktopView){
        this.desktopView = desktopView;
        this.desktopView.setPresentationHandle(this);
    }
}
