/*
 * Manages one shared camera for sending local video to a remote desktop, with subclasses doing the
 * real camera work through the abstract acquire, release, reconfigure and stop hooks.
 * startCapturing turns the desktop's requested width, height, frame rate and format string into
 * fields, then calls reconfigureCapture. chooseCaptureSize and initVideoBuffer turn those fields
 * and the camera's supported sizes into a capture size and native buffer sizes. An orientation
 * listener and the sensor orientation keep a rotation value in quarter turns. pause and resume
 * stop and restart capture while the desktop's request stays marked as ongoing.
 */
package com.vmware.view.client.android.rtav;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.widget.Toast;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.PermissionHelper;

abstract public class RtavCamera {

   /**
    * The only values setCameraFacing accepts; any other string is logged and ignored.
    */
   public static final String[] facingNames = {
      "front", "back", "external"
   };

   static public enum DesktopVideoState {
      DesktopVideoInOnGoing, DesktopVideoInStopped
   }

   static public enum CameraState {
      CameraNotAcquire, CameraAcquiring, CameraAcquired
   }

   static public enum PixelFormat {
      VI_UNKNOWN, VI_RGB24, VI_I420, VI_UYVY, VI_YUY2, VI_YV12, VI_MJPG, VI_H264
   }

   /**
    * Shared instance built by createInstance and cleared by release.
    */
   protected static RtavCamera instance = null;

   protected Context context = null;
   protected PermissionHelper camera;

   protected int previewWidth = 0;
   protected int previewHeight = 0;
   protected int captureWidth = 0;
   protected int captureHeight = 0;
   protected int previewBufferSize = 0;
   protected int captureBufferSize = 0;
   protected int frameRate = 0;
   /**
    * Frame rotation in quarter turns, 0 to 3, recomputed by updateRotation.
    */
   protected int rotation;
   protected String currentFacing;
   protected PixelFormat pixelFormat;
   protected CameraState cameraState;
   protected DesktopVideoState desktopVideoState;
   /**
    * Facing requested by the user or preference, as opposed to currentFacing, which this class
    * only reads.
    */
   protected String cameraFacing;

   protected List<Pair<Integer, Integer>> supportedSizes;
   protected List<String> facings;
   protected HandlerThread processThread, previewThread, encoderThread;
   protected Handler processHandler, previewHandler, encoderHandler;
   protected int cameraId;
   protected String cameraName;

   /**
    * Holds one of the Surface.ROTATION_* constants, not degrees.
    */
   private int orientation;
   private int sensorOrientation;

   private OrientationEventListener orientationListener = null;
   
   /**
    * Maps a Surface rotation constant to degrees, with 90 and 270 swapped so the offset turns the
    * opposite way to the device.
    */
   private static final SparseIntArray rotationByOrientation = new SparseIntArray();
   static {
      rotationByOrientation.append(Surface.ROTATION_0, 0);
      rotationByOrientation.append(Surface.ROTATION_90, 270);
      rotationByOrientation.append(Surface.ROTATION_180, 180);
      rotationByOrientation.append(Surface.ROTATION_270, 90);
   }

   protected RtavCamera(Context context) {
      this.context = context;
      desktopVideoState = DesktopVideoState.DesktopVideoInStopped;
      cameraState = CameraState.CameraNotAcquire;
      supportedSizes = new ArrayList<Pair<Integer, Integer>>();
      facings = new ArrayList<String>();
      camera = PermissionHelper.getInstance();

      // A missing or empty "camera_facing" preference falls back to the front camera.
      String facing = Utility.getAppSharedPreferences(context).getString("camera_facing", "");
      if (TextUtils.isEmpty(facing)) {
         cameraFacing = "front";
      } else {
         cameraFacing = facing;
      }

      // The listener is only created here; it reports nothing until enableOrientationListener is
      // called.
      orientationListener = new OrientationEventListener(context) {
         @Override
         public void onOrientationChanged(int orientation)  {
            int orientationIndex = getOrientationIndex(orientation);
            // Only a change of quarter-turn bucket triggers a recompute, and an unknown reading
            // (-1) is ignored, so the small changes reported while the device is held still cost
            // nothing.
            if (orientationIndex != -1 && RtavCamera.this.orientation != orientationIndex) {
               RtavCamera.this.orientation = orientationIndex;
               updateRotation();
            }
         }
      };
   }

