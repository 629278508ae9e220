package com.vmware.view.client.android.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.NativeCallback;
import com.vmware.view.client.android.keyboard.VDPKeyboardPacket;
import com.vmware.view.client.android.screen.MKSPenPacket;
import com.vmware.view.client.android.screen.MKSTouchPacket;
import com.vmware.view.client.android.screen.MouseEventState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the display-protocol native library behind the native methods of Native (a
 * Robolectric shadow; registered in robolectric.properties). It renders nothing: a connect is
 * reported back as connected (and a disconnect as disconnected) through the same up-call the
 * library makes, NativeCallback.nativeCallback_ConnectionStatus, the USB daemon the session asked
 * for is started (ShadowUsbRedirectionManager), and a first frame of the whole desktop follows
 * (nativeCallback_UpdateRect, then nativeCallback_FirstFrame); each frame asked for is filled
 * with one plain colour; the agent ports it connects to, the key, touch, pen and pointer events
 * and the folder commands it is sent are kept in the lists below, where a run can read them, and
 * a folder ADD is answered as shared (NativeCallback.nativeCallback_FolderRedirectionResult). Of
 * the camera and microphone it keeps the capture buffer the device set up and counts the audio
 * bytes handed to it; of the clipboard, the grabs the device sent. Other natives answer 0, false
 * or null.
 */
@Implements(Native.class)
public class ShadowNative {

    /** The colour every frame is filled with. */
    public static final int FRAME_COLOR = Color.rgb(0, 96, 160);

    public static final List<int[]> keyEvents = Collections.synchronizedList(new ArrayList<>());
    public static final List<MKSTouchPacket> touchEvents = Collections.synchronizedList(new ArrayList<>());
    public static final List<MKSPenPacket> penEvents = Collections.synchronizedList(new ArrayList<>());
    public static final List<MouseEventState> pointerEvents = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> folderCommands = Collections.synchronizedList(new ArrayList<>());
    /** The agent ports connected to, in order. */
    public static final List<Integer> agentPorts = Collections.synchronizedList(new ArrayList<>());
    /** The camera capture buffer set up by the device: {width, height}, null when freed. */
    public static volatile int[] videoBuffer;
    public static final AtomicLong audioBytes = new AtomicLong();
    public static final AtomicInteger clipboardGrabs = new AtomicInteger();

    @Resetter
    public static void reset() {
        keyEvents.clear();
        touchEvents.clear();
        penEvents.clear();
        pointerEvents.clear();
        folderCommands.clear();
        agentPorts.clear();
        videoBuffer = null;
        audioBytes.set(0);
        clipboardGrabs.set(0);
    }

    @Implementation
    protected static void initialize() {
    }

    @Implementation
    protected void nativeVdpPluginHostConnect(String host, String token, int port, int flags, int width, int height) {
        agentPorts.add(port);
        NativeCallback.nativeCallback_ConnectionStatus(1, 0);
        ShadowUsbRedirectionManager.onSessionConnected();
        // the first frame: the whole desktop
        NativeCallback.nativeCallback_UpdateRect(0, 0, width, height);
        NativeCallback.nativeCallback_FirstFrame();
    }

    @Implementation
    protected void nativeVdpPluginHostDisconnect() {
        NativeCallback.nativeCallback_ConnectionStatus(0, 0);
    }

    @Implementation
    protected void nativeUserInitDisconnect() {
        NativeCallback.nativeCallback_ConnectionStatus(0, 0);
    }

    @Implementation
    protected void nativeDraw(Bitmap bitmap, boolean fullFrame, Bitmap cursor, int cursorX, int cursorY) {
        bitmap.eraseColor(FRAME_COLOR);
    }

    @Implementation
    protected void nativeDrawApp(int x, int y, int width, int height, Bitmap bitmap, boolean fullFrame,
            Bitmap cursor, int cursorX, int cursorY) {
        bitmap.eraseColor(FRAME_COLOR);
    }

    @Implementation
    protected void nativeDrawMonitor(int monitor, Bitmap bitmap, boolean fullFrame, Bitmap cursor,
            int cursorX, int cursorY) {
        bitmap.eraseColor(FRAME_COLOR);
    }

    /** Kept as {code, down (1/0), kind (1/0): sendKeyEvent's extended flag or the packet's mType}. */
    @Implementation
    protected void sendKeyEvent(int scanCode, boolean isDown, boolean isExtended) {
        keyEvents.add(new int[] {scanCode, isDown ? 1 : 0, isExtended ? 1 : 0});
    }

    @Implementation
    protected void sendKeyboardEvents(Vector<VDPKeyboardPacket> packets) {
        for (VDPKeyboardPacket p : packets) {
            keyEvents.add(new int[] {p.mCode, p.isDown ? 1 : 0, p.mType == 1 ? 1 : 0});
        }
    }

    @Implementation
    protected void sendTouchEvents(MKSTouchPacket[] packets) {
        Collections.addAll(touchEvents, packets);
    }

    @Implementation
    protected void sendPenEvents(int count, MKSPenPacket[] packets) {
        Collections.addAll(penEvents, packets);
    }

    @Implementation
    protected void onFrameReady(MouseEventState state, int frame) {
        pointerEvents.add(state);
    }

    /** "ADD,path" (with "|name" for primary storage) or "REMOVE,path". */
    @Implementation
    protected void nativeSendRdpdrCmd(String command) {
        folderCommands.add(command);
        if (command.startsWith("ADD,")) {
            NativeCallback.nativeCallback_FolderRedirectionResult(true);
        }
    }

    @Implementation
    protected void nativeInitVideoBuffer(int width, int height, int captureSize, int previewSize) {
        videoBuffer = new int[] {width, height};
    }

    @Implementation
    protected void nativeFreeVideoBuffer() {
        videoBuffer = null;
    }

    @Implementation
    protected void nativeGetAudioData(byte[] buffer) {
        audioBytes.addAndGet(buffer.length);
    }

    @Implementation
    protected void nativeSendGrabEvent() {
        clipboardGrabs.incrementAndGet();
    }
}
