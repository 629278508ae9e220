package com.google.android.chromeos.widget;

/**
 * Stand-in for the Chrome OS library's popup window extension (main compile path and tests only).
 * It wraps an Android popup window and keeps the clipping flag that Chrome OS would apply.
 */
public class PopupWindow {
    private final android.widget.PopupWindow window;
    private boolean clippingToTaskDisabled;

    public PopupWindow(int version, android.widget.PopupWindow window) {
        this.window = window;
    }

    /** Returns 0 on success, as the library does. */
    public int setClippingToTaskDisabled(boolean disabled) {
        clippingToTaskDisabled = disabled;
        window.setClippingEnabled(!disabled);
        return 0;
    }
}
