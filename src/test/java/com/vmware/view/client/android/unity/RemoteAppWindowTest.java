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
