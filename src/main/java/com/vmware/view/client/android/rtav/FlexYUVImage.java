package com.vmware.view.client.android.rtav;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * A YUV image handed to the native encoder: its planes, size, format, timestamp and crop
 * rectangle, as android.media.Image gives them.
 */
public abstract class FlexYUVImage implements AutoCloseable {
    private Rect cropRect;

    /** One plane of the image. */
    public abstract static class Plane {
        public abstract int getRowStride();

        public abstract int getPixelStride();

        public abstract ByteBuffer getBuffer();
    }

    public abstract int getFormat();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract long getTimestamp();

    public abstract Plane[] getPlanes();

    @Override
    public abstract void close();

    /** The whole image when no crop rectangle was set. */
    public Rect getCropRect() {
        return cropRect != null ? new Rect(cropRect) : new Rect(0, 0, getWidth(), getHeight());
    }

    public void setCropRect(Rect rect) {
        cropRect = rect != null ? new Rect(rect) : null;
    }
}
