/*
 * Drives the session screen's extra keyboard end to end under Robolectric. setUp starts
 * SessionActivity1 with agent extras, attaches a KeyboardManager to the desktop view and the
 * extra-keyboard frame, shows that panel and takes an InputConnection from its text field. Each
 * test then taps key views, commits text, sends key events or toggles panels. keyEvents then reads
 * what ShadowNative recorded, as {scan code, 1 for down or 0 for up, extended flag}. Tests share
 * that recorded list, so it is cleared at the end of setUp and again wherever a test wants a fresh
 * count.
 */
package com.vmware.view.client.android.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.SessionActivity1;
import com.vmware.view.client.android.SignInFlowTest;
import com.vmware.view.client.android.stubs.ShadowNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The extra keyboard of a desktop session, joined to the desktop screen as the session screen
 * does it (KeyboardManager over the screen's auximkb_frame, the menu toggling the AuxIm panel):
 * keys tapped on it and text typed into it reach the display-protocol library as scan codes.
 */
@RunWith(RobolectricTestRunner.class)
public class AuxKeyboardTest {
    private SessionActivity1 activity;
    private KeyboardManager keyboard;
    private InputConnection input;

    @Before
    public void setUp() {
        // a device lists its features (the slot detects Chrome OS by them)
        new SignInFlowTest().freshDatabase();
        // Clears what ShadowNative recorded before, so a previous test's events do not leak into
        // this one's expected lists.
        ShadowNative.reset();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SessionActivity1.class);
        intent.putExtra("AGENT_ADDRESS", "localhost");
        intent.putExtra("AGENT_PORT", 22443);
        intent.putExtra("AGENT_TOKEN", "token-1");
        intent.putExtra("AGENT_PROTOCOL", "BLAST");
        intent.putExtra("LAUNCH_ITEM_ID", "desktop-1");
        // setup() takes the activity through create, start and resume, so the frame, desktop view
        // and key views looked up below exist.
        activity = Robolectric.buildActivity(SessionActivity1.class, intent).setup().get();
        ViewGroup auxImFrame = activity.findViewById(R.id.auximkb_frame);
        keyboard = new KeyboardManager(activity, activity.findViewById(R.id.desktop_view), auxImFrame);
        // Toggling flips the panel: after this call it is shown (checked at the start of the first
        // test), and a second toggle in a test hides it.
        keyboard.togglePanel(KeyboardManager.KeyboardPanel.AuxIm);
        // Runs the main-looper work the toggle posted, so the panel is really up before the input
        // connection is taken.
        shadowOf(Looper.getMainLooper()).idle();
        MonitoredEditText remoteText = activity.findViewById(R.id.auximkb_text);
        // Text committed through this connection enters MonitoredEditText the way a soft
        // keyboard's text does, which is how the tests type.
        input = remoteText.onCreateInputConnection(new EditorInfo());
        // Drops events sent while the panel was being shown, so every expected list starts from
        // the test's own first action.
        ShadowNative.keyEvents.clear();
    }

    /** Waits for the sender thread and returns the kept events as {scan code, down, extended}. */
    private static int[][] keyEvents(int count) throws InterruptedException {
        // Polls every 10 ms until count events are kept, giving up after 500 rounds (about 5
        // seconds); a shortfall then shows as a failed comparison, not a hang.
        for (int i = 0; i < 500 && ShadowNative.keyEvents.size() < count; i++) {
            Thread.sleep(10);
        }
        // The extra 50 ms lets events beyond count arrive too, so a stray press or release
        // lengthens the array and fails assertArrayEquals.
        Thread.sleep(50);
        return ShadowNative.keyEvents.toArray(new int[0][]);
    }

    @Test
    public void ctrlTappedOnTheKeyboardHoldsForTheNextTypedKey() throws InterruptedException {
        assertTrue(keyboard.isPanelShown(KeyboardManager.KeyboardPanel.AuxIm));
        activity.findViewById(R.id.keyid_left_ctrl).performClick();
        // The Ctrl tap sends only its press; the expected list shows Ctrl held through the typed
        // letter and let go only after it.
        input.commitText("c", 1);

        assertArrayEquals(new int[][] {
            {29, 1, 0}, {42, 0, 0}, {46, 1, 0}, {46, 0, 0}, {29, 0, 0}
        }, keyEvents(5));
    }

    @Test
    public void altTabReleasesCtrlSoTheNextCtrlTapPressesItAgain() throws InterruptedException {
        activity.findViewById(R.id.keyid_left_alt).performClick();
        activity.findViewById(R.id.keyid_left_ctrl).performClick();
        activity.findViewById(R.id.keyid_tab).performClick();
        activity.findViewById(R.id.keyid_left_ctrl).performClick();

        // Taps press their keys in tap order; after the Tab press and release only the second key,
        // Ctrl, is let go while the first stays down, and the next Ctrl tap presses Ctrl again
        // rather than releasing a held key.
        assertArrayEquals(new int[][] {
            {56, 1, 0}, {29, 1, 0}, {15, 1, 0}, {15, 0, 0}, {29, 0, 0}, {29, 1, 0}
        }, keyEvents(6));
    }

    @Test
    public void capitalIsTypedWithShiftUnlessCapsLockIsOn() throws InterruptedException {
        input.commitText("A", 1);
        // An uppercase letter from the field comes wrapped in a Shift press and release, four
        // events in all.
        assertArrayEquals(new int[][] {{42, 1, 0}, {30, 1, 0}, {30, 0, 0}, {42, 0, 0}}, keyEvents(4));

        ShadowNative.keyEvents.clear();
        activity.findViewById(R.id.keyid_caps_lock).performClick();
        input.commitText("B!", 1);
        // With Caps Lock on, the B goes out with no Shift press before it, while "!" still gets a
        // Shift press and release around it: nine events for two characters.
        assertArrayEquals(new int[][] {
            {58, 1, 0}, {58, 0, 0}, {42, 0, 0}, {48, 1, 0}, {48, 0, 0},
            {42, 1, 0}, {2, 1, 0}, {2, 0, 0}, {42, 0, 0}
        }, keyEvents(9));
    }

    @Test
    public void backspaceOnAnEmptyFieldAndPanelKeysReachTheDesktop() throws InterruptedException {
        // Deleting one character in an empty field removes nothing locally, yet a backspace press
        // and release still reaches the desktop.
        input.deleteSurroundingText(1, 0);
        activity.findViewById(R.id.keyid_auxim_fn).performClick();
        // The Fn key opens a popup whose keys live in the popup window's content view, so looking
        // them up on the activity would miss them.
        FunctionKeyPopup fnPopup = (FunctionKeyPopup) keyboard.getPanel(KeyboardManager.KeyboardPanel.FunctionKey);
        fnPopup.getPopupWindow().getContentView().findViewById(R.id.keyid_f5).performClick();
        activity.findViewById(R.id.keyid_arrowkey).performClick();
        ArrowKeyPanel arrows = (ArrowKeyPanel) keyboard.getPanel(KeyboardManager.KeyboardPanel.ArrowKey);
        assertTrue(arrows.isShowing());
        arrows.getPopupWindow().getContentView().findViewById(R.id.keyid_arrowleft).performClick();

        assertArrayEquals(new int[][] {
            {14, 1, 0}, {14, 0, 0}, {63, 1, 0}, {63, 0, 0}, {331, 1, 0}, {331, 0, 0}
        }, keyEvents(6));
    }

    @Test
    public void ctrlAltDelTappedOnTheKeyboardSendsDelete() throws InterruptedException {
        activity.findViewById(R.id.keyid_cad).performClick();

        // One tap gives two modifier presses, the Delete press and release, then both modifiers
        // released in the order they were pressed.
        assertArrayEquals(new int[][] {
            {29, 1, 0}, {56, 1, 0}, {339, 1, 0}, {339, 0, 0}, {29, 0, 0}, {56, 0, 0}
        }, keyEvents(6));
    }

    @Test
    public void keyboardHiddenThenBackAndShownAgainSoonStaysShown() {
        MonitoredEditText remoteText = activity.findViewById(R.id.auximkb_text);
        // This toggle hides the panel that setUp showed.
        keyboard.togglePanel(KeyboardManager.KeyboardPanel.AuxIm);
        // idleFor moves the looper clock forward as well as running tasks, so delayed work posted
        // by the toggle has run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        remoteText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        remoteText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(keyboard.isPanelShown(KeyboardManager.KeyboardPanel.AuxIm));
        // The 500 ms wait lets delayed work from the earlier back key run; the panel must still be
        // shown after it.
        keyboard.togglePanel(KeyboardManager.KeyboardPanel.AuxIm);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        assertTrue(keyboard.isPanelShown(KeyboardManager.KeyboardPanel.AuxIm));
    }

    @Test
    public void panelListenerIsToldWhetherTheKeyboardShowsOrHides() {
        List<String> calls = new ArrayList<>();
        // Registered after setUp's show, so only the two changes made below are counted.
        keyboard.setPanelListener(KeyboardManager.KeyboardPanel.AuxIm, new StateChangeListener() {
            @Override
            public void onShown() {
                calls.add("shown");
            }

            @Override
            public void onHidden() {
                calls.add("hidden");
            }
        });
        keyboard.togglePanel(KeyboardManager.KeyboardPanel.AuxIm);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(keyboard.isPanelShown(KeyboardManager.KeyboardPanel.AuxIm));
        keyboard.setPanelShown(KeyboardManager.KeyboardPanel.AuxIm, true);

        // Exactly one call per change, in order; a repeated or missing notification fails the
        // comparison.
        assertEquals(Arrays.asList("hidden", "shown"), calls);
    }

    @Test
    public void hardwareCtrlKeyComboInTheFieldGoesOutAsScanCodes() throws InterruptedException {
        MonitoredEditText remoteText = activity.findViewById(R.id.auximkb_text);
        // The meta state marks Ctrl as held, as a hardware keyboard reports it while Ctrl is down.
        int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
        remoteText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, ctrl));
        remoteText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, ctrl));
        remoteText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0, ctrl));
        // The Ctrl release carries no meta state, since Ctrl is no longer held.
        remoteText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0));

        // Only four events: the C press is not also sent as typed text.
        assertArrayEquals(new int[][] {{29, 1, 0}, {46, 1, 0}, {46, 0, 0}, {29, 0, 0}}, keyEvents(4));
    }
}
