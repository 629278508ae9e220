/*
 * Starts SessionActivity1 with the extras from slotIntent and follows a session through the test
 * native layer of ShadowNative and NativeCallback. It covers the desktop turning visible and
 * drawing a frame, touches reaching the library as MKSTouchPacket records, and device features on
 * a Chrome OS setup. It also covers alive requests and disconnects sent as internal broadcasts,
 * and the close report sent when the session ends. setUp resets the database and ShadowNative,
 * then registers one receiver that records each alive response and close-session broadcast in
 * received. Tests wait with idleUntil for the desktop view to turn visible before acting.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.vmware.view.client.android.print.PrintActivity;
import com.vmware.view.client.android.print.PrintManager;
import com.vmware.view.client.android.rtav.RtavCamera;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.MKSTouchPacket;
import com.vmware.view.client.android.stubs.ShadowNative;
import com.vmware.view.client.android.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * A desktop session in slot 1: started with the slot intent the launcher fills, it connects
 * through the display-protocol library (its stand-in), shows the desktop, hands touches on to the
 * library, keeps its slot alive for SessionManager and reports its end.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver from setUp; tests read it only after idling,
     * usually taking the last entry.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // a device lists its features (the slot detects Chrome OS by them)
        new SignInFlowTest().freshDatabase();
        // Clears what ShadowNative recorded in earlier tests, such as touchEvents.
        ShadowNative.reset();
        // Slot 1 answers on an action ending in its slot number; the close-session action is the
        // one addressed to SessionManager.
        IntentFilter filter = new IntentFilter("ACTION_SESSION_ALIVE_RESPONSE1");
        filter.addAction("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, which covers
        // everything these tests send.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** The extras the launcher puts on the slot intent of a desktop (launchConnection). */
    static Intent slotIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent targets slot 1, matching the 1 at the end of the alive response action.
        Intent intent = new Intent(context, SessionActivity1.class);
        intent.putExtra("AGENT_ADDRESS", "localhost");
        intent.putExtra("AGENT_PORT", 22443);
        intent.putExtra("AGENT_UDP_PORT", 22443);
        intent.putExtra("AGENT_TOKEN", "token-1");
        intent.putExtra("AGENT_PROTOCOL", "BLAST");
        intent.putExtra("IS_APP_SESSION", false);
        intent.putExtra("LAUNCH_ITEM_ID", "desktop-1");
        intent.putExtra("LAUNCH_ITEM_NAME", "Office desktop");
        intent.putExtra("EXTRA_BROKER_ADDRESS", "localhost");
        intent.putExtra("EXTRA_BROKER_PORT", 443);
        intent.putExtra("EXTRA_CHANNEL_ARGS", "VChan.VDPService.listener,1");
        intent.putExtra("EXTRA_BROKER_REMOTE_PORT", 0);
        return intent;
    }

    /**
     * Polls for up to five seconds of real time, idling the main looper before each check and
     * sleeping 10 ms between checks, so work on other threads can finish too. It returns false on
     * a timeout or an interrupt instead of throwing, so callers assert on the result.
     */
    private static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void sessionConnectsShowsTheDesktopAndSendsTouches() {
        SessionActivity1 activity = Robolectric.buildActivity(SessionActivity1.class, slotIntent()).setup().get();
        DesktopView desktop = activity.findViewById(R.id.desktop_view);

        assertTrue(idleUntil(() -> desktop.getVisibility() == View.VISIBLE));
        // The view is drawn once into a throwaway bitmap before its own displayInfo.bitmap is
        // sampled at (10, 10) for ShadowNative's frame colour.
        desktop.draw(new Canvas(Bitmap.createBitmap(desktop.getWidth(), desktop.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(ShadowNative.FRAME_COLOR, desktop.displayInfo.bitmap.getPixel(10, 10));

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120f, 80f, 0);
        desktop.dispatchTouchEvent(down);
        // With the touch redirection preference left unset, a DOWN at (120, 80) reaches the
        // library as a packet with those coordinates and TOUCH_DOWN.
        MKSTouchPacket packet = ShadowNative.touchEvents.get(0);
        assertEquals(120, packet.x);
        assertEquals(80, packet.y);
        assertEquals(Native.TOUCH_DOWN, packet.flag);
    }

    @Test
    public void onChromeOsTheDesktopsCameraMicrophoneClipboardAndPrintingReachTheDevice()
            throws InterruptedException {
        // The camera, microphone and Chrome OS features are set up before the activity is built.
        LauncherSessionTest.deviceWithCameraAndMicrophone();
        SignInFlowTest.listChromeOsFeature();
        ActivityController<SessionActivity1> controller =
                Robolectric.buildActivity(SessionActivity1.class, slotIntent()).setup();
        SessionActivity1 activity = controller.get();
        DesktopView desktop = activity.findViewById(R.id.desktop_view);
        assertTrue(idleUntil(() -> desktop.getVisibility() == View.VISIBLE));

        // The library asks for a 640x480 I420 camera stream at 15 fps and for 16 kHz audio input;
        // the wait ends once the camera is acquired and some audio bytes have been counted.
        NativeCallback.nativeCallback_StartCamera(640, 480, 15, "I420");
        NativeCallback.nativeCallback_StartAudioIn(16000, 640);
        LauncherSessionTest.await(() -> RtavCamera.getInstance().isCameraAcquired() && ShadowNative.audioBytes.get() > 0);

        // Text set from the host lands in the device clipboard after the main looper runs.
        NativeCallback.nativeCallback_SetHostText("copied on the desktop");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("copied on the desktop", context.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        // a print job of the desktop goes to the print screen
        PrintManager printer = ReflectionHelpers.getStaticField(PrintManager.class, "instance");
        // A print job is started and sent four bytes at offset 0; after 300 ms the session has
        // started PrintActivity.
        assertTrue(printer.nativeCallback_StartPrintJob("job.pdf", 1, 4));
        assertTrue(printer.nativeCallback_SendPrintData("job.pdf", 0, new byte[4]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(PrintActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void aliveRequestIsAnsweredOnTheSlotAction() {
        Robolectric.buildActivity(SessionActivity1.class, slotIntent()).setup();

        // The timestamp, 1234 here, must come back unchanged in the slot's response.
        Intent request = new Intent("ACTION_SESSION_ALIVE_REQUEST");
        request.putExtra("EXTRA_TIMESTAMP", 1234L);
        // The request and the disconnect below both go out under the internal-broadcast permission
        // name.
        context.sendBroadcast(request, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one response arrives, on slot 1's action.
        assertEquals(1, received.size());
        assertEquals("ACTION_SESSION_ALIVE_RESPONSE1", received.get(0).getAction());
        assertEquals(1234L, received.get(0).getLongExtra("EXTRA_TIMESTAMP", -1));
    }

    @Test
    public void disconnectBroadcastEndsTheSessionAndFreesTheSlot() {
        ActivityController<SessionActivity1> controller =
                Robolectric.buildActivity(SessionActivity1.class, slotIntent()).setup();
        SessionActivity1 activity = controller.get();
        DesktopView desktop = activity.findViewById(R.id.desktop_view);
        assertTrue(idleUntil(() -> desktop.getVisibility() == View.VISIBLE));

        Intent disconnect = new Intent("ACTION_DISCONNECT_SESSION");
        disconnect.putExtra("LAUNCH_ITEM_ID", "desktop-1");
        context.sendBroadcast(disconnect, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
        // The disconnect names desktop-1, the item this slot runs, so the activity finishes.
        assertTrue(idleUntil(activity::isFinishing));
        // Destroying the activity sends the close report, and idling lets the receiver record it.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        Intent closed = received.get(received.size() - 1);
        assertEquals("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION", closed.getAction());
        assertEquals("desktop-1", closed.getStringExtra("EXTRA_LAUNCH_ITEM_ID"));
        // A requested disconnect carries no error message, unlike the lost connection tested
        // below.
        assertFalse(closed.hasExtra("EXTRA_ERROR_MSG"));
    }

    @Test
    public void aClosedWindowOnAnotherDisplayLetsItsTouchpadGo() {
        WeakReference<View> pad = closedDisplayWindowsTouchpad();
        // System.gc runs on each poll until the weak reference clears, which shows nothing still
        // holds the closed window's touchpad.
        assertTrue(idleUntil(() -> {
            System.gc();
            return pad.get() == null;
        }));
    }

    /** The launcher's session opens a window on display 2 (as startOnDisplay does); it is closed again. */
    private static WeakReference<View> closedDisplayWindowsTouchpad() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayWindowActivity.class);
        // The window is opened for display 2 with an empty item id.
        intent.putExtra("EXTRA_DISPLAY_ID", 2);
        intent.putExtra("LAUNCH_ITEM_ID", "");
        ActivityController<DisplayWindowActivity> controller = Robolectric.buildActivity(DisplayWindowActivity.class,
                intent).setup();
        // Only a weak reference to the touchpad leaves this method, so the test itself does not
        // keep the touchpad reachable.
        WeakReference<View> pad = new WeakReference<>(controller.get().findViewById(R.id.touchpad));
        controller.get().closeSecondaryDisplayWindow();
        // After the window is closed, the activity is taken through pause, stop and destroy.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return pad;
    }

    @Test
    public void lostConnectionEndsTheSessionWithTheLibrarysReason() {
        ActivityController<SessionActivity1> controller =
                Robolectric.buildActivity(SessionActivity1.class, slotIntent()).setup();
        SessionActivity1 activity = controller.get();
        DesktopView desktop = activity.findViewById(R.id.desktop_view);
        assertTrue(idleUntil(() -> desktop.getVisibility() == View.VISIBLE));

        // the library reports the connection lost (code 5)
        NativeCallback.nativeCallback_ConnectionStatus(0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // The status callback finishes the activity once the looper runs its posted work.
        assertTrue(activity.isFinishing());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        Intent closed = received.get(received.size() - 1);
        assertEquals("desktop-1", closed.getStringExtra("EXTRA_LAUNCH_ITEM_ID"));
        // The close report carries the connection-lost text in EXTRA_ERROR_MSG.
        assertEquals(activity.getString(R.string.vdpconnect_connection_lost), closed.getStringExtra("EXTRA_ERROR_MSG"));
    }

    @Test
    public void withTouchRedirectionOffTouchesAreGesturesNotTouches() {
        // commit writes the preference synchronously, so it is stored before the activity is set
        // up.
        Utility.getAppSharedPreferences(context).edit()
                .putBoolean("com.vmware.view.client.android.settings.PREF_TOUCH_REDIRECTION", false).commit();
        SessionActivity1 activity = Robolectric.buildActivity(SessionActivity1.class, slotIntent()).setup().get();
        DesktopView desktop = activity.findViewById(R.id.desktop_view);
        assertTrue(idleUntil(() -> desktop.getVisibility() == View.VISIBLE));

        long now = SystemClock.uptimeMillis();
        desktop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120f, 80f, 0));
        // With redirection off, a 50 ms tap at one point records nothing in touchEvents.
        desktop.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120f, 80f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowNative.touchEvents.isEmpty());
    }
}
