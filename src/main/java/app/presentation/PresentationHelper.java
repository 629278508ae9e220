/*
 * Manages the remote desktop's output on external presentation displays and the phone-side
 * controls that go with it. startPresentation picks displays by the secondary display mode, opens
 * a DesktopPresentation window on each and returns their resolutions. It also rewrites the shared
 * DisplayLayout singleton, first saving its scroll and view sizes so that stopPresentation can
 * restore them after dismissing the windows. When DisplayLayout.clipping is set, both calls take
 * the DexController path instead, sizing or closing the SessionActivity windows kept in
 * extendedDisplays. The windows live in a static array shared by all instances, which the display
 * listener, getDesktopViews and updateMirrorLayout also read, and setExtraKeysBar must be called
 * before startPresentation in mode one and before any stopPresentation that passes its early
 * returns.
 */
package app.presentation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.SessionActivity;
import com.vmware.view.client.android.VMwareViewPcoipActivity;
import com.vmware.view.client.android.dex.DexController;
import com.vmware.view.client.android.presentation.PresentationMouseHandleView;
import com.vmware.view.client.android.screen.DesktopHelper;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.screen.FullTouchPadView;
import com.vmware.view.client.android.screen.MirrorDesktopView;
import com.vmware.view.client.android.screen.TouchPadController;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import ralvatro.CodecUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PresentationHelper {

    private static final String LOG_TAG = "PresentationHelper";

    // Activity and related views
    private VMwareViewPcoipActivity activity;
    /**
     * Receives scheduleDisplayUpdate and reinitDesktop calls from the display listener, so
     * hot-plug events reach the session.
     */
    private DesktopHelper sessionScreen;
    /**
     * Shared by both touch pads; setLandscapeTouchPadActive decides which pad feeds it.
     */
    private TouchPadController touchInputHandler;
    private DexController dexController;
    private DisplayManager displayManager;
    private MirrorDesktopView mirrorDesktopView;
    private SharedPreferences preferences;
    private View portraitTouchPadLayout;
    private View fakeFnKeyboard;
    private View landscapeTouchPadLayout;
    private DesktopView desktopView;
    private ExtraKeysBar extraKeysBar;

    // Fields specific to desktop presentation
    private static DesktopPresentation[] presentations;
    /**
     * Made visible and given capture in modes one and two by startPresentation, and released and
     * hidden by stopPresentation.
     */
    public  PresentationMouseHandleView  mouseHandle;
    private FullTouchPadView             portraitTouchPad;
    private FullTouchPadView             landscapeTouchPad;

    // Fields used to save and restore presentation window settings
    private int savedWidth;
    /**
     * These four hold DisplayLayout's scrollX, scrollY, viewWidthPx and viewHeightPx from before
     * the mode overrides in startPresentation; stopPresentation writes them back.
     */
    private int savedHeight;
    private int savedScaledWidth;
    private int savedScaledHeight;

    /**
     * Keeps DisplayLayout.softKeyboard in line with whether any presentation display is attached,
     * and asks the session to update or restart when displays come and go.
     */
    private DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Logger.debug(LOG_TAG, "Display #" + displayId + " added.");
            // Returns early when no presentation display exists, so adding a display of another
            // category schedules no update.
            Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays == null || displays.length == 0) {
                return;
            }

            // log the presentation displays
            for (Display d : displays) {
                Logger.debug(LOG_TAG, "  " + d);
            }

            sessionScreen.scheduleDisplayUpdate();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Logger.debug(LOG_TAG, "Display #" + displayId + " changed.");
            Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

            // log the presentation displays
            for (Display d : displays) {
                Logger.debug(LOG_TAG, "  " + d);
            }

            // softKeyboard is true exactly when at least one presentation display remains after
            // the change.
            DisplayLayout layout = DisplayLayout.getInstance();
            if (displays.length > 0) {
                layout.softKeyboard = true;
            } else {
                layout.softKeyboard = false;
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Logger.debug(LOG_TAG, "Display #" + displayId + " removed.");
            Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

            // log the presentation displays
            for (Display d : displays) {
                Logger.debug(LOG_TAG, "  " + d);
            }

            // A non-null array means a presentation was started and not yet stopped, so any
            // display removal during that time restarts the desktop.
            if (presentations != null) {
                // restart desktop
                sessionScreen.reinitDesktop();
            }

            // With no presentation display left, the menu is rebuilt in mode one using the stored
            // hide_action_bar preference (default false), undoing the updateDesktopMenu(false)
            // call made in startPresentation.
            if (displays.length == 0) {
                DisplayLayout layout = DisplayLayout.getInstance();
                layout.softKeyboard = false;
                if (Utility.isSecondaryDisplayModeOne(preferences)) {
                    boolean immersive = preferences.getBoolean(
                            "com.vmware.view.client.android.hide_action_bar", false);
                    activity.updateDesktopMenu(immersive);
                }
            }
        }
    };

    // Getters
    public FullTouchPadView getTouchPad() {
        // Returns the portrait pad whenever it is visible and otherwise the landscape pad, even if
        // that one is hidden too.
        return portraitTouchPad.getVisibility() == View.VISIBLE ?
                portraitTouchPad :
                landscapeTouchPad;
    }

    public DesktopView getDesktopView() {
        return desktopView;
    }

    /**
     * With clipping on, the result holds at most the one view of the secondary display's session;
     * otherwise it holds one view per presentation window, or is null if none was started.
     */
    public DesktopView[] getDesktopViews() {
        DisplayLayout layout = DisplayLayout.getInstance();
        if (layout.clipping) {
            return desktopViewsForDisplay();
        }
        DesktopPresentation[] p = presentations;
        if (p == null) {
            return null;
        }

        DesktopView[] v = new DesktopView[p.length];
        for (int i = 0; i < presentations.length; ++i) {
            v[i] = presentations[i].getDesktopView();
        }
        return v;
    }

    /**
     * Returns -1 when neither layout is visible; the measured height is 0 until the layout has
     * gone through a measure pass.
     */
    public int getTouchPadHeight() {
        if (portraitTouchPadLayout.getVisibility() == View.VISIBLE) {
            return portraitTouchPadLayout.getMeasuredHeight();
        }
        if (landscapeTouchPadLayout.getVisibility() == View.VISIBLE) {
            return landscapeTouchPadLayout.getMeasuredHeight();
        }
        return -1;
    }

    // Setters
    public void setExtraKeysBar(ExtraKeysBar extraKeysBar) {
        this.extraKeysBar = extraKeysBar;
    }

    /**
     * Constructor and initialization
     *
     * @param activity     VMwareViewPcoipActivity object
     * @param sessionScreen DesktopHelper object
     * @param touchInputHandler TouchPadController object
     * @param dexController DexController object
     */
    public PresentationHelper(VMwareViewPcoipActivity activity, DesktopHelper sessionScreen,
                              TouchPadController touchInputHandler, DexController dexController) {

        this.activity = activity;
        this.sessionScreen = sessionScreen;
        this.touchInputHandler = touchInputHandler;
        this.dexController = dexController;

        // The activity's content must already be inflated, because every view here is looked up by
        // id at construction.
        desktopView = (DesktopView) activity.findViewById(R.id.desktop_view);
        this.portraitTouchPadLayout = this.activity.findViewById(R.id.presentation_touchpad);
        this.landscapeTouchPadLayout = this.activity.findViewById(R.id.presentation_touchpad_land);
        this.mouseHandle  = (PresentationMouseHandleView) this.activity.findViewById(R.id.presentation_mouse_handle);
        this.fakeFnKeyboard = this.activity.findViewById(R.id.fake_fn_keyboard);

        preferences = Utility.getAppSharedPreferences(this.activity);
        this.mirrorDesktopView = (MirrorDesktopView) this.activity.findViewById(R.id.mirror_desktop_view);

        // Displays scan for presentations when created
        this.displayManager = (DisplayManager) this.activity.getSystemService(Context.DISPLAY_SERVICE);
        // Only sets softKeyboard to true when a presentation display is present; it does not clear
        // a true value when none is.
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            DisplayLayout layout = DisplayLayout.getInstance();
            layout.softKeyboard = true;
        }

        setupPortraitTouchPad();
        setupLandscapeTouchPad();
    }

    /**
     * Returns null unless DexController has a secondary display whose ExtendedDisplay entry
     * carries a SessionActivity.
     */
    private DesktopView[] desktopViewsForDisplay() {
        Display d = dexController.getSecondaryDisplay();
        if (d == null) {
            return null;
        }

        DisplayLayout layout = DisplayLayout.getInstance();
        DisplayLayout.ExtendedDisplay extended = layout.extendedDisplays.get(d.getDisplayId());
        if (extended != null) {
            SessionActivity s = extended.session;
            if (s != null) {
                return new DesktopView[] { s.getDesktopView() };
            }
        }
        return null;
    }

    /**
     * Yields a one-element array with the real size of the secondary display, or null when dual
     * mode is off, there is no secondary display, or it has no session; the loop runs exactly
     * once.
     */
    private Point[] getDexDisplaySizes() {
        if (!isDexDualMode()) {
            return null;
        }
        Display d = dexController.getSecondaryDisplay();
        if (d == null) {
            return null;
        }
        DisplayLayout.ExtendedDisplay extended =
                DisplayLayout.getInstance().extendedDisplays.get(d.getDisplayId());
        if (extended == null || extended.session == null) {
            return null;
        }
        Point[] result = new Point[1];
        for (int i = 0; i < 1; ++i) {
            result[i] = Utility.getRealDisplaySize(d);
        }
        return result;
    }

    public boolean isDexDualMode() {
        return dexController.isDexMode() &&
                SharedPreferencesUtil.isDexMultiMonitorEnabled(activity);
    }

    /**
     * Closes the window of every session, empties extendedDisplays and turns clipping off, so
     * later start and stop calls take the presentation path; it always returns true.
     */
    private boolean stopAllSessions() {
        DisplayLayout layout = DisplayLayout.getInstance();
        for (DisplayLayout.ExtendedDisplay d : layout.extendedDisplays.values()) {
            if (d != null) {
                SessionActivity s = d.session;
                if (s != null) {
                    s.closeSecondaryDisplayWindow();
                }
            }
        }
        layout.extendedDisplays.clear();
        layout.clipping = false;
        return true;
    }

    /**
     * The pad is set as the touch listener of the left and right buttons, so button presses reach
     * it through the same controller.
     */
    private void setupPortraitTouchPad() {
        View view = this.activity.findViewById(R.id.presentation_touchpad);
        this.portraitTouchPad = (FullTouchPadView) view.findViewById(R.id.touchpad);
        this.portraitTouchPad.setTouchPadController(this.touchInputHandler);

        Button leftButton = (Button) this.activity.findViewById(R.id.button_left);
        leftButton.setOnTouchListener(this.portraitTouchPad);

        Button rightButton = (Button) activity.findViewById(R.id.button_right);
        rightButton.setOnTouchListener(this.portraitTouchPad);
    }

    /**
     * Lookups are scoped to the landscape layout because both layouts reuse the ids touchpad,
     * button_left and button_right.
     */
    private void setupLandscapeTouchPad() {
        View view = this.activity.findViewById(R.id.presentation_touchpad_land);
        this.landscapeTouchPad = (FullTouchPadView) view.findViewById(R.id.touchpad);
        this.landscapeTouchPad.setTouchPadController(this.touchInputHandler);

        Button leftButton = (Button) view.findViewById(R.id.button_left);
        leftButton.setOnTouchListener(this.landscapeTouchPad);

        Button rightButton = (Button) view.findViewById(R.id.button_right);
        rightButton.setOnTouchListener(this.landscapeTouchPad);
    }

    public void showPortraitTouchPad() {
        this.portraitTouchPadLayout.setVisibility(View.VISIBLE);
    }

    public void hidePortraitTouchPad() {
        this.portraitTouchPadLayout.setVisibility(View.GONE);
    }

    public void showLandscapeTouchPad() {
        this.landscapeTouchPadLayout.setVisibility(View.VISIBLE);
    }

    public void hideLandscapeTouchPad() { this.landscapeTouchPadLayout.setVisibility(View.GONE); }

    public void showMirror() {
        mirrorDesktopView.setVisibility(View.VISIBLE);
    }

    public void hideExtraKeys() {
        this.extraKeysBar.hide();
    }

    public void showExtraKeys() {
        this.extraKeysBar.show();
    }

    public void setLandscapeTouchPadActive(boolean landscape) {
        if (landscape) {
            touchInputHandler.setTouchPad(landscapeTouchPad);
        } else {
            touchInputHandler.setTouchPad(portraitTouchPad);
        }
    }

    /**
     * A height of 0 hides the strip (GONE) and any other value shows it at that height; negative
     * values act as the platform's MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants.
     */
    public void setFakeKeyboardHeight(int height) {
        ViewGroup.LayoutParams layoutParams = fakeFnKeyboard.getLayoutParams();
        layoutParams.height = height;
        this.fakeFnKeyboard.setLayoutParams(layoutParams);

        if (height != 0) {
            this.fakeFnKeyboard.setVisibility(View.VISIBLE);
        } else {
            this.fakeFnKeyboard.setVisibility(View.GONE);
        }
    }

    /**
     * Centers a frame with the desktop's aspect ratio inside the mirror view. For a 1080x1920 view
     * and a 1920x1080 desktop, adjustedWidth is min(1080, 3413) = 1080 and adjustedHeight is
     * min(1920, 607) = 607, giving the rect (0, 657, 1080, 1263). The zero check prevents division
     * by zero.
     */
    public void updateMirrorLayout() {
        DisplayLayout layout = DisplayLayout.getInstance();
        if (layout.scrollX == 0 || layout.scrollY == 0) {
            return;
        }

        int width = mirrorDesktopView.getMeasuredWidth();
        int height = mirrorDesktopView.getMeasuredHeight();

        int adjustedWidth = Math.min(
                width, layout.scrollX * height / layout.scrollY);
        int adjustedHeight = Math.min(
                height, layout.scrollY * width / layout.scrollX);

        Rect mirrorFrame = new Rect(
                width / 2 - adjustedWidth / 2, height / 2 - adjustedHeight / 2,
                width / 2 + adjustedWidth / 2, height / 2 + adjustedHeight / 2);
        mirrorDesktopView.setBounds(mirrorFrame);

        // The mirror always follows the first presentation window's desktop view.
        DesktopPresentation[] presentations = PresentationHelper.presentations;
        if (presentations != null && presentations.length > 0) {
            mirrorDesktopView.setDesktopView(presentations[0].getDesktopView());
        }
    }

    public void startDisplayListener() {
        // With a null handler the callbacks run on the calling thread's looper; pair every call
        // with stopDisplayListener.
        displayManager.registerDisplayListener(displayListener, null);
    }

    public void stopDisplayListener() {
        displayManager.unregisterDisplayListener(displayListener);
    }

    /**
     * Create Desktop Presentation
     * <p/>
     * Scans for presentation Displays and creates DesktopPresentations on the selected ones,
     * depending on the secondary display mode.
     * <p/>
     *
     * @return Point[] (x,y) resolution array for the selected Displays
     */
    public Point[] startPresentation() {
        // With clipping on, only sizes are returned and no presentation windows are created.
        DisplayLayout layout = DisplayLayout.getInstance();
        if (layout.clipping) {
            return getDexDisplaySizes();
        }

        int selectedCount = 0;

        Point[] result = null;

        // Displays scan for presentations when created
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        // Returns null when no presentation display exists, leaving the static array and
        // DisplayLayout untouched.
        if (displays.length <= 0) {
            return result;
        }
        int allCount = displays.length;

        // Handle different modes for handling multiple displays
        // Mode 1: Use presentation window on first display only & phone/tablet as input
        if (Utility.isSecondaryDisplayModeOne(preferences)) {
            // Modes one and three use only the first display and set inputGrabbed or
            // cursorGrabbed; any other mode uses every display and sets fullscreen.
            // stopPresentation clears all three flags.
            selectedCount = 1;
            layout.inputGrabbed = true;

        } else if (Utility.isSecondaryDisplayModeThree(preferences)) {
            // Mode 3: Use presentation window on first display only & external mouse/keyboard as input
            selectedCount = 1;
            layout.cursorGrabbed = true;
        } else {
            // Default mode of handling multiple displays
            selectedCount = allCount;
            layout.fullscreen = true;
        }

        // The previous array is replaced without dismissing its windows, so stopPresentation
        // should come first if a presentation is already running.
        presentations = new DesktopPresentation[selectedCount];

        // Show desktop Presentation on each selected Display
        result = new Point[selectedCount];
        for (int i = 0; i < selectedCount; i++) {
            // Displays are used in the order getDisplays returns them, so the first selectedCount
            // displays get windows.
            presentations[i] = new DesktopPresentation(activity, displays[i]);
            result[i] = new Point();

            // Picks the mode with the largest physical pixel area. With modes 1280x720 (921600
            // pixels) and 1920x1080 (2073600 pixels), the second one's id and size are kept. Ties
            // keep the earlier mode, and with no modes the size stays 0x0 and the id 0.
            if (Utility.isSupportedOs()) {
                // First, save the screen's max resolution and related mode ID
                int maxId = 0;
                Display alsoDisplay = displays[i];
                Display.Mode[] modes = alsoDisplay.getSupportedModes();
                Logger.debug(LOG_TAG, "display " + alsoDisplay);
                for (Display.Mode m : modes) {
                    Logger.debug(LOG_TAG, "mode " + m.getModeId() + " "
                            + m.getPhysicalWidth() + "x" + m.getPhysicalHeight());
                    if ((result[i].x * result[i].y) < (m.getPhysicalWidth() * m.getPhysicalHeight())) {
                        result[i].x = m.getPhysicalWidth();
                        result[i].y = m.getPhysicalHeight();
                        maxId = m.getModeId();
                    }
                }
                presentations[i].setPreferredDisplayMode(maxId);
            } else {
                // Save screen resolution
                displays[i].getRealSize(result[i]);
            }

            // Display Presentation window
            presentations[i].show();
        }

        // Save off previous settings to restore back at end
        savedWidth = layout.scrollX;
        // Saving happens before the mode-one/three overrides below, so stop restores the values
        // that were in place before the presentation.
        savedHeight = layout.scrollY;
        savedScaledWidth = layout.viewWidthPx;
        savedScaledHeight = layout.viewHeightPx;

        // Acquire mouse capture in modes 1 and 2
        if (Utility.isSecondaryDisplayModeOne(preferences) || Utility.isSecondaryDisplayModeTwo(preferences)) {
            // Modes one and two route the phone's touch input through the mouse handle, so it is
            // shown and captures the pointer.
            mouseHandle.setVisibility(View.VISIBLE);
            mouseHandle.acquireCapture();
        }

        if (Utility.isSecondaryDisplayModeOne(preferences) || Utility.isSecondaryDisplayModeThree(preferences)) {
            // Take over the resolution of the first presentation display
            if (Native.getInstance().nativeGetUsingH264State() &&
                    CodecUtil.isUnsupportedResolution(result[0].x, result[0].y)) {
                // While H.264 is in use and CodecUtil rejects the first display's size, the
                // desktop is set to 1920x1080 instead; otherwise it takes that display's size
                // exactly.
                layout.scrollX = 1920;
                layout.scrollY = 1080;
                layout.viewWidthPx = 1920;
                layout.viewHeightPx = 1080;
            } else {
                layout.scrollX = result[0].x;
                layout.scrollY = result[0].y;
                layout.viewWidthPx = layout.scrollX;
                layout.viewHeightPx = layout.scrollY;
            }
            // In modes one and three the desktop appears only on the external display, so the
            // phone-side desktop view is hidden.
            desktopView.setVisibility(View.GONE);

            if (Utility.isSecondaryDisplayModeOne(preferences)) {
                // Remove the immersive mode, we'll display extra keys instead
                activity.updateDesktopMenu(false);
                // Needs setExtraKeysBar to have been called. The scale fits the saved size into
                // the new one: saved 1280x720 against 1920x1080 gives min(0.667, 0.667) = 0.667.
                extraKeysBar.show();
                mouseHandle.scale = Math.min(savedHeight * 1.0f / layout.scrollY,
                        savedWidth * 1.0f / layout.scrollX);
            }
        }
        return result;
    }

    /**
     * Destroy Desktop Presentation
     * <p/>
     * Sets display layout back to the saved values and
     * destroys/removes the Desktop Presentations
     * <p/>
     *
     * @return boolean True was successful, false if not
     */
    public boolean stopPresentation() {
        // In clipping mode, stopping closes every extended session instead of dismissing
        // presentation windows.
        DisplayLayout layout = DisplayLayout.getInstance();
        if (layout.clipping) {
            return stopAllSessions();
        }

        // Returns false when no presentation was started, and resets no layout state.
        if (presentations == null) {
            return false;
        }

        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // As in the constructor, softKeyboard is only set to true here and never cleared.
        if (displays.length > 0) {
            layout.softKeyboard = true;
        }

        portraitTouchPadLayout.setVisibility(View.GONE);
        landscapeTouchPadLayout.setVisibility(View.GONE);
        mirrorDesktopView.setVisibility(View.GONE);

        // Release the mouse capture
        this.mouseHandle.releaseCapture();
        this.mouseHandle.setVisibility(View.GONE);

        // Destroy Presentation window
        for (DesktopPresentation p : presentations) {
            // Dismissing every window and then nulling the array makes getDesktopViews return null
            // and stops the display listener from restarting the desktop.
            p.dismiss();
        }
        presentations = null;

        // The flags set by any mode are cleared together, since this code does not know which mode
        // started the presentation; the extra keys bar is hidden afterwards, so setExtraKeysBar
        // must have been called.
        layout.inputGrabbed = false;
        // Restore values from before Presentation started
        layout.fullscreen = false;
        layout.cursorGrabbed = false;

        layout.scrollX = savedWidth;
        layout.scrollY = savedHeight;
        layout.viewWidthPx = savedScaledWidth;
        layout.viewHeightPx = savedScaledHeight;

        // Hide the extra keys bar
        extraKeysBar.hide();

        return true;
    }

    // members DesktopHelper calls
    /** The short touchpad (the landscape layout) takes the place of the tall one. */
    public void collapseTouchpad() {
        hidePortraitTouchPad();
        showLandscapeTouchPad();
    }

    /**
     * Reverses collapseTouchpad by putting the tall portrait touchpad back in place of the short
     * one.
     */
    public void expandTouchpad() {
        hideLandscapeTouchPad();
        showPortraitTouchPad();
    }

    /** The phone-side view of the third mode: the mirror of the presentation's desktop. */
    public View getMirrorView() {
        return mirrorDesktopView;
    }

    /** True while a display that can show a presentation is connected. */
    public boolean hasExternalDisplay() {
        // Queries the display manager on every call rather than using a cached list.
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }
}
