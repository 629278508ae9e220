/*
 * Watches the activity's window layout through Jetpack WindowManager and turns each update into
 * FoldCallback calls. A half-opened fold with a horizontal hinge is reported through onHinge with
 * its bounds; any other state is reported through onFlat. startListening must be called before
 * updates arrive, and stopListening ends them with the same listener object.
 */
package com.vmware.view.client.android.screen;

import android.graphics.Rect;

import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.VMwareViewPcoipActivity;

public class FoldingHelper {

    private VMwareViewPcoipActivity activity;
    private FoldCallback callback;
    private WindowInfoTrackerCallbackAdapter adapter;
    private final LayoutInfoListener layoutListener = new LayoutInfoListener();


    public FoldingHelper(VMwareViewPcoipActivity activity, FoldCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // The callback adapter lets Java code receive window layout updates through a listener.
        adapter = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
    }


    /**
     * A null feature or any state other than half-opened gives false.
     */
    private boolean isHalfOpenHorizontal(FoldingFeature feature) {
        if (feature != null && feature.getState() == FoldingFeature.State.HALF_OPENED) {
            return feature.getOrientation() == FoldingFeature.Orientation.HORIZONTAL;
        }
        return false;
    }

    public void startListening() {
        // Runnable::run as the executor delivers each update on the thread that produces it, with
        // no hand-off to another thread.
        adapter.addWindowLayoutInfoListener(activity, Runnable::run, layoutListener);
    }

    public void stopListening() {
        adapter.removeWindowLayoutInfoListener(layoutListener);
    }


    class LayoutInfoListener implements androidx.core.util.Consumer<WindowLayoutInfo> {

        @Override
        public void accept(WindowLayoutInfo newLayoutInfo) {
            Logger.debug("FlexHelper", "onLayoutInfo, " + newLayoutInfo.toString());
            // Called once per folding feature. A layout with no folding feature counts as flat,
            // so onFlat() is sent then.
            boolean foundFold = false;
            for (DisplayFeature feature : newLayoutInfo.getDisplayFeatures()) {
                // Features that are not folds are skipped and do not count as a fold.
                if (!(feature instanceof FoldingFeature)) {
                    continue;
                }
                foundFold = true;
                if (isHalfOpenHorizontal((FoldingFeature) feature)) {
                    if (callback != null) {
                        callback.onHinge(feature.getBounds());
                    }
                } else if (callback != null) {
                    callback.onFlat();
                }
            }
            if (!foundFold && callback != null) {
                callback.onFlat();
            }
        }
    }

    interface FoldCallback {
        void onHinge(Rect hingeBounds);

        void onFlat();
    }


}
