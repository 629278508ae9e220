/*
 * Runs the remote-desktop session screen for the hosting activity. It sizes the requested desktop
 * from the device display and its bars, starts the native connection on the first global layout,
 * and then reacts to connection status, keyboard, fold, external-display, lifecycle and preference
 * events. Much of the work goes through mainHandler's numbered messages. These are posted with
 * delays and often removed before being posted again, so a burst of triggers collapses into one
 * action. Size state is split between this object (desktopWidth/desktopHeight, insets, view
 * heights) and the DisplayLayout singleton (expected, remote and view sizes, fit scales,
 * registered displays). The activity must call initViews, then setConnectionInfo and setupSession,
 * before the first layout pass; teardown runs through finishSession, release and onDestroy.
 */
package com.vmware.view.client.android.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;

import app.audio.DesktopAudioRecorder;
import app.audio.PermissionHelper;
import app.clipboard.CopyPasteHelper;
import app.cytanor.FolderRedirectionManager;
import app.presentation.ExtraKeysBar;
import app.presentation.PresentationHelper;
import app.presentation.ScaleSelector;
import app.print.PrintHelper;

import com.vmware.view.client.android.ConnectionInfo;
import com.vmware.view.client.android.DelayedAlarm;
import com.vmware.view.client.android.LaunchUriHelper;
import com.vmware.view.client.android.LogReporter;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.NativeCallback;
import com.vmware.view.client.android.NativeSessionBridge;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.ServiceException;
import com.vmware.view.client.android.SessionActivity;
import com.vmware.view.client.android.VMwareViewBaseActivity;
import com.vmware.view.client.android.VMwareViewPcoipActivity;
import com.vmware.view.client.android.VdpArgInfo;
import com.vmware.view.client.android.appshift.AppShiftManager;
import com.vmware.view.client.android.appshift.SideBarHandler;
import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.ErrorInfo;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.dex.DexController;
import com.vmware.view.client.android.h5mmr.H5MMRManager;
import com.vmware.view.client.android.keyboard.KeyEventListener;
import com.vmware.view.client.android.keyboard.KeyboardManager;
import com.vmware.view.client.android.keyboard.KeyboardManager.KeyboardPanel;
import com.vmware.view.client.android.keyboard.StateChangeListener;
import com.vmware.view.client.android.print.PrintManager;
import com.vmware.view.client.android.rtav.RtavCamera;
import com.vmware.view.client.android.settings.DeviceQuirks;
import com.vmware.view.client.android.settings.PreferenceChangeHandler;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.settings.SettingsActivity;
import com.vmware.view.client.android.usb.UsbRedirectionManager;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import ralvatro.CodecUtil;
import ralvatro.ConnectStatusMessages;
import ralvatro.FileRequest;

import java.net.URI;
import java.util.Locale;

/**
 * Helper class to extract methods in DesktopActivity.
 *
 */
public class DesktopHelper implements ViewTreeObserver.OnGlobalLayoutListener, PieMenuHandler.PieMenuSelectionListener {
   private static final String TAG = "DesktopHelper";
   /**
    * Preference that keeps the action bar hidden in favour of the floating pie toolbar and
    * immersive system UI. showActionBar writes false; message 1016 writes true when the bar is
    * already hidden and the side bar is allowed.
    */
   private static final String PREF_KEY_HIDE_ACTION_BAR = "com.vmware.view.client.android.hide_action_bar";
   /**
    * Dialog ids handed to the activity's showDialog, dismissDialog and removeDialog.
    * onPrepareDialog adds its immersive-restoring dismiss listener only for ids greater than
    * DISCONNECTING_DIALOG, so the relative order of these values matters.
    */
   private final static int DISCONNECTING_DIALOG = 2000;
   private final static int ERROR_DIALOG = 2001;
   private final static int HELP_DIALOG = 2002;
   private final static int QUIT_DIALOG = 2003;
   private final static int WAIT_DIALOG = 2004;
   private final static int CONTINUE_WAIT_DIALOG = 2005;
   private final static int CONNECT_NEW_URL_IN_SESSION_DIALOG = 2006;

   /**
    * Static, so it is shared by every helper instance. updateDpiChange sets it by comparing the
    * agent's DPI with the local one, handleDisconnect resets it, and updateDesktopSize reads it to
    * choose between the DPI-sync path and the favourite-resolution path.
    */
   private static DpiChange s_dpiChange = DpiChange.NOCHANGE;
   /**
    * Descending divisors for fitToScreenDensity. The search starts at the first entry below the
    * device density and moves toward 1.0 until the shorter side exceeds minDimensionLimit.
    */
   private static final float[] scaleFactors = new float[]{3.0f, 2.0f, 1.5f, 1.0f};

   private LayoutListener layoutListener;
   /**
    * Height taken by the system bars (and an on-screen keyboard, if present) at the first inset
    * measurement in updateKeyboardInsets. It is reused later to fill in the inset of the other
    * orientation without measuring again.
    */
   private int keyboardOffset;
   /**
    * Per-orientation height that computeResolution subtracts from the display height. Zero means
    * not measured yet; resetState and message 1016 clear both insets so the next size pass
    * measures them again.
    */
   private int portraitInset;
   private int landscapeInset;
   /**
    * Latest caret and editor rectangles reported through message 1010, in remote desktop
    * coordinates. scrollToCaret pans to it, and message 1013 uses it to decide whether a tap
    * should raise the keyboard. Null when nothing is known.
    */
   private ViewportState viewportState;
   private int actionBarHeight;
   /**
    * Tallest desktop view height seen so far; onGlobalLayout raises it, and message 1008 and the
    * progress-finished callback reset it to the current height.
    */
   private int maxViewHeight;
   /**
    * Height from the previous onGlobalLayout pass. A smaller new height marks the view as shrunk
    * (for example, a keyboard was opened), and a larger one marks it as grown again.
    */
   private int lastViewHeight;
   private int statusBarHeight;
   /**
    * Set by onConfigurationChanged when the orientation changes, and cleared at the end of
    * onGlobalLayout and by message 1008. While it is set, onGlobalLayout skips shrink and grow
    * detection, and the inset code may learn the other orientation's values.
    */
   private boolean layoutChanging;
   /**
    * Navigation bar size learned by updateInsets on its first call; zero means it has not been
    * learned yet.
    */
   private int navigationBarSize;
   /**
    * True only while message 1016 runs refreshDesktopSize, so the inset code fills in missing
    * orientation values even when no orientation change is in progress.
    */
   private boolean forceRelayout;
   private int portraitActionBarHeight;
   private int landscapeActionBarHeight;
   /**
    * Chooses which view size updateScale divides by: viewWidth/viewHeight when true,
    * viewWidthPx/viewHeightPx when false. onGlobalLayout sets it from shrink and grow detection.
    */
   private boolean viewShrunk;

   /**
    * Pie toolbar that stands in for the action bar while the bar is hidden.
    * recreateFloatingToolbar and release replace or null it, so code reached after release must
    * not rely on it.
    */
   private PieMenuHandler floatingToolbar;
   private TouchPadController touchpadController;
   private SideBarHandler appShiftHelper;
   private DesktopView desktopView;
   private PresentationHelper presentationController;
   private ExtraKeysBar presentationListener;
   /**
    * View that currently receives touches and anchors the toolbar: the desktop view, or the
    * presentation touchpad or mirror view while an external display is in use.
    */
   private View activeView;
   private View desktopContainer;
   private View toolbarView;
   /**
    * Created by the CONTINUE_WAIT_DIALOG case of onCreateDialog; message 1004 dismisses that
    * dialog when it is showing.
    */
   private ProgressDialog waitDialog;
   private ViewGroup auxImFrame;
   /**
    * Cached favourite resolution. The preference listener compares it with the new favourite to
    * decide whether a resize is needed, and scrollToCaret reads its autoFit flag.
    */
   private ResolutionSettings.Resolution resolution;

   // Screen Width/Height
   private int desktopWidth;
   /**
    * desktopWidth/desktopHeight hold the size requested from the remote desktop, not the raw
    * display size. updateDesktopSize rewrites them, and scheduleResizeMessage copies them into
    * message 1007.
    */
   private int desktopHeight;
   /**
    * Orientation from the last configuration change; zero means none has been seen yet, which
    * onConfigurationChanged treats as a change.
    */
   private int lastOrientation;
   /**
    * Orientation the current desktop size was computed for. onGlobalLayout compares it with
    * lastOrientation to detect a rotation that still needs a resize, then catches it up.
    */
   private int orientation;

   /**
    * Desktop audio recorder created by message 1025 and stopped by 1026, finishSession and
    * onDestroy.
    */
   private DesktopAudioRecorder viewerSession;
   private RtavCamera rtavManager;

   /**
    * Screens with a diagonal at or above this many inches keep their full pixel size in
    * fitToScreenDensity.
    */
   private double screenInchThreshold = 13.0;
   /**
    * fitToScreenDensity keeps trying smaller divisors while the shorter side of the result is at
    * most this many pixels.
    */
   private int minDimensionLimit = 480;
   /**
    * Favourite-resolution index that applyStoredResolution restores when the H.264 codec cannot
    * take the stored resolution.
    */
   private int savedResolutionIndex = 0;

   /**
    * Connection parameters stored by setConnectionInfo and read by startConnection, so they must
    * be set before the first layout pass starts the connection.
    */
   private String mHost;
   private int mBrokerPort;
   private int mSecondPort;
   private String mDesktopId;
   private String mProtocol;
   private int mUdpProxyPort;

   private ActionBar actionBar;
   private LinearLayout gestureHelpLayout = null;
   /**
    * Whether the full-screen touchpad is showing. The state is persisted through
    * SharedPreferencesUtil and restored in setupSession, where it also suspends the desktop view.
    */
   private boolean fullTouchpadShowing = false;
   /**
    * Side-bar state recorded when updateDisplays enters secondary-display mode 1; resumeDesktop
    * uses it to decide whether to show or hide the side bar again.
    */
   private boolean sideBarWasShown = false;
   /**
    * Set by onPause while input is grabbed, so the next updateDisplays keeps the side-bar state
    * recorded earlier instead of overwriting it with the state the presentation closed.
    */
   private boolean restoringPresentation = false;
   /**
    * True between onPause and onResume. It blocks the dex receiver from starting a secondary
    * display and makes message 1037 drop network reports.
    */
   private boolean inBackground = false;

   /**
    * 30-second timer armed with the disconnecting dialog; when it fires, QuitAlarmListener
    * replaces that dialog with the quit-or-wait prompt.
    */
   private DelayedAlarm quitAlarm = null;
   private QuitAlarmListener quitAlarmListener = null;
   /**
    * 5-second fallback after a user-initiated disconnect; if status 0 has not cancelled it by
    * then, UserInitAlarmListener calls handleDisconnect.
    */
   private DelayedAlarm userInitAlarm = null;
   private UserInitAlarmListener userInitAlarmListener = null;
   /**
    * Listener that reacts to pointer devices being attached. The constructor creates it only when
    * presentation is supported and Utility.isChromeOs() is false, and onDestroy unregisters it.
    */
   private InputManager.InputDeviceListener inputDeviceListener = null;

   /**
    * Flag to check if we have handled new on-screen-keyboard session.
    */
   private boolean initialized;
   /**
    * Set once a quit or disconnect has begun. It stops handleConnectionStatus and onError from
    * raising a new error dialog for the disconnect that follows.
    */
   private boolean quitting;
   /**
    * Set while an error dialog is up and during finishSession. It stops the progress ticker and
    * blocks further error dialogs; setupSession clears it for the next session.
    */
   protected boolean errorShowing;
   /**
    * True when setConnectionInfo received a protocol equal to "BLAST" ignoring case. That protocol
    * disconnects through the native user-initiated call, stops USB redirection on status 0, and is
    * subject to the H.264 resolution checks.
    */
   private boolean blastProtocol;

   /**
    * Copy of the last configuration seen. onConfigurationChanged diffs the new one against it
    * before replacing it, and resetState reads its orientation.
    */
   private Configuration configuration;
   // Used to detect locale change
   private Locale locale;
   private ConnectivityManager connectivityManager;
   /**
    * Clipboard and drag-and-drop helper created once in setupSession; its results are delivered to
    * mainHandler. Lifecycle calls switch its listening on and off.
    */
   private CopyPasteHelper dragDropHandler;
   private Toast toast;
   private PrintHelper printHelper;

   /**
    * Last hardKeyboardHidden value. HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed,
    * which makes several size paths use the measured view height instead of the computed one.
    */
   private int keyboardState;

   public Client client;

   /**
    * Manager of the on-screen auxiliary panels, created once in setupSession and set to null by
    * release.
    */
   private KeyboardManager auxKeyboard;
   private ProgressDialogFragment progressFragment;
   /**
    * Hinge rectangle from the last onHinge callback; onGlobalLayout keeps the desktop above its
    * top edge while flexMode is set and the aux keyboard is shown.
    */
   private Rect flexBounds;
   private boolean flexMode;

   // for pcoip library progress status.
   private int progressStep;
   /**
    * Simulated progress percentage. progressHandler adds progressStep every 500 ms, and the
    * loading dialog closes once the value reaches 100.
    */
   private int progress;

   private ScreenStateReceiver screenStateReceiver = null;
   /**
    * Error reported by onError before the native disconnect arrives. handleConnectionStatus shows
    * the session-timeout text for it and then clears it.
    */
   private ErrorInfo pendingError = null;

   /**
    * settingsOpen and secondaryPending suppress the background notification and standby request in
    * onPause and in the screen-off receiver; onActivityResult clears both.
    */
   private boolean settingsOpen = false;
   private boolean secondaryPending = false;
   /**
    * When false, as after onLeaveSession, message 1003 only sets it back to true instead of
    * disconnecting, and handleDisconnect schedules a return to the main screen after 1.4 s.
    */
   private boolean quitAllowed = true;
   /**
    * Cleared when the quit alarm fires. A disconnecting dialog created afterwards gets no cancel
    * message, and its creation cancels the quit alarm.
    */
   private boolean cancelAllowed = true;
   /**
    * True during the hide-then-show cycle of messages 1030 and 1031. keyboardListener ignores the
    * panel callbacks that this cycle triggers.
    */
   private boolean auxTogglePending = false;
   /**
    * Asked of the native layer in message 1004; applyStoredResolution and updateDesktopSize apply
    * codec resolution limits only while it is true.
    */
   private boolean usingH264 = false;

   /**
    * While input is grabbed on an external display, passes the panel height to the presentation
    * side so it can reserve that much space; hiding the panel passes 0.
    */
   private KeyboardManager.PanelListener keyboardHeightListener = new KeyboardManager.PanelListener() {
      @Override
      public void onHide() {
         if (DisplayLayout.getInstance().inputGrabbed) {
            presentationController.setFakeKeyboardHeight(0);
         }
      }

      @Override
      public void onShow(int height) {
         if (DisplayLayout.getInstance().inputGrabbed) {
            presentationController.setFakeKeyboardHeight(height);
         }
      }
   };

