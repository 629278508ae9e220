/*
 * Decodes compressed video frames onto this view's own surface with a MediaCodec decoder. The
 * decoder is made on the first frame after the surface exists and dropped when the surface goes or
 * reset is called. decodeFrame, reset, stop and surfaceDestroyed share the object's lock, so the
 * decoder is never torn down in the middle of a frame. Callers wait for a surface with
 * awaitSurface.
 */
package com.vmware.view.client.android.screen;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vmware.view.client.android.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * The surface that shows the session's video stream (DesktopView makes one per codec type): the
 * encoded frames it is handed are decoded by a MediaCodec decoder straight onto this surface.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "VideoSurfaceView";

    private final String mimeType;
    /**
     * Renewed by surfaceDestroyed, so awaitSurface blocks again until the next surfaceCreated.
     */
    private CountDownLatch surfaceReady = new CountDownLatch(1);
    private MediaCodec decoder;
    private boolean monitorSelected;
    private float scaleOverride = 1.0f;
    private long presentationTimeUs;

    public VideoSurfaceView(Context context, String mimeType) {
        super(context);
        this.mimeType = mimeType;
        getHolder().addCallback(this);
    }

    /** On a selected monitor the frame is shown at the monitor's own scale. */
    public void setScaleOverride(boolean monitorSelected, float scale) {
        this.monitorSelected = monitorSelected;
        this.scaleOverride = scale;
        // A scale of zero or less, or no selected monitor, leaves the view at scale 1.
        if (monitorSelected && scale > 0) {
            setScaleX(scale);
            setScaleY(scale);
        } else {
            setScaleX(1.0f);
            setScaleY(1.0f);
        }
    }

    /** Blocks until the surface exists. */
    public void awaitSurface() throws InterruptedException {
        surfaceReady.await();
    }

    /**
     * Queues one encoded frame; delta is its time after the previous frame in milliseconds.
     */
    public synchronized void decodeFrame(ByteBuffer frame, int offset, int size, int delta) {
        // With no valid surface the frame is dropped, and the next frame tries to start the
        // decoder again.
        if (decoder == null && !startDecoder()) {
            return;
        }
        // Milliseconds to microseconds: deltas of 33 and 34 put the second frame at 67,000 µs.
        presentationTimeUs += delta * 1000L;
        // Waits up to 10 ms for an input buffer; if none frees up the frame is lost, though its
        // time is still counted.
        int index = decoder.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = decoder.getInputBuffer(index);
            // A duplicate with its own position and limit copies just offset to offset+size
            // without moving the caller's buffer.
            ByteBuffer src = frame.duplicate();
            src.position(offset);
            src.limit(offset + size);
            input.clear();
            input.put(src);
            decoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Drains every ready output without waiting; true renders each one to the surface.
        int out = decoder.dequeueOutputBuffer(info, 0);
        while (out >= 0) {
            decoder.releaseOutputBuffer(out, true);
            out = decoder.dequeueOutputBuffer(info, 0);
        }
    }

    /** Drops the decoder; the next frame starts a new one. */
    public synchronized void reset() {
        stop();
        presentationTimeUs = 0;
    }

    public synchronized void stop() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (IllegalStateException e) {
                Logger.debug(TAG, "decoder already stopped");
            }
            decoder.release();
            decoder = null;
        }
    }

    private boolean startDecoder() {
        if (!getHolder().getSurface().isValid()) {
            return false;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, getWidth(), getHeight());
            decoder = MediaCodec.createDecoderByType(mimeType);
            decoder.configure(format, getHolder().getSurface(), null, 0);
            decoder.start();
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "cannot start the " + mimeType + " decoder", e);
            // The decoder may exist here if configure or start threw after it was made.
            if (decoder != null) {
                decoder.release();
            }
            decoder = null;
            return false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady.countDown();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        stop();
        surfaceReady = new CountDownLatch(1);
    }
}
