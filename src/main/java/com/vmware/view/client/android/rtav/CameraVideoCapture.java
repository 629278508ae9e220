/*
 * Captures frames from a device camera through the camera2 API and hands them to native code,
 * either as raw YUV planes or, for H.264, as output of a MediaCodec encoder, depending on
 * pixelFormat. Open and close requests are posted to a preview thread, which opens the device and
 * the capture session and also receives the ImageReader callbacks. Each image is passed to a
 * process thread that counts it, may drop it to approach the target rate, and then either copies
 * its planes to native code or fills an encoder input buffer. An encoder thread drains encoded
 * output once native code has read the previous buffer. closeCamera sets the state to
 * CameraNotAcquire before anything else, so late callbacks and retry loops close or stop instead
 * of continuing.
 */
package com.vmware.view.client.android.rtav;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class CameraVideoCapture extends RtavCamera {
    private static final String TAG = "VideoCapture";

    /**
     * MSG_CHECK_READ is used on both the process and the encoder handler, and each of those
     * handlers acts only on it; the open and close codes are handled by the preview handler.
     */
    private static final int MSG_CHECK_READ = 1001;
    private static final int MSG_OPEN_CAMERA = 2001;
    private static final int MSG_CLOSE_CAMERA = 2002;

    /**
     * Adapts an android.media.Image to FlexYUVImage so that native code can read a camera frame
     * and write an encoder input image through one interface; plane wrappers are built once at
     * construction and the crop rectangle is copied from the image.
     */
    private static class FlexImageWrapper extends FlexYUVImage {
        /**
         * Forwards each buffer and stride query straight to the wrapped Image.Plane.
         */
        private static class PlaneWrapper extends FlexYUVImage.Plane {
            private final Image.Plane plane;

            PlaneWrapper(Image.Plane plane) {
                this.plane = plane;
            }

            @Override
            public ByteBuffer getBuffer() {
                return plane.getBuffer();
            }

            @Override
            public int getPixelStride() {
                return plane.getPixelStride();
            }

            @Override
            public int getRowStride() {
                return plane.getRowStride();
            }
        } // class PlaneWrapper

        private final Image image;
        private final FlexYUVImage.Plane[] planes;

        public static FlexImageWrapper wrap(Image image) {
            return new FlexImageWrapper(image);
        }

        private FlexImageWrapper(Image image) {
            this.image = image;
            Image.Plane[] oldPlanes = image.getPlanes();
            planes = new FlexYUVImage.Plane[oldPlanes.length];
            for (int i = 0; i < oldPlanes.length; i++) {
                planes[i] = new PlaneWrapper(oldPlanes[i]);
            }
            setCropRect(image.getCropRect());
        }

        /**
         * Closing the wrapper closes the underlying Image, which returns it to its ImageReader or
         * codec.
         */
        @Override
        public void close() {
            image.close();
        }

        @Override
        public int getFormat() {
            return image.getFormat();
        }

        @Override
        public int getHeight() {
            return image.getHeight();
        }

        @Override
        public FlexYUVImage.Plane[] getPlanes() {
            return planes;
        }

        @Override
        public long getTimestamp() {
            return image.getTimestamp();
        }

        @Override
        public int getWidth() {
            return image.getWidth();
        }
    } // class FlexImageWrapper

    /**
     * Frame-rate bookkeeping, updated on the process thread and reset by openCamera; being static,
     * it is one set for the class. A baseTimestamp of zero means no frame has been seen since the
     * last reset.
     */
    private static long currentTimestamp = 0;
    private static long baseTimestamp = 0;
    private static long frameCount = 0;
    private static long frameCountAtAdjust = 0;
    /**
     * dropKeepNumerator is the length of the drop cycle and dropKeepDenominator is how many frames
     * at the start of each cycle are kept; equal values mean every frame is kept.
     */
    private static int dropKeepNumerator;
    private static int dropKeepDenominator;
    private static int targetFrameRate;

    private static class FrameDropper {
        /**
         * Measures the rate since the last adjustment as whole frames divided by whole seconds,
         * then picks a keep pattern. The caller runs this only once toSeconds of the elapsed time
         * exceeds 1, so the divisor is at least 2 and never zero. Example: 61 frames over 2.4 s
         * give 61 / 2 = 30 fps; with a target of 15 the ratio is 0.5, which selects keep 1 of
         * every 2.
         */
        public static void adjustFrameRate() {
            long currentFrameRate =
                (frameCount - frameCountAtAdjust) / TimeUnit.NANOSECONDS.toSeconds(
                    currentTimestamp - baseTimestamp);
            if (currentFrameRate <= targetFrameRate) {
                // no frame needs to be dropped
                dropKeepNumerator = 1;
                dropKeepDenominator = 1;
                return ;
            }
            // round the ratio of target to current frame rate up to
            // 1/4(0.25), 5/12(0.416), 7/12(0.583), 3/4(0.75), 11/12(0.916)
            float ratio = (float)targetFrameRate / currentFrameRate;
            if (ratio <= 0.25) {
                // keep 1, drop 5 out of 6 frames
                dropKeepNumerator = 6;
                dropKeepDenominator = 1;
            } else if (ratio <= 0.416) {
                // keep 1, drop 2 out of 3 frames
                dropKeepNumerator = 3;
                dropKeepDenominator = 1;
            } else if (ratio <= 0.583) {
                // keep 1, drop 1 out of 2 frames
                dropKeepNumerator = 2;
                dropKeepDenominator = 1;
            } else if (ratio <= 0.75) {
                // keep 2, drop 1 out of 3 frames
                dropKeepNumerator = 3;
                dropKeepDenominator = 2;
            } else if (ratio <= 0.916) {
                // keep 5, drop 1 out of 6 frames
                dropKeepNumerator = 6;
                dropKeepDenominator = 5;
            } else {
                // keep each frame - no frame will be dropped
                dropKeepNumerator = 1;
                dropKeepDenominator = 1;
            }
            return ;
        }

        /**
         * Keeps the first dropKeepDenominator frames of every cycle of dropKeepNumerator frames,
         * counted from zero. Example with 3 and 2: frames 0 and 1 are kept because 0 % 3 and 1 % 3
         * are below 2, frame 2 is dropped, and frame 3 starts the next cycle. frameCount is not
         * reset when the pattern changes, so the cycle position carries over.
         */
        public static boolean shouldDropFrame() {
            if (dropKeepNumerator == dropKeepDenominator) {
                // no frame will be dropped
                return false;
            }
            // frameCount start with 1, so deduct the value by 1
            long currentFrameCount = frameCount;
            currentFrameCount--;
            if ((currentFrameCount % dropKeepNumerator) < dropKeepDenominator) {
                return false;
            }
            Logger.debug(TAG, "Drop the frame: " + currentFrameCount);
            return true;
        }
    }

    /**
     * Camera and encoder objects owned by this instance; they are created in openCamera and the
     * device and session callbacks, and released in closeCamera.
     */
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private ImageReader imageReader;
    private MediaCodec mediaCodec;
    /**
     * Holds a copy of the codec config output so it can be placed in front of each key frame.
     */
    private ByteBuffer encodedFrameBuffer;
    /**
     * Reused per-frame arrays for the I420 path, sized by the plane count of the first frame
     * handled.
     */
    private ByteBuffer[] planeBuffers;
    private int[] planePixelStrides;
    private int[] planeRowStrides;

    /**
     * Device callbacks are delivered on previewHandler. On disconnect or error the device is
     * stored so that closeCamera has it to close.
     */
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            Logger.error(TAG, "Device's camera disconnected.");
            cameraDevice = camera;
            closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.error(TAG, "Device's camera works abnormal with error code "
                         + error);
            cameraDevice = camera;
            closeCamera();
        }

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // A close may have run while the device was opening; in that case the device just
            // delivered is closed instead of starting a session.
            if (cameraState == CameraState.CameraAcquiring) {
                openPreviewSession();
            } else {
                closeCamera();
            }
        }
    };

    private CameraCaptureSession.StateCallback sessionStateCallback
        = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Logger.error(TAG, "CameraCaptureSession configuration failed.");
            captureSession = session;
            closeCamera();
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            // cameraDevice is null or the state has changed when a close ran between
            // createCaptureSession and this callback, so the new session is closed rather than
            // started.
            if (cameraDevice == null || cameraState != CameraState.CameraAcquiring) {
                closeCamera();
                return ;
            }

            try {
                // Continuous video autofocus is set on the preview request; the repeating request
                // keeps streaming into the ImageReader surface until closePreviewSession stops it.
                captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                                          CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                          CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(),
                                                   null, previewHandler);
                // The state reaches CameraAcquired only here, after streaming has started.
                cameraState = CameraState.CameraAcquired;
                showToast(R.string.camera_opened_prompt);
            } catch (CameraAccessException e) {
                Logger.errorWithThrowable(TAG,
                    "CameraAccessException in CameraCaptureSession.onConfigured.", e);
                closeCamera();
            }
        }
    };

    /**
     * Private; instances come from createInstance. cameraId is given an image format constant, and
     * that value is used as the format for the output-size query, the ImageReader and the native
     * plane copy. The preview thread is started here so open and close messages can be posted at
     * any time afterwards.
     */
    private CameraVideoCapture(Context context) {
        super(context);
        cameraId = ImageFormat.YUV_420_888;
        startThread("ImgPreviewThread");
    }

    /**
     * Maps LENS_FACING values to the strings compared against cameraFacing; any other value gives
     * null.
     */
    private String facingName(int facing) {
        switch (facing) {
            case CameraCharacteristics.LENS_FACING_BACK:
                return "back";
            case CameraCharacteristics.LENS_FACING_FRONT:
                return "front";
            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                return "external";
            default:
                return null;
        }
    }

    /**
     * Returns the shared instance, creating it on the first call; the context of later calls is
     * not used.
     */
    public static RtavCamera createInstance(Context context) {
        if (null == instance) {
            instance = new CameraVideoCapture(context);
        }
        return instance;
    }

    private void openCamera() {
        // Runs on the preview thread. Any state other than CameraNotAcquire means an open is under
        // way or done, so the request is ignored.
        if (cameraState != CameraState.CameraNotAcquire) {
            Logger.debug(TAG, "Camera is already opened.");
            return ;
        }

        // A true result ends the attempt with the state still CameraNotAcquire, so a later open
        // request can try again.
        if (camera.requestCameraPermission(context)) {
            Logger.debug(TAG, "Need to require camera permission.");
            return;
        }

        // Set before any failure point; each failure path calls closeCamera, which returns the
        // state to CameraNotAcquire and releases whatever was created so far.
        cameraState = CameraState.CameraAcquiring;

        startThread("ImgProcessThread");

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraList;
        try {
            cameraList = cameraManager.getCameraIdList();
        } catch (CameraAccessException cae) {
            Logger.errorWithThrowable(TAG, "getCameraIdList.", cae);
            closeCamera();
            return ;
        }

        // facings collects every distinct facing seen. The first camera whose facing matches
        // cameraFacing and that reports output sizes for the format becomes cameraName, and its
        // sizes feed chooseCaptureSize.
        facings.clear();
        boolean found = false;
        for (int i = 0; i < cameraList.length; i++) {
            CameraCharacteristics characteristics;
            try {
                characteristics = cameraManager.getCameraCharacteristics(cameraList[i]);
            } catch (CameraAccessException cae) {
                Logger.errorWithThrowable(TAG, "getCameraCharacteristics.", cae);
                continue ;
            } catch (IllegalArgumentException iae) {
                Logger.errorWithThrowable(TAG, "getCameraCharacteristics.", iae);
                continue ;
            }
            String facing = facingName(characteristics.get(CameraCharacteristics.LENS_FACING));
            if (!facings.contains(facing)) {
                facings.add(facing);
            }
            // Orientation and currentFacing are set for each matching camera until one with sizes
            // is found, so a matching camera without sizes can be replaced by a later one.
            if (!found && cameraFacing.equals(facing)) {
                currentFacing = facing;
                Integer orientation = characteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
                setSensorOrientation(orientation);
                StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map.getOutputSizes(cameraId);
                if (sizes != null) {
                    supportedSizes.clear();
                    for (Size size: sizes) {
                        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(
                            size.getWidth(), size.getHeight());
                        supportedSizes.add(pair);
                    }
                    cameraName = cameraList[i];
                    found = true;
                }
            }
        }
        if (found) {
            chooseCaptureSize();
        } else {
            Logger.debug(TAG, "cannot find specified camera");
            closeCamera();
            return ;
        }

        if (!initVideoBuffer()) {
            // failed to init the capture buffer, need to give up
            Logger.error(TAG, "Capture buffer is not initialized.");
            closeCamera();
            return ;
        }

        try {
            // Asynchronous: deviceStateCallback is posted to previewHandler, the thread running
            // this method, so it cannot fire before the counters and encoder below are set up.
            cameraManager.openCamera(cameraName, deviceStateCallback, previewHandler);
        } catch (CameraAccessException cae) {
            Logger.errorWithThrowable(TAG, "openCamera.", cae);
            closeCamera();
            return ;
        } catch (SecurityException se) {
            Logger.errorWithThrowable(TAG, "openCamera.", se);
            closeCamera();
            return ;
        } catch (IllegalArgumentException iae) {
            Logger.errorWithThrowable(TAG, "openCamera.", iae);
            closeCamera();
            return ;
        }

        // Resets the drop bookkeeping for the new stream; 1 and 1 keep every frame until the first
        // adjustment.
        currentTimestamp = 0;
        baseTimestamp = 0;
        frameCount = 0;
        frameCountAtAdjust = 0;
        dropKeepNumerator = 1;
        dropKeepDenominator = 1;

        // init encoder for h264
        if (pixelFormat == PixelFormat.VI_H264) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                                                                 captureWidth, captureHeight);
            // A flexible YUV input lets the encoder expose each input buffer as an Image, which
            // the process thread fills through getInputImage.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.
                COLOR_FormatYUV420Flexible);
            // Bit rate is five times the pixel count, e.g. 640x480 gives 1,536,000 bits per
            // second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, captureWidth * captureHeight * 5);
            targetFrameRate = frameRate;
            format.setInteger(MediaFormat.KEY_FRAME_RATE, targetFrameRate);
            // One-second key frame interval; the encoder thread sends each key frame with the
            // codec config in front of it.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            try {
                mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (IOException ioe) {
                Logger.errorWithThrowable(TAG, "MediaCodec.createEncoderByType", ioe);
                closeCamera();
                return ;
            } catch (IllegalArgumentException iae) {
                Logger.errorWithThrowable(TAG, "MediaCodec.createEncoderByType", iae);
                closeCamera();
                return ;
            } catch (NullPointerException npe) {
                Logger.errorWithThrowable(TAG, "MediaCodec.createEncoderByType", npe);
                closeCamera();
                return ;
            }
            try {
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IllegalArgumentException iae) {
                Logger.errorWithThrowable(TAG, "mMediaCodec.configure", iae);
                closeCamera();
                return ;
            } catch (IllegalStateException ise) {
                Logger.errorWithThrowable(TAG, "mMediaCodec.configure", ise);
                closeCamera();
                return ;
            } catch (MediaCodec.CryptoException ce) {
                Logger.errorWithThrowable(TAG, "mMediaCodec.configure", ce);
                closeCamera();
                return ;
            }
            try {
                mediaCodec.start();
            } catch (IllegalStateException ise) {
                Logger.errorWithThrowable(TAG, "mMediaCodec.start", ise);
                closeCamera();
                return ;
            }
            // The encoder thread is started only after the codec is running, since its handler
            // reads from mediaCodec.
            startThread("ImgEncoderThread");
        }
    }

    private void closeCamera() {
        // Setting the state first makes pending device and session callbacks close what they
        // deliver, and lets the encoder thread stop retrying.
        cameraState = CameraState.CameraNotAcquire;
        closePreviewSession();
        // Each resource is checked for null, so this can be called from any failure point of
        // openCamera or from the callbacks.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            cameraManager = null;
        }
        stopThread("ImgProcessThread");
        if (imageReader != null) {
            // The reader is closed under its own lock, which the process thread holds while
            // handling an image, so closing waits for any frame still in use.
            synchronized (imageReader) {
                imageReader.close();
            }
            imageReader = null;
        }
        // clean encoder for h264
        if (pixelFormat == PixelFormat.VI_H264) {
            // The encoder thread is stopped before the codec it reads from is stopped and
            // released.
            stopThread("ImgEncoderThread");
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                    mediaCodec.release();
                } catch (IllegalStateException e) {
                    Logger.errorWithThrowable(TAG, "Release MediaCodec in stopAndClean", e);
                }
                mediaCodec = null;
                encodedFrameBuffer = null;
            }
        }
        freeVideoBuffer();
    }

    @Override
    protected void startThread(String threadName) {
        if ("ImgProcessThread".equals(threadName)) {
            super.startThread("ImgProcessThread");
            processHandler = new Handler(processThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Handles one camera image: count it, possibly drop it, then deliver it in the
                    // current pixel format. Every path closes the image so the reader, which holds
                    // up to 10, does not run out.
                    if (msg.what == MSG_CHECK_READ) {
                        try {
                            synchronized (imageReader) {
                                Image image = (Image) msg.obj;
                                // The count is incremented before the drop decision, so dropped
                                // frames still count toward both the measured rate and the keep
                                // cycle.
                                frameCount++;
                                currentTimestamp = image.getTimestamp();
                                if (0 == baseTimestamp) {
                                    baseTimestamp = currentTimestamp;
                                }
                                // re-evaluate the drop rate once more than a second has passed
                                if (TimeUnit.NANOSECONDS.toSeconds(
                                    currentTimestamp - baseTimestamp) > 1) {
                                    FrameDropper.adjustFrameRate();
                                    frameCountAtAdjust = frameCount;
                                    baseTimestamp = currentTimestamp;
                                }
                                if (FrameDropper.shouldDropFrame()) {
                                    image.close();
                                    return;
                                }

                                if (pixelFormat == PixelFormat.VI_I420) {
                                    // for readyToRead, there is race condition here,
                                    // but it can be handled since the image is just
                                    // dropped, otherwise, it means the image is required
                                    // by the client.
                                    if (!Native.getInstance().nativeIsVideoBufferRead()) {
                                        image.close();
                                        return ;
                                    }
                                    // Buffers and strides go to native code as parallel arrays;
                                    // the first three planes are passed as buffers, matching the
                                    // three planes of YUV_420_888.
                                    Image.Plane[] planes = image.getPlanes();
                                    int length = planes.length;
                                    if (planeBuffers == null) {
                                        planeBuffers = new ByteBuffer[length];
                                        planePixelStrides = new int[length];
                                        planeRowStrides = new int[length];
                                    }
                                    for (int index = 0; index < length; index++) {
                                        planeBuffers[index] = planes[index].getBuffer();
                                        planePixelStrides[index] = planes[index].getPixelStride();
                                        planeRowStrides[index] = planes[index].getRowStride();
                                    }
                                    Native.getInstance().nativeSetPixelsFromPlanes(planeBuffers[0],
                                                                  planeBuffers[1], planeBuffers[2],
                                                                  cameraId,
                                                                  rotation,
                                                                  planePixelStrides,
                                                                  planeRowStrides);
                                } else if (pixelFormat == PixelFormat.VI_H264) {
                                    int inputBufferIndex;
                                    try {
                                        // Waits up to 10 ms, as the timeout is in microseconds,
                                        // for a free encoder input buffer.
                                        inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
                                    } catch (IllegalStateException ise) {
                                        Logger.errorWithThrowable(TAG, "dequeueInputBuffer failed",
                                                                  ise);
                                        image.close();
                                        return ;
                                    }
                                    if (inputBufferIndex < 0) {
                                        Logger.error(TAG, "dequeueInputBuffer failed");
                                        image.close();
                                        // trigger encoderHandler to continue the encoding,
                                        // otherwise, the encoding will be stopped.
                                        encoderHandler.removeMessages(MSG_CHECK_READ);
                                        Message retryMsg
                                            = encoderHandler.obtainMessage(MSG_CHECK_READ);
                                        Logger.debug(TAG, "Trigger for reading. "
                                                     + encoderHandler.sendMessage(retryMsg));
                                        return ;
                                    }

                                    // there is race condition, but can be handled
                                    // the mediaCodec will be changed only when
                                    // encoderThread stops, while encoderThread will
                                    // only stop when cameraState becomes closed.
                                    ByteBuffer inputBuffer
                                        = mediaCodec.getInputBuffer(inputBufferIndex);
                                    // The whole buffer capacity is queued as the frame size,
                                    // because native code fills the encoder's input image
                                    // directly.
                                    int inputBufferSize = inputBuffer.capacity();
                                    Image encoderInputImage
                                        = mediaCodec.getInputImage(inputBufferIndex);
                                    FlexImageWrapper flexEncoderInputImage
                                        = FlexImageWrapper.wrap(encoderInputImage);
                                    FlexImageWrapper flexImage = FlexImageWrapper.wrap(image);
                                    // Native code writes the camera frame, turned by rotation,
                                    // into the encoder's input image through the two wrappers.
                                    Native.getInstance().nativeSetEncoderInputImage(
                                        flexEncoderInputImage, flexImage, rotation);
                                    try {
                                        // Presentation time is in microseconds, so the sensor
                                        // timestamp in nanoseconds is converted; flags of 0 mark
                                        // an ordinary frame.
                                        mediaCodec.queueInputBuffer(inputBufferIndex, 0,
                                                                inputBufferSize,
                                                                TimeUnit.NANOSECONDS.toMicros(
                                                                currentTimestamp), 0);
                                    } catch (IllegalStateException ise) {
                                        Logger.errorWithThrowable(TAG, "queueInputBuffer buffer",
                                                                  ise);
                                    }
                                    // trigger the encoder thread to read the encoded output
                                    encoderHandler.removeMessages(MSG_CHECK_READ);
                                    Message retryMsg = encoderHandler.obtainMessage(MSG_CHECK_READ);
                                    Logger.debug(TAG, "Send read msg: "
                                                 + encoderHandler.sendMessage(retryMsg));
                                }
                                image.close();
                            }
                        } catch (IllegalStateException ise) {
                            Logger.errorWithThrowable(TAG, "Image is already closed.", ise);
                        }
                    }
                }
            };
        } else if ("ImgPreviewThread".equals(threadName)) {
            super.startThread("ImgPreviewThread");
            // Open and close both run on this thread, so they are serialized with each other and
            // with the camera callbacks posted to the same handler.
            previewHandler = new Handler(previewThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_OPEN_CAMERA: {
                            openCamera();
                            break;
                        }
                        case MSG_CLOSE_CAMERA:
                            closeCamera();
                            break;
                        default:
                            break;
                    }
                }
            };
        } else if ("ImgEncoderThread".equals(threadName)) {
            super.startThread("ImgEncoderThread");
            encoderHandler = new Handler(encoderThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_CHECK_READ) {
                        // triggered after an image is queued into the encoder
                        // with mediaCodec.queueInputBuffer(bufferIndex, offset, size,..)
                        try {
                            // While native code has not yet read the previous output, the request
                            // reposts itself every 10 ms, until the camera is closed.
                            if (!Native.getInstance().nativeIsVideoBufferRead()) {
                                if (cameraState == CameraState.CameraNotAcquire) {
                                    // all resources are cleaned, need to stop immediately
                                    Logger.debug(TAG, "The video thread stops.");
                                    return ;
                                }
                                // if buffer is not ready for read,
                                // lets wait for the buffer
                                Logger.debug(TAG, "rtav-plugin buffer not ready."
                                    + " Delay and re-post msg: "
                                    + sendMessageDelayed(obtainMessage(MSG_CHECK_READ), 10));
                                return ;
                            }

                            // the index of the Output buffers which has been successfully encoded
                            final MediaCodec.BufferInfo bufferInfo
                                = new MediaCodec.BufferInfo();
                            // A timeout of 0 returns at once; negative results, such as try-again
                            // or format-change notices, are not retried here.
                            int outputBufferIndex
                                = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

                            if (outputBufferIndex < 0) {
                                // won't retry anymore, the next image will trigger encoding again
                                Logger.debug(TAG, "ImgEncoderThread no MediaCodec Outputbuffer.");
                                return ;
                            }
                            ByteBuffer outputBuffer
                                = mediaCodec.getOutputBuffer(outputBufferIndex);
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                            // The codec config output is copied into a direct buffer of exactly
                            // its size, so its capacity later gives the config length.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                // this is config_flag
                                // saved the buffer, and will be adds to the
                                // first complete encoded frame
                                encodedFrameBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                                encodedFrameBuffer.put(outputBuffer);
                            } else {
                                boolean keyFrame = (bufferInfo.flags &
                                                    MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0 ?
                                                    false : true;
                                ByteBuffer encodedBuffer;
                                int encodedLength = bufferInfo.size;
                                if (keyFrame) {
                                    // merge the buffer contains the config flag
                                    // in front of the key frame; encodedFrameBuffer is kept
                                    // for the following key frames, so copy both into
                                    // a new buffer
                                    encodedLength += encodedFrameBuffer.capacity();
                                    // Example: 30 bytes of config and a 5000-byte key frame give a
                                    // 5030-byte buffer and an encodedLength of 5030. Rewinding the
                                    // config buffer is needed because the earlier put left its
                                    // position at the end.
                                    encodedBuffer = ByteBuffer.allocateDirect(bufferInfo.size +
                                        encodedFrameBuffer.capacity());
                                    ((Buffer) encodedFrameBuffer).rewind();
                                    encodedBuffer.put(encodedFrameBuffer);
                                    encodedBuffer.put(outputBuffer);
                                    ((Buffer) encodedBuffer).rewind();
                                } else {
                                    // slice shares the codec's memory from offset to limit without
                                    // copying, and that memory goes back to the codec with
                                    // releaseOutputBuffer right after the native call.
                                    encodedBuffer = outputBuffer.slice();
                                }
                                Native.getInstance().nativeSetEncoderOutputFrame(encodedBuffer, encodedLength);
                            }
                            // Returns the buffer to the codec without rendering it to a surface.
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false /* render */);
                        } catch (IllegalStateException ise) {
                            Logger.errorWithThrowable(TAG, "ImgEncoderThread failed", ise);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void stopCaptureThreads() {
        Logger.debug(TAG, "Stop camera");
        Message msg = previewHandler.obtainMessage(MSG_CLOSE_CAMERA);
        previewHandler.sendMessage(msg);
    }

    @Override
    protected void finalize() throws Throwable {
        stopThread("ImgPreviewThread");
        super.finalize();
    }

    /**
     * The repeating request is stopped before the session is closed; the fields are cleared even
     * when either call throws.
     */
    protected void closePreviewSession() {
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
                captureSession.close();
            } catch (CameraAccessException cae) {
                Logger.errorWithThrowable(TAG, "CameraAccessException in closePreviewSession", cae);
            } catch (IllegalStateException ise) {
                Logger.errorWithThrowable(TAG, "IllegalStateException in closePreviewSession", ise);
            }
            captureSession = null;
            captureRequestBuilder = null;
        }
    }

    /**
     * Called from onOpened on the preview thread. Creates the preview request and an ImageReader
     * sized to the chosen capture size with up to 10 images, then asks for a session whose only
     * output is the reader surface; sessionStateCallback continues once the session is configured.
     */
    protected void openPreviewSession() {
        try {
            captureRequestBuilder = cameraDevice.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW);
            imageReader = ImageReader.newInstance(captureWidth, captureHeight,
                                                  cameraId, 10);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage discards any older queued images, so only the newest
                    // frame is considered.
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        Logger.debug(TAG, "No new image available in the preview queue.");
                        return ;
                    }

                    // If the process thread has not yet taken the previous frame, this one is
                    // dropped, so at most one frame waits in its queue.
                    if (processHandler.hasMessages(MSG_CHECK_READ)) {
                        image.close();
                        return ;
                    }

                    Message msg = processHandler.obtainMessage(MSG_CHECK_READ);
                    msg.obj = image;
                    processHandler.sendMessage(msg);
                }
            }, previewHandler);

            Surface previewSurface = imageReader.getSurface();
            captureRequestBuilder.addTarget(previewSurface);

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                                              sessionStateCallback, previewHandler);
        } catch (CameraAccessException cae) {
            Logger.errorWithThrowable(TAG,
                "CameraAccessException in openPreviewSession.", cae);
            closeCamera();
        }
    }

    @Override
    public void acquireCamera() {
        // Not support if video are on-going
        if (desktopVideoState == DesktopVideoState.DesktopVideoInOnGoing) {
            showToast(R.string.camera_still_on_prompt);
        }
    }

    @Override
    public void releaseCamera() {
        // here implements auto switch back if video session is on-going.
        if (desktopVideoState == DesktopVideoState.DesktopVideoInOnGoing &&
            cameraState == CameraState.CameraNotAcquire) {
            // acquire and open video camera automatically
            reconfigureCapture();
        }
    }

    @Override
    public void reconfigureCapture() {
        Logger.debug(TAG, "Start camera");

        /* Send open_camera message to the preview thread.
         * Remove pending open_camera messages in the previewHandler queue
         * to open only when the latest was requested */
        previewHandler.removeMessages(MSG_OPEN_CAMERA);
        Message msg = previewHandler.obtainMessage(MSG_OPEN_CAMERA);
        previewHandler.sendMessage(msg);
    }
}
