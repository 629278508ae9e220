package com.vmware.view.client.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.vmware.view.client.android.AppActivity;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.stubs.ShadowUnityManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Remote application windows: a window the remote side opens (reported by the stand-in of the
 * native library) gets its UnityWindow and its own AppActivity, which shows its title; a close on
 * the remote side finishes that activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAppWindowTest {

    /** The activity a window gets is started from the manager's launch queue thread. */
    public static Intent awaitStarted(Application app) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(started);
        return started;
    }

    // the app session's one display at scale 1, laid out (as SessionService does) before
    // app windows come
    private static DisplayLayout layOutOneDisplay(Application app) {
        DisplayLayout layout = DisplayLayout.getInstance();
        layout.registerDisplay(new DesktopView(app, null), 1920, 1080, 0);
        layout.gridIndices = new int[] { 0 };
        layout.pointerScale[0] = 1f;
        layout.arrangeDisplays();
        return layout;
    }

    @Test
    public void remoteWindowGetsItsOwnActivityUntilClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UnityManager unity = UnityManagerImpl.getInstance();
        unity.setContext(app);
        DisplayLayout layout = layOutOneDisplay(app);

        ShadowUnityManagerImpl.openWindow(7, "Notepad", "C:\\notepad.exe", new Rect(100, 100, 500, 400));

        UnityWindow window = unity.getWindow(7);
        assertNotNull(window);
        assertEquals("Notepad", window.title);
        assertEquals(new Rect(100, 100, 500, 400), window.rect);

        Intent started = awaitStarted(app);
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("EXTRA_WINDOW_ID", 0));

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, started).setup();
        AppActivity activity = controller.get();
        assertSame(activity, window.activity);
        assertSame(window, activity.unityWindow);
        assertEquals("Notepad", activity.getTitle().toString());

        ShadowUnityManagerImpl.closeRemoteWindow(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unity.getWindow(7));
        assertTrue(activity.isFinishing());
        layout.reset();
    }

    @Test
    public void aMenuOpenedBeforeItsWindowHasItsActivityIsShownOverThatWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UnityManager unity = UnityManagerImpl.getInstance();
        unity.setContext(app);
        DisplayLayout layout = layOutOneDisplay(app);
        ShadowUnityManagerImpl.openWindow(10, "Notepad", "C:\\notepad.exe", new Rect(100, 100, 500, 400));
        // the remote side opens the window's menu before the window's activity is up
        UnityManagerImpl.nativeCallback_addWindow(11, "C:\\notepad.exe", "C:\\notepad.exe");
        UnityManagerImpl.nativeCallback_changeWindowType(11, UnityWindow.UNITY_WINDOW_TYPE_MENU);
        UnityManagerImpl.nativeCallback_changeWindowAttribute(11, UnityWindow.UNITY_WINDOW_ATTR_VISIBLE, true);
        UnityManagerImpl.nativeCallback_changePrimaryWindow(11, 0);
        UnityManagerImpl.nativeCallback_moveWindow(11, 150, 150, 250, 300);
        UnityManagerImpl.nativeCallback_changeZOrder(new int[] { 11, 10 });

        AppActivity activity = Robolectric.buildActivity(AppActivity.class, awaitStarted(app)).setup().get();
        PopupWindow menu = unity.getWindow(11).popupWindow;
        assertTrue(menu.isShowing());
        // Android refuses a popup window without the token of the window it is shown over
        assertSame(activity.getWindow().getDecorView().getWindowToken(),
                ((WindowManager.LayoutParams) menu.getContentView().getRootView().getLayoutParams()).token);

        UnityManagerImpl.nativeCallback_removeWindow(11);
        ShadowUnityManagerImpl.closeRemoteWindow(10);
        shadowOf(Looper.getMainLooper()).idle();
        layout.reset();
    }

    @Test
    public void aReconnectWithNoWindowListInTimeShowsTheDesktopUntilTheListComes() {
        Application app = RuntimeEnvironment.getApplication();
        UnityManager unity = UnityManagerImpl.getInstance();
        unity.setContext(app);
        DisplayLayout layout = layOutOneDisplay(app);
        ShadowUnityManagerImpl.openWindow(8, "Paint", "C:\\paint.exe", new Rect(100, 100, 500, 400));

        // the session reconnects, but the remote side sends no window list within 20 s: the
        // display shows the remote desktop's placeholder window (its id is the display index)
        UnityManagerImpl.nativeCallback_notifyClient(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(unity.getWindow(8));
        assertNotNull(unity.getWindow(0));
        // the display is laid out again (as SessionService does on a change)
        unity.onResolutionChanged();
        assertEquals(layout.displays.get(0).rect, unity.getWindow(0).rect);

        // the remote side answers with its windows: the placeholder goes
        ShadowUnityManagerImpl.openWindow(9, "Notepad", "C:\\notepad.exe", new Rect(100, 100, 500, 400));
        assertNull(unity.getWindow(0));
        assertNotNull(unity.getWindow(9));
        ShadowUnityManagerImpl.closeRemoteWindow(9);
        ShadowUnityManagerImpl.closeRemoteWindow(8);
        shadowOf(Looper.getMainLooper()).idle();
        layout.reset();
    }
}
