/*
 * Captures frames from a device camera through the android.hardware.Camera API and hands them to
 * native code. reconfigureCapture starts two threads, picks a camera by facing, opens it on the
 * preview thread, and reads its sizes and format. startPreview then sets frame rate, format and
 * size and streams into an offscreen texture. Each frame lands in captureBuffer; the preview
 * callback posts message 1001, and the processing thread passes the buffer to native code and
 * returns it to the camera. Failures go through stopCaptureThreads, which resets cameraState and
 * releases the camera.
 */
package com.vmware.view.client.android.rtav;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;

import java.util.List;

/**
 * This class does the remoted camera capture.
 */
public class CameraPreview extends RtavCamera {
    /**
     * Set on the preview thread in openCameraBlocking and null whenever no camera is held.
     */
    private Camera camera2 = null;
    /**
     * The only buffer given to the camera. While the processing thread holds it, the camera has no
     * free buffer and drops frames instead of overwriting it.
     */
    private byte[] captureBuffer;
    private SurfaceTexture previewTexture;


    private CameraPreview(Context context) {
        super(context);

        // The previewTexture is only the target passed to setPreviewTexture of the
        // camera object; it is never displayed.
        previewTexture = new SurfaceTexture(1);
    }

    /*
     * This method is used to convert the camera facing to string, which is compared
     * with the chosen camera facing.
     */
    private String getFacingName(int facing) {
        // Unknown facings map to null, which never equals cameraFacing, so such a camera can only
        // be picked as camera 0.
        switch (facing){
        case Camera.CameraInfo.CAMERA_FACING_BACK:
            return "back";
        case Camera.CameraInfo.CAMERA_FACING_FRONT:
            return "front";
        default:
            return null;
        }
    }

    /*
     * Get the camera instance, creating it on first use.
     */
    public static RtavCamera createInstance(Context context){
        // The first call fixes the context; later calls return the same object and ignore their
        // argument.
        if( null == instance ) {
            instance = new CameraPreview(context);
        }
        return instance;
    }

