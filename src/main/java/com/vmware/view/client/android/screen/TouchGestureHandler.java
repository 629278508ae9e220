package com.vmware.view.client.android.screen;

/**
 * The gesture handling of DesktopView. Only declared so far: it comes in with DesktopView, so the
 * file stays out of the build until then.
 */
public class TouchGestureHandler {

    /**
     * A listener that ignores every gesture; DesktopView's listeners override the ones they use.
     */
    public static class NoOpGestureListener {
    }
}
