package com.vmware.view.client.android.screen;

import android.content.Context;

/**
 * The gesture detector of the full-screen touchpad (FullTouchPadView): scrolls, flings, taps,
 * long presses and scaling, told to a GestureListener. Only declared so far: it comes in with
 * FullTouchPadView, so the file stays out of the build until then.
 */
public class TouchGestureDetector {

    /**
     * Receives the detected gestures; FullTouchPadView's listener overrides the ones it uses.
     */
    public static class GestureListener {
    }

    public TouchGestureDetector(Context context, GestureListener listener) {
    }
}