   /**
    * A back key coming through the keyboard manager also closes the touchpad overlay and, in
    * grabbed-input mode, clears the reserved keyboard height.
    */
   private KeyEventListener keyListener = new KeyEventListener() {
      @Override
      public void onKey(int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (touchpadController.isTouchpadShowing()) {
               touchpadController.toggleTouchpad();
            }
            if (DisplayLayout.getInstance().inputGrabbed) {
               presentationController.setFakeKeyboardHeight(0);
            }
         }
      }
   };

   /**
    * Acts only while the action bar is hidden and no aux toggle cycle is running. Hiding the panel
    * restores the toolbar and schedules immersive mode after 300 ms. Showing it lifts the toolbar
    * above the panel; with a hardware keyboard exposed, it cancels the pending immersive message
    * and starts the 1030/1031 hide-then-show cycle.
    */
   private StateChangeListener keyboardListener = new StateChangeListener() {
      @Override
      public void onHidden() {
         if (!actionBar.isShowing() && !auxTogglePending) {
            floatingToolbar.restorePosition();
            showFloatingToolbar();
            Message message = mainHandler.obtainMessage(1027);
            mainHandler.sendMessageDelayed(message, 300L);
         }
      }

      @Override
      public void onShown() {
         if (!actionBar.isShowing() && !auxTogglePending) {
            desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            floatingToolbar.moveAboveKeyboard();
            showFloatingToolbar();
            if (keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO) {
               auxTogglePending = true;
               mainHandler.removeMessages(1027);
               Message message = mainHandler.obtainMessage(1030);
               mainHandler.sendMessageDelayed(message, 300L);
            }
         }
      }
   };

   /**
    * On entering dex mode, starts a secondary display only if none is active, an external display
    * exists and the screen is in the foreground. On leaving, rebuilds the phone desktop only if
    * the dex display was active and no external display remains. Nothing happens before initViews
    * creates presentationController.
    */
   private BroadcastReceiver dexReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (presentationController == null) {
            return;
         }
         String action = intent.getAction();
         if ("com.vmware.view.client.android.DexManager.ACTION_ENTER_DEX_MODE".equals(action)) {
            if (!DisplayLayout.getInstance().dexDisplayActive && presentationController.hasExternalDisplay()
                  && !inBackground) {
               startSecondaryDisplay();
            }
         } else if ("com.vmware.view.client.android.DexManager.ACTION_EXIT_DEX_MODE".equals(action)
               && DisplayLayout.getInstance().dexDisplayActive && !presentationController.hasExternalDisplay()) {
            reinitDesktop();
         }
      }
   };

   /**
    * Both fold callbacks wait 500 ms before changing the aux keyboard (hidden when flat, shown at
    * a hinge). A full layout is scheduled 500 ms later only when setAuxKeyboardVisible reports
    * that the visibility actually changed.
    */
   private FoldingHelper.FoldCallback flexListener = new FoldingHelper.FoldCallback() {
      @Override
      public void onFlat() {
         Logger.debug(TAG, "exitFlexMode");
         flexMode = false;
         mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (setAuxKeyboardVisible(false)) {
                  scheduleFullLayout(500L);
               }
            }
         }, 500L);
      }

      @Override
      public void onHinge(Rect rect) {
         Logger.debug(TAG, "enterFlexMode, " + rect.toString());
         flexBounds = rect;
         flexMode = true;
         mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (setAuxKeyboardVisible(true)) {
                  scheduleFullLayout(500L);
               }
            }
         }, 500L);
      }
   };

   /**
    * Uses the looper of the thread that constructs this helper. Native callbacks, the desktop
    * view, the touchpad controller and the clipboard helper all receive this handler, so besides
    * the messages posted in this class, they may post too. Removing a message number before
    * posting it again keeps only the newest request.
    */
   private Handler mainHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case 1001:
               // arg1 carries the connection status and arg2 the error code; see
               // handleConnectionStatus.
               handleConnectionStatus(msg.arg1, msg.arg2);
               break;
            case 1002:
               // Shows the disconnecting spinner and re-arms the 30-second quit alarm, cancelling
               // any earlier one, so that only the latest request counts.
               activity.showDialog(DISCONNECTING_DIALOG);
               if (quitAlarm.isActive()) {
                  quitAlarm.cancel();
               }
               quitAlarm.setAlarm(30000L);
               break;
            case 1003: {
               // Also the spinner's cancel message (see onCreateDialog). Both dialogs may not be
               // showing, so their dismiss failures are ignored.
               Logger.debug(TAG, "CopyPaste Finish");
               if (quitAlarm.isActive()) {
                  quitAlarm.cancel();
               }
               try {
                  activity.dismissDialog(DISCONNECTING_DIALOG);
               } catch (Exception e) {
               }
               try {
                  activity.dismissDialog(CONNECT_NEW_URL_IN_SESSION_DIALOG);
               } catch (Exception e) {
               }
               // When quitting is allowed, the BLAST protocol asks the native layer to disconnect
               // and arms the 5 s fallback alarm; other protocols disconnect at once. When
               // quitting is not allowed, the flag is only restored.
               if (quitAllowed) {
                  if (blastProtocol) {
                     Native.getInstance().nativeUserInitDisconnect();
                     activity.cancelTimers();
                     startUserInitAlarm();
                     break;
                  }
                  handleDisconnect();
                  break;
               }
               quitAllowed = true;
               break;
            }
            case 1004: {
               if (waitDialog != null && waitDialog.isShowing()) {
                  activity.dismissDialog(CONTINUE_WAIT_DIALOG);
               }
               // Speeds the simulated progress up so it finishes in about four more ticks. For
               // example, at 60 % the step becomes (100 - 60) / 4 = 10; at 97 % the result is 0
               // and is raised to 1.
               progressStep = (100 - progressFragment.getProgress()) / 4;
               if (progressStep <= 0) {
                  progressStep = 1;
               }
               // Must be read before applyStoredResolution, which checks usingH264 when deciding
               // whether to fall back to the saved index.
               usingH264 = Native.getInstance().nativeGetUsingH264State();
               applyStoredResolution();
               DisplayLayout layout = DisplayLayout.getInstance();
               // A resize is requested only if the remote size differs from what was asked for, or
               // if the codec forced a different resolution.
               if (layout.expectedWidth != layout.remoteWidth || layout.expectedHeight != layout.remoteHeight
                     || ResolutionSettings.getInstance().isOverrideResolution()) {
                  refreshDesktopSize();
                  scheduleResizeMessage();
                  updateScale();
               }
               activity.supportInvalidateOptionsMenu();
               break;
            }
            case 1005:
               auxKeyboard.updateModifiers((KeyboardManager.KeyEventState) msg.obj, msg.arg1);
               break;
            case 1006:
               auxKeyboard.togglePanel(KeyboardPanel.AuxIm);
               if (presentationListener != null) {
                  presentationListener.updateKeyboardButton(isAuxKeyboardShown());
               }
               break;
            case 1007: {
               DisplayLayout layout = DisplayLayout.getInstance();
               // Expected size is set to the request before registerDisplay, then copied back from
               // totalWidth and maxHeight, so later comparisons use the size the layout
               // actually holds.
               int width = layout.expectedWidth = msg.arg1;
               int height = layout.expectedHeight = msg.arg2;
               // Registers the desktop view as display index 0 at the requested size before the
               // remote size and scale are updated from it.
               layout.registerDisplay((DesktopView) msg.obj, width, height, 0);
               // the first display takes the new remote size, and the scale follows it
               layout.remoteWidth = width;
               layout.remoteHeight = height;
               updateScale();
               layout.expectedWidth = layout.totalWidth;
               layout.expectedHeight = layout.maxHeight;
               Logger.debug(TAG, "CHANGE: mExpectedW: " + msg.arg1 + " mExpectedH: " + msg.arg2);
               // The resize is treated as done here; the display topology is then sent and the
               // views, touchpad and keyboard panels are refreshed for it.
               layout.resizePending = false;
               // The dex display is moved beside the main one before the rectangles are sent, so
               // the native side receives the final arrangement.
               alignDexDisplays();
               Native.getInstance().nativeSetDisplayTopology(layout.displayRects);
               for (DisplayLayout.DisplayInfo info : layout.displays) {
                  info.view.onTopologyChanged();
               }
               touchpadController.reset();
               if (auxKeyboard != null) {
                  auxKeyboard.refreshPanels();
               }
               desktopView.updateLayoutSize();
               break;
            }
            case 1008: {
               // Ends a layout change: restarts the view's bounce, clears layoutChanging, records
               // the current height as both the last and the maximum height, and re-scrolls to a
               // known caret after 100 ms.
               DisplayLayout layout = DisplayLayout.getInstance();
               desktopView.startBounce();
               layoutChanging = false;
               lastViewHeight = desktopView.getHeight();
               maxViewHeight = lastViewHeight;
               if (viewportState != null) {
                  Message message = mainHandler.obtainMessage(1011);
                  mainHandler.sendMessageDelayed(message, 100L);
               }
               if (keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO) {
                  // With a hardware keyboard exposed, the vertical fit follows the real view
                  // height; for example, a 600 px view over a 1200 px remote height gives 0.5.
                  layout.fitScaleY = (float) desktopView.getHeight() / layout.remoteHeight;
               }
               desktopView.postInvalidate();
               break;
            }
            case 1009: {
               int mode = msg.arg1;
               // Mode 92 turns the Japanese layout flag on in ResolutionSettings and any other
               // mode turns it off; the mode is then passed to the keyboard manager.
               if (92 == mode) {
                  ResolutionSettings.getInstance().setJapaneseLayout(true);
               } else {
                  ResolutionSettings.getInstance().setJapaneseLayout(false);
               }
               auxKeyboard.setLayout(mode);
               break;
            }
            case 1010: {
               ViewportState state = (ViewportState) msg.obj;
               // An empty report with the dismiss preference set hides a showing aux keyboard,
               // cancels a pending show (1015) and forgets the caret.
               if (state.isEmpty() && ResolutionSettings.getInstance().isKeyboardDismiss()) {
                  if (auxKeyboard.isPanelShown(KeyboardPanel.AuxIm)) {
                     mainHandler.removeMessages(1015);
                     auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, false);
                     viewportState = null;
                     break;
                  }
               }
               if (!state.isEmpty()) {
                  // A non-empty report while the keyboard is up and popups are enabled locks the
                  // panel unless the report's shown flag is set, then pans to the caret.
                  if (auxKeyboard.isPanelShown(KeyboardPanel.AuxIm)
                        && ResolutionSettings.getInstance().isKeyboardPopup()) {
                     viewportState = state;
                     auxKeyboard.setPanelLocked(KeyboardPanel.AuxIm, !state.shown);
                     scrollToCaret(state);
                     break;
                  }
               }
               // Otherwise the report is only stored; an empty one also cancels a pending keyboard
               // show.
               if (state.isEmpty()) {
                  mainHandler.removeMessages(1015);
               }
               viewportState = state;
               break;
            }
            case 1011:
               if (viewportState != null) {
                  scrollToCaret(viewportState);
               }
               break;
            case 1012: {
               int oldWidth = desktopWidth;
               int oldHeight = desktopHeight;
               refreshDesktopSize();
               if (oldWidth == desktopWidth && oldHeight == desktopHeight) {
                  break;
               }
               scheduleResizeMessage();
               updateScale();
               break;
            }
            case 1013:
               // Runs on a tap: clears the aux panel and, outside dex mode, raises the keyboard
               // 500 ms later when the tap lands inside the reported editor. The return leaves
               // handleMessage early in dex mode.
               auxKeyboard.clearAuxPanel();
               if (dexManager.isDexMode()) {
                  return;
               }
               if (viewportState != null && !viewportState.isEmpty()
                     && ResolutionSettings.getInstance().isKeyboardPopup()) {
                  DisplayLayout layout = DisplayLayout.getInstance();
                  int touchX = (int) layout.touchX;
                  int touchY = (int) layout.touchY;
                  if (viewportState.editorBounds.contains(touchX, touchY)) {
                     if (touchY < viewportState.caretBounds.top) {
                        // move the caret to the touched line
                        int shift = (viewportState.caretBounds.top + viewportState.caretBounds.bottom) / 2 - touchY;
                        viewportState.caretBounds.top -= shift;
                        viewportState.caretBounds.bottom -= shift;
                     }
                     Message message = mainHandler.obtainMessage(1015);
                     mainHandler.sendMessageDelayed(message, 500L);
                  }
               }
               break;
            case 1014: {
               DisplayLayout layout = DisplayLayout.getInstance();
               // arg1 is passed through unchanged to the native standby call (onPause sends 65535,
               // onResume sends 0). While standbyReady is false, the message reposts itself every
               // 100 ms; the removeMessages calls in onPause, onResume and the screen receiver
               // drop a pending retry.
               if (layout.standbyReady) {
                  layout.standbyReady = false;
                  Native.getInstance().nativeVDPPluginHostRequestStandby(msg.arg1);
                  break;
               }
               // retry until the plugin host is ready
               Message message = mainHandler.obtainMessage(1014);
               message.arg1 = msg.arg1;
               mainHandler.sendMessageDelayed(message, 100L);
               break;
            }
            case 1015:
               auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, true);
               break;
            case 1016: {
               // Full relayout: zeroing both insets and setting forceRelayout around
               // refreshDesktopSize makes the inset code measure again. Then a resize is requested
               // if the size changed, and the scale, panels and view are refreshed either way.
               forceRelayout = true;
               portraitInset = 0;
               landscapeInset = 0;
               int oldWidth = desktopWidth;
               int oldHeight = desktopHeight;
               refreshDesktopSize();
               forceRelayout = false;
               if (oldWidth != desktopWidth || oldHeight != desktopHeight) {
                  scheduleResizeMessage();
               }
               updateScale();
               auxKeyboard.refreshPanels();
               desktopView.updateLayoutSize();
               desktopView.invalidate();
               // With actionBar.isShowing() false and the side bar allowed, the toolbar is re-placed at
               // its own position and hide-action-bar is saved as true.
               if (!actionBar.isShowing() && isSideBarAllowed()) {
                  int x = floatingToolbar.getPositionX();
                  int y = floatingToolbar.getPositionY();
                  floatingToolbar.moveTo(x, y);
                  activity.updateDesktopMenu(true);
                  prefs.edit().putBoolean(PREF_KEY_HIDE_ACTION_BAR, true).apply();
               }
               break;
            }
            case 1017:
            case 1019: {
               DisplayLayout layout = DisplayLayout.getInstance();
               // Acts only while the side bar is open, input is not grabbed and the activity's
               // isSmartcardLoginFlow is true; x is the left edge of the active view in the
               // window.
               if (activity.isSideBarOpen() && !layout.inputGrabbed && activity.isSmartcardLoginFlow) {
                  int[] location = new int[2];
                  activeView.getLocationInWindow(location);
                  int x = location[0];
                  // The side bar's tab sits at its saved ratio of the height it can move in, below
                  // the view's top. 1017 shows it; 1019 only moves it.
                  int y = location[1] + (int) ((appShiftHelper.getAnchorHeight() - appShiftHelper.getTabHeight())
                        * appShiftHelper.getDragRatio());
                  if (1017 == msg.what) {
                     appShiftHelper.moveSidebar(x, y, activeView.getHeight());
                     break;
                  }
                  appShiftHelper.resetPosition(x, y);
               }
               break;
            }
            case 1018:
               // Hides an open side bar only on phones.
               if (activity.isSideBarOpen()) {
                  if (VMwareViewBaseActivity.isPhone()) {
                     appShiftHelper.hideSidebar();
                  }
               }
               break;
            case 1020:
               activity.returnToMain();
               break;
            case 1021:
               updateDisplays();
               break;
            case 1023: {
               // Frame rate and pixel format come from the message bundle; arg1 and arg2 are
               // passed to the camera unchanged.
               int frameRate = msg.getData().getInt("RtavFrameRate");
               String pixelFormat = msg.getData().getString("RtavPixelFormat");
               if (rtavManager != null) {
                  rtavManager.startCapturing(msg.arg1, msg.arg2, frameRate, pixelFormat);
               }
               break;
            }
            case 1024:
               if (rtavManager != null) {
                  rtavManager.stopCapturing();
               }
               break;
            case 1025:
               // Stops any running recorder before creating a new one from arg1 and arg2, so two
               // recorders never run at once.
               if (viewerSession != null) {
                  viewerSession.stopDesktopAudio();
               }
               viewerSession = DesktopAudioRecorder.create(activity, msg.arg1, msg.arg2);
               viewerSession.startDesktopAudio();
               break;
            case 1026:
               if (viewerSession != null) {
                  viewerSession.stopDesktopAudio();
               }
               break;
            case 1027:
               // Enters immersive mode: sets the system UI flags, puts the toolbar back and hides
               // the side bar. The toolbar reappears 500 ms later unless the side bar is
               // disallowed or a secondary display is enabled; removing pending 1029 messages
               // first keeps a single show.
               activeView.setSystemUiVisibility(5894);
               floatingToolbar.restorePosition();
               appShiftHelper.hideSidebar();
               if (isSideBarAllowed() && !Utility.isSecondaryDisplayEnabled(prefs)) {
                  Message message = mainHandler.obtainMessage(1029);
                  mainHandler.removeMessages(1029);
                  mainHandler.sendMessageDelayed(message, 500L);
               }
               break;
            case 1028:
               activeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
               break;
            case 1029:
               showFloatingToolbar();
               break;
            case 1030: {
               // Hides the aux panel and shows it again 300 ms later (1031), which also ends the
               // auxTogglePending guard.
               auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, false);
               Message message = mainHandler.obtainMessage(1031);
               mainHandler.sendMessageDelayed(message, 300L);
               break;
            }
            case 1031:
               auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, true);
               auxTogglePending = false;
               break;
            case 1032:
               resumeDesktop();
               break;
            case 1033:
               // arg1 is the remote agent's DPI.
               updateDpiChange(msg.arg1);
               break;
            case 1034:
               // Sends a paste key combination to the remote desktop.
               KeyboardManager.sendCtrlV();
               break;
            case 1035:
               onDisplayConnected();
               break;
            case 1037:
               // Network reports that arrive while in the background are dropped, not queued.
               if (!inBackground) {
                  Utility.getInstance().onNetworkStatsUpdate(activity, (FileRequest) msg.obj);
               }
               break;
            default:
               break;
         }
      }
   };

   private View.OnTouchListener touchListener = new View.OnTouchListener() {
      // A touch is swallowed when the activity consumes it as a back gesture. Otherwise the
      // function-key panel closes and false lets the view handle the touch as usual.
      @Override
      public boolean onTouch(View view, MotionEvent event) {
         if (activity.consumeBack()) {
            return true;
         }
         if (auxKeyboard != null) {
            if (auxKeyboard.isPanelShown(KeyboardPanel.FunctionKey)) {
               auxKeyboard.setPanelShown(KeyboardPanel.FunctionKey, false);
            }
         }
         return false;
      }
   };

   private Handler progressHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         // Ticks every 500 ms. Starting at step 1, the bar would need 100 ticks (50 s) to finish;
         // message 1004 enlarges the step once the session reports in.
         super.handleMessage(msg);
         if (progress >= 100) {
            try {
               // The fragment may never have been attached, so a failed dismiss is only logged.
               progressFragment.dismiss();
            } catch (Exception e) {
               Logger.debug(TAG, "no session loading dialog was ever shown");
            }
            activity.pendingReconnect = false;
            // When connected, the help dialog appears if tool tips are on; otherwise the secondary
            // display starts if there is no external pointer, either of two secondary modes is
            // set, or dex multi-monitor is enabled. When not connected, the user is asked whether
            // to keep waiting.
            if (DisplayLayout.getInstance().connected) {
               if (ResolutionSettings.getInstance().isToolTips()) {
                  activity.showDialog(HELP_DIALOG, null);
               } else if (!Utility.hasExternalPointerDevice(activity) || Utility.isSecondaryDisplayModeThree(prefs)
                     || Utility.isSecondaryDisplayModeTwo(prefs)
                     || SharedPreferencesUtil.isDexMultiMonitorEnabled(activity)) {
                  startSecondaryDisplay();
               }
            } else {
               activity.showDialog(WAIT_DIALOG, null);
            }
         } else {
            progress += progressStep;
            progressFragment.incrementProgress(progressStep);
            // The ticker stops for good once an error dialog is up.
            if (!errorShowing) {
               progressHandler.sendEmptyMessageDelayed(0, 500L);
            }
         }
      }
   };

   private PreferenceChangeHandler.PreferenceChangeListener preferenceListener = new PreferenceChangeHandler.PreferenceChangeListener() {
      @Override
      public void onSettingChanged(SharedPreferences preferences, String key, Object value) {
         // A changed favourite resolution triggers a remote resize only if the computed desktop
         // size actually changed; the orientation is then recorded as the one that size belongs
         // to.
         if (key.equals("option_resolution_key")) {
            ResolutionSettings.Resolution newResolution = ResolutionSettings.getInstance().getFavoriteResolution();
            if (!resolution.equals(newResolution)) {
               resolution = newResolution;
               int oldWidth = desktopWidth;
               int oldHeight = desktopHeight;
               refreshDesktopSize();
               if (oldWidth != desktopWidth || oldHeight != desktopHeight) {
                  scheduleResizeMessage();
                  updateScale();
               }
               orientation = configuration.orientation;
            }
         }
         if (key.equals("option_enable_geolocation")) {
            if ((Boolean) value) {
               H5MMRManager.getInstance().geolocation.start();
            } else {
               H5MMRManager.getInstance().geolocation.stop();
            }
         }
         // Recomputed on every preference change, whichever key changed.
         DisplayLayout.getInstance().updatingRects = ResolutionSettings.getInstance().isTouchRedirection()
               && ResolutionSettings.getInstance().isKeyboardAutoShow() && isSideBarAllowed();
      }
   };

   private VMwareViewPcoipActivity activity;
   private SharedPreferences prefs;
   private DexController dexManager;
   private FoldingHelper flexModeHelper;

   public DesktopHelper(VMwareViewPcoipActivity activityIn) {
      activity = activityIn;

      // Both alarms get their listeners before anything else can arm them.
      quitAlarmListener = new QuitAlarmListener();
      quitAlarm = new DelayedAlarm();
      quitAlarm.setListener(quitAlarmListener);

      userInitAlarmListener = new UserInitAlarmListener();
      userInitAlarm = new DelayedAlarm();
      userInitAlarm.setListener(userInitAlarmListener);

      prefs = Utility.getAppSharedPreferences(activity);
      registerScreenReceiver();

      // Pointer tracking is set up only where presentation is supported and Utility.isChromeOs()
      // is false. An external pointer present at startup turns the secondary-display preference
      // off.
      if (Utility.supportsPresentation() && !Utility.isChromeOs()) {
         final Context context = activity;
         ResolutionSettings.getInstance().setMultiDisplaySupported(true);
         final InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
         boolean hasPointer = Utility.hasExternalPointerDevice(context);
         if (hasPointer) prefs.edit().putBoolean("ENABLE_SECONDARY_DISPLAY", false).apply();

         // pointerAttached starts from the state at construction. The first newly attached
         // pointer, while input is grabbed, disables the secondary display and rebuilds the phone
         // desktop. On removal the flag is re-checked against the remaining devices.
         inputDeviceListener = new InputManager.InputDeviceListener() {
            private boolean pointerAttached = hasPointer;

            @Override
            public void onInputDeviceAdded(int deviceId) {
               InputDevice device = inputManager.getInputDevice(deviceId);
               if (!pointerAttached && Utility.isPointerDevice(device)) {
                  pointerAttached = true;
                  DisplayLayout layout = DisplayLayout.getInstance();
                  if (layout.inputGrabbed) {
                     SharedPreferences.Editor editor = prefs.edit();
                     editor.putBoolean("ENABLE_SECONDARY_DISPLAY", false);
                     editor.apply();
                     reinitDesktop();
                  }
               }
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
               if (pointerAttached) pointerAttached = Utility.hasExternalPointerDevice(context);
            }
         };
         // A null handler makes the input manager deliver callbacks on the calling thread's
         // looper.
         inputManager.registerInputDeviceListener(inputDeviceListener, null);
      }
      dexManager = DexController.getInstance();
      dexManager.init(activity);
      dexManager.registerReceiver(activity, dexReceiver);

      // The fold listener is only attached here; listening starts and stops through
      // startFlexMonitoring and stopFlexMonitoring.
      flexModeHelper = new FoldingHelper(activity, flexListener);
   }

   /**
    * Builds a short toast showing the exit image when exiting is true and the enter image
    * otherwise. In multi-window mode it is offset so it centres over the desktop view rather than
    * the whole screen.
    */
   private Toast createTouchModeToast(Context context, boolean exiting) {
      Toast ret = new Toast(context);
      ImageView image = new ImageView(context);
      image.setScaleType(ImageView.ScaleType.CENTER);
      image.setBackgroundResource(R.drawable.touchmode_bg);
      if (exiting) {
         image.setImageResource(R.drawable.touchmode_out);
      } else {
         image.setImageResource(R.drawable.touchmode_enter);
      }
      ret.setView(image);
      int[] toastOffset = new int[2];
      if (VMwareViewPcoipActivity.sMultiWindowMode) {
         computeToastOffset(toastOffset);
      }

      ret.setGravity(Gravity.CENTER, toastOffset[0], toastOffset[1]);
      ret.setDuration(Toast.LENGTH_SHORT);

      return ret;
   }

   private void refreshDesktopSize() {
      // Sizes from the desktop container rather than the desktop view.
      updateDesktopSize(desktopContainer);
   }

   /**
    * Gravity.CENTER offsets are measured from the screen centre, so the offset is the desktop
    * view's centre minus half the display size; for 90 and 270 degree rotations the two halves are
    * swapped. For example, a 1000x600 view at (0,0) on a 2000x1200 display at rotation 0 gives
    * (500 - 1000, 300 - 600) = (-500, -300).
    */
   private void computeToastOffset(int[] toastOffset) {
      // Compute desktop center in absolute coordinates
      int[] containerTopLeft = new int[2];
      desktopView.getLocationOnScreen(containerTopLeft);
      int desktopViewCenterX = containerTopLeft[0] + desktopView.getWidth() / 2;
      int desktopViewCenterY = containerTopLeft[1] + desktopView.getHeight() / 2;

      int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      int xOffset = 0;
      int yOffset = 0;
      switch (rotation) {
         case Surface.ROTATION_0: // default portrait mode
         case Surface.ROTATION_180: // reversed portrait mode
            xOffset = getResources().getDisplayMetrics().widthPixels / 2;
            yOffset = getResources().getDisplayMetrics().heightPixels / 2;
            break;
         case Surface.ROTATION_90: // default landscape Mode
         case Surface.ROTATION_270: // reversed landscape mode
            xOffset = getResources().getDisplayMetrics().heightPixels / 2;
            yOffset = getResources().getDisplayMetrics().widthPixels / 2;
            break;
      }
      toastOffset[0] = desktopViewCenterX - xOffset;
      toastOffset[1] = desktopViewCenterY - yOffset;
   }

   /**
    * With the BLAST protocol and H.264, a favourite resolution the codec cannot take is replaced
    * by savedResolutionIndex and flagged as an override. In every other case the override flag is
    * cleared. Message 1004 treats the flag as a reason to resize.
    */
   private void applyStoredResolution() {
      // check resolution
      if (blastProtocol
            && CodecUtil.isUnsupportedResolution(ResolutionSettings.getInstance()
                                             .getFavoriteResolution().width,
                                   ResolutionSettings.getInstance()
                                                     .getFavoriteResolution().height)
            && usingH264) {
         ResolutionSettings.getInstance().setFavoriteIndex(
               savedResolutionIndex);
         resolution = ResolutionSettings.getInstance()
                                        .getFavoriteResolution();
         ResolutionSettings.getInstance().setOverrideResolution(true);
      } else {
         ResolutionSettings.getInstance().setOverrideResolution(false);
      }
   }

   private void startConnection() {
      final DisplayLayout layout = DisplayLayout.getInstance();
      // Passing true also resets the keyboard layout, ahead of any native session setup.
      registerNativeCallbacks(true);
      showProgressDialog();
      // In high-quality mode the aspect ratio is kept, which updateDesktopSize's DPI-sync branch
      // requires.
      if (SharedPreferencesUtil.isHighQualityModeEnabled()) {
         ResolutionSettings.getInstance().setKeepAspect(true);
      }

      LogReporter.trimOldLogs(activity); // clear logs every session
      Native.getInstance().nativeSetProtocol(mProtocol);
      Native.getInstance().nativeSetUdpProxyRemotePort(mUdpProxyPort);

      // The connection arguments are sent only when the activity could build them from the client.
      VdpArgInfo vdpArgs = activity.buildVdpArgInfo(client);
      if (vdpArgs != null) {
         Native.getInstance().nativeSetVdpArgs(vdpArgs.serverThumbprint,
                                                  vdpArgs.brokerAddress,
                                                  vdpArgs.brokerPort,
                                                  vdpArgs.brokerFQDN,
                                                  vdpArgs.securityLevel,
                                                  vdpArgs.sslDisabledProtocols,
                                                  vdpArgs.sslCipherString,
                                                  vdpArgs.sslCipherSuites,
                                                  vdpArgs.sslSignatureAlgorithms,
                                                  vdpArgs.sslSupportedGroups);
      }
      // The main display is registered at the expected size that onGlobalLayout stored just
      // before, and the same size is handed to the native connect.
      new Thread(new Runnable() {
         @Override
         public void run() {
            layout.registerDisplay(desktopView, layout.expectedWidth, layout.expectedHeight, 0);
            NativeSessionBridge bridge = Native.getInstance();
            bridge.nativeVdpPluginHostConnect(mHost, mDesktopId,
                                     mBrokerPort, mSecondPort,
                                     layout.expectedWidth, layout.expectedHeight);
         }
      }).start();
   }

   /**
    * Helper method to disconnect client from the desktop
    */
   private void handleDisconnect() {
      // the app switcher hides the running session's section again
      AppShiftManager.getInstance(activity).showCurrent = false;

      // Portrait-only builds lock the orientation again once the session ends.
      if (getResources().getBoolean(R.bool.portrait_only)) {
         activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }

      if (touchpadController.isTouchpadShowing()) {
         touchpadController.toggleTouchpad();
      }

      // Sends the native disconnect, marks the layout disconnected, resets the DPI comparison and
      // the view's defaults, then leaves any external-display mode.
      Native.getInstance().nativeVdpPluginHostDisconnect();
      DisplayLayout.getInstance().connected = false;
      s_dpiChange = DpiChange.NOCHANGE;

      desktopView.resetToDefault();

      // restore mode when connection is lost
      DisplayLayout layout = DisplayLayout.getInstance();
      if (layout.inputGrabbed || layout.fullscreen || layout.cursorGrabbed || layout.dexDisplayActive) {
         reinitDesktop();
      }

      // delay the call to finish the activity
      if (!quitAllowed) {
         mainHandler.removeMessages(1020);
         Message message = mainHandler.obtainMessage(1020);
         mainHandler.sendMessageDelayed(message, 1400L);
      }
   }

   private void resumeDesktop() {
      // The side bar comes back 100 ms later through message 1017 if it was open before
      // presentation mode, and is hidden through 1018 otherwise.
      if (sideBarWasShown) {
         activity.setSideBarEnabled(true);
         scheduleToolbarToggle(false);
      } else {
         scheduleToolbarToggle(true);
      }

      activity.hideKeyboardAndRefresh();

      // The main view is rebuilt only when presentation is supported and one was on (it is ended here).
      if (Utility.supportsPresentation() && presentationController.stopPresentation()) {
         activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
         actionBar.setDisplayOptions(10, 26);
         touchpadController.detach();

         desktopContainer.invalidate();

         activeView = desktopView = presentationController.getDesktopView();
         DisplayLayout.getInstance().displays.clear();
         desktopView.setVisibility(View.VISIBLE);
         auxKeyboard.hideAllPanels();
         NativeCallback.setScreenView(desktopView);
         desktopView.setMessageHandler(mainHandler);
         touchpadController.setDesktopView(desktopView);
         touchpadController.setTouchView(activeView);
         touchpadController.setHandler(mainHandler);
         DisplayLayout displayLayout = DisplayLayout.getInstance();
         applyStoredResolution();
         refreshDesktopSize();
         displayLayout.registerDisplay(desktopView, desktopWidth, desktopHeight, 0);
         Native.getInstance().nativeSetDisplayTopology(displayLayout.displayRects);
         scheduleResizeMessage();
         updateScale();

         // The stored hide-action-bar choice is applied again after the presentation closes, with
         // a full layout 400 ms later.
         if (prefs.getBoolean(PREF_KEY_HIDE_ACTION_BAR, false)) {
            activity.updateDesktopMenu(true);
            actionBar.hide();
            scheduleImmersive();
            scheduleFullLayout(400L);
         } else {
            activity.updateDesktopMenu(false);
         }
         floatingToolbar.setAnchorView(activeView);
         auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, false);
      }
   }

   private void finishSession() {
      // errorShowing is set first so the progress ticker stops and no new error dialog can open
      // during teardown.
      errorShowing = true;
      if (viewerSession != null) viewerSession.stopDesktopAudio();
      if (rtavManager != null) rtavManager.stopCapturing();
      DisplayLayout displayLayout = DisplayLayout.getInstance();
      // An active dex display or presentation mode is left before the view and listeners are torn
      // down.
      if (displayLayout.dexDisplayActive) {
         resumeDesktop();
      }
      if (displayLayout.inputGrabbed || displayLayout.fullscreen || displayLayout.cursorGrabbed) {
         reinitDesktop();
      }
      // Drops a pending disconnecting-dialog request so the spinner doesn't appear after the
      // session has already ended.
      if (mainHandler.hasMessages(1002)) {
         mainHandler.removeMessages(1002);
      }
      if (floatingToolbar != null) {
         floatingToolbar.dismiss();
      }

      desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      actionBar.show();
      PreferenceChangeHandler.removeListener(preferenceListener);

      if (appShiftHelper != null) appShiftHelper.hideSidebar();

      // Pending side-bar and immersive messages would otherwise act on the main screen after the
      // return.
      mainHandler.removeMessages(1017);
      mainHandler.removeMessages(1027);

      // unregister layout listener
      desktopView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

      // Screen-on is released, the layout is marked disconnected and in need of a relayout, and
      // the display list is emptied so the next session registers its views afresh.
      activity.clearKeepScreenOn();
      DisplayLayout.getInstance().connected = false;
      DisplayLayout.getInstance().pendingRedraw = false;
      DisplayLayout.getInstance().needsRelayout = true;
      activity.returnToMain();
      quitAllowed = true;

      DisplayLayout.getInstance().displays.clear();
      dexManager.setSessionActive(false);
      H5MMRManager.getInstance().geolocation.setEnabled(false);
   }

   /**
    * Call from mainHandler
    */
   private void updateDisplays() {
      DisplayLayout displayLayout = DisplayLayout.getInstance();
      // Runs from message 1021. It receives one size per external display, or null, in which case
      // nothing changes.
      Point[] displaysInfo = presentationController.startPresentation();
      if (displaysInfo == null) return;

      // Display scale from the zoom preference, fixed at 1.0 for the dex display.
      float newScale = ScaleSelector.scaleForIndex(Utility.getSecondaryDisplayZoomLevel(prefs));
      if (displayLayout.dexDisplayActive) {
         newScale = 1.0f;
      }

      DesktopView[] views = presentationController.getDesktopViews();
      for (DesktopView dv : views) {
         dv.setVisibility(View.VISIBLE);
         dv.displayScale = newScale;
      }

      // The phone view is re-registered as index 0 at the current remote size, followed by each
      // external view at its pixel size divided by the scale with the low bit cleared. For
      // example, 1920x1080 at 1.5 becomes 1280x720.
      displayLayout.displays.clear();
      displayLayout.registerDisplay(desktopView, displayLayout.remoteWidth, displayLayout.remoteHeight, 0);
      for (int i = 0; i < views.length; i++) {
         int w = Utility.clearLowBit((int) (displaysInfo[i].x / newScale));
         int h = Utility.clearLowBit((int) (displaysInfo[i].y / newScale));
         displayLayout.registerDisplay(views[i], w, h, i + 1);
      }

      // The listener hears about the change only after every display has been registered.
      if (layoutListener != null) {
         layoutListener.onLayoutChanged();
      }

      if (Utility.isSecondaryDisplayModeTwo(prefs) || displayLayout.dexDisplayActive) {
         activity.updateMaxResolution();
      }

      // The dex display only needs a resize. Modes other than 1 and 3 do nothing more, except mode
      // 2, which also resizes and toggles the aux panel twice, ending in its previous state.
      int mode = Utility.getSecondaryDisplayMode(prefs);
      if (displayLayout.dexDisplayActive) {
         scheduleResizeMessage();
      } else if (mode != 1 && mode != 3) {
         if (mode == 2) {
            scheduleResizeMessage();

            auxKeyboard.togglePanel(KeyboardPanel.AuxIm);
            auxKeyboard.togglePanel(KeyboardPanel.AuxIm);
         }
      } else {
         // Modes 1 and 3 move the session onto the first external view: it becomes desktopView,
         // callbacks and the touchpad follow it, and the display list is rebuilt by the delayed
         // 1007 message at its size.
         actionBar.setDisplayOptions(16, 26);
         desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
         presentationController.setLandscapeTouchPadActive(false);
         desktopWidth = Utility.clearLowBit((int) (displaysInfo[0].x / newScale));
         desktopHeight = Utility.clearLowBit((int) (displaysInfo[0].y / newScale));
         desktopView = views[0];
         desktopContainer.invalidate();
         desktopView.setVisibility(View.VISIBLE);
         NativeCallback.setScreenView(desktopView);
         desktopView.setMessageHandler(mainHandler);
         touchpadController.setDesktopView(desktopView);
         touchpadController.setHandler(mainHandler);
         displayLayout.displays.clear();
         // The view size is the requested size scaled back up; for example, 1280x720 at 1.5 gives
         // 1920x1080.
         displayLayout.viewWidth = (int) (desktopWidth * newScale);
         displayLayout.viewHeight = (int) (desktopHeight * newScale);
         displayLayout.viewWidthPx = (int) (desktopWidth * newScale);
         displayLayout.viewHeightPx = (int) (desktopHeight * newScale);
         scheduleResize(desktopView);
         // Minimum zoom in both axes is set to the display scale before the view normalizes its
         // scale.
         displayLayout.minZoomScaleX = newScale;
         displayLayout.minZoomScaleY = newScale;
         desktopView.normalizeScale();
         // Mode 1 turns the phone into a touchpad: the side bar state is remembered (unless
         // restoring after a pause), the side bar is disabled, phones lock to portrait, the action
         // bar returns and the system UI is shown again 300 ms later.
         if (mode == 1) {
            appShiftHelper.hideSidebar();
            if (!restoringPresentation) {
               sideBarWasShown = activity.isSideBarOpen();
            } else {
               restoringPresentation = false;
            }
            activity.closeSideBar();
            activity.setSideBarEnabled(false);
            if (VMwareViewBaseActivity.isPhone()) {
               activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            presentationController.hideExtraKeys();
            presentationController.collapseTouchpad();
            actionBar.show();
            floatingToolbar.dismiss();
            Message message = mainHandler.obtainMessage(1028);
            mainHandler.sendMessageDelayed(message, 300L);
            activeView = presentationController.getTouchPad();

            auxKeyboard.togglePanel(KeyboardPanel.AuxIm);
            auxKeyboard.togglePanel(KeyboardPanel.AuxIm);
         } else {
            // The other mode mirrors the desktop on the phone and anchors the toolbar to the
            // mirror view.
            activeView = presentationController.getMirrorView();
            presentationController.showMirror();
            if (!actionBar.isShowing()) {
               scheduleImmersive();
            }
            floatingToolbar.setAnchorView(activeView);
         }
         touchpadController.setTouchView(activeView);
      }
   }

   private void registerScreenReceiver() {
      // Registered only where multi-window is available; the receiver drives standby only while in
      // multi-window mode, where onPause skips it.
      if (activity != null && Utility.isMultiWindowAvailable()) {
         screenStateReceiver = new ScreenStateReceiver();
         IntentFilter filter = new IntentFilter();
         filter.addAction(Intent.ACTION_SCREEN_OFF);
         filter.addAction(Intent.ACTION_USER_PRESENT);
         activity.registerReceiver(screenStateReceiver, filter, Context.RECEIVER_EXPORTED);
      }
   }

   /**
    * Returns the given size minus bars and insets. The first branch serves devices for which
    * isKindleFire() is true and uses fixed bar sizes; the hardware-keyboard branch uses the
    * measured view height; the last branch measures the insets through updateKeyboardInsets and
    * subtracts the current orientation's inset.
    */
   private ResolutionSettings.Resolution computeResolution(int width, int height, boolean portrait,
                                                           boolean hideActionBar, View view) {
      boolean auxShown = false;
      ResolutionSettings.Resolution result = new ResolutionSettings.Resolution(0, 0);
      // Insets are subtracted only when not on a Chromebook and actionBar.isShowing() is true. Otherwise
      // the width and height come back unchanged.
      if (!Utility.isChromeOs() && actionBar.isShowing()) {
         if (DeviceQuirks.getInstance().isKindleFire()) {
            if (!portrait) {
               // Landscape loses the status bar and landscape action bar from the height and the
               // navigation bar from the width; portrait loses all three from the height.
               height -= statusBarHeight + landscapeActionBarHeight;
               width -= navigationBarSize;
            } else {
               height -= statusBarHeight + portraitActionBarHeight + navigationBarSize;
            }
            if (!actionBar.isShowing() || hideActionBar) {
               height += actionBarHeight;
            }
         } else if (keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO) {
            if (auxKeyboard != null) {
               auxShown = auxKeyboard.isPanelShown(KeyboardPanel.AuxIm);
            }
            // On devices for which isAmazonNonFireTv() is true, only a showing aux panel's frame
            // height is removed; elsewhere a non-zero measured view height replaces the height
            // entirely.
            if (DeviceQuirks.getInstance().isAmazonNonFireTv()) {
               if (auxShown) {
                  height -= auxImFrame.getHeight();
               }
            } else if (desktopView.getHeight() != 0) {
               height = desktopView.getHeight();
            }
         } else {
            updateKeyboardInsets(view);
            // For example, a portrait height of 1200 with portraitInset 130 gives 1070;
            // actionBarHeight is added back when the hide-action-bar preference is set.
            height -= !portrait ? landscapeInset : portraitInset;
            if (!actionBar.isShowing() || hideActionBar) {
               height += actionBarHeight;
            }
         }
      }
      result.width = width;
      result.height = height;
      return result;
   }

   private boolean isSideBarAllowed() {
      // False in thin-client mode, which also turns off the toolbar, side-bar and background
      // notification paths gated on it.
      return !SharedPreferencesUtil.isThinClientModeActive(activity);
   }

   private Point fitToScreenDensity(int width, int height) {
      Point point = new Point();
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      // The diagonal in pixels divided by 160 times the density gives inches.
      double diagonal = Math.sqrt(Math.pow(displayMetrics.widthPixels, 2.0)
            + Math.pow(displayMetrics.heightPixels, 2.0));
      float density = displayMetrics.density;
      point.x = width;
      point.y = height;
      // Only scale down on screens smaller than the threshold (in inches)
      if (diagonal / (160.0F * density) < screenInchThreshold) {
         float floatHeight = height;
         int scaledHeight = (int) (floatHeight / density);
         float floatWidth = width;
         int scaledWidth = (int) (floatWidth / density);
         int index = 0;
         int length = scaleFactors.length;
         // Skips every factor at least as large as the device density. If every factor is skipped
         // (density at or below 1.0), the density-divided size is kept.
         for (; index < length && scaleFactors[index] >= displayMetrics.density; index++) {
         }
         // Worked case: 2400x1080 at density 2.75 on a 6-inch screen starts at 872x392; 392 is at
         // most 480, so factor 2.0 gives 1200x540, which stops the loop.
         while (Math.min(scaledHeight, scaledWidth) <= minDimensionLimit && index < length) {
            float factor = scaleFactors[index];
            scaledHeight = (int) (floatHeight / factor);
            scaledWidth = (int) (floatWidth / factor);
            index++;
         }
         point.y = scaledHeight;
         point.x = scaledWidth;
      }
      // Clearing the low bit makes both sides even, which the resize paths expect of every size
      // they request.
      point.x = Utility.clearLowBit(point.x);
      point.y = Utility.clearLowBit(point.y);
      return point;
   }

   private void scheduleResizeMessage() {
      // Debounces resizes: a pending request is replaced, so only the newest size is sent 500 ms
      // after the last change.
      mainHandler.removeMessages(1007);
      Message message = mainHandler.obtainMessage(1007);
      message.arg1 = desktopWidth;
      message.arg2 = desktopHeight;
      message.obj = desktopView;
      mainHandler.sendMessageDelayed(message, 500L);
   }

   /**
    * Same debounce as scheduleResizeMessage, but for a view other than desktopView, such as an
    * external display's view.
    */
   private void scheduleResize(DesktopView view) {
      mainHandler.removeMessages(1007);
      Message message = mainHandler.obtainMessage(1007);
      message.arg1 = desktopWidth;
      message.arg2 = desktopHeight;
      message.obj = view;
      mainHandler.sendMessageDelayed(message, 500L);
   }

   private synchronized void handleConnectionStatus(int status, int errorCode) {
      // synchronized guards against concurrent calls; the main handler normally delivers these
      // through message 1001.
      Logger.debug(TAG, "handleConnectionStatus " + status + " " + errorCode);
      boolean connected;
      // Only status 1 counts as connected. The shared-folder manager is told on a separate thread
      // for every status, and folder redirection follows it.
      if (status == 1) {
         connected = true;
      } else {
         connected = false;
      }
      // Clipboard listening follows the connection state.
      if (dragDropHandler != null) {
         dragDropHandler.setListening(connected);
      }
      new Thread() {
         @Override
         public void run() {
            Native.getInstance().nativeSharedFolderMgrConnected(connected);
            FolderRedirectionManager.getInstance(activity).setEnabled(connected);
         }
      }.start();
      if (connected) {
         // A session runs, and the remote desktop has the size the connect asked for; the view is
         // laid out for it, and the scale follows it.
         DisplayLayout layout = DisplayLayout.getInstance();
         layout.connected = true;
         layout.pendingRedraw = true;
         layout.remoteWidth = layout.expectedWidth;
         layout.remoteHeight = layout.expectedHeight;
         updateScale();
         desktopView.updateLayoutSize();
         activity.keepScreenOn();
         return;
      }
      // Status 0 is the end of the session; statuses other than 0 and 1 only update the clipboard
      // and shared-folder state above.
      if (status == 0) {
         if (blastProtocol) {
            UsbRedirectionManager.getInstance(activity).stop();
         }
         if (appShiftHelper != null) {
            appShiftHelper.hideSidebar();
         }
         if (userInitAlarm.isActive()) {
            userInitAlarm.cancel();
         }
         if (quitAlarm.isActive()) {
            quitAlarm.cancel();
         }
         // A disconnect during a pending reconnect is swallowed unless its error code is 23.
         if (activity.pendingReconnect && errorCode != 23) {
            activity.pendingReconnect = false;
            return;
         }
         activity.dismissPopups();
         // An error dialog is raised only for a non-zero code, and only when no quit is in
         // progress and no error is already showing.
         if (errorCode != 0 && !quitting && !errorShowing) {
            activity.pendingReconnect = false;
            int messageId = ConnectStatusMessages.getMessageResId(errorCode);
            errorShowing = true;
            dismissDialogs();
            Logger.debug(TAG, "Client auth status: " + client.getAuthStatus() + " errorCode: " + errorCode
                  + " quit session state: " + activity.getQuitReason());
            // Code 6 for an app session locked by idle timeout, with SSO unauthenticated, closes
            // silently; errorShowing stays set.
            if (errorCode == 6 && client.getAuthStatus() == Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED
                  && activity.getQuitReason() == VMwareViewBaseActivity.QuitReason.QuitForLockSession
                  && activity.isAppSession()) {
               quitAllowed = true;
               Logger.debug(TAG, "For it's idle session time out, just return.");
               return;
            }
            Bundle bundle = new Bundle();
            ErrorInfo error = pendingError;
            // A broker session-timeout error stored by onError replaces the native error text, and
            // is consumed here.
            if (error != null && error.domain == ErrorInfo.GENERAL_ERROR
                  && error.code == ErrorInfo.GENERAL_ERROR_BROKER_SESSION_TIMEOUT) {
               bundle.putString("EXTRA_ERROR_MESSAGE", activity.getString(R.string.error_prompt_session_timed_out));
               bundle.putInt("EXTRA_ERROR_CODE", pendingError.code);
               bundle.putString("EXTRA_ERROR_SOURCE", "ERROR_SOURCE_LIBCDK");
               pendingError = null;
            } else {
               bundle.putString("EXTRA_ERROR_MESSAGE", activity.getString(messageId));
               bundle.putInt("EXTRA_ERROR_CODE", errorCode);
               bundle.putString("EXTRA_ERROR_SOURCE", "ERROR_SOURCE_PCOIP");
            }
            // If the dialog cannot be shown, the session is torn down directly so the screen is
            // not left stuck.
            try {
               activity.showDialog(ERROR_DIALOG, bundle);
            } catch (Exception e) {
               Logger.errorWithThrowable(TAG, "exception ", e);
               finishSession();
            }
         } else if (errorCode == 23) {
            // Code 23 reaches here only when the branch above was skipped, meaning a quit is in
            // progress or an error is showing; it disconnects without finishing. Every other case
            // finishes the session.
            handleDisconnect();
         } else {
            finishSession();
         }
      }
   }

   private boolean isKeyboardAttached(Configuration newConfig) {
      // True only on the change from a hidden to an exposed hardware keyboard; isKeyboardDetached
      // checks the reverse.
      return keyboardState != Configuration.HARDKEYBOARDHIDDEN_NO
            && newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
   }

   private void updateInsets(View view) {
      int barHeight;
      // Records the action bar height while the bar is showing; a hidden bar counts as 0.
      if (actionBar.isShowing()) {
         barHeight = actionBar.getHeight();
         actionBarHeight = barHeight;
      } else {
         barHeight = 0;
      }
      // The first call learns the navigation bar size from the gap between the display and the
      // view. For example, in portrait, with a display height of 1280, a view height of 1130, a
      // bar of 56 and a status bar of 40, the size is 150 - 56 - 40 = 54.
      if (navigationBarSize == 0) {
         int width = desktopWidth;
         int height = desktopHeight;
         if (width > height) {
            landscapeActionBarHeight = barHeight;
            navigationBarSize = width - view.getWidth();
         } else {
            int heightDiff = height - view.getHeight();
            portraitActionBarHeight = barHeight;
            navigationBarSize = heightDiff - barHeight - statusBarHeight;
         }
      } else if ((layoutChanging || forceRelayout)
            && (portraitActionBarHeight == 0 || landscapeActionBarHeight == 0)) {
         if (landscapeActionBarHeight == 0) {
            landscapeActionBarHeight = barHeight;
         } else {
            portraitActionBarHeight = barHeight;
         }
      }
   }

   private boolean isKeyboardDetached(Configuration newConfig) {
      return keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO
            && newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO;
   }

   /**
    * Fit scale is view size divided by remote size; for example, a 1920x1080 view over a 1280x720
    * remote gives 1.5 in both axes. With a hardware keyboard exposed, the vertical scale uses the
    * view's real height instead.
    */
   private void updateScale() {
      DisplayLayout layout = DisplayLayout.getInstance();
      if (viewShrunk) {
         layout.fitScaleX = (float) layout.viewWidth / layout.remoteWidth;
         layout.fitScaleY = (float) layout.viewHeight / layout.remoteHeight;
      } else {
         layout.fitScaleX = (float) layout.viewWidthPx / layout.remoteWidth;
         layout.fitScaleY = (float) layout.viewHeightPx / layout.remoteHeight;
      }
      if (keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO) {
         layout.fitScaleY = (float) desktopView.getHeight() / layout.remoteHeight;
      }
      desktopView.normalizeScale();
   }

   private void populateResolutionDefaults() {
      // Clears the learned bar sizes so updateInsets measures them again, and picks a status bar
      // height from substrings of Build.MODEL. Models that match neither of the first two
      // substrings get 40.
      statusBarHeight = 0;
      navigationBarSize = 0;
      portraitActionBarHeight = 0;
      landscapeActionBarHeight = 0;
      String model = Build.MODEL;
      if (model.contains("KFOT")) {
         statusBarHeight = 27;
      } else if (model.contains("KFTT")) {
         statusBarHeight = 35;
      } else if (!model.contains("KFJWI") && !model.contains("KFJWA")) {
         statusBarHeight = 40;
      } else {
         statusBarHeight = 40;
      }
   }

   private void prepareNotifications() {
      // Notification permission is requested at most once; the persisted flag stops later
      // requests.
      if (!SharedPreferencesUtil.isNotificationAccessRequested()) {
         PermissionHelper.getInstance().requestNotificationPermission(activity);
         SharedPreferencesUtil.setNotificationAccessRequested(true);
      }
      if (Utility.supportsNotificationChannels()) {
         // The channel id must match the one showNotification builds with.
         NotificationChannel channel = new NotificationChannel("vmware_channel_id",
               getResources().getText(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
         channel.enableLights(true);
         activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
      }
   }

   private void loadSettings() {
      // Copies stored settings into the ResolutionSettings singleton. The defaults are: tool tips
      // off, keyboard popup on, keyboard dismiss off, touch redirection on, sensitivity 60,
      // favourite index 0 and full-screen touchpad on.
      boolean toolTips = prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_TOOL_TIPS", false);
      boolean keyboardPopup = prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_KEYBOARD_POPUP", true);
      boolean keyboardDismiss = prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", false);
      boolean touchRedirection = prefs.getBoolean("com.vmware.view.client.android.settings.PREF_TOUCH_REDIRECTION", true);
      int touchpadSensitivity = prefs.getInt("com.vmware.view.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY", 60);
      int favoriteResolution = prefs.getInt("com.vmware.view.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", 0);
      boolean fullScreenTouchpad = prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD", true);
      ResolutionSettings.getInstance().setTouchpadSensitivity(touchpadSensitivity);
      ResolutionSettings.getInstance().setToolTips(toolTips);
      ResolutionSettings.getInstance().setKeyboardPopup(keyboardPopup);
      ResolutionSettings.getInstance().setKeyboardDismiss(keyboardDismiss);
      ResolutionSettings.getInstance().setTouchRedirection(touchRedirection);
      ResolutionSettings.getInstance().setFavoriteIndex(favoriteResolution);
      ResolutionSettings.getInstance().setFullScreenTouchpad(fullScreenTouchpad);
   }

   private void showProgressDialog() {
      // With a hardware keyboard exposed and the action bar hidden, the aux panel is shown before
      // loading starts.
      if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
         if (!auxKeyboard.isPanelShown(KeyboardPanel.AuxIm) && !actionBar.isShowing()) {
            auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, true);
         }
      }
      progressFragment = ProgressDialogFragment.newInstance(new ProgressDialogFragment.OnProgressFinishedListener() {
         @Override
         public void onProgressFinished() {
            activity.supportInvalidateOptionsMenu();
            // Once loading ends with a hardware keyboard and no soft keyboard, the panel is shown
            // if the action bar is showing; otherwise it stays hidden and a full layout runs 400
            // ms later.
            if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                  && !DisplayLayout.getInstance().softKeyboard) {
               maxViewHeight = desktopView.getHeight();
               if (actionBar.isShowing()) {
                  auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, true);
               } else {
                  auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, false);
                  scheduleFullLayout(400L);
               }
            }
            if (!actionBar.isShowing()) {
               scheduleImmersive();
            }
         }
      });
      Bundle bundle = new Bundle();
      bundle.putBoolean("EXTRA_IS_APP_SESSION", activity.isAppSession());
      progressFragment.setArguments(bundle);
      FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
      transaction.add(progressFragment, "TAG_DIALOG_PROGRESS");
      transaction.commit();
      // Progress restarts at 0 with step 1, and the first tick runs at once.
      progress = 0;
      progressStep = 1;
      progressHandler.sendEmptyMessage(0);
   }

   public void resetState() {
      // Reads configuration, so initViews must have run first; setupSession calls this after
      // resetting its own flags.
      DisplayLayout.getInstance().reset();
      keyboardOffset = 0;
      portraitInset = 0;
      landscapeInset = 0;
      actionBarHeight = 0;
      viewportState = null;
      maxViewHeight = 0;
      lastViewHeight = 0;
      layoutChanging = false;
      viewShrunk = false;
      desktopWidth = 0;
      desktopHeight = 0;
      lastOrientation = 0;
      orientation = configuration.orientation;
   }

   private void startUserInitAlarm() {
      // Re-arming cancels an earlier timer, so the 5 s count restarts from the latest disconnect
      // request.
      if (userInitAlarm.isActive()) {
         userInitAlarm.cancel();
      }
      userInitAlarm.setAlarm(5000L);
   }

   private void openSettings() {
      // settingsOpen suppresses the background notification and standby in onPause until
      // onActivityResult clears it.
      settingsOpen = true;
      Intent intent = new Intent();
      intent.setClass(activity, SettingsActivity.class);
      intent.putExtra("RETURN_FROM", 23);
      activity.startActivityForResult(intent, 3000);
   }

   private void onDisplayConnected() {
      // Runs from message 1035. With an external pointer, the secondary display is switched off,
      // and the phone desktop is rebuilt if a secondary display can no longer start. Without one,
      // an enabled secondary display refreshes the menu and starts.
      DisplayLayout.getInstance().displayAttached = true;
      if (Utility.hasExternalPointerDevice(activity) && Utility.isSecondaryDisplayEnabled(prefs)) {
         prefs.edit().putBoolean("ENABLE_SECONDARY_DISPLAY", false).apply();
         if (!canStartSecondaryDisplay()) {
            resumeDesktop();
         }
      } else {
         if (Utility.isSecondaryDisplayEnabled(prefs)) {
            activity.updateDesktopMenu(prefs.getBoolean(PREF_KEY_HIDE_ACTION_BAR, false));
         }
         if (Utility.isSecondaryDisplayEnabled(prefs)) {
            startSecondaryDisplay();
         }
      }
   }

   private void updateDpiChange(int remoteDpi) {
      // A remote DPI above the local one means SMALLER, below means BIGGER, and equal means
      // NOCHANGE; for example, remote 192 against local 160 gives SMALLER.
      int preferredDpi = Utility.getDpi(activity);
      if (remoteDpi > preferredDpi) {
         s_dpiChange = DpiChange.SMALLER;
      } else if (remoteDpi < preferredDpi) {
         s_dpiChange = DpiChange.BIGGER;
      } else {
         s_dpiChange = DpiChange.NOCHANGE;
      }
      Logger.debug(TAG, "preferred dpi = " + preferredDpi + " remote agent dpi = " + remoteDpi);
   }

   private void updateKeyboardInsets(View view) {
      boolean shown = actionBar.isShowing();
      int hiddenInset = 0;
      int barHeight;
      if (shown) {
         barHeight = actionBar.getHeight();
         actionBarHeight = barHeight;
      } else {
         barHeight = 0;
      }
      // On devices for which isAmazonNonFireTv() is true, nothing is measured while the bar height
      // is 0.
      if (barHeight == 0 && DeviceQuirks.getInstance().isAmazonNonFireTv()) {
         return;
      }
      int currentLandscapeInset = landscapeInset;
      // The first measurement, with both insets at 0, takes the display height minus the view
      // height (0 when the aux panel is showing), minus the bar. For example, 1280 - 1100 - 56 =
      // 124 becomes keyboardOffset, and the portrait inset becomes actionBarHeight + 124.
      if (currentLandscapeInset == 0 && portraitInset == 0) {
         int inset = (auxKeyboard == null || !auxKeyboard.isPanelShown(KeyboardPanel.AuxIm)
               ? desktopHeight - view.getHeight() : hiddenInset) - barHeight;
         keyboardOffset = inset;
         if (desktopWidth > desktopHeight) {
            landscapeInset = actionBarHeight + inset;
         } else {
            portraitInset = actionBarHeight + inset;
         }
      } else if (layoutChanging || forceRelayout) {
         int currentPortraitInset = portraitInset;
         if (currentPortraitInset == 0 || currentLandscapeInset == 0) {
            if (currentPortraitInset == 0) {
               portraitInset = actionBarHeight + keyboardOffset;
            } else {
               landscapeInset = actionBarHeight + keyboardOffset;
            }
         }
      }
   }

   private void showFloatingToolbar() {
      if (floatingToolbar != null) {
         floatingToolbar.show();
      }
   }

   private void scheduleToolbarToggle(boolean hide) {
      // true posts 1018, which hides the side bar on phones; false posts 1017, which shows it;
      // both run after 100 ms.
      Message message = hide ? mainHandler.obtainMessage(1018) : mainHandler.obtainMessage(1017);
      mainHandler.sendMessageDelayed(message, 100L);
   }

   private void toggleTouchpad() {
      // Without the full-screen touchpad preference, the overlay touchpad toggles. With it, a
      // toast shows the exit image when leaving, the new state is persisted, and the desktop view
      // is suspended while the touchpad covers it.
      if (!ResolutionSettings.getInstance().isFullScreenTouchpad()) {
         touchpadController.toggleTouchpad();
      } else {
         if (toast != null) {
            toast.cancel();
         }
         toast = createTouchModeToast(activity, fullTouchpadShowing);
         toast.show();
         fullTouchpadShowing = !fullTouchpadShowing;
         SharedPreferencesUtil.setLastFullTouchpadShowing(activity, fullTouchpadShowing);
         desktopView.setSuspended(fullTouchpadShowing);
      }
   }

   private void onQuitDialogCancel() {
      // Cancelling the quit prompt forgets pending launch and redirect intents, ends quitting and
      // keeps the screen on again.
      activity.mPendingNewIntent = false;
      quitting = false;
      activity.mPendingRedirectIntent = null;
      activity.keepScreenOn();
   }

   private void alignDexDisplays() {
      DisplayLayout layout = DisplayLayout.getInstance();
      // Puts the second display to the right of the first, centred vertically; screen preference 0
      // places it to the left. For example, a 1920x1080 first display and a 1280x720 second give
      // an offset of (1920, 180), or (-1280, 180) with preference 0.
      if (layout.dexDisplayActive && layout.displays.size() >= 2) {
         DisplayLayout.DisplayInfo first = layout.displays.get(0);
         if (first != null && first.rect != null) {
            DisplayLayout.DisplayInfo second = layout.displays.get(1);
            if (second != null && second.rect != null) {
               Rect firstBounds = first.rect;
               Point point = new Point(firstBounds.right, (firstBounds.height() - second.rect.height()) / 2);
               if (SharedPreferencesUtil.getDexMultiMonitorScreen(activity) == 0) {
                  point.x = -second.rect.width();
               }
               Logger.debug(TAG, "Display  offset " + point);
               second.rect.offsetTo(point.x, point.y);
               layout.arrangeDisplays();
            }
         }
      }
   }

   private void scrollToCaret(ViewportState state) {
      DisplayLayout layout = DisplayLayout.getInstance();
      if (layout.inputGrabbed) {
         return;
      }
      int height = desktopView.getHeight();
      int width = desktopView.getWidth();
      float zoomY = layout.zoomScaleY;
      // Screen position is the remote coordinate times fit scale times zoom, plus the drag offset.
      float scaleY = layout.fitScaleY * zoomY;
      float zoomX = layout.zoomScaleX;
      float scaleX = layout.fitScaleX * zoomX;
      Rect caret = state.caretBounds;
      int caretBottom = caret.bottom;
      float offsetY = layout.dragOffsetY;
      float caretBottomOnScreen = caretBottom * scaleY + offsetY;
      int caretTop = caret.top;
      float caretTopOnScreen = caretTop * scaleY + offsetY;
      int caretLeft = caret.left;
      float offsetX = layout.dragOffsetX;
      int caretRight = caret.right;
      float caretLeftOnScreen = caretLeft * scaleX + offsetX;
      Rect editor = state.editorBounds;
      float caretRightOnScreen = caretRight * scaleX + offsetX;
      int editorRight = editor.right;
      int editorLeft = editor.left;
      float editorWidthOnScreen = (editorRight - editorLeft) * scaleX;
      int editorTop = editor.top;
      float dx = 0.0F;
      float dy;
      // Vertical panning happens only when the caret lies within the editor rectangle.
      if (caretTop >= editorTop && caretBottom <= editor.bottom) {
         if (caretTop < 0) {
            dy = -offsetY;
         } else if (caretBottom > layout.remoteHeight) {
            dy = -offsetY + height - layout.remoteHeight * scaleY;
         } else if (caretTopOnScreen > 0.0F && caretBottomOnScreen > height) {
            dy = height - caretBottomOnScreen - 5.0F;
         } else if (caretTopOnScreen < 0.0F) {
            dy = -caretTopOnScreen + 5.0F;
         } else {
            dy = 0.0F;
         }
      } else {
         dy = 0.0F;
      }
      float viewWidth = width;
      // center a narrow editor horizontally
      if (editorWidthOnScreen < viewWidth && editorLeft - offsetX > 0.0F && (scaleX > 1.0F || !resolution.autoFit)) {
         // An editor narrower than the view is centred when it lies fully inside the remote width.
         // For example, with a view of 1000, an editor at 500..900, a remote width of 1600, scale
         // 1 and offset 0, the margin is 300 and dx = -500 + 300 = -200, placing the editor at
         // 300..700.
         int remoteWidth = layout.remoteWidth;
         if (editorRight < remoteWidth && editorLeft > 0) {
            float margin = (viewWidth - editorWidthOnScreen) / 2.0F;
            boolean overflowsRight = (remoteWidth - editorLeft) * scaleX + margin > viewWidth;
            dx = overflowsRight && editorLeft * scaleX - margin > 0.0F ? -offsetX - editorLeft * scaleX + margin
                  : overflowsRight ? -offsetX : -offsetX + viewWidth - remoteWidth * scaleX;
            // Zoom is passed back unchanged, so only the pan moves; this path returns before
            // horizontal caret following.
            desktopView.panAndZoom(dx, dy, zoomX, zoomY);
            desktopView.postInvalidate();
            return;
         }
      }
      // Horizontal following applies only when the caret lies within the editor: a caret past the
      // remote right edge aligns the remote edge with the view, and a caret off either side is
      // brought 5 px inside.
      if (caretLeft >= editorLeft && caretRight <= editorRight) {
         if (caretLeft < 0) {
            dx = -offsetX;
         } else {
            int remoteWidth = layout.remoteWidth;
            if (caretRight > remoteWidth) {
               dx = -offsetX + viewWidth - remoteWidth * scaleX;
            } else if (caretLeftOnScreen > viewWidth && caretRight < remoteWidth) {
               dx = viewWidth - caretRightOnScreen - 5.0F;
            } else if (caretRightOnScreen < 0.0F && caretLeft > 0) {
               dx = -caretLeftOnScreen + 5.0F;
            }
         }
      }
      desktopView.panAndZoom(dx, dy, zoomX, zoomY);
      desktopView.postInvalidate();
   }

   // members the launcher calls
   /**
    * The session's connection is up (set from its status callback).
    */
   public boolean isDesktopReady() {
      return DisplayLayout.getInstance().connected;
   }

   /**
    * Between onPause and onResume, while the session screen is not in front.
    */
   public boolean isPaused() {
      return inBackground;
   }

   /**
    * The idle-locked session is unlocked in place: the broker asks the user to sign in again.
    */
   public void requestReauth() {
      client.unLockSSO();
   }

   /**
    * The launcher connects a launch item again: the current session's disconnect on the way is no
    * error (handleConnectionStatus), and the progress bar clears the flag once connected.
    */
   public void prepareReconnect() {
      activity.pendingReconnect = true;
   }

   /**
    * The side bar is closed: the desktop is in front again, immersive while the action bar is hidden.
    */
   public void onSideBarClosed() {
      if (!actionBar.isShowing()) {
         scheduleImmersive();
      }
   }

   /**
    * The side bar scrolls the desktop: the tab follows it (1019 only moves it).
    */
   public void onSideBarScrolled(int distance) {
      mainHandler.removeMessages(1019);
      mainHandler.sendEmptyMessage(1019);
   }

   public void onBackPressed() {
      handleBackKey();
      // handleBackKey may already have called reinitDesktop; reinitDesktop removes a pending 1032
      // before posting, so the second call still rebuilds only once.
      DisplayLayout layout = DisplayLayout.getInstance();

      // reinit desktop view if switch to secondary display inputgrabbed mode
      if (layout.inputGrabbed || layout.fullscreen || layout.cursorGrabbed) {
         prefs.edit().putBoolean("ENABLE_SECONDARY_DISPLAY", false).apply();
         reinitDesktop();
      }
   }

   public void onMultiWindowModeChanged(boolean inMultiWindow) {
      hideFloatingToolbar();
   }

   public void onStart() {
      // Clears the aux panel and resumes clipboard listening; outside dex mode, immersive mode
      // returns when the action bar is hidden.
      auxKeyboard.clearAuxPanel();
      dragDropHandler.setListening(true);
      if (dexManager.isDexMode()) return;
      if (!actionBar.isShowing()) {
         scheduleImmersive();
      }
   }

   // members the presentation side calls
   /** Leaves the secondary-display modes (the presentation bar's quit, the switch-mode dialog's mirror). */
   public void disableSecondaryDisplay() {
      prefs.edit().putBoolean("ENABLE_SECONDARY_DISPLAY", false).apply();
      reinitDesktop();
   }

   public Point getAutoFitResolution() {
      // Returns (0,0) unless the favourite is auto-fit and the action bar is hidden. In that case,
      // outside Utility.isChromeOs() and dex mode, it fits the display size to the screen density;
      // Utility.getDisplaySize overrides the real size when positive, outside multi-window mode.
      Point retPoint = new Point();
      // first check w:h ratio to determine if autofit is applicable
      ResolutionSettings.Resolution current = ResolutionSettings.getInstance().getFavoriteResolution();
      resolution = current;
      if (current != null && current.autoFit) {
         if (!prefs.getBoolean(PREF_KEY_HIDE_ACTION_BAR, false))
            return retPoint;

         if (!Utility.isChromeOs() && !dexManager.isDexMode()) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            if (!VMwareViewPcoipActivity.sMultiWindowMode) {
               display.getRealSize(size);
            } else {
               display.getSize(size);
            }

            if (!VMwareViewPcoipActivity.sMultiWindowMode) {
               Point point = Utility.getDisplaySize();
               if (point.x > 0 && point.y > 0) {
                  size.x = point.x;
                  size.y = point.y;
               }
            }

            retPoint = fitToScreenDensity(
                  size.x,
                  size.y);

            Logger.debug(TAG, "Autofit full screen resolutionW: " + retPoint.x
                                                        + " resolutionH:" + retPoint.y);
         }
      }
      return retPoint;
   }

   public void onDisplaySizeChanged(int width, int height) {
      hideFloatingToolbar();
   }

   public void onStop() {
      // Pauses the panels and clipboard listening; outside dex mode and Utility.isChromeOs(), a
      // hidden action bar leaves the system UI in low-profile mode.
      if (auxKeyboard != null) {
         auxKeyboard.pausePanel();
      }
      dragDropHandler.setListening(false);
      if (dexManager.isDexMode()) {
         return;
      }
      if (!actionBar.isShowing() && !Utility.isChromeOs()) {
         desktopView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
   }

   public void updateDesktopSize(View view) {
      SharedPreferences preferences = prefs;
      int actionBarSize = 0;
      boolean hideActionBar = preferences.getBoolean(PREF_KEY_HIDE_ACTION_BAR, false);

      // Starts from the full real display size; multi-window mode uses the app's window size
      // instead.
      Display display = activity.getWindowManager().getDefaultDisplay();
      resolution = ResolutionSettings.getInstance().getFavoriteResolution();
      Point size = new Point();
      if (!VMwareViewPcoipActivity.sMultiWindowMode) {
         display.getRealSize(size);
      } else {
         display.getSize(size);
      }

      desktopWidth = size.x;
      desktopHeight = size.y;

      if (!VMwareViewPcoipActivity.sMultiWindowMode) {
         Point point = Utility.getDisplaySize();
         if (point.x > 0 && point.y > 0) {
            desktopWidth = point.x;
            desktopHeight = point.y;
         }
      }

      // On Chromebook, in DeX mode, or with a hardware keyboard plus a visible aux keyboard while
      // actionBar.isShowing() is false, the measured view size is used instead of the display size.
      if (Utility.isChromeOs() ||
            (!actionBar.isShowing() && keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO
             && isAuxKeyboardShown()) || dexManager.isDexMode()) {
         // In these cases the desktop matches the measured view.
         desktopWidth = view.getWidth();
         desktopHeight = view.getHeight();
      }

      // Orientation here comes from the chosen size, not from the configuration.
      boolean portrait = desktopHeight > desktopWidth;

      Rect displayFrame = new Rect();
      desktopView.getWindowVisibleDisplayFrame(displayFrame);

      // On devices for which isKindleFire() is true, the bar sizes are learned before the insets
      // are subtracted.
      if (DeviceQuirks.getInstance().isKindleFire()) {
         updateInsets(view);
      }

      DisplayLayout layout = DisplayLayout.getInstance();
      // With the action bar showing, the usable view drops the bar, status area and navigation
      // insets. For example, a portrait display of 2400 with a 147 px bar, a frame top of 63 and a
      // frame bottom of 2274 gives 2400 - 147 - 63 - 0 - 126 = 2064.
      if (!Utility.isChromeOs() && actionBar.isShowing()) {
         if (actionBar.isShowing()) {
            actionBarSize = actionBar.getHeight();
         }

         int statusBarTop = displayFrame.top;
         int height = desktopHeight;
         int bottomNavigationBarInset = height - displayFrame.bottom;
         int width = desktopWidth;
         int horizontalInset = width - displayFrame.right + displayFrame.left;
         if (portrait) {
            layout.viewWidth = width;
            if (VMwareViewPcoipActivity.sMultiWindowMode) {
               layout.viewHeight = height - actionBarSize;
            } else {
               layout.viewHeight = height - actionBarSize
                            - statusBarTop - navigationBarSize - bottomNavigationBarInset;
            }
         } else {
            if (actionBar.isShowing()) {
               layout.viewWidth = desktopWidth - navigationBarSize - horizontalInset;
            } else {
               layout.viewWidth = desktopWidth;
            }

            if (VMwareViewPcoipActivity.sMultiWindowMode) {
               layout.viewHeight = desktopHeight - actionBarSize;
            } else {
               layout.viewHeight = desktopHeight - actionBarSize
                            - statusBarTop - bottomNavigationBarInset;
            }
         }
      } else {
         layout.viewWidth = desktopWidth;
         layout.viewHeight = desktopHeight;
      }
      // the full view size that updateScale divides by the remote size
      layout.viewWidthPx = layout.viewWidth;
      layout.viewHeightPx = layout.viewHeight;

      ResolutionSettings settings = ResolutionSettings.getInstance();
      // Records the size available to the desktop before the requested size is chosen.
      settings.setCurrentResolution(computeResolution(desktopWidth, desktopHeight,
            portrait, hideActionBar, view));

      boolean dpiSync = SharedPreferencesUtil.isHighQualityModeEnabled();
      // First codec-fallback ratio: the loop tries 3/4, then 2/3, then 1/2 of the size.
      int divisor = 3;

      // When dpi sync enabled, both aspect ratio retained settings and server DPI smaller than local:
      if (dpiSync && ResolutionSettings.getInstance().isKeepAspect()
            && (s_dpiChange == DpiChange.SMALLER || s_dpiChange == DpiChange.NOCHANGE)) {
         // The DPI-sync path requests the available view size itself and returns, skipping the
         // favourite-resolution logic below.
         ResolutionSettings.Resolution newScreenSize =
               computeResolution(desktopWidth, desktopHeight, portrait, hideActionBar, view);
         int newWidth = desktopWidth = newScreenSize.width;
         int newHeight = desktopHeight = newScreenSize.height;

         // If H.264 cannot take that size, the first supported fraction is used; for example,
         // 3840x2160 becomes 2880x1620 at 3/4. If none fits, a fixed 768x1024 or 1024x768 is used.
         if (blastProtocol && CodecUtil.isUnsupportedResolution(newWidth, newHeight) && usingH264) {
            for (; divisor > 0; divisor--) {
               int scaledWidth = desktopWidth * divisor / (divisor + 1);
               int scaledHeight = desktopHeight * divisor / (divisor + 1);
               if (!CodecUtil.isUnsupportedResolution(scaledWidth, scaledHeight)) {
                  desktopWidth = scaledWidth;
                  desktopHeight = scaledHeight;
                  break;
               }
            }
            if (divisor <= 0) {
               desktopWidth = portrait ? 768 : 1024;
               desktopHeight = portrait ? 1024 : 768;
            }
         }

         desktopWidth = Utility.clearLowBit(desktopWidth);
         desktopHeight = Utility.clearLowBit(desktopHeight);
         Logger.debug(TAG, "dpi sync with new resolution Width:" + desktopWidth + " Height:" + desktopHeight);
         return;
      }

      // Without a favourite resolution, the display-based size is left as computed.
      if (resolution == null) {
         return;
      }
      // A fixed favourite is used unless high-quality mode, keep-aspect and a BIGGER DPI change
      // all hold together.
      if (!resolution.autoFit && (!SharedPreferencesUtil.isHighQualityModeEnabled()
            || !ResolutionSettings.getInstance().isKeepAspect() || s_dpiChange != DpiChange.BIGGER)) {
         ResolutionSettings.Resolution current = resolution;
         // With scalingIndex 0 or less, the favourite is used as stored, with width and height
         // swapped in portrait; for example, 1920x1080 becomes 1080x1920.
         if (!current.autoFit && current.scalingIndex <= 0) {
            if (!portrait) {
               desktopWidth = current.width;
               desktopHeight = current.height;
            } else {
               desktopWidth = current.height;
               desktopHeight = current.width;
            }
         } else {
            ResolutionSettings.Resolution fitted = computeResolution(desktopWidth, desktopHeight, portrait,
                  hideActionBar, view);
            int fittedWidth = desktopWidth = fitted.width;
            int fittedHeight = desktopHeight = fitted.height;
            int scaleLevel = resolution.scalingIndex;
            // A positive scalingIndex n shrinks the fitted size by n/(n+1); for example, 1600x900
            // with n = 2 becomes 1066x600.
            if (scaleLevel > 0) {
               desktopWidth = fittedWidth * scaleLevel / (scaleLevel + 1);
               desktopHeight = fittedHeight * scaleLevel / (scaleLevel + 1);
            }
         }
      } else {
         ResolutionSettings.Resolution fitted = computeResolution(desktopWidth, desktopHeight, portrait,
               hideActionBar, view);
         desktopWidth = fitted.width;
         desktopHeight = fitted.height;
         // Scale desktop size to Android device screen density
         if (!Utility.isChromeOs()
               && getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_FINGER
               && (Math.max(desktopWidth, desktopHeight) > settings.getMaxResolution().width
                   || Math.min(desktopWidth, desktopHeight) > settings.getMaxResolution().height
                   || VMwareViewPcoipActivity.sMultiWindowMode)) {
            // The density fit applies only on finger touchscreens outside Utility.isChromeOs(),
            // when the size exceeds the maximum resolution or the app is in multi-window mode.
            Point point = fitToScreenDensity(desktopWidth, desktopHeight);
            desktopHeight = point.y;
            desktopWidth = point.x;
         }
      }

      // Both sides are made even before logging.
      desktopWidth = Utility.clearLowBit(desktopWidth);
      desktopHeight = Utility.clearLowBit(desktopHeight);
      Logger.debug(TAG, "mTempResolutionW:" + desktopWidth + " mTempResolutionH:" + desktopHeight);
   }

   public void startFlexMonitoring() {
      // Fold listening is controlled by the flex-mode preference; stopping it also clears flexMode
      // so onGlobalLayout stops reserving hinge space.
      if (SharedPreferencesUtil.isFlexModeEnabled(activity)) {
         flexModeHelper.startListening();
      }
   }

   public void stopFlexMonitoring() {
      if (SharedPreferencesUtil.isFlexModeEnabled(activity)) {
         flexModeHelper.stopListening();
         flexMode = false;
      }
   }

   public void onWindowFocusChanged(boolean hasFocus) {
      if (hasFocus && !actionBar.isShowing()) {
         scheduleImmersive();
      }
   }

   public void release() {
      // After this, the toolbar, keyboard manager, action bar and side-bar handler are null.
      // setupSession recreates the toolbar and keyboard manager, but the action bar is fetched
      // again only in initViews.
      if (floatingToolbar != null) {
         floatingToolbar.dismiss();
         floatingToolbar = null;
      }
      if (auxKeyboard != null) {
         auxKeyboard.setPanelListener(KeyboardPanel.AuxIm, null);
         auxKeyboard.hideAllPanels();
         auxKeyboard.unregisterReceiver(activity);
         auxKeyboard = null;
      }
      actionBar = null;

      if (appShiftHelper != null) {
         appShiftHelper.hideSidebar();
         appShiftHelper = null;
      }
      if (desktopView != null) {
         desktopView.setOnTouchListener(null);
         desktopView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
   }

   public void onLeaveSession() {
      // Disables quitting, so the next 1003 only restores the flag, and hides the keyboard panels
      // and touchpad; clipboard listening stops outside dex mode.
      quitAllowed = false;
      hideInputPanels();
      if (dragDropHandler != null && !dexManager.isDexMode()) {
         dragDropHandler.setListening(false);
      }
   }

   public void scheduleFullLayout(long delayedTime) {
      // Earlier pending 1016 messages are not removed, so several calls run several relayouts.
      Message msg = mainHandler.obtainMessage(1016);
      mainHandler.sendMessageDelayed(msg, delayedTime);
   }

   public void disconnect() {
      // BLAST disconnects asynchronously through the native layer, whose status callback then
      // finishes the session; other protocols disconnect directly.
      quitting = true;
      if (blastProtocol) {
         Native.getInstance().nativeUserInitDisconnect();
      } else {
         handleDisconnect();
      }
   }

   public void showActionBar() {
      // Persists the shown state, replaces the toolbar with the bar, shows the system UI after 300
      // ms and moves the side-bar tab after 400 ms.
      actionBar.show();
      Message message = mainHandler.obtainMessage(1028);
      mainHandler.sendMessageDelayed(message, 300L);
      floatingToolbar.dismiss();
      activity.updateDesktopMenu(false);
      prefs.edit().putBoolean(PREF_KEY_HIDE_ACTION_BAR, false).apply();
      mainHandler.sendMessageDelayed(mainHandler.obtainMessage(1019), 400L);
   }

   public void scheduleDisplayUpdate() {
      // External-display changes are debounced: only the last one within 1.5 s reaches
      // onDisplayConnected.
      Message message = mainHandler.obtainMessage(1035);
      mainHandler.removeMessages(1035);
      mainHandler.sendMessageDelayed(message, 1500L);
   }

   public void markQuitting() {
      // Marks an intended quit so the following disconnect raises no error or reconnect, and
      // fetches the remote clipboard first.
      activity.pendingReconnect = false;
      quitAllowed = true;
      quitting = true;
      if (dragDropHandler != null) { // clean up
         dragDropHandler.fetchRemoteClipBeforeQuit();
      }
   }

   public void requestDisconnect() {
      // The remote clipboard is fetched before the disconnecting spinner appears, which is 1 s
      // later through message 1002.
      if (dragDropHandler != null) { // clean up
         dragDropHandler.fetchRemoteClipBeforeQuit();
      }

      quitting = true;
      Message message = mainHandler.obtainMessage(1002);
      mainHandler.sendMessageDelayed(message, 1000L);
   }

   public void reinitDesktop() {
      // Pending presentation starts (1021) and display checks (1035) are dropped so that they
      // cannot re-enter presentation after the rebuild; the rebuild itself still runs
      // asynchronously through 1032.
      Message msg = mainHandler.obtainMessage(1032);
      mainHandler.removeMessages(1032);
      mainHandler.removeMessages(1035);
      mainHandler.removeMessages(1021);
      mainHandler.sendMessage(msg);
   }

   public void dismissDialogs() {
      // Each dismiss has its own try block, so a dialog that was never shown does not stop the
      // rest.
      try {
         activity.dismissDialog(DISCONNECTING_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.dismissDialog(QUIT_DIALOG);
      } catch (Exception e) {
      }

      try {
         progressFragment.dismiss();
      } catch (Exception e) {
      }

      try {
         activity.dismissDialog(ERROR_DIALOG);
         // The error dialog is also removed, so the next one is rebuilt by onCreateDialog with the
         // new error code and source it captures.
         activity.removeDialog(ERROR_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.dismissDialog(HELP_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.dismissDialog(WAIT_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.dismissDialog(CONTINUE_WAIT_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.dismissDialog(CONNECT_NEW_URL_IN_SESSION_DIALOG);
      } catch (Exception e) {
      }
   }

   public void recreateFloatingToolbar() {
      // Rebuilds the toolbar on the current active view; the position and expanded state are
      // restored only while the action bar is hidden.
      if (floatingToolbar == null) {
         return;
      }
      int x = floatingToolbar.getPositionX();
      int y = floatingToolbar.getPositionY();
      boolean shown = floatingToolbar.isExpanded();
      floatingToolbar.dismiss(); // clean up handler messages
      floatingToolbar = null;
      floatingToolbar =
            new PieMenuHandler(activity, activity, activeView);
      floatingToolbar.setSelectionListener(this);
      if (!actionBar.isShowing()) {
         floatingToolbar.setPosition(x, y);
         if (shown) {
            floatingToolbar.expand();
         }
      }
   }

   public void cancelNotification(int notificationId) {
      NotificationManagerCompat.from(activity).cancel(notificationId);
   }

   public void onError(ErrorInfo error) {
      // The error is stored for handleConnectionStatus unless a quit is in progress or an error is
      // already showing; open dialogs close first.
      if (!errorShowing && !quitting) {
         dismissDialogs();
         pendingError = error;
      } else {
         Logger.error(TAG, "Unhandled error: " + error.message + ", is quiting: " + quitting + ", is error message showing: " + errorShowing);
      }
   }

   public void removeDialogs() {
      try {
         activity.removeDialog(DISCONNECTING_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.removeDialog(QUIT_DIALOG);
      } catch (Exception e) {
      }

      try {
         progressFragment.dismiss();
      } catch (Exception e) {
      }

      try {
         activity.removeDialog(ERROR_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.removeDialog(HELP_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.removeDialog(WAIT_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.removeDialog(CONTINUE_WAIT_DIALOG);
      } catch (Exception e) {
      }

      try {
         activity.removeDialog(CONNECT_NEW_URL_IN_SESSION_DIALOG);
      } catch (Exception e) {
      }
   }

   public boolean isAuxKeyboardShown() {
      return (auxKeyboard == null) ? false
            : auxKeyboard.isPanelShown(KeyboardPanel.AuxIm);
   }

   public void markInitialized() {
      // Re-registers callbacks without resetting the keyboard layout and sets initialized, so
      // onGlobalLayout does not start a second connection.
      registerNativeCallbacks(false);
      initialized = true;
   }

   public View getToolbarView() {
      return toolbarView;
   }

   public int getDesktopHeight() {
      return desktopHeight;
   }

   public int getDesktopWidth() {
      return desktopWidth;
   }

   public Resources getResources() {
      // Null once activity is null.
      return activity != null ? activity.getResources() : null;
   }

   public void setConnectionInfo(String host, int port, int secondPort,
                                 String desktopId, String protocol,
                                 int udpProxyPort) {
      mHost = host;
      mBrokerPort = port;
      mSecondPort = secondPort;
      mDesktopId = desktopId;
      mProtocol = protocol;
      // blastProtocol is derived here, so it must be set before any status or disconnect handling.
      blastProtocol = "BLAST".equalsIgnoreCase(protocol);
      mUdpProxyPort = udpProxyPort;
   }

   public SideBarHandler getAppShiftHelper() {
      return appShiftHelper;
   }

   public boolean setAuxKeyboardVisible(boolean showAuxKeyboard) {
      // Returns true only when the panel's visibility actually changed, which the fold callbacks
      // use to decide on a relayout.
      if (auxKeyboard != null) {
         if (showAuxKeyboard != auxKeyboard.isPanelShown(KeyboardPanel.AuxIm)) {
            auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, showAuxKeyboard);
            return true;
         }
      }
      return false;
   }

   public void setSecondaryPending(boolean secondaryPending) {
      this.secondaryPending = secondaryPending;
   }

   public void setLayoutListener(LayoutListener ll) {
      layoutListener = ll;
   }

   public void hideInputPanels() {
      if (auxKeyboard != null) {
         auxKeyboard.hideAllPanels();
      }
      if (touchpadController.isTouchpadShowing()) {
         touchpadController.toggleTouchpad();
      }
   }

   public boolean canStartSecondaryDisplay() {
      // Needs a connected session and a presentation controller, plus either an enabled secondary
      // display that is attached or an external display.
      DisplayLayout layout = DisplayLayout.getInstance();
      // make sure we have a session in progress
      if (activity.isDesktopConnected && presentationController != null) {
         if (Utility.isSecondaryDisplayEnabled(prefs) && layout.displayAttached) {
            return true;
         }
         if (presentationController.hasExternalDisplay()) {
            return true;
         }
      }
      return false;
   }

   public void hideFloatingToolbar() {
      // Collapses an expanded toolbar; used when the window mode or display size changes.
      if (floatingToolbar.isExpanded()) {
         floatingToolbar.collapse();
      }
   }

   public void showBackgroundNotification() {
      // Id 0 is the ongoing background notification, cancelled again by onResume and onDestroy.
      showNotification(0);
   }

   public void setupSession() {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      // Register layout change listener
      desktopView.getViewTreeObserver().addOnGlobalLayoutListener(this);
      PreferenceChangeHandler.addListener(preferenceListener);

      resolution = ResolutionSettings.getInstance().getFavoriteResolution();

      // The keyboard manager, clipboard helper, print helper and toolbar are created once and
      // reused across sessions.
      if (auxKeyboard == null) {
         auxImFrame = (ViewGroup) activity.findViewById(R.id.auximkb_frame);
         auxKeyboard = new KeyboardManager(activity, desktopView, auxImFrame);
         auxKeyboard.setKeyListener(keyListener);
         auxKeyboard.setPanelListener(KeyboardPanel.AuxIm, keyboardListener);
      }
      auxKeyboard.restartSender();
      auxKeyboard.setLongPressListener(keyboardHeightListener);

      if (dragDropHandler == null) {
         dragDropHandler = new CopyPasteHelper(activity);
         dragDropHandler.setResultHandler(mainHandler);
      }

      if (printHelper == null) {
         printHelper = new PrintHelper(activity);
      }

      if (floatingToolbar == null) {
         floatingToolbar =
               new PieMenuHandler(activity, activity, activeView);
         floatingToolbar.setSelectionListener(this);
      }

      if (actionBar != null && Utility.supportsPresentation()) {
         ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.WRAP_CONTENT);
         actionBar.setCustomView(toolbarView, params);
      }

      appShiftHelper = activity.getAppShiftController();

      // Session flags are reset before resetState, and a leftover presentation is stopped.
      errorShowing = false;
      quitting = false;
      initialized = false;
      DisplayLayout.getInstance().connected = false;

      resetState();

      if (presentationController != null) {
         presentationController.stopPresentation();
      }
      // The stored hidden-action-bar choice takes effect immediately, with a full layout after 500
      // ms.
      if (prefs.getBoolean(PREF_KEY_HIDE_ACTION_BAR, false)) {
         activity.updateDesktopMenu(true);
         if (actionBarHeight == 0) {
            actionBarHeight = actionBar.getHeight();
         }

         actionBar.hide();
         scheduleImmersive();
         scheduleFullLayout(500L);
      }

      if (SharedPreferencesUtil.isThinClientModeActive(activity)) {
         desktopView.setSystemUiVisibility(View
               .SYSTEM_UI_FLAG_FULLSCREEN
               | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
               | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
               | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
               |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }

      dexManager.setSessionActive(true);
      // Restores the full-screen touchpad state from the previous session and suspends the desktop
      // view while it shows.
      boolean showTouchpad = fullTouchpadShowing = SharedPreferencesUtil.isLastFullTouchpadShowing(activity);
      desktopView.setSuspended(showTouchpad);
   }

   /*
    * May be called multiple times
    */
   protected void registerNativeCallbacks(boolean initState) {
      // Passing true resets the keyboard layout (startConnection); markInitialized passes false.
      NativeCallback.setScreenView(desktopView);
      NativeCallback.setNotificationHandler(mainHandler);
      if (initState) {
         NativeCallback.resetKeyboardLayout();
      }
   }

   public void scheduleImmersive() {
      // Pending immersive messages are not removed here, but keyboardListener.onShown clears them.
      Message msg = mainHandler.obtainMessage(1027);
      mainHandler.sendMessageDelayed(msg, 300L);
   }

   public void showNotification(int notificationId) {

      // On API 33 and later, nothing is posted without the notification permission.
      if (Utility.isApi33OrLater()
            && !PermissionHelper.getInstance().hasPermission(activity, "android.permission.POST_NOTIFICATIONS")) {
         Logger.debug(TAG, "User reject notification permission");
         return;
      }

      CharSequence tickerText = null;
      boolean localOnGoing;

      // Id 0 gives an ongoing background notice, id 1 a dismissible lock notice that cancels
      // itself when tapped, and any other id an ongoing notice without ticker text.
      if (notificationId == 0) {
         tickerText = getResources().getText(R.string.background_hint);
         localOnGoing = true;
      } else if (notificationId == 1) {
         tickerText = getResources().getText(R.string.lock_session_hint);
         localOnGoing = false;
      } else {
         localOnGoing = true;
      }

      // The intent brings the existing activity forward rather than starting a new one; using the
      // id as the request code keeps one pending intent per id.
      Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
      notificationIntent.setClass(activity, VMwareViewPcoipActivity.class);
      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      PendingIntent contentIntent = PendingIntent.getActivity(activity,
                                                              notificationId,
                                                              notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "vmware_channel_id")
                                      .setContentTitle(getResources().getText(R.string.content_title))
                                      .setContentText(getResources().getText(R.string.content_text))
                                      .setContentIntent(contentIntent)
                                      .setSmallIcon(R.drawable.ic_stat_notify_vmw)
                                      .setTicker(tickerText)
                                      .setWhen(System.currentTimeMillis())
                                      .setOngoing(localOnGoing)
                                      .setColor(getResources().getColor(R.color.color_accent))
                                      .setAutoCancel(!localOnGoing);

      // Where channels exist, the colour is replaced by the background colour, made colorized and
      // tied to the channel created in prepareNotifications.
      if (Utility.supportsNotificationChannels()) {
         builder = builder.setColor(getResources().getColor(R.color.notification_background))
                                     .setColorized(true).setChannelId("vmware_channel_id");
      }

      Notification notification = builder.build();

      NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
      manager.notify(notificationId, notification);
   }

   public void startSecondaryDisplay() {
      if (!canStartSecondaryDisplay()) return;

      // When a secondary display is known, a session activity is launched on it with empty bounds
      // (or the real display size where there is no window-bounds API) and the dex display is
      // marked active.
      Display secondaryDisplay = dexManager.getSecondaryDisplay();
      if (secondaryDisplay != null) {
         Rect bounds = new Rect();
         if (!Utility.hasWindowBoundsApi()) {
            Point point = Utility.getRealDisplaySize(secondaryDisplay);
            bounds = new Rect(0, 0, point.x, point.y);
         }
         DisplayLayout.getInstance().dexDisplayActive = true;
         SessionActivity.startOnDisplay(activity, secondaryDisplay.getDisplayId(), "", bounds);
      }

      // Either way, the displays are updated 500 ms later; the delay collapses repeated calls.
      Message msg = mainHandler.obtainMessage(1021);
      mainHandler.removeMessages(1021);
      mainHandler.sendMessageDelayed(msg, 500L);
   }

   public boolean isSettingsOpen() {
      return settingsOpen;
   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Both flags are cleared whatever the request code, and immersive mode returns if the bar is
      // hidden.
      settingsOpen = false;
      secondaryPending = false;
      if (!actionBar.isShowing()) scheduleImmersive();
   }

   public void resumeRtav() {
      if (rtavManager != null && rtavManager.isCapturing()) {
         rtavManager.reconfigureCapture();
      }
   }

   public void handleBackKey() {
      // The keyboard panels, touchpad and toolbar can all close on one press; the later steps
      // (leave presentation, leave dex multi-monitor, ask to quit) run only if nothing earlier was
      // handled.
      boolean keyboardHandled = auxKeyboard.hideAllPanels();
      if (keyboardHandled) {
         if (presentationController != null) {
            presentationController.setFakeKeyboardHeight(0);
         }
      }
      if (touchpadController.isTouchpadShowing()) {
         if (!keyboardHandled) keyboardHandled = true;
         touchpadController.toggleTouchpad();
      }

      if (floatingToolbar.isExpanded()) {
         if (!keyboardHandled) keyboardHandled = true;
         floatingToolbar.collapse();
      }

      DisplayLayout layout = DisplayLayout.getInstance();
      if (!keyboardHandled &&
            (layout.inputGrabbed || layout.fullscreen || layout.cursorGrabbed)) {
         prefs.edit().putBoolean("ENABLE_SECONDARY_DISPLAY", false).apply();
         reinitDesktop();
         keyboardHandled = true;
      }

      if (!keyboardHandled && layout.dexDisplayActive) {
         SharedPreferencesUtil.setDexMultiMonitor(activity, false);
         reinitDesktop();
         keyboardHandled = true;
      }

      if (!keyboardHandled) {
         activity.dismissPopups();
         activity.pendingReconnect = false;
         quitAllowed = true;
         activity.showDialog(QUIT_DIALOG, null);
      }
   }

   public void resumeAudio() {
      if (viewerSession != null && viewerSession.isOngoing()) {
         viewerSession.startDesktopAudio();
      }
   }

   public void onConfigurationChanged(Configuration newConfig) {
      // The aux panel follows a hardware keyboard: attaching shows it when the action bar is
      // showing, and detaching hides it and recomputes the size 100 ms later.
      boolean alreadyShowing = auxKeyboard.isPanelShown(KeyboardPanel.AuxIm);

      if (isKeyboardAttached(newConfig) && !alreadyShowing
            && !DisplayLayout.getInstance().softKeyboard && actionBar.isShowing()) {
         auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, true);
      } else if (isKeyboardDetached(newConfig) && alreadyShowing &&
            !DisplayLayout.getInstance().softKeyboard) {
         auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, false);
         Message message = mainHandler.obtainMessage(1012);
         mainHandler.sendMessageDelayed(message, 100L);
      }

      if (auxKeyboard != null) {
         auxKeyboard.updateArrowPanel();
      }

      // A locale change rebuilds the options menu.
      if (!locale.equals(newConfig.locale)) {
         activity.invalidateOptionsMenu();

         locale = newConfig.locale;
      }

      // Must diff against the old configuration, before it is replaced below.
      if ((newConfig.diff(configuration) & ActivityInfo.CONFIG_SCREEN_SIZE) != 0 && dexManager.isDexMode()) {
         scheduleImmersive();
      }

      // The stored configuration and keyboardState are updated only after the attach and detach
      // checks, which compare the old state with the new.
      configuration = new Configuration(newConfig);
      keyboardState = newConfig.hardKeyboardHidden;

      DisplayLayout layout = DisplayLayout.getInstance();
      // A rotation (or the first configuration seen) resets the pan, marks the layout as changing
      // and closes the side bar.
      if (lastOrientation == 0 ||
            lastOrientation != newConfig.orientation) {
         layout.orientationChanged = true;
         layout.panX = 0.0F;
         layout.panY = 0.0F;
         layoutChanging = true;
         layout.needsRelayout = true;

         activity.closeSideBar();
      }

      if (lastOrientation == 0) {
         orientation = newConfig.orientation;
      }

      lastOrientation = newConfig.orientation;

      LayoutInflater inflater = LayoutInflater.from(activity);

      // A help dialog that already exists gets its content inflated again for the new
      // configuration, with the three-finger row hidden for the model strings listed.
      if (gestureHelpLayout != null) {
         gestureHelpLayout.removeAllViews();
         View layoutContent = (LinearLayout) inflater.inflate(R.layout.help, null);
         gestureHelpLayout.addView(layoutContent);
         String model = Build.MODEL;
         if ("Kindle Fire".equals(model) || "KFOT".equals(model)) {
            View threeFingerTapIcon = layoutContent.findViewById(R.id.gesture_three_tap);
            View threeFingerTapLine = layoutContent.findViewById(R.id.gesture_three_tap_line);
            threeFingerTapIcon.setVisibility(View.GONE);
            threeFingerTapLine.setVisibility(View.GONE);
         }
      }
      if (VMwareViewPcoipActivity.sMultiWindowMode) {
         // In multi-window mode, the container is redrawn.
         desktopContainer.invalidate();
      }
   }

   public void initViews() {
      // Must run before setupSession and resetState: it binds the views, snapshots the
      // configuration and creates the touchpad controller and presentation helpers.
      DesktopView view = (DesktopView) activity.findViewById(R.id.desktop_view);
      desktopView = view;
      activeView = view;
      view.displayScale = -0.0F;
      desktopContainer = activity.findViewById(R.id.desktop_container);

      // Initialize Rtav camera
      if (Utility.hasCamera(activity) && rtavManager == null) {
         rtavManager = RtavCamera.createInstance(activity);
      }

      desktopView.setMessageHandler(mainHandler);
      desktopView.setOnTouchListener(touchListener);
      desktopView.setOnDragListener(new View.OnDragListener() {
         @Override
         public boolean onDrag(View v, DragEvent event) {
            if (event.getAction() == DragEvent.ACTION_DROP) {
               dragDropHandler.handleDrop(event);
            }
            return true;
         }
      });

      // Orientation, locale and keyboard state are seeded from this snapshot for later change
      // detection.
      Configuration config = new Configuration(getResources().getConfiguration());
      configuration = config;
      orientation = config.orientation;
      locale = config.locale;

      keyboardState = config.hardKeyboardHidden;

      prepareNotifications();

      connectivityManager =
            (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

      lastViewHeight = 0;
      layoutChanging = false;
      viewShrunk = false;
      viewportState = null;

      loadSettings();

      touchpadController = new TouchPadController(activity, desktopView);
      touchpadController.setHandler(mainHandler);
      touchpadController.setTouchView(desktopView);

      // Presentation classes exist only where presentation is supported; otherwise
      // presentationController stays null.
      if (Utility.supportsPresentation()) {
         toolbarView = LayoutInflater.from(activity).inflate(R.layout.presentation_bar, null);
         // Presentation layout
         presentationController = new PresentationHelper(activity, this, touchpadController, dexManager);
         presentationListener = new ExtraKeysBar(presentationController, this);
         presentationController.setExtraKeysBar(presentationListener);
         presentationController.startDisplayListener();
      }

      // Load the action bar
      if (actionBar == null) actionBar = activity.getSupportActionBar();

      if (DeviceQuirks.getInstance().isKindleFire()) {
         populateResolutionDefaults();
      }

      H5MMRManager.init(activity.getApplicationContext(), activity);

      PrintManager.init(activity.getApplicationContext());
   }

   public void setSecondaryDisplayMode(int displayMode) {
      DisplayLayout layout = DisplayLayout.getInstance();
      // Applies only while in grabbed-input or fullscreen presentation: the new mode is stored,
      // the phone desktop is restored and presentation restarts in that mode.
      if (layout.inputGrabbed || layout.fullscreen) {
         prefs.edit().putInt("SECONDARY_DISPLAY_MODE", displayMode).apply();
         resumeDesktop();
         startSecondaryDisplay();
      }
   }

   public Dialog onCreateDialog(int id, Bundle args) {
      Dialog dialog;
      // The activity calls this once per id until removeDialog, so values captured here stay fixed
      // until then.
      switch (id) {
         case DISCONNECTING_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.dialog_title_disconnecting);
            progressDialog.setMessage(activity.getString(R.string.dialog_message_disconnecting));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Message 1003 is attached as the cancel message only while cancelAllowed; otherwise
            // the quit alarm is cancelled instead.
            Message message = mainHandler.obtainMessage(1003);
            progressDialog.setCancelable(false);
            if (cancelAllowed) {
               progressDialog.setCancelMessage(message);
            } else {
               quitAlarm.cancel();
            }
            dialog = progressDialog;
            break;
         }
         case ERROR_DIALOG: {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The error code and source are captured from the arguments, which is why
            // dismissDialogs removes this dialog before a new error.
            int errorCode = args.getInt("EXTRA_ERROR_CODE", -1);
            String errorSource = args.getString("EXTRA_ERROR_SOURCE", "ERROR_SOURCE_PCOIP");
            Logger.debug(TAG, "errorSource: " + errorSource + " errorCode: " + errorCode);
            DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  activity.removeDialog(ERROR_DIALOG);
                  // Native errors cancel the connection and set the quit reason (code 11 quits
                  // from the connection, others count as errors); code 22 finishes at once without
                  // handleDisconnect.
                  if ("ERROR_SOURCE_PCOIP".equals(errorSource)) {
                     activity.cancelConnection();
                     activity.pendingReconnect = false;

                     if (errorCode == 11) {
                        activity.setQuitReason(VMwareViewBaseActivity.QuitReason.QuitFromConnection);
                     } else if (errorCode == 22) {
                        activity.mPendingRedirectIntent = null;
                        finishSession();
                        return;
                     } else {
                        activity.setQuitReason(VMwareViewBaseActivity.QuitReason.QuitForSomeErrors);
                     }

                     handleDisconnect();
                     activity.mPendingRedirectIntent = null;
                     finishSession();
                  } else if ("ERROR_SOURCE_LIBCDK".equals(errorSource)) {
                     // Broker errors during a reconnect (unknown or desktop-launch errors) keep
                     // the session and allow further errors. Launch errors otherwise quit the
                     // session, and anything else disconnects and finishes it.
                     if (activity.pendingReconnect
                           && (errorCode == ErrorInfo.BROKER_ERROR_UNKNOWN_ERROR
                               || errorCode == ErrorInfo.BROKER_ERROR_DESKTOP_LAUNCH_ERROR)) {
                        activity.keepScreenOn();
                        errorShowing = false;
                        quitAllowed = true;
                     } else {
                        if (errorCode == ErrorInfo.BROKER_ERROR_DESKTOP_LAUNCH_ERROR
                              || errorCode == ErrorInfo.BROKER_ERROR_APPLICATION_LAUNCH_ERROR) {
                           quitSession();
                        } else {
                           activity.pendingReconnect = false;
                           activity.setQuitReason(VMwareViewBaseActivity.QuitReason.QuitForSomeErrors);
                           disconnect();
                           activity.mPendingRedirectIntent = null;
                           finishSession();
                        }
                     }
                  }
               }
            };
            builder.setPositiveButton(R.string.dialog_quit_ok, errorListener);

            // Native code 22 gets the generic error title; other native errors get the disconnect
            // title, and broker errors the plain error title. The message text is replaced in
            // onPrepareDialog.
            if ("ERROR_SOURCE_PCOIP".equals(errorSource)) {
               if (errorCode == 22) {
                  builder.setTitle(R.string.error_prompt_title);
               } else {
                  builder.setTitle(R.string.dialog_disconnect_error_title);
               }
            } else {
               builder.setTitle(R.string.dialog_error_title);
            }
            builder.setMessage(R.string.dialog_unknown_error_message);
            builder.setCancelable(false);
            dialog = builder.create();
            break;
         }
         case HELP_DIALOG: {
            LayoutInflater factory = LayoutInflater.from(activity);
            View view = factory.inflate(R.layout.help_container, null);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.gesture_container);
            // Kept so onConfigurationChanged can re-inflate the gesture list.
            gestureHelpLayout = container;
            if (container != null) {
               container.addView(factory.inflate(R.layout.help, null));
            }
            dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.menu_help)
                  .setTitle(R.string.help_gesture).setView(view)
                  .setPositiveButton(R.string.help_ok, null).create();
            break;
         }
         case QUIT_DIALOG: {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.warning_title);
            // The real text is set in onPrepareDialog from the pending redirect intent.
            builder.setMessage("");
            DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  quitSession();
               }
            };
            DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  onQuitDialogCancel();
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  onQuitDialogCancel();
               }
            };
            // The positive label depends on whether a redirect was pending when the dialog was
            // first created.
            if (activity.mPendingRedirectIntent != null) {
               builder.setPositiveButton(R.string.dialog_quit_ok, quitListener);
            } else {
               builder.setPositiveButton(R.string.dialog_quit_disconnect, quitListener);
            }
            builder.setNegativeButton(R.string.dialog_quit_cancel, cancelButtonListener);
            builder.setOnCancelListener(cancelListener);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            break;
         }
         case WAIT_DIALOG: {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_wait_title);
            builder.setCancelable(false);
            DialogInterface.OnClickListener waitListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  // Abort disconnects and finishes; continue opens the indeterminate wait dialog.
                  if (which == DialogInterface.BUTTON_NEGATIVE) {
                     handleDisconnect();
                     finishSession();
                  } else if (which == DialogInterface.BUTTON_POSITIVE) {
                     activity.showDialog(CONTINUE_WAIT_DIALOG, null);
                  }
               }
            };
            builder.setPositiveButton(R.string.dialog_wait_continue, waitListener);
            builder.setNegativeButton(R.string.dialog_wait_abort, waitListener);
            dialog = builder.create();
            break;
         }
         case CONTINUE_WAIT_DIALOG: {
            waitDialog = new ProgressDialog(activity);
            waitDialog.setIcon(R.drawable.view_load_logo);
            waitDialog.setTitle(R.string.dialog_continue_wait_title);
            waitDialog.setIndeterminate(false);
            DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  handleDisconnect();
                  finishSession();
               }
            };
            waitDialog.setButton(activity.getString(R.string.dialog_quit_cancel), abortListener);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
               @Override
               public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                  // Back aborts on key down; the key up is consumed so the activity does not
                  // handle it again.
                  if (keyCode == KeyEvent.KEYCODE_BACK) {
                     if (event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                     }
                     handleDisconnect();
                     finishSession();
                     return true;
                  }
                  return false;
               }
            };
            waitDialog.setOnKeyListener(keyListener);
            dialog = waitDialog;
            break;
         }
         case CONNECT_NEW_URL_IN_SESSION_DIALOG: {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
            mBuilder.setTitle(R.string.dialog_quit_app_title);
            mBuilder.setCancelable(false);
            DialogInterface.OnClickListener connectNewUrlListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  // Quit returns to the main screen; cancel shows the disconnecting spinner again
                  // and re-arms the 30 s alarm.
                  if (which != DialogInterface.BUTTON_NEGATIVE) {
                     if (which == DialogInterface.BUTTON_POSITIVE) {
                        activity.returnToMain();
                     }
                  } else {
                     if (quitAlarm.isActive()) {
                        quitAlarm.cancel();
                     }
                     activity.showDialog(DISCONNECTING_DIALOG);
                     quitAlarm.setAlarm(30000L);
                  }
               }
            };

            mBuilder.setPositiveButton(R.string.action_quit, connectNewUrlListener);
            mBuilder.setNegativeButton(R.string.action_cancel, connectNewUrlListener);
            dialog = mBuilder.create();
            break;
         }
         default:
            dialog = null;
            break;
      }
      return dialog;
   }

   @Override
   public boolean onMenuItemSelected(int menuId) {

      // Reset the last user activity timestamp
      Util.updateLastUserActivityTimestampInSeconds();

      // Any menu use counts as user activity. A back gesture in progress consumes the selection.
      VMwareViewPcoipActivity activity = this.activity;
      if (activity != null && activity.consumeBack()) {
         return true;
      }

      // With the toolbar in use, choosing options re-shows it and any other item except fullscreen
      // collapses it.
      if (!actionBar.isShowing() && isSideBarAllowed()) {
         if (menuId == R.id.menu_option) {
            floatingToolbar.dismiss();
            floatingToolbar.show();
         } else if (menuId != R.id.menu_fullscreen) {
            floatingToolbar.collapse();
         }
      }

      switch (menuId) {

         case R.id.menu_touchpad:
            toggleTouchpad();
            break;
         case R.id.menu_option:
            auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, false);
            openSettings();
            break;
         case R.id.menu_auximkeyboard:
            // The keyboard toggle runs 500 ms later through message 1006.
            mainHandler.sendEmptyMessageDelayed(1006, 500L);
            if (DeviceQuirks.getInstance().isAmazonNonFireTv()) {
               scheduleFullLayout(500L);
            }
            break;
         case R.id.menu_help:
            this.activity.showDialog(HELP_DIALOG, null);
            break;
         case R.id.menu_disconnect:
            this.activity.showDialog(QUIT_DIALOG, null);
            break;
         case R.id.menu_arrowkey:
            auxKeyboard.togglePanel(KeyboardPanel.ArrowKey);
            break;
         case R.id.menu_fullscreen:
            // Fullscreen switches between the action bar and immersive mode, hides the aux panel
            // and relayouts after 500 ms unless the cursor is grabbed.
            if (actionBar.isShowing()) {
               actionBar.hide();
               scheduleImmersive();
            } else {
               showActionBar();
            }
            auxKeyboard.setPanelShown(KeyboardPanel.AuxIm, false);
            if (!DisplayLayout.getInstance().cursorGrabbed) scheduleFullLayout(500L);
            break;
         default:
            break;
      }
      return true;
   }

   public void onDestroy() {
      // Cancels the background notification and unregisters the display, keyboard, screen, dex and
      // input-device listeners, releasing the camera and stopping audio.
      NotificationManagerCompat.from(activity).cancel(0);
      if (presentationController != null) {
         presentationController.stopDisplayListener();
      }
      if (auxKeyboard != null) {
         auxKeyboard.unregisterReceiver(activity);
      }
      if (screenStateReceiver != null && activity != null) {
         activity.unregisterReceiver(screenStateReceiver);
      }
      if (rtavManager != null) {
         rtavManager.stopCapturing();
         rtavManager.release();
      }
      if (viewerSession != null) {
         viewerSession.stopDesktopAudio();
      }
      if (dexManager != null) {
         dexManager.unregisterReceiver(activity, dexReceiver);
      }
      if (inputDeviceListener != null && activity != null) {
         InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
         inputManager.unregisterInputDeviceListener(inputDeviceListener);
         inputDeviceListener = null;
      }
   }

   @Override
   public void onGlobalLayout() {
      DisplayLayout layout = DisplayLayout.getInstance();
      // With input grabbed, a touchpad shorter than half the screen switches to the compact
      // landscape touchpad; for example, 400 of 1080 px is 0.37.
      if (layout.inputGrabbed) {
         DisplayMetrics metrics = new DisplayMetrics();
         activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         int touchpadHeight = presentationController.getTouchPadHeight();
         if (touchpadHeight > 0 && (float) touchpadHeight / metrics.heightPixels < 0.5F) {
            presentationController.hideExtraKeys();
            presentationController.collapseTouchpad();
            presentationController.setLandscapeTouchPadActive(true);
         } else if (touchpadHeight > 0) {
            presentationController.showExtraKeys();
            presentationController.expandTouchpad();
            presentationController.setLandscapeTouchPadActive(false);
         }
         touchpadController.setHandler(mainHandler);
         touchpadController.setDesktopView(desktopView);
         // The touchpad becomes the active view and touch target.
         FullTouchPadView touchPadView = (FullTouchPadView) (activeView = presentationController.getTouchPad());
         touchpadController.setTouchView(touchPadView);
      } else if (layout.cursorGrabbed) {
         presentationController.updateMirrorLayout();
      }
      if (layout.inputGrabbed || layout.fullscreen) {
         presentationController.mouseHandle.setDesktopView(desktopView);
         presentationController.mouseHandle.resetCapturePointerListener();
      }
      int oldWidth = desktopWidth;
      int oldHeight = desktopHeight;
      // Grabbed modes skip resizing from the phone, and a showing action bar with the hide
      // preference set refreshes the menu.
      if (!layout.inputGrabbed && !layout.cursorGrabbed) {
         refreshDesktopSize();
         if (actionBar.isShowing() && prefs.getBoolean(PREF_KEY_HIDE_ACTION_BAR, false)) {
            if (actionBarHeight == 0) {
               actionBarHeight = actionBar.getHeight();
            }
            activity.updateDesktopMenu(true);
         }
      }
      if (flexMode && isAuxKeyboardShown()) {
         // keep the desktop above the fold
         Rect rect = new Rect();
         // The desktop bottom is its container height plus the visible frame top (and the bar). If
         // it crosses the hinge by less than half the hinge's top, a bottom margin equal to the
         // overlap is added; for example, a fold top of 1000 and a bottom of 1200 give a 200 px
         // margin.
         desktopView.getWindowVisibleDisplayFrame(rect);
         int top = rect.top;
         int bottom = desktopContainer.getHeight() + top;
         if (actionBar.isShowing()) {
            bottom += actionBar.getHeight();
         }
         Rect bounds = flexBounds;
         if (bounds != null) {
            int foldTop = bounds.top;
            if (bottom > foldTop && bottom - foldTop < foldTop / 2) {
               ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) desktopContainer.getLayoutParams();
               layoutParams.setMargins(0, 0, 0, bottom - flexBounds.top);
               desktopContainer.setLayoutParams(layoutParams);
            }
         }
      } else {
         // Otherwise any hinge margin left from before is removed.
         View container = desktopContainer;
         if (container != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (layoutParams.bottomMargin > 0) {
               layoutParams.setMargins(0, 0, 0, 0);
               desktopContainer.setLayoutParams(layoutParams);
            }
         }
      }
      boolean keyboardAttached;
      if (keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO) {
         keyboardAttached = true;
      } else {
         keyboardAttached = false;
      }
      int height = desktopView.getHeight();
      float zoomDelta = layout.minZoomScaleX - layout.zoomScaleX;
      // Outside a layout change, a taller view clears viewShrunk and a shorter one sets it and
      // re-scrolls to the caret. Either way, with a hardware keyboard and no grab, the size is
      // recomputed 100 ms later.
      if (!layoutChanging) {
         int lastHeight = lastViewHeight;
         if (height > lastHeight) {
            viewShrunk = false;
            if (keyboardAttached && !layout.inputGrabbed && !layout.cursorGrabbed) {
               Message message = mainHandler.obtainMessage(1012);
               mainHandler.sendMessageDelayed(message, 100L);
            }
         } else if (height < lastHeight) {
            viewShrunk = true;
            if (viewportState != null) {
               Message message = mainHandler.obtainMessage(1011);
               mainHandler.sendMessageDelayed(message, 100L);
            }
            if (keyboardAttached && !layout.inputGrabbed && !layout.cursorGrabbed) {
               Message message = mainHandler.obtainMessage(1012);
               mainHandler.sendMessageDelayed(message, 100L);
            }
         }
         lastViewHeight = height;
      }
      if (maxViewHeight < height) {
         maxViewHeight = height;
      }
      // The first layout before any connection fixes the expected size and starts the connection;
      // old sizes are reset so no resize is queued on top of it.
      if (!initialized && !DisplayLayout.getInstance().connected) {
         initialized = true;
         layout.expectedWidth = desktopWidth;
         layout.expectedHeight = desktopHeight;
         Logger.debug(TAG, "Init: mExpectedW: " + layout.expectedWidth + " mExpectedH: " + layout.expectedHeight);
         startConnection();
         oldWidth = desktopWidth;
         oldHeight = desktopHeight;
      } else if (Math.abs(layout.viewHeightPx - desktopHeight * layout.zoomScaleY) > 10.0F) {
         touchpadController.reset();
      }
      // Thin-client mode resizes only on size change. Otherwise a rotation, size change or grabbed
      // cursor resets the touchpad, re-places a hidden-bar toolbar after the next layout and
      // resizes outside grabbed modes.
      if (SharedPreferencesUtil.isThinClientModeActive(activity)) {
         if (oldWidth != desktopWidth || oldHeight != desktopHeight) {
            scheduleResizeMessage();
         }
      } else {
         if (orientation != lastOrientation && lastOrientation != 0 || oldWidth != desktopWidth
               || oldHeight != desktopHeight || layout.cursorGrabbed) {
            touchpadController.reset();
            if (!actionBar.isShowing()) {
               int x = floatingToolbar.getPositionX();
               int y = floatingToolbar.getPositionY();
               floatingToolbar.dismiss();
               activeView.post(new Runnable() {
                  @Override
                  public void run() {
                     floatingToolbar.setPosition(x, y);
                  }
               });
            }
            if (!layout.inputGrabbed && !layout.cursorGrabbed) {
               scheduleResizeMessage();
            }
         }
      }
      // For the manufacturer and model strings listed, with the view not shrunk and zoom at its
      // minimum, the fit comes straight from the view size.
      if (!viewShrunk && Math.abs(zoomDelta) < Float.MIN_VALUE && "Amazon".equals(Build.MANUFACTURER)
            && Build.MODEL.contains("Kindle Fire")) {
         int width = desktopView.getWidth();
         int viewHeight = desktopView.getHeight();
         layout.fitScaleX = (float) width / layout.remoteWidth;
         layout.fitScaleY = (float) viewHeight / layout.remoteHeight;
      }
      desktopView.startBounce();
      // An open side bar is moved after a rotation (1019) and shown again otherwise (1017), 400 ms
      // later.
      if (activity.isSideBarOpen()) {
         Message message = lastOrientation != orientation && lastOrientation != 0
               ? mainHandler.obtainMessage(1019) : mainHandler.obtainMessage(1017);
         mainHandler.sendMessageDelayed(message, 400L);
      }
      // The scale is updated only on rotation or size change, except under Utility.isChromeOs() or
      // multi-window mode, where it is refreshed on every layout.
      if (!Utility.isChromeOs() && !VMwareViewPcoipActivity.sMultiWindowMode) {
         if (orientation != lastOrientation && lastOrientation != 0 || oldWidth != desktopWidth
               || oldHeight != desktopHeight) {
            updateScale();
            orientation = lastOrientation;
         }
      } else {
         updateScale();
         desktopView.updateLayoutSize();
         desktopView.invalidate();
      }
      layoutChanging = false;
      // The camera follows the current display rotation.
      if (rtavManager != null) {
         int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
         rtavManager.setOrientation(rotation);
      }
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // An event consumed by the keyboard manager reports handled only for the delete key.
      if (auxKeyboard.consumeEvent(event)) {
         return keyCode == KeyEvent.KEYCODE_DEL;
      }
      // Back is swallowed on key down and handled in onKeyUp.
      if (KeyEvent.KEYCODE_BACK == keyCode) {
         return true;
      }
      if (KeyEvent.KEYCODE_DEL == keyCode || KeyEvent.KEYCODE_FORWARD_DEL == keyCode
            || KeyEvent.KEYCODE_ENTER == keyCode) {
         auxKeyboard.clearAuxPanel();
      }
      return auxKeyboard.onKeyEvent(keyCode, event);
   }

   public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event, boolean handled) {
      if (handled) {
         return true;
      }
      // Repeated delete and forward-delete are not forwarded.
      if (KeyEvent.KEYCODE_DEL != keyCode && KeyEvent.KEYCODE_FORWARD_DEL != keyCode) {
         return auxKeyboard.onKeyEvent(keyCode, event);
      }
      return false;
   }

   public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (KeyEvent.KEYCODE_BACK == keyCode) {
         // Back is turned into onBackPressed unless the event source matches either of the first
         // two constants. An event from the third source returns false, leaving it to the system.
         if (!Utility.hasSource(event, 8194) && !Utility.hasSource(event, 131076)) {
            if (Utility.hasSource(event, 1048584)) {
               return false;
            }
            activity.onBackPressed();
         }
         return true;
      }
      if (KeyEvent.KEYCODE_DEL == keyCode || KeyEvent.KEYCODE_FORWARD_DEL == keyCode
            || KeyEvent.KEYCODE_ENTER == keyCode) {
         auxKeyboard.clearAuxPanel();
         // With the hardware keyboard hidden, delete and enter report unhandled after clearing the
         // panel.
         if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            return false;
         }
      }
      return auxKeyboard.onKeyEvent(keyCode, event);
   }

   public void onNewIntent(Intent intent) {
      // Only intents whose data URI has a host are considered; otherwise, or when the URI is
      // malformed, the pending launch flag is cleared.
      Uri data = intent.getData();
      if (data == null) {
         activity.mPendingNewIntent = false;
         return;
      }
      try {
         if (TextUtils.isEmpty(URI.create(data.toString()).getHost())) {
            activity.mPendingNewIntent = false;
            return;
         }
      } catch (IllegalArgumentException e) {
         activity.mPendingNewIntent = false;
         return;
      }
      // Launch URIs that fail to parse show their error and stop here.
      try {
         LaunchUriHelper.parseLaunchUri(data);
      } catch (ServiceException e) {
         LaunchUriHelper.showError(activity, e);
         return;
      }
      // During a session, the intent is kept and the quit prompt is dismissed and shown again, so
      // onPrepareDialog fills in text for the new intent.
      if (DisplayLayout.getInstance().connected) {
         activity.mPendingRedirectIntent = intent;
         try {
            activity.dismissDialog(QUIT_DIALOG);
         } catch (Exception e) {
         }
         activity.showDialog(QUIT_DIALOG, null);
      }
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      return onMenuItemSelected(item.getItemId());
   }

   public void onPause() {
      // All of this is skipped while the activity is finishing; inBackground is set either way.
      if (!activity.isFinishing()) {
         dragDropHandler.setListening(false);
         DisplayLayout layout = DisplayLayout.getInstance();
         // Unless settings, a secondary display, thin-client mode, multi-window mode,
         // Utility.isChromeOs() or an active dex display is involved, backgrounding posts the
         // notification, requests standby and pauses the camera and audio.
         if (!settingsOpen && !secondaryPending && isSideBarAllowed() && !VMwareViewPcoipActivity.sMultiWindowMode
               && !Utility.isChromeOs() && !layout.dexDisplayActive) {
            showNotification(0);
            if (mainHandler.hasMessages(1014)) {
               mainHandler.removeMessages(1014);
            }
            Message message = mainHandler.obtainMessage(1014);
            message.arg1 = 65535;
            mainHandler.sendMessageDelayed(message, 100L);
            if (rtavManager != null) {
               rtavManager.pause();
            }
            if (viewerSession != null) {
               viewerSession.pause();
            }
         }
         // Pointer capture is released while presentation owns input, and grabbed input is marked
         // for restoring.
         if (layout.inputGrabbed || layout.fullscreen) {
            presentationController.mouseHandle.releaseCapture();
            if (layout.inputGrabbed) {
               restoringPresentation = true;
            }
         }
      }
      inBackground = true;
   }

   /**
    * Instantiated by showDialog during configuration change, or activity restart
    *
    * @param id
    * @param dialog
    * @param args
    */
   public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
      // Called before each showing, so messages that depend on the current state are set here.
      switch (id) {
         case ERROR_DIALOG: {
            String errorMessage = args.getString("EXTRA_ERROR_MESSAGE");
            if (errorMessage != null) {
               ((AlertDialog) dialog).setMessage(errorMessage);
            }
            break;
         }
         case HELP_DIALOG: {
            String model = Build.MODEL;
            // The three-finger gesture row is hidden for the model strings listed.
            if (!"Kindle Fire".equals(model) && !"KFOT".equals(model)) {
               break;
            }
            View threeFingerTapIcon = dialog.findViewById(R.id.gesture_three_tap);
            View threeFingerTapLine = dialog.findViewById(R.id.gesture_three_tap_line);
            threeFingerTapIcon.setVisibility(View.GONE);
            threeFingerTapLine.setVisibility(View.GONE);
            break;
         }
         case QUIT_DIALOG: {
            AlertDialog alertDialog = (AlertDialog) dialog;
            int resId = R.string.dialog_quit_title;
            Intent intent = activity.mPendingRedirectIntent;
            if (intent != null) {
               Uri uri = intent.getData();
               ConnectionInfo connection = null;
               try {
                  connection = LaunchUriHelper.parseLaunchUri(uri);
               } catch (ServiceException e) {
               }
               // A pending launch URI that can be handled in the current session gets the
               // take-action text; any other redirect gets the connect-to-new-URL text.
               resId = connection != null && !connection.isBrowseMode() && activity.canHandleUri(connection)
                     ? R.string.take_action_in_session_title
                     : R.string.connect_to_new_url_in_session_title;
            }
            alertDialog.setMessage(getResources().getString(resId));
            if (Utility.isChromeOs()) {
               alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                                                  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            break;
         }
         default:
            break;
      }

      // Inject hiding system bar when prompt system modal dialog is dismissed
      if (id > DISCONNECTING_DIALOG) {
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
               if (actionBar != null && !actionBar.isShowing()) {
                  scheduleImmersive();
               }
            }
         });
      }
   }

   /**
    * Helper method to cleanup desktop activity and return to connection activity.
    */
   public void quitSession() {
      // Order matters: the clipboard is fetched, the activity is flagged for reinit and the
      // spinner is scheduled for 1 s later before the quit reason is set, the dialogs close and
      // the connection is cancelled.
      quitAllowed = true;

      if (dragDropHandler != null) { // clean up
         dragDropHandler.fetchRemoteClipBeforeQuit();
      }

      activity.mNeedsReinit = true;
      Message message = mainHandler.obtainMessage(1002);
      mainHandler.sendMessageDelayed(message, 1000L);

      if (activity.mPendingNewIntent) {
         activity.setQuitReason(VMwareViewBaseActivity.QuitReason.QuitForURIConnection);
      } else {
         activity.setQuitReason(VMwareViewBaseActivity.QuitReason.QuitFromConnection);
      }

      quitting = true;
      dismissDialogs();
      activity.cancelConnection();
   }

   public void onResume() {
      inBackground = false;

      // With BLAST, the grabbed USB devices are checked again.
      if (blastProtocol) {
         UsbRedirectionManager.getInstance(activity).checkGrabbedDevices();
      }
      // Clipboard listening resumes after 100 ms.
      if (dragDropHandler != null) {
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               dragDropHandler.setListening(true);
            }
         }, 100L);
      }

      // Both background and lock notifications are cleared on return.
      NotificationManagerCompat.from(activity).cancel(0);
      NotificationManagerCompat.from(activity).cancel(1);

      if (auxKeyboard != null) auxKeyboard.resetAuxPanel();
      // Requests the end of standby (arg 0), replacing a pending request.
      if (isSideBarAllowed() && !Utility.isChromeOs()) {
         if (mainHandler.hasMessages(1014)) {
            mainHandler.removeMessages(1014);
         }

         Message message = mainHandler.obtainMessage(1014);
         message.arg1 = 0;
         mainHandler.sendMessageDelayed(message, 100L);
      }

      // If the full-screen touchpad preference was turned off while away, the showing touchpad is
      // closed and the view is resumed.
      if (!ResolutionSettings.getInstance().isFullScreenTouchpad() && fullTouchpadShowing) {
         touchpadController.toggleTouchpad();
         fullTouchpadShowing = false;
         desktopView.setSuspended(false);
      }
      touchpadController.refresh();

      // In this flow the presentation state is brought back: normal mode tries a secondary
      // display, a pending restart rebuilds first, a dex display without an external screen falls
      // back to the phone, and grabbed or fullscreen modes recapture the pointer after 1.5 s.
      if (activity.isSmartcardLoginFlow) {
         DisplayLayout layout = DisplayLayout.getInstance();
         boolean grabbed = layout.inputGrabbed;
         if (!grabbed && !layout.fullscreen && !layout.cursorGrabbed && !layout.dexDisplayActive) {
            startSecondaryDisplay();
         } else if (layout.displayRestartPending) {
            layout.displayRestartPending = false;
            resumeDesktop();
            startSecondaryDisplay();
         } else if (!grabbed && !layout.fullscreen) {
            if (layout.dexDisplayActive && !presentationController.hasExternalDisplay()) {
               resumeDesktop();
            }
         } else {
            presentationController.mouseHandle.postDelayed(new Runnable() {
               @Override
               public void run() {
                  presentationController.mouseHandle.acquireCapture();
               }
            }, 1500L);
         }
      }

      if (!actionBar.isShowing()) {
         scheduleImmersive();
      }

      // Resume RTAV camera
      if (rtavManager != null) {
         // The camera and audio resume as paused in onPause.
         rtavManager.resume();
      }

      if (viewerSession != null) {
         viewerSession.restartIfOngoing();
      }

      Logger.debug(TAG, "Resume activity, current getting focus view is:"
                                           + activity.getCurrentFocus());
   }

   public void updateAppShiftState(int state) {
      appShiftHelper.setState(state);
   }

   private class UserInitAlarmListener implements DelayedAlarm.AlarmListener {
      /**
       * Runs 5 s after a user-initiated disconnect if status 0 has not arrived to cancel it.
       */
      @Override
      public void onAlarm(DelayedAlarm alarm) {
         Logger.debug(TAG, "User init disconnect alarm timeout");
         handleDisconnect();
      }
   }

   private class QuitAlarmListener implements DelayedAlarm.AlarmListener {
      /**
       * After 30 s of disconnecting, the spinner is replaced by the quit-or-wait prompt, and later
       * spinners lose their cancel message.
       */
      @Override
      public void onAlarm(DelayedAlarm alarm) {
         cancelAllowed = false;
         try {
            activity.dismissDialog(DISCONNECTING_DIALOG);
         } catch (Exception e) {
         }
         activity.showDialog(CONNECT_NEW_URL_IN_SESSION_DIALOG);
      }
   }

   private class ScreenStateReceiver extends BroadcastReceiver {
      /**
       * Only in multi-window mode, where onPause does not request standby: screen off asks for
       * standby (65535) and user present ends it (0), each posted at once and replacing pending
       * requests. Screen off is additionally gated on the settings, secondary and
       * Utility.isChromeOs() checks.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(intent.getAction())) {
            if (VMwareViewPcoipActivity.sMultiWindowMode) {
               if (!settingsOpen && !secondaryPending
                         && isSideBarAllowed() && !Utility.isChromeOs()) {
                  mainHandler.removeMessages(1014);
                  Message message = mainHandler.obtainMessage(1014);
                  message.arg1 = 65535;
                  mainHandler.sendMessage(message);
               }
               return;
            }
         }
         if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction()) && isSideBarAllowed()) {
            if (VMwareViewPcoipActivity.sMultiWindowMode) {
               mainHandler.removeMessages(1014);
               Message message = mainHandler.obtainMessage(1014);
               message.arg1 = 0;
               mainHandler.sendMessage(message);
            }
         }
      }
   }

   /**
    * Notified by updateDisplays after the displays have been registered.
    */
   public interface LayoutListener {
      void onLayoutChanged();
   }

   /**
    * Caret and editor rectangles in remote coordinates from message 1010. A report whose caret
    * rectangle is all zero counts as empty, and shown is true only when the flag equals 1.
    */
   public static class ViewportState {
      private static final Rect EMPTY = new Rect(0, 0, 0, 0);
      public Rect caretBounds;
      public Rect editorBounds;
      public boolean shown;

      public ViewportState(int caretLeft, int caretTop, int caretRight, int caretBottom,
                           int editorLeft, int editorTop, int editorRight, int editorBottom,
                           int shownFlag) {
         caretBounds = new Rect(caretLeft, caretTop, caretRight, caretBottom);
         editorBounds = new Rect(editorLeft, editorTop, editorRight, editorBottom);
         shown = shownFlag == 1;
      }

      public boolean isEmpty() {
         return caretBounds.equals(EMPTY);
      }
   }

   /**
    * Result of comparing the remote agent's DPI with the local DPI in updateDpiChange.
    */
   private enum DpiChange {
      NOCHANGE, BIGGER, SMALLER
   }
}
