/*
 * Checks how a desktop session reacts to an external display added through ShadowDisplayManager.
 * The presentation dialog should move onto that display at its 1920x1080 mode while the phone
 * shows a touchpad. The switch-mode dialog's multimonitor choice should replace the presentation
 * and lay out both screens in DisplayLayout. Setup reuses SignInFlowTest's database reset and its
 * openDesktop helper. displayId records the added display so the @After step can remove it again.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import com.vmware.view.client.android.screen.DisplayLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDisplayManager.ModeBuilder;

import java.time.Duration;
import java.util.List;

import app.presentation.DesktopPresentation;
import ralvatro.SwitchModeDialog;

/**
 * The launcher's session on a second display: an external display connected while a desktop is open takes the
 * desktop at its largest mode, and the phone becomes its touchpad with the presentation bar (the default mode).
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationTest {

    /**
     * -1 means no display was added in this test, so disconnectDisplay has nothing to remove.
     */
    private int displayId = -1;

    @Before
    public void freshDatabase() {
        new SignInFlowTest().freshDatabase();
    }

    /** The display goes, so the session hands the desktop back to the phone for the tests after this one. */
    @After
    public void disconnectDisplay() {
        if (displayId >= 0) {
            ShadowDisplayManager.removeDisplay(displayId);
            SignInFlowTest.idle();
        }
    }

    /** A 1920x1080 monitor (also offering 1280x720) is plugged in; the session notices it after its delays. */
    private DesktopPresentation connectDisplay() {
        // The qualifier string sets the new display's size in dp.
        displayId = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        // Mode 2 is the larger mode, and it is the one the presentation is expected to ask for.
        ShadowDisplayManager.setSupportedModes(displayId,
                ModeBuilder.modeBuilder(1).setWidth(1280).setHeight(720).setRefreshRate(60).build(),
                ModeBuilder.modeBuilder(2).setWidth(1920).setHeight(1080).setRefreshRate(60).build());
        // Three seconds of looper time cover the session's detection delays before the
        // presentation shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof DesktopPresentation && shown.isShowing());
        assertEquals(displayId, ((DesktopPresentation) shown).getDisplay().getDisplayId());
        return (DesktopPresentation) shown;
    }

    @Test
    public void aDisplayConnectedDuringASessionShowsTheDesktopAndThePhoneBecomesItsTouchpad()
            throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop();

        DesktopPresentation presentation = connectDisplay();
        // preferredDisplayModeId 2 selects the 1920x1080 mode, and DisplayLayout's view size
        // follows it.
        assertEquals(2, presentation.getWindow().getAttributes().preferredDisplayModeId);
        DisplayLayout layout = DisplayLayout.getInstance();
        assertEquals(1920, layout.viewWidthPx);
        assertEquals(1080, layout.viewHeightPx);
        assertTrue(presentation.getDesktopView().isShown());
        // With the desktop on the display, the phone hides its own desktop view and shows the
        // touchpad and the switch-mode key.
        assertFalse(host.findViewById(R.id.desktop_view).isShown());
        assertTrue(host.findViewById(R.id.presentation_touchpad).isShown());
        assertTrue(host.findViewById(R.id.keyid_switchmode).isShown());
    }

    @Test
    public void multimonitorInTheSwitchModeDialogSpreadsTheDesktopOverThePhoneAndTheDisplay()
            throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.openDesktop();
        DesktopPresentation first = connectDisplay();

        // The switch-mode key opens the dialog as a fragment, which is then found by its tag.
        host.findViewById(R.id.keyid_switchmode).performClick();
        SignInFlowTest.idle();
        SwitchModeDialog dialog = (SwitchModeDialog)
                host.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_SWITCHMODE");
        dialog.getDialog().findViewById(R.id.switch_mode_multimonitor).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Choosing multimonitor builds a new presentation and dismisses the first one, while the
        // phone shows its desktop view again in place of the touchpad.
        DesktopPresentation second = (DesktopPresentation) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertTrue(host.findViewById(R.id.desktop_view).isShown());
        assertFalse(host.findViewById(R.id.presentation_touchpad).isShown());
        // DisplayLayout lists the phone first and the external display second, each with its own
        // view, and the external slot takes the full 1920x1080.
        List<DisplayLayout.DisplayInfo> displays = DisplayLayout.getInstance().displays;
        assertEquals(2, displays.size());
        assertEquals(host.findViewById(R.id.desktop_view), displays.get(0).view);
        assertEquals(second.getDesktopView(), displays.get(1).view);
        assertEquals(1920, displays.get(1).slotWidth);
        assertEquals(1080, displays.get(1).slotHeight);
        // the phone keeps its remote size at the left of the topology
        View phone = host.findViewById(R.id.desktop_view);
        assertEquals(new Rect(0, 0, phone.getWidth(), phone.getHeight()), displays.get(0).rect);
    }
}
