/*
 * Sends extension-message broadcasts to the launcher activity and checks that ArcUtility records
 * display work areas only from the expected extension id. A message from another id, or one
 * without extras, leaves them null. The expected id's GetResolution answer yields one Rect per
 * display.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Rect;

import app.task.ArcUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On Chrome OS the launcher listens for the Chrome extension's messages: its answer to
 * GetResolution gives the displays' work areas; a message of another extension is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class ArcExtensionTest {

    private static void send(String extensionId, String request) {
        Intent message = new Intent(ArcUtility.ACTION_EXTENSION_MESSAGE);
        message.putExtra("org.chromium.arc.ExtensionId", extensionId);
        message.putExtra("org.chromium.arc.Request", request);
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        // Idled so the receiver has handled the broadcast before the caller checks the result.
        SignInFlowTest.idle();
    }

    @Test
    public void theLauncherTakesTheWorkAreasFromTheChromeExtension() {
        new SignInFlowTest().freshDatabase();
        SignInFlowTest.listChromeOsFeature();
        Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup();
        String answer = "{\"command\":\"GetResolution\",\"result\":["
                + "{\"workArea\":{\"left\":0,\"top\":0,\"width\":1920,\"height\":1032}},"
                + "{\"workArea\":{\"left\":1920,\"top\":0,\"width\":1280,\"height\":1024}}]}";

        send("another-extension", answer);
        // The answer is valid, so null here shows that the sender's id alone decides whether the
        // answer is used.
        assertNull(ArcUtility.getWorkAreas());
        // a message that carries nothing is ignored as well
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ArcUtility.ACTION_EXTENSION_MESSAGE));
        SignInFlowTest.idle();
        assertNull(ArcUtility.getWorkAreas());

        send("dlfdinieegocoobicbedmgalgmhgkioo", answer);
        // Width and height become right and bottom: the second area has left 1920 and width 1280,
        // which gives right 3200, and height 1024 gives bottom 1024.
        assertArrayEquals(new Rect[] {new Rect(0, 0, 1920, 1032), new Rect(1920, 0, 3200, 1024)},
                ArcUtility.getWorkAreas());
    }
}