   /**
    * Maps a facing key to its localized label, ignoring case; an unknown key gives null.
    */
   private String getFacingName(String name) {
      if(name.equalsIgnoreCase("front")) {
         return context.getString(R.string.camera_facing_front);
      } else if(name.equalsIgnoreCase("back")) {
         return context.getString(R.string.camera_facing_back);
      } else if (name.equalsIgnoreCase("external")) {
         return context.getString(R.string.camera_facing_external);
      }

      return null;
   }

   /**
    * Synchronized because both the orientation listener and the setters call it. Front cameras
    * subtract the device turn and back cameras add it. Example: front, sensor 270, ROTATION_0
    * gives 270 + 360 = 630, and 630 % 360 / 90 = 3; back, sensor 90, ROTATION_90 gives 90 + 270 =
    * 360, which becomes 0.
    */
   private synchronized void updateRotation() {
      if ("front".equals(currentFacing)) {
         rotation = sensorOrientation + (360 - rotationByOrientation.get(orientation));
      } else if ("back".equals(currentFacing)) {
         rotation = sensorOrientation + rotationByOrientation.get(orientation);
      } else {
         rotation = 0;
      }
      rotation = rotation % 360 / 90;
   }

   /**
    * Buckets a 0 to 359 degree reading into a Surface rotation. The ranges overlap, but the checks
    * run in order, so 60 to 149 gives ROTATION_270, 150 to 239 gives ROTATION_180, 240 to 299
    * gives ROTATION_90, and the rest gives ROTATION_0; for example, 100 degrees gives
    * ROTATION_270.
    */
   private int getOrientationIndex(int orientation) {
      if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
         return -1;
      if (300 > orientation && orientation >= 60) {
         if (30 <= orientation && orientation < 150) {
            return Surface.ROTATION_270;
         }

         if (120 <= orientation && orientation < 240) {
            return Surface.ROTATION_180;
         }

         if (210 <= orientation && orientation < 330) {
            return Surface.ROTATION_90;
         }
      }

      return Surface.ROTATION_0;
   }


   static public RtavCamera getInstance() {
      return instance;
   }

   /**
    * Only the first call builds an instance; later calls return it unchanged, whatever context
    * they pass, until release clears it. Utility.isLegacyAndroid() picks the subclass.
    */
   static public RtavCamera createInstance(Context context) {
      if (instance == null) {
         if (Utility.isLegacyAndroid()) {
            instance = CameraVideoCapture.createInstance(context);
         } else {
            instance = CameraPreview.createInstance(context);
            Logger.error("RtavCamera", "Detect old Android version. We should not get here!");
         }
      }

      return instance;
   }

   /**
    * Each handler is bound to its thread's looper, so work posted to it runs on that thread. An
    * unknown name does nothing.
    */
   protected void startThread(String threadName) {
      if ("ImgProcessThread".equals(threadName)) {
         processThread = createThread(threadName, Process.THREAD_PRIORITY_DISPLAY);
         processHandler = new Handler(processThread.getLooper());
      } else if ("ImgPreviewThread".equals(threadName)) {
         previewThread = createThread(threadName, Process.THREAD_PRIORITY_DISPLAY);
         previewHandler = new Handler(previewThread.getLooper());
      } else if ("ImgEncoderThread".equals(threadName)) {
         encoderThread = createThread(threadName, Process.THREAD_PRIORITY_DISPLAY);
         encoderHandler = new Handler(encoderThread.getLooper());
      }
   }

   protected HandlerThread createThread(String threadName, int priority) {
      // The thread is started before it is returned because getLooper on a HandlerThread that is
      // not yet alive gives no looper.
      HandlerThread thread = new HandlerThread(threadName, priority);
      thread.start();
      return thread;
   }

   abstract public void stopCaptureThreads();

   /**
    * Unlike pause, this marks the desktop request as stopped, so a later resume does not restart
    * capture.
    */
   public void stopCapturing() {
      desktopVideoState = DesktopVideoState.DesktopVideoInStopped;
      stopCaptureThreads();
   }

   /**
    * The references are cleared so that a later startThread builds a new thread instead of reusing
    * one that has quit.
    */
   protected void stopThread(String threadName) {
      if ("ImgProcessThread".equals(threadName)) {
         quitThread(processThread);
         processThread = null;
         processHandler = null;
      } else if ("ImgPreviewThread".equals(threadName)) {
         quitThread(previewThread);
         previewThread = null;
         previewHandler = null;
      } else if ("ImgEncoderThread".equals(threadName)) {
         quitThread(encoderThread);
         encoderThread = null;
         encoderHandler = null;
      }
   }

