/*
 * Repeats a command while a view stays pressed. onLongClick calls onRepeat at once with count 1,
 * then reposts itself every long-press timeout from KeyboardManager until the view is no longer
 * pressed.
 */
package com.vmware.view.client.android.keyboard;

import android.os.Handler;
import android.view.View;

/**
 * Controller for managing long-press repeat events
 */
public abstract class LongPressRepeater implements View.OnLongClickListener {
    private int repeatCount = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();
    private View pressedView;

    public abstract void onRepeat(View v, int count);
    private void resetCount() {
        repeatCount = 0;
    }

    private Runnable repeatRunnable = new Runnable() {
        public void run() {
            onRepeat(pressedView, ++repeatCount);
            if (pressedView.isPressed()) {
                handler.postDelayed(this, KeyboardManager.getLongPressTimeout());
            }
        }
    };

    public boolean onLongClick(View v) {
        resetCount();
        // Cancels any repeat still scheduled, so the count restarts from 1 for the new view.
        handler.removeCallbacks(repeatRunnable);
        pressedView = v;

        repeatRunnable.run();

        return true;
    }
}
