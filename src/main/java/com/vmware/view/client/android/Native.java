/*
 * Declares the native entry points of the display-protocol library, plus the numbers that Java
 * code puts into touch and pen packets. Each native method runs inside the library; this class
 * keeps no Java state of its own. The single instance is built when the class loads and is reached
 * only through getInstance, because the constructor is private. The overriding methods implement
 * NativeSessionBridge, so code typed against that interface reaches the library through this
 * instance. initialize is static and needs no instance.
 */
package com.vmware.view.client.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.vmware.view.client.android.keyboard.VDPKeyboardPacket;
import com.vmware.view.client.android.rtav.FlexYUVImage;
import com.vmware.view.client.android.screen.MKSPenPacket;
import com.vmware.view.client.android.screen.MKSTouchPacket;
import com.vmware.view.client.android.screen.MouseEventState;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The JNI bridge to the display-protocol native library: the session, its frames and the input
 * sent to the remote desktop. One instance per process; initialize() sets up the library before
 * the first session.
 */
public final class Native implements NativeSessionBridge {

   /** MKSTouchPacket.flag values. */
   public static final int TOUCH_FLAG_DEFAULT = 0;
   /**
    * TOUCH_DOWN and TOUCH_UP join TOUCH_FLAG_DEFAULT as the three flag values. The library reads
    * the number, not the name, so changing one of them changes what reaches the remote desktop.
    */
   public static final int TOUCH_DOWN = 1;
   public static final int TOUCH_UP = 2;

   /** MKSPenPacket.pointerFlags values. */
   public static final int PEN_DOWN = 1;
   /**
    * Pointer states 1 to 6 of a pen packet put contact (down, up, move) and hover (enter, exit,
    * move) in one numbering, so each value names exactly one state.
    */
   public static final int PEN_UP = 2;
   public static final int PEN_MOVE = 3;
   public static final int PEN_HOVER_ENTER = 4;
   public static final int PEN_HOVER_EXIT = 5;
   public static final int PEN_HOVER_MOVE = 6;
   /** MKSPenPacket.penFlags: the pen's side button is held. */
   public static final int PEN_SECONDARY_BUTTON = 1;
   /** MotionEvent pressure (0..1) times this is MKSPenPacket.pressure. */
   public static final int PRESSURE_SCALE = 1024;

   /**
    * Created eagerly when the class is first used, so getInstance never returns null and needs no
    * locking.
    */
   private static final Native instance = new Native();

   private Native() {
   }

   public static Native getInstance() {
      return instance;
   }

   /**
    * Static, unlike every other native method here, so it can be called before any code fetches
    * the instance.
    */
   public static native void initialize();

   /**
    * Not declared by NativeSessionBridge, so only callers that hold Native itself can send a
    * single key this way.
    */
   public native void sendKeyEvent(int keyCode, boolean isDown, boolean isExtended);

   /**
    * The three security values come from the library at run time rather than from Java constants,
    * so compare against what these calls return.
    */
   @Override public native int nativeGetSecurityNone();
   @Override public native int nativeGetSecurityWarn();
   @Override public native int nativeGetSecurityFull();
   @Override public native int nativeGetCapsMaxClipboardBytes();
   @Override public native void nativeBlastReconnectSocket();
   @Override public native void nativeVDPPluginHostRequestStandby(int standbyState);
   @Override public native void nativeSharedFolderMgrConnected(boolean connected);
   @Override public native void nativeUserInitDisconnect();
   @Override public native void nativeSendRdpdrCmd(String command);
   @Override public native void nativeVdpPluginHostConnect(String host, String token, int port, int flags, int width, int height);
   @Override public native void nativeVdpPluginHostDisconnect();
   @Override public native void nativeUnityConnected(boolean connected);
   @Override public native void nativeSetUdpProxyRemotePort(int port);
   @Override public native void nativeSetBlastExtraParameter(boolean enabled, int mode, String parameter, int port);
   @Override public native void nativeSetBlastInitParameter(String parameter);
   @Override public native void nativeSetProtocol(String protocol);
   @Override public native void nativeSetVdpArgs(String server, String token, int port, String address, int flags, long handle, String protocol, String domain, String user, String options);
   @Override public native void nativeSetVdpPluginParameter(String name, String value);
   @Override public native void nativeSetChannelArgs(String args);
   @Override public native void nativeSetIsUnityEnabled(boolean enabled);
   @Override public native String nativeGetCurrentProtocol();
   /**
    * One Rect per remote monitor; the array as a whole describes the display layout.
    */
   @Override public native void nativeSetDisplayTopology(Rect[] monitors);
   @Override public native void nativeSetColorCursorEnabled(boolean enabled);
   @Override public native void nativeDraw(Bitmap bitmap, boolean fullFrame, Bitmap cursor, int cursorX, int cursorY);
   @Override public native void nativeDrawApp(int x, int y, int width, int height, Bitmap bitmap, boolean fullFrame, Bitmap cursor, int cursorX, int cursorY);
   @Override public native void nativeDrawMonitor(int monitor, Bitmap bitmap, boolean fullFrame, Bitmap cursor, int cursorX, int cursorY);
   @Override public native void nativeEnableDebugLog(boolean enabled);
   @Override public native void nativeGetAudioData(byte[] buffer);
   @Override public native void nativeFreeVideoBuffer();
   @Override public native void nativeInitVideoBuffer(int width, int height, int stride, int format);
   @Override public native void nativeInitVthread();
   @Override public native void nativeSetEncoderInputImage(FlexYUVImage source, FlexYUVImage target, int rotation);
   @Override public native void nativeSetEncoderOutputFrame(ByteBuffer frame, int size);
   @Override public native void nativeSetPixelsFromImg(byte[] data, int width, int height);
   @Override public native void nativeSetPixelsFromPlanes(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int width, int height, int[] rowStrides, int[] pixelStrides);
   @Override public native boolean nativeIsVideoBufferRead();
   @Override public native boolean nativeGetUsingH264State();
   @Override public native void nativeDisableH264();
   @Override public native void nativeSendEventToSysTrayIcon(String iconId, int event, int x, int y);
   @Override public native void nativeSendGrabEvent();
   @Override public native void nativeSendUngrabEvent();
   @Override public native void onDisplayChanged(MouseEventState state);
   @Override public native void onCursorStateChanged(int cursor, boolean visible, boolean grabbed);
   @Override public native void onFrameReady(MouseEventState state, int frame);
   /**
    * The count travels separately from the array, so it need not equal the array's length.
    */
   @Override public native void sendPenEvents(int count, MKSPenPacket[] packets);
   /**
    * Keyboard packets go as a Vector, while touch and pen packets go as arrays.
    */
   @Override public native void sendKeyboardEvents(Vector<VDPKeyboardPacket> packets);
   @Override public native void sendTouchEvents(MKSTouchPacket[] packets);
}