   protected void quitThread(HandlerThread thread) {
      if (thread != null && thread.isAlive()) {
         // quitSafely lets messages that are already due finish and drops the delayed ones, so
         // frames in progress are not cut off.
         thread.quitSafely();
      }
   }

   public void setCameraFacing(String facing) {
      // Asking for the facing already in use returns at once, without restarting capture.
      if (currentFacing.equals(facing)) {
         return;
      }

      if (Arrays.asList(facingNames).contains(facing)) {
         // The new facing only takes effect through the stop-then-reconfigure sequence, which lets
         // the subclass reopen the camera facing this way.
         cameraFacing = facing;
         stopCaptureThreads();
         reconfigureCapture();
      } else {
         Logger.error("RtavCamera", "Camera-facing setting is wrong: " + facing);
      }
   }

   public void release() {
      // Only the static reference is cleared; threads and the camera must be stopped through their
      // own calls.
      instance = null;
   }

   public void disableOrientationListener() {
      orientationListener.disable();
   }

   public void enableOrientationListener() {
      if (orientationListener.canDetectOrientation()) {
         orientationListener.enable();
      } else {
         Logger.error("RtavCamera", "Cannot enable orientation listener");
      }
   }

   protected void freeVideoBuffer() {
      Native.getInstance().nativeFreeVideoBuffer();
   }

   public String getCurrentFacing() {
      return currentFacing;
   }

   /**
    * Labels come back in the same order as getSupportedFacings, so an index picked from one
    * matches the other; an unknown key gives a null entry.
    */
   public String[] getFacingNames() {
      List<String> facingNames = new ArrayList<String>();
      for (String facing : facings) {
         facingNames.add(getFacingName(facing));
      }

      return facingNames.toArray(new String[facingNames.size()]);
   }

   public String[] getSupportedFacings() {
      return facings.toArray(new String[facings.size()]);
   }
   
    protected boolean initVideoBuffer() {
      // Only the capture size is checked, so the preview size may be zero and give a zero preview
      // buffer.
      if(captureWidth <=0 || captureHeight <= 0 || pixelFormat == null) {
         return false;
      }
      // Bytes per frame by format: 4:2:0 formats use 1.5 bytes per pixel, packed 4:2:2 uses 2, and
      // RGB24 and MJPG use 3. Example: 640x480 is 460800 bytes for I420, 614400 for YUY2 and
      // 921600 for RGB24. VI_UNKNOWN returns false before the native call.
      switch (pixelFormat) {
      case VI_YV12:
      case VI_H264:
      case VI_I420:
         previewBufferSize = (previewWidth * previewHeight * 3 / 2);
         captureBufferSize = (captureWidth * captureHeight * 3 / 2);
         break;
      case VI_YUY2:
      case VI_UYVY:
         previewBufferSize = (previewWidth * previewHeight * 2);
         captureBufferSize = (captureWidth * captureHeight * 2);
         break;
      case VI_RGB24:
      case VI_MJPG:
         previewBufferSize = (previewWidth * previewHeight * 3);
         captureBufferSize = (captureWidth * captureHeight * 3);
         break;
      default:
         return false;
    }

    Native.getInstance().nativeInitVideoBuffer(captureWidth, captureHeight,
            captureBufferSize, previewBufferSize);
    return true;
 }

   public boolean isCameraAcquired() {
      return (cameraState == CameraState.CameraAcquired);
   }

   public boolean isCapturing() {
      return (desktopVideoState == DesktopVideoState.DesktopVideoInOnGoing);
   }

   abstract public void acquireCamera();

   abstract public void releaseCamera();

