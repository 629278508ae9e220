/*
 * Declares the calls a session implementation must provide. They cover integer getters for
 * security levels and clipboard size, and setters plus connect and disconnect calls that configure
 * a session. They also cover drawing calls that pass frame and cursor bitmaps, audio and video
 * buffer calls, and senders for pen, keyboard, touch, grab and tray-icon events. Three on-prefixed
 * methods receive display, cursor and frame notifications. No implementation or call order is
 * defined here.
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

public interface NativeSessionBridge {
   /**
    * Each of these returns the int for one security level; the values come from the
    * implementation.
    */
   int nativeGetSecurityNone();
   int nativeGetSecurityWarn();
   int nativeGetSecurityFull();
   int nativeGetCapsMaxClipboardBytes();
   void nativeBlastReconnectSocket();
   void nativeVDPPluginHostRequestStandby(int standbyState);
   void nativeSharedFolderMgrConnected(boolean connected);
   void nativeUserInitDisconnect();
   void nativeSendRdpdrCmd(String command);
   void nativeVdpPluginHostConnect(String host, String token, int port, int flags, int width, int height);
   void nativeVdpPluginHostDisconnect();
   void nativeUnityConnected(boolean connected);
   void nativeSetUdpProxyRemotePort(int port);
   void nativeSetBlastExtraParameter(boolean enabled, int mode, String parameter, int port);
   void nativeSetBlastInitParameter(String parameter);
   void nativeSetProtocol(String protocol);
   /**
    * Passes the connection details in one call of ten arguments, one of which is a long handle.
    */
   void nativeSetVdpArgs(String server, String token, int port, String address, int flags, long handle, String protocol, String domain, String user, String options);
   void nativeSetVdpPluginParameter(String name, String value);
   void nativeSetChannelArgs(String args);
   void nativeSetIsUnityEnabled(boolean enabled);
   String nativeGetCurrentProtocol();
   void nativeSetDisplayTopology(Rect[] monitors);
   void nativeSetColorCursorEnabled(boolean enabled);
   /**
    * Three draw variants: the whole frame, an application rectangle given by x, y, width and
    * height, and a single monitor by index. Each also carries a cursor bitmap and its position.
    */
   void nativeDraw(Bitmap bitmap, boolean fullFrame, Bitmap cursor, int cursorX, int cursorY);
   void nativeDrawApp(int x, int y, int width, int height, Bitmap bitmap, boolean fullFrame, Bitmap cursor, int cursorX, int cursorY);
   void nativeDrawMonitor(int monitor, Bitmap bitmap, boolean fullFrame, Bitmap cursor, int cursorX, int cursorY);
   void nativeEnableDebugLog(boolean enabled);
   void nativeGetAudioData(byte[] buffer);
   void nativeFreeVideoBuffer();
   void nativeInitVideoBuffer(int width, int height, int stride, int format);
   void nativeInitVthread();
   void nativeSetEncoderInputImage(FlexYUVImage source, FlexYUVImage target, int rotation);
   void nativeSetEncoderOutputFrame(ByteBuffer frame, int size);
   void nativeSetPixelsFromImg(byte[] data, int width, int height);
   /**
    * Planar input passes three plane buffers together with arrays of per-plane row and pixel
    * strides.
    */
   void nativeSetPixelsFromPlanes(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int width, int height, int[] rowStrides, int[] pixelStrides);
   boolean nativeIsVideoBufferRead();
   boolean nativeGetUsingH264State();
   void nativeDisableH264();
   void nativeSendEventToSysTrayIcon(String iconId, int event, int x, int y);
   void nativeSendGrabEvent();
   void nativeSendUngrabEvent();
   void onDisplayChanged(MouseEventState state);
   void onCursorStateChanged(int cursor, boolean visible, boolean grabbed);
   void onFrameReady(MouseEventState state, int frame);
   /**
    * Pen events carry an explicit count beside the array, while keyboard events use a Vector and
    * touch events a plain array.
    */
   void sendPenEvents(int count, MKSPenPacket[] packets);
   void sendKeyboardEvents(Vector<VDPKeyboardPacket> packets);
   void sendTouchEvents(MKSTouchPacket[] packets);
}
