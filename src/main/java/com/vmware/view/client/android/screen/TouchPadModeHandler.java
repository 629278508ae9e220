package com.vmware.view.client.android.screen;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the fade of TouchPadModeView: message 1001 redraws the view, and while the view's alpha is
 * above zero the next redraw follows 20 ms later.
 */
class TouchPadModeHandler extends Handler {
    private final TouchPadModeView view;

    TouchPadModeHandler(TouchPadModeView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1001) {
            view.invalidate();
            if (view.alpha > 0) {
                sendMessageDelayed(obtainMessage(1001), 20);
            }
        }
    }
}