   protected void showToast(final int messageId) {
      // Toasts are skipped on that device, before the camera is acquired, and while a permission
      // request is pending.
      if (Utility.isRemixMini()) {
         return;
      }

      if (cameraState != CameraState.CameraAcquired || camera.isPermissionRequested()) {
         return;
      }

      // Toast calls from an Activity are moved to its UI thread; a Service context shows the toast
      // directly, and any other context shows nothing.
      if (context instanceof Activity) {
         ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
               Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
               toast.show();
            }
         });
      } else if (context instanceof Service) {
         Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Picks from supportedSizes, in this order: an exact match of the requested size; otherwise the
    * smallest size with the same aspect ratio whose longer side reaches the requested shorter
    * side; otherwise the smallest such size of any ratio. Example: a request for 640x480 with
    * 1280x720, 800x600 and 320x240 first takes 1280x720, then 800x600 for its matching ratio, and
    * skips 320x240, ending at 800x600.
    */
   protected void chooseCaptureSize() {
      captureWidth = 0;
      captureHeight = 0;
      int oldWidth = Integer.MIN_VALUE;
      int oldHeight = Integer.MIN_VALUE;
      int minRatioSide = Integer.MAX_VALUE;
      int minOtherSide = Integer.MAX_VALUE;

      for (Pair<Integer, Integer> resolution : supportedSizes) {
         Logger.debug("RtavCamera", "Camera supported width-" + resolution.first + " height-" + resolution.second);
         // Make resolution width & height always sorted for following operation
         int max = Math.max(resolution.first, resolution.second);
         int min = Math.min(resolution.first, resolution.second);

         // Exactly match setting resolution. Perfect!
         if (resolution.first == previewWidth && resolution.second == previewHeight) {
            captureWidth = previewWidth;
            captureHeight = previewHeight;
            break;
         }

         // Remember the largest size. It is used if nothing else fits.
         if (oldWidth <= resolution.first && oldHeight <= resolution.second) {
            oldWidth = resolution.first;
            oldHeight = resolution.second;
         }

         // Smaller resolution will not be matched but equal with setting is valid.
         if (max < Math.min(previewWidth, previewHeight)) {
            continue;
         }

         // Try to find the fixed ratio. If multiple resolution is found, choose smaller one.
         if (resolution.first * previewHeight == resolution.second * previewWidth) {
            if (min < minRatioSide) {
               captureWidth = resolution.first;
               captureHeight = resolution.second;
               minRatioSide = min;
            }
         } else if (minRatioSide == Integer.MAX_VALUE && min < minOtherSide) {
            // Until a size with the same ratio is found, take the smallest one that is large enough.
            captureWidth = resolution.first;
            captureHeight = resolution.second;
            minOtherSide = min;
         }
      }

      // If nothing fit for our situation, choose the old one.
      if (captureWidth <= 0 || captureHeight <= 0) {
         captureWidth = oldWidth;
         captureHeight = oldHeight;
      }

      Logger.debug("RtavCamera", "Set capture width-" + captureWidth + " height-" + captureHeight);
   }

   public void setOrientation(int rotation) {
      this.orientation = rotation;
      updateRotation();
   }

   protected void setSensorOrientation(int sensorOrientation) {
      this.sensorOrientation = sensorOrientation;
      updateRotation();
   }

   abstract public void reconfigureCapture();

   public void startCapturing(int width, int height, int frameRate, String format) {
      // The state becomes ongoing before the checks below, so even a rejected request counts as
      // capturing for resume and isCapturing.
      desktopVideoState = DesktopVideoState.DesktopVideoInOnGoing;
      Logger.debug("RtavCamera", "startCapturing: width-" + width + ", height-" + height + ", FPS-" + frameRate + ", Format-" + format);

      this.previewWidth = width;
      this.previewHeight = height;
      this.frameRate = frameRate;

      // Format names must match exactly, including case; anything else becomes VI_UNKNOWN and
      // capture is not configured.
      if (format.equals("YV12")) {
         pixelFormat = PixelFormat.VI_YV12;
      } else if (format.equals("I420")) {
         pixelFormat = PixelFormat.VI_I420;
      } else if (format.equals("YUY2")) {
         pixelFormat = PixelFormat.VI_YUY2;
      } else if (format.equals("UYVY")) {
         pixelFormat = PixelFormat.VI_UYVY;
      } else if (format.equals("RGB24")) {
         pixelFormat = PixelFormat.VI_RGB24;
      }else if (format.equals("MJPG")) {
         pixelFormat = PixelFormat.VI_MJPG;
      } else if(format.equals("H264")) {
         pixelFormat = PixelFormat.VI_H264;
      } else {
         pixelFormat = PixelFormat.VI_UNKNOWN;
      }

      if (previewWidth > 0 && previewHeight > 0 && pixelFormat != PixelFormat.VI_UNKNOWN) {
         reconfigureCapture();
      } else {
         Logger.error("RtavCamera", "Invalid parameters.");
      }
   }

   // members DesktopHelper calls
   /**
    * The session went to the background: the camera is let go, and the desktop's video request is
    * kept for resume.
    */
   public void pause() {
      // Threads are stopped but desktopVideoState stays ongoing, which is what lets resume restart
      // capture.
      if (isCapturing()) {
         stopCaptureThreads();
      }
   }

   /**
    * The session is in front again: the camera opens again for a desktop video kept over a pause.
    */
   public void resume() {
      // Reuses the size, rate and format stored by the last startCapturing.
      if (isCapturing()) {
         reconfigureCapture();
      }
   }
}
