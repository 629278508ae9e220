package com.vmware.view.client.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.vmware.view.client.android.screen.DisplayLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * An app session in slot 5, started with the slot intent the launcher fills: it connects through
 * the display-protocol library (its stand-in), whose first frame goes to the remote windows.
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
        assertTrue(ReflectionHelpers.getField(service, "sessionActive"));
    }
}