    /*
     * Start the capture threads.
     */
    @Override
    protected void startThread(String threadName) {
        if ("ImgProcessThread".equals(threadName)) {
            super.startThread("ImgProcessThread");
            // Bound to processThread's looper after the base class starts that thread, so message
            // 1001 is handled on the processing thread.
            processHandler = new Handler(processThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1001: {
                        Native.getInstance().nativeSetPixelsFromImg(
                            captureBuffer, cameraId, rotation);
                        // Giving the buffer back only after the native call lets the camera fill
                        // it again without racing that call.
                        camera2.addCallbackBuffer(captureBuffer);
                        break;
                    }
                    default:
                        break;
                    }
                }
            };
        } else if ("ImgPreviewThread".equals(threadName)) {
            // getLooper waits until the new thread's looper exists, so previewHandler can be used
            // at once.
            previewThread = new CameraOpenThread(
                    "ImgPreviewThread",
                    Process.THREAD_PRIORITY_DISPLAY);
            previewThread.start();
            previewHandler = new Handler(previewThread.getLooper());
        }
    }

    /*
     * Stop the capture threads and release the camera.
     */
    @Override
    synchronized public void stopCaptureThreads() {
        // The state is reset first, so reconfigureCapture can open the camera again after any
        // failure.
        cameraState = RtavCamera.CameraState.CameraNotAcquire;
        stopPreviewThreads();

        if (camera2 != null) {
            camera2.release();
            camera2 = null;
        }
    }

    /*
     * Stop the preview threads.
     */
    protected void stopPreviewThreads() {
        // The frame callback is cleared and the preview stopped before the threads and the buffer
        // go away, so no new frame reaches them afterwards.
        if (camera2 != null) {
            camera2.setPreviewCallback(null);
            camera2.stopPreview();
        }
        stopThread("ImgProcessThread");
        stopThread("ImgPreviewThread");
        freeVideoBuffer();
    }


    /*
     * Configure the camera parameters and start the camera preview.
     */
    protected void startPreview() {
        chooseCaptureSize();

        // A failed allocation stops everything before any camera parameter is changed.
        if (!initVideoBuffer()) {
            Logger.error("CameraPreview", "Capture buffer is not initialized.");
            stopCaptureThreads();
            return;
        }

        Camera.Parameters params = camera2.getParameters();

        List<int[]> supportedRanges = params.getSupportedPreviewFpsRange();
        // The last listed range is the fallback, and the first range holding frameRate in
        // thousandths wins. With frameRate 30 the target is 30000, so [15000, 30000] qualifies and
        // ends the search.
        int[] selectedRange = supportedRanges.get(supportedRanges.size() - 1);
        for (int[] range : supportedRanges) {
            if (range[0] <= (frameRate * 1000)
                    && (frameRate * 1000) <= range[1]) {
                selectedRange = range;
                break;
            }
        }

        params.setPreviewFpsRange(selectedRange[0], selectedRange[1]);
        // cameraId holds the YV12 or NV21 format chosen in reconfigureCapture.
        params.setPreviewFormat(cameraId);
        params.setPreviewSize(captureWidth, captureHeight);
        camera2.setParameters(params);

        ((CameraOpenThread)previewThread).setFrameCallback();
        // The frame callback and its buffer are installed before the preview starts. The state
        // becomes CameraAcquired only once startPreview returns without an exception.
        if (camera2 != null && previewTexture != null) {
            try {
                camera2.setPreviewTexture(previewTexture);
                camera2.startPreview();
                cameraState = RtavCamera.CameraState.CameraAcquired;
                showToast(R.string.camera_opened_prompt);
            } catch (Exception e) {
                Logger.errorWithThrowable("CameraPreview", "Error starting camera preview: ", e);
                stopCaptureThreads();
            }
        } else {
            Logger.error("CameraPreview", "Error in camera device: " + currentFacing);
            stopCaptureThreads();
        }
    }

    @Override
    protected void freeVideoBuffer() {
        captureBuffer = null;
    }

    @Override
    protected boolean initVideoBuffer() {
        // captureBuffer is allocated with captureBufferSize only when the base class reports
        // success.
        boolean res = super.initVideoBuffer();
        if (res) {
            captureBuffer = new byte[captureBufferSize];
        }
        return res;
    }

    /* RtavCamera.acquireCamera: only reminds the user when the desktop video is still going on. */
    @Override
    public void acquireCamera() {
        if (desktopVideoState == DesktopVideoState.DesktopVideoInOnGoing) {
            showToast(R.string.camera_still_on_prompt);
        }
    }

    /* RtavCamera.releaseCamera, no-op in this class. */
    @Override
    public void releaseCamera() {}

    /*
     * Open the camera if it is not opened yet, collect its supported sizes and format and start the preview.
     */
    @Override
    synchronized public void reconfigureCapture() {
        // Only the CameraNotAcquire state goes on, so a call made while acquiring or acquired does
        // nothing.
        if (cameraState != RtavCamera.CameraState.CameraNotAcquire) {
            Logger.debug("CameraPreview", "Camera is already opened.");
            return;
        }
        cameraState = RtavCamera.CameraState.CameraAcquiring;
        startThread("ImgProcessThread");
        startThread("ImgPreviewThread");

        // facings is rebuilt on each call with one entry per camera, null for an unknown facing.
        facings.clear();
        int numCameras = Camera.getNumberOfCameras();
        // Iterate through cameras to find desired face.
        for (int i = 0; i < numCameras; ++i) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            String cameraFacingName = getFacingName(info.facing);
            facings.add(cameraFacingName);
            // Camera 0 is the default, and any later camera with the wanted facing replaces it, so
            // the last match wins. With cameras back and front and cameraFacing "front", camera 0
            // is picked first and then camera 1.
            if (i == 0 || (cameraFacing.equals(cameraFacingName))) {
                this.cameraName = Integer.toString(i);
                currentFacing = cameraFacingName;
                setSensorOrientation(info.orientation);
            }
        }

        // Blocks until the open task on the preview thread has run.
        if( ((CameraOpenThread)previewThread).openCameraBlocking() == false) {
            stopCaptureThreads();
            return;
        }

        Camera.Parameters params = camera2.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        supportedSizes.clear();
        for (Camera.Size size : sizes) {
            Pair<Integer, Integer> item = new Pair<Integer, Integer>(size.width, size.height);
            supportedSizes.add(item);
        }

        // YV12 is preferred and NV21 is taken otherwise. The value goes to setPreviewFormat and to
        // native code with each frame.
        List<Integer> formats = params.getSupportedPreviewFormats();
        if (formats.contains(ImageFormat.YV12)) {
            cameraId = ImageFormat.YV12;
        } else {
            cameraId = ImageFormat.NV21;
        }

        startPreview();
    }

    /*
     * This class extends HandlerThread to serve as the thread the camera is opened on.
     * It also installs the preview frame callback.
     */
    private class CameraOpenThread extends HandlerThread {
        /**
         * lock guards cameraOpened and openTried between the preview thread and the waiting
         * caller.
         */
        private Object lock =new Object();
        private  boolean cameraOpened = false;
        private boolean openTried;

        public CameraOpenThread(String name, int priority) {
            super(name, priority);
        }

        public boolean openCameraBlocking() {
           openTried = false;
           // The camera is opened on the preview thread, so the Camera API delivers its callbacks,
           // including onPreviewFrame, on that thread's looper.
           previewHandler.post(new Runnable() {
               @Override
               public void run() {
                   synchronized(lock) {
                       try{
                           camera2 = Camera.open(Integer.parseInt(cameraName));
                           cameraOpened = true;
                       } catch (RuntimeException ex) {
                           Logger.errorWithThrowable("CameraPreview", "Failed to open the camera", ex);
                           cameraOpened = false;
                       } finally{
                           // Set in finally so the waiter wakes whether the open succeeded or
                           // threw.
                           openTried = true;
                           lock.notify();
                       }
                   }
               }
           });

            try {

                synchronized (lock) {
                    // The open task may already have run and notified before this wait starts.
                    while (!openTried) {
                        // The loop also absorbs spurious wakeups, waiting again until openTried is
                        // set.
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Logger.errorWithThrowable("CameraPreview", "Waiting for camera is interrupted.", e);
            }

            return  cameraOpened;
        }

        public void setFrameCallback()
        {
            // Queues the single buffer. With setPreviewCallbackWithBuffer a frame is delivered
            // only when a queued buffer is free.
            camera2.addCallbackBuffer(captureBuffer);
            camera2.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, final Camera camera) {
                    // A frame goes on only when native code reports the last one read and no 1001
                    // message is pending. Otherwise the buffer is handed straight back and the
                    // frame is dropped.
                    if (data != null && Native.getInstance().nativeIsVideoBufferRead() && !processHandler.hasMessages(1001)) {
                        Message msg = processHandler.obtainMessage(1001);
                        processHandler.sendMessage(msg);
                    } else {
                        camera2.addCallbackBuffer(captureBuffer);
                    }
                }
            });
        }
    }
}
