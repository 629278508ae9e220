package com.vmware.view.client.android.screen;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface that shows the session's video stream (DesktopView makes one per codec type). Only
 * declared so far: it comes in with DesktopView, so the file stays out of the build until then.
 */
public class VideoSurfaceView extends SurfaceView {

    public VideoSurfaceView(Context context, String mimeType) {
        super(context);
    }
}
