/*
 * Runs ViewUsbService under Robolectric and binds two UsbServiceClient instances, for two
 * desktops, to that one service through the shadow application. Both clients then send the same
 * request codes in turn. The test checks from each listener's event log that the second client's
 * requests are refused while the first holds the service. It also checks that they succeed once
 * the first client has sent 11.
 */
package com.vmware.view.client.android.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbServiceClientTest {

    /**
     * Records the label of each callback in call order, so the asserts check both which callbacks
     * came and their order. Device and error callbacks record nothing, so such calls leave the
     * list unchanged.
     */
    static class Recorder implements UsbServiceClient.UsbEventListener {
        final List<String> events = new ArrayList<>();
        public void onStartupStarted() { events.add("startup started"); }
        public void onResumed() { events.add("startup refused"); }
        public void onStarted() { events.add("insert started"); }
        public void onStopped() { events.add("insert refused"); }
        public void onReady() { events.add("ready"); }
        public void onDeviceAdded(long deviceId) { }
        public void onDeviceRemoved(long deviceId) { }
        public void onDevicesEnumerated(ViewUsbEnumData[] devices) { }
        public void onError(int errorCode, String errorString) { }
    }

    @Test
    public void autoConnectSlotsGoToOneSessionAtATime() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created once and its binder taken directly, so both clients talk to the
        // same service instance and its shared state.
        IBinder binder = Robolectric.buildService(ViewUsbService.class).create().get()
                .onBind(new Intent());
        // Makes bindService with this intent resolve to that binder under Robolectric, for every
        // client that binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ViewUsbService.class), new ComponentName(app, ViewUsbService.class),
                binder);
        ViewUsbConnectionInfo info = new ViewUsbConnectionInfo("127.0.0.1", 32111, "ticket",
                "thumbprint", "sha-256");
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        UsbServiceClient a = new UsbServiceClient(app, "desktop-a", info, first);
        UsbServiceClient b = new UsbServiceClient(app, "desktop-b", info, second);
        // Runs the queued main-looper work, such as the bind callbacks, after which each recorder
        // is expected to start with "ready".
        idle();

        // All four requests are queued before the looper runs. The first client is expected to get
        // "startup started" and "insert started", and the second the two "refused" labels.
        a.sendRequest(10);
        b.sendRequest(10);
        a.sendRequest(14);
        b.sendRequest(14);
        idle();
        // After the first client sends 11, the second client's repeated 10 is expected to give it
        // "startup started", while the first records nothing more.
        a.sendRequest(11);
        b.sendRequest(10);
        idle();

        assertEquals(List.of("ready", "startup started", "insert started"), first.events);
        assertEquals(List.of("ready", "startup refused", "insert refused", "startup started"),
                second.events);
    }

    /**
     * Runs only tasks queued on the main looper, not work on other threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
