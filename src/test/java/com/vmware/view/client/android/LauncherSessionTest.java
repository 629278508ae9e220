/*
 * Opens a desktop session inside the launcher through SignInFlowTest.openDesktop and checks what
 * passes between the session and the device. Device input is injected with touch and tap, which
 * dispatch MotionEvents to a view and run the main looper after each event. Requests from the
 * desktop are made by calling NativeCallback's up-calls directly. Results are read from
 * ShadowNative's recorded fields, from singletons such as DisplayLayout, RtavCamera and
 * ResolutionSettings, and from Robolectric shadows. Work on the session's threads is waited for
 * with await.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.vmware.view.client.android.rtav.RtavCamera;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.screen.MouseEventState;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.settings.SettingsActivity;
import com.vmware.view.client.android.settings.SslAndStorageSettingsTest;
import com.vmware.view.client.android.stubs.ShadowNative;
import com.vmware.view.client.android.stubs.ShadowViewUsb;
import com.vmware.view.client.android.usb.UsbArbitrator;
import com.vmware.view.client.android.usb.UsbDeviceInfo;
import com.vmware.view.client.android.usb.UsbRedirectionManager;
import com.vmware.view.client.android.usb.ViewUsbService;
import com.vmware.view.client.android.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.audio.DesktopAudioRecorder;
import app.cytanor.FolderRedirectionManager;

/**
 * The launcher's own desktop session (DesktopHelper) against the stand-ins: taps and the touchpad reach the remote
 * desktop where they should; what the desktop asks of the device (camera, microphone, clipboard) reaches it through
 * the library's up-calls; the device's storage and USB devices are shared while the desktop is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSessionTest {

    @Before
    public void freshDatabase() {
        new SignInFlowTest().freshDatabase();
        // ShadowNative's recorded state lives in static fields, so it is reset here, or events
        // from an earlier test would be seen by this one.
        ShadowNative.reset();
    }

    /** Polls the main looper until the condition holds (work on the session's own threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition up to 100 times, sleeping 20 ms and idling the looper between
        // checks, so about 2 seconds at most; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            SignInFlowTest.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The device has a front camera and a microphone, and the app may use both. */
    static void deviceWithCameraAndMicrophone() {
        Application app = RuntimeEnvironment.getApplication();
        // One front camera with id 1 is added, its sensor turned 270 degrees, offering 640 by 480
        // YUV_420_888 output, the size the camera test asks for; both permissions are granted, so
        // no permission prompt is involved.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowFront = Shadow.extract(front);
        shadowFront.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowFront.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowFront.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the microphone hands out a frame each 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    // Each read blocks 20 ms and then claims the whole buffer was filled; an
                    // interrupted read returns 0 bytes.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @Test
    public void theDesktopsCameraAndMicrophoneRequestsStartAndStopTheDevicesCameraAndMicrophone()
            throws InterruptedException {
        deviceWithCameraAndMicrophone();
        SignInFlowTest.openDesktop();

        // The up-calls ask for the camera at 640 by 480 in I420 and for the microphone; the test
        // waits until the camera is acquired and audio bytes have reached the library, then checks
        // the video buffer's size.
        NativeCallback.nativeCallback_StartCamera(640, 480, 15, "I420");
        NativeCallback.nativeCallback_StartAudioIn(16000, 640);
        await(() -> RtavCamera.getInstance().isCameraAcquired() && ShadowNative.audioBytes.get() > 0);
        assertArrayEquals(new int[] {640, 480}, ShadowNative.videoBuffer);

        // The stop up-calls must release the video buffer and leave both the camera and the
        // recorder idle.
        NativeCallback.nativeCallback_StopCamera();
        NativeCallback.nativeCallback_StopAudioIn();
        await(() -> ShadowNative.videoBuffer == null);
        assertFalse(RtavCamera.getInstance().isCapturing());
        assertFalse(DesktopAudioRecorder.getInstance().isOngoing());
    }

    @Test
    public void theDesktopsClipboardReachesTheDeviceAndTheDesktopIsOfferedTheDevicesClip()
            throws InterruptedException {
        SignInFlowTest.openDesktop();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);

        // A host-text up-call must put its text on the device clipboard as the primary clip's
        // first item.
        NativeCallback.nativeCallback_SetHostText("copied on the desktop");
        SignInFlowTest.idle();
        assertEquals("copied on the desktop", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A clipboard request up-call must make the app grab the clipboard exactly once more, as
        // counted by clipboardGrabs.
        int grabs = ShadowNative.clipboardGrabs.get();
        NativeCallback.nativeCallback_ClipboardRequest();
        SignInFlowTest.idle();
        assertEquals(grabs + 1, ShadowNative.clipboardGrabs.get());
    }

    @Test
    public void aTapClicksTheRemoteDesktopWhereItWasTapped() throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop();
        View desktop = host.findViewById(R.id.desktop_view);
        assertTrue(DisplayLayout.getInstance().connected);

        ShadowNative.pointerEvents.clear();
        // The tap's coordinates are in the desktop view's own frame.
        tap(desktop, 240, 300);
        // the remote desktop has the view's size: a press and a release of the left button there
        assertEquals(2, ShadowNative.pointerEvents.size());
        MouseEventState press = ShadowNative.pointerEvents.get(0);
        // The press carries the tapped point unchanged, with button0 at 1 for the left button.
        assertEquals(List.of(240, 300, 1), List.of(press.x, press.y, press.button0));
    }

    @Test
    public void theOpeningProgressClosesSoonAfterTheDesktopsFirstFrame() throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop();
        // without the first frame the bar would creep on by one percent each half second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time, the progress fragment must already be gone.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_PROGRESS"));
    }

    @Test
    public void aTapAfterTheDeviceIsTurnedClicksTheResizedDesktopWhereItWasTapped() throws InterruptedException {
        // The session is opened in landscape, and the qualifiers are then flipped to portrait.
        RuntimeEnvironment.setQualifiers("+land");
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop();
        // the device is turned upright; the launcher takes the change itself, and the remote desktop is resized to
        // the portrait view
        RuntimeEnvironment.setQualifiers("+port");
        // configurationChange is called directly because the launcher handles the rotation itself;
        // await then waits until the remote size is taller than it is wide.
        SignInFlowTest.launcher.configurationChange();
        DisplayLayout layout = DisplayLayout.getInstance();
        await(() -> layout.remoteWidth < layout.remoteHeight);

        ShadowNative.pointerEvents.clear();
        tap(host.findViewById(R.id.desktop_view), 200, 300);
        MouseEventState press = ShadowNative.pointerEvents.get(0);
        // The failure message carries the remote size, so a wrong mapping shows which resolution
        // it used; the press must still land at 200,300.
        assertEquals(layout.remoteWidth + "x" + layout.remoteHeight, List.of(200, 300), List.of(press.x, press.y));
    }

    @Test
    public void aResolutionChosenBeforeTheSessionFitsTheWholeRemoteDesktopInTheView() throws InterruptedException {
        // the launcher is started, and in its Display settings 1,280*800 is picked before signing in
        VMwareViewPcoipActivity launcher = SignInFlowTest.pickSavedServer();
        Dialog dialog = SslAndStorageSettingsTest.clickPreference(SslAndStorageSettingsTest.open("display"),
                "option_resolution_key");
        ListView resolutions = dialog.findViewById(R.id.list_view);
        int index = 0;
        // Scans the resolution list for the first entry starting with 1,280*800 and clicks it.
        while (!((String) resolutions.getAdapter().getItem(index)).startsWith("1,280*800")) {
            index++;
        }
        resolutions.performItemClick(null, index, index);
        SignInFlowTest.idle();

        // The desktop is opened from the same launcher, so the resolution picked before sign-in
        // applies to it.
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop(launcher, "alice", "alice-pw");
        View desktop = host.findViewById(R.id.desktop_view);
        DisplayLayout layout = DisplayLayout.getInstance();
        ShadowNative.pointerEvents.clear();
        // The tap is 4 pixels in from the view's bottom-right corner. The chosen size is turned to
        // the portrait view, giving a remote desktop 800 wide and 1280 tall. If the whole of it is
        // scaled into the view, the press lands within 20 pixels of that corner: x above 780 and y
        // above 1260.
        tap(desktop, desktop.getWidth() - 4, desktop.getHeight() - 4);
        // the view's bottom-right corner is the remote desktop's
        MouseEventState press = ShadowNative.pointerEvents.get(0);
        assertEquals(List.of(800, 1280), List.of(layout.remoteWidth, layout.remoteHeight));
        assertTrue(press.x + "," + press.y, press.x > 780 && press.y > 1260);
    }

    @Test
    public void theMenusTouchpadMovesTheRemoteCursorWithTheFinger() throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop();
        View desktop = host.findViewById(R.id.desktop_view);
        // This first tap puts the remote cursor at 100,100, the point the touchpad motion starts
        // from.
        tap(desktop, 100, 100);
        // the full-screen touchpad (the setting's default): the whole desktop is the pad
        shadowOf(host).clickMenuItem(R.id.menu_touchpad);
        SignInFlowTest.idle();

        // a finger drawn right and down from anywhere, held still before it is lifted
        ShadowNative.pointerEvents.clear();
        // Ten moves 20 ms apart each advance the finger 10 right and 5 down, from 20,300 to
        // 120,350. The finger then rests there until 700 ms and lifts at 800 ms.
        long down = SystemClock.uptimeMillis();
        touch(desktop, down, 0, MotionEvent.ACTION_DOWN, 20, 300);
        for (int i = 1; i <= 10; i++) {
            touch(desktop, down, 20 * i, MotionEvent.ACTION_MOVE, 20 + 10 * i, 300 + 5 * i);
        }
        touch(desktop, down, 700, MotionEvent.ACTION_MOVE, 120, 350);
        touch(desktop, down, 800, MotionEvent.ACTION_UP, 120, 350);

        // the cursor went from the tapped point right and down with the finger
        MouseEventState last = ShadowNative.pointerEvents.get(ShadowNative.pointerEvents.size() - 1);
        // The finger went 100 right and 50 down, so from 100,100 the cursor must end past x 150
        // and between y 120 and 200.
        assertTrue(last.x + "," + last.y, last.x > 150 && last.y > 120 && last.y < 200);
    }

    @Test
    public void theFloatingToolbarsHandleDraggedPastTheTopStopsThereAndCrossesToTheLeftEdge()
            throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop();
        // full screen: the action bar gives way to the floating toolbar's handle
        shadowOf(host).clickMenuItem(R.id.menu_fullscreen);
        // Two seconds let the switch to full screen settle; the handle is the content of the
        // latest popup window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View handle = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] desktop = new int[2];
        // The desktop view's top-left corner, in window coordinates, is where the handle must
        // stop.
        host.findViewById(R.id.desktop_view).getLocationInWindow(desktop);

        // the handle is drawn far up past the desktop's top, then across to the left edge
        long down = SystemClock.uptimeMillis();
        // Drags from y 1200 up to 200, well above the desktop's top; the handle must stop at the
        // top edge rather than open the menu.
        touch(handle, down, 0, MotionEvent.ACTION_DOWN, 300, 1200);
        touch(handle, down, 100, MotionEvent.ACTION_MOVE, 300, 200);
        touch(handle, down, 200, MotionEvent.ACTION_UP, 300, 200);
        // it rests at the desktop's top, still a handle and not the opened menu
        assertTrue(handle.isShown());
        // The handle's window position is read from its root view's layout params; the same object
        // is checked again after the second drag.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) handle.getRootView().getLayoutParams();
        assertEquals(desktop[1], lp.y);
        // The second drag goes 1000 pixels left, from x 1300 to 300, and must end at the desktop's
        // left edge while staying at the top.
        touch(handle, down + 500, 0, MotionEvent.ACTION_DOWN, 1300, 200);
        touch(handle, down + 500, 100, MotionEvent.ACTION_MOVE, 300, 200);
        touch(handle, down + 500, 200, MotionEvent.ACTION_UP, 300, 200);

        assertTrue(handle.isShown());
        assertEquals(desktop[0], lp.x);
        assertEquals(desktop[1], lp.y);
    }

    @Test
    public void theDevicesStorageIsSharedWhileTheDesktopIsConnected() throws InterruptedException {
        SignInFlowTest.openDesktop();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The primary storage is announced to the library as an ADD folder command naming its path
        // and its storage name.
        await(() -> ShadowNative.folderCommands.contains("ADD," + storage + "|" + Utility.getPrimaryStorageName()));
        assertTrue(ResolutionSettings.getInstance().isFolderRedirectionEnabled());

        // This connection status up-call ends the session, and folder redirection must then be
        // switched off.
        NativeCallback.nativeCallback_ConnectionStatus(0, 0);
        await(() -> !ResolutionSettings.getInstance().isFolderRedirectionEnabled());
    }

    @Test
    public void theSharedStorageStaysSharedWhenTheDeviceReportsItMountedAgain() throws InterruptedException {
        SignInFlowTest.openDesktop();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        await(() -> ShadowNative.folderCommands.contains("ADD," + storage + "|" + Utility.getPrimaryStorageName()));

        // A media-mounted broadcast for the path already shared must not issue a REMOVE for it,
        // and the folder must stay in the manager's list.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + storage)));
        SignInFlowTest.idle();
        assertFalse(ShadowNative.folderCommands.contains("REMOVE," + storage));
        assertTrue(FolderRedirectionManager.getInstance(RuntimeEnvironment.getApplication()).getFolders().stream()
                .anyMatch(folder -> storage.equals(folder.path)));
    }

    @Test
    public void aDesktopThatTakesUsbOffersTheDevicesUsbDevicesInTheSettingsUntilItEnds()
            throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // a printer on the device's USB port; the app's USB services, bound as Android does
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x03f0, 0x0517, 0, 0, 0, "HP", "LaserJet",
                "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Passing true grants the app permission for the device.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Each USB service is created and its binder registered with the shadow application, so a
        // bindService for that service reaches it.
        for (Class<? extends Service> service : List.of(ViewUsbService.class, UsbArbitrator.class)) {
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    Robolectric.buildService(service, intent).create().get().onBind(intent));
        }

        // This user's desktop is the one that takes USB; the test waits until the redirection
        // session is ready before opening the settings.
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop("grace", "grace-pw");
        await(UsbRedirectionManager.getInstance(app)::isSessionReady);
        // the session menu's settings show the USB header, and its screen lists the printer
        shadowOf(host).clickMenuItem(R.id.menu_option);
        SignInFlowTest.idle();
        SettingsActivity settings = SignInFlowTest.next(host, SettingsActivity.class);
        ListView headers = settings.findViewById(android.R.id.list);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            // Header titles are resolved against the app's resources so they can be compared with
            // the USB redirection string.
            titles.add(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(app.getResources()));
        }
        assertTrue(titles.contains(app.getString(R.string.menu_option_usb_redirection_title)));
        Dialog dialog = SslAndStorageSettingsTest.clickPreference(SslAndStorageSettingsTest.open("usb"),
                "option_usb_redirection_options_key");
        SignInFlowTest.idle();
        ListView devices = dialog.findViewById(R.id.device_list);
        // Exactly the one attached device is listed, under its manufacturer and product.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("HP LaserJet", ((UsbDeviceInfo) devices.getAdapter().getItem(0)).deviceName);

        // the desktop ends: its USB channel is closed
        NativeCallback.nativeCallback_ConnectionStatus(0, 0);
        // The session's USB channel must be closed, leaving ShadowViewUsb with no open channels.
        await(ShadowViewUsb.openChannels::isEmpty);
    }

    @Test
    public void theEndOfADesktopThatTakesUsbLetsGoOfTheAppsUsbServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : List.of(ViewUsbService.class, UsbArbitrator.class)) {
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    Robolectric.buildService(service, intent).create().get().onBind(intent));
        }

        SignInFlowTest.openDesktop("grace", "grace-pw");
        await(UsbRedirectionManager.getInstance(app)::isSessionReady);
        NativeCallback.nativeCallback_ConnectionStatus(0, 0);
        SignInFlowTest.idle();

        // Once the session has ended, every service connection the app bound must have been
        // released.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** A touch event at the given time after the finger went down; the screen handles it before the next. */
    static void touch(View view, long down, long after, int action, float x, float y) {
        // The event time is down plus after, so gesture handling sees the intended gaps; idling
        // after each event runs posted work before the next one arrives.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view, float x, float y) {
        // Down and up are 50 ms apart, then a second of looper time lets any delayed click
        // handling run before the test reads the events.
        long down = SystemClock.uptimeMillis();
        touch(view, down, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down, 50, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
