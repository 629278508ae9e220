package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.stubs.ShadowNative;
import com.vmware.view.client.android.stubs.ShadowUnityManagerImpl;
import com.vmware.view.client.android.unity.RemoteAppWindowTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * An app session in slot 5, started with the slot intent the launcher fills: it connects through
 * the display-protocol library (its stand-in), whose first frame goes to the remote windows; a
 * window the remote side opens draws its frame as soon as its own window shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionServiceTest {

    @After
    public void endAppMode() {
        // each slot runs in a process of its own; here the next test shares this one
        NativeCallback.isAppMode = false;
        DisplayLayout layout = DisplayLayout.getInstance();
        layout.pointerScale = new float[2];
        layout.reset();
    }

    @Test
    public void anAppSessionConnects() throws InterruptedException {
        assertTrue(ReflectionHelpers.getField(connectSlot5(), "sessionActive"));
    }

    /** Starts slot 5 for an app session on Chrome OS and waits until it is connected. */
    private static SessionService5 connectSlot5() throws InterruptedException {
        SignInFlowTest.listChromeOsFeature();
        Intent intent = SessionActivityTest.slotIntent()
                .setClass(RuntimeEnvironment.getApplication(), SessionService5.class)
                .putExtra("IS_APP_SESSION", true);
        SessionService5 service = Robolectric.buildService(SessionService5.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.getField(service, "sessionActive"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    @Test
    public void aNewAppWindowDrawsItsFirstFrameWithoutAMove() throws InterruptedException {
        connectSlot5();
        ShadowUnityManagerImpl.openWindow(7, "Notepad", "C:\\notepad.exe", new Rect(20, 40, 220, 240));
        AppActivity window = Robolectric.buildActivity(AppActivity.class,
                RemoteAppWindowTest.awaitStarted(RuntimeEnvironment.getApplication())).setup().get();
        // the library reports the window's pixels
        NativeCallback.nativeCallback_UpdateRect(20, 40, 200, 200);
        shadowOf(Looper.getMainLooper()).idle();

        // the window's view draws the library's frame over the window's whole size
        List<Rect> frames = new ArrayList<>();
        View view = window.unityWindow.mView;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                if (bitmap.getPixel(src.left, src.top) == ShadowNative.FRAME_COLOR) {
                    frames.add(new Rect(dst));
                }
            }
        });
        assertEquals(List.of(new Rect(0, 0, 200, 200)), frames);
        ShadowUnityManagerImpl.closeRemoteWindow(7);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
