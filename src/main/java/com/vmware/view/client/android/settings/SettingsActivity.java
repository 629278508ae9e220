/*
 * Builds a settings screen as a list of headers that is pruned at runtime, where each header opens
 * a DefaultFragment. That fragment loads the full general-settings XML, binds every preference
 * into static fields, seeds them from the app's SharedPreferences, then clears the screen and
 * re-adds only the group named by its "default" argument. Static fields track a primary instance
 * and an optional secondary one, so back and cancel requests reach both. The first instance stores
 * the launching intent's RETURN_FROM code and IS_FROM_DEFAULT_PROCESS flag, which later decide
 * which headers and preferences appear. A broadcast receiver, registered in onCreate and removed
 * in onDestroy, turns session lock, unlock and unauthenticated-lock actions into the timeout
 * dialog or a finish with a result code.
 */
package com.vmware.view.client.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.vmware.view.client.android.ActivityProvider;
import com.vmware.view.client.android.DesktopState;
import com.vmware.view.client.android.OpswatManager;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.dex.DexController;
import com.vmware.view.client.android.rtav.RtavCamera;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.usb.UsbRedirectionManager;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;
import com.vmware.view.client.android.LogReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as a DesktopState, so callers can ask it to go back, cancel, or show a numbered
 * prompt. Each of those is routed to the secondary instance where one exists.
 */
public class SettingsActivity extends PreferenceActivity implements DesktopState
{

   /**
    * Holds the first live instance, set in onCreate while the slot is empty. A second instance
    * started while this one lives goes into secondaryActivity instead, and the lock receiver and
    * the back/cancel forwarding use the pair to decide which instance acts.
    */
   private static Activity primaryActivity;
   private static Activity secondaryActivity;
   /**
    * Read by filterHeaders and by the fragment's "usb" branch, which compare it case-insensitively
    * with "BLAST". It is also passed as the resolution adapter label, except when returnFromCode
    * is 11 or 15.
    */
   public static String displayProtocol = null;

   // Pref references
   private static SwitchPreference highQualityModePref;
   /**
    * Like the other static preference fields, this is overwritten each time bindPreferences runs,
    * so it always points at the preference objects inflated by the most recently created
    * DefaultFragment. That fragment then re-adds these same objects to its cleared screen.
    */
   private static ResolutionListPreference resolutionPref;
   private static SensitivitySeekBarPreference sensitivityPref;
   private static SwitchPreference toolTipsPref;
   private static SwitchPreference fullScreenTouchpadPref;
   private static SwitchPreference touchRedirectionPref;
   private static SwitchPreference thinClientModePref;
   private static SwitchPreference keyboardPopupPref;
   private static SwitchPreference keyboardDismissPref;
   private static SwitchPreference enableLogPref;
   private static SwitchPreference crashReportPref;
   private static SwitchPreference enableH264Pref;
   private static SwitchPreference anonymousLoginPref;
   private static SwitchPreference japaneseKeyboardPref;
   private static SwitchPreference networkStateDisplayPref;
   private static Preference sendLogPref;
   private static SwitchPreference allowDataSharingPref;
   private static SwitchPreference autoStorageRedirPref;
   private static DialogPreference storageOptionsPref;
   private static DialogPreference usbRedirectionOptionsPref;
   private static SwitchPreference autoConnectUsbOnStartupPref;
   private static SwitchPreference autoConnectUsbOnInsertPref;
   /**
    * Entry values for the default launch view list, set in code rather than XML. Index 0 is the
    * fallback when nothing is stored.
    */
   public static final String[] launchViewValues = {"recent", "servers"};
   private static ListPreference defaultLaunchViewPref;
   private static SwitchPreference dexAutoLaunchPref;
   private static SwitchPreference dexMultiMonitorPref;
   private static DexScreenPlaceDialogPreference dexScreenPlacePref;
   private static SwitchPreference flexModePref;
   private static SecondaryDisplayDialogPreference secondarySubPref;
   private static ListPreference cameraFacingPref;
   private static SwitchPreference seamlessWindowPref;
   private static SwitchPreference shareDeviceIdPref;
   private static SwitchPreference geolocationPref;

   // Preserves the initial return-from-code. This may be used throughout the
   // activity and its fragments to determine the conditional UI behavior.
   private static int returnFromCode = 0;
   /**
    * Taken from the intent only while no primary instance exists. It is static so that the
    * fragments and filterHeaders can read it. When it is false, several headers and preferences
    * are hidden.
    */
   private static boolean isFromDefaultProcess = true;

   /**
    * Set by onHeaderClick and cleared in onResume. While it is set, isActive is false, so leaving
    * this screen for a header's fragment does not send the show-notification broadcast from
    * onPause.
    */
   private boolean headerClicked = false;

   /**
    * This is the same list object the framework builds headers into (see onBuildHeaders), or a
    * copy rebuilt from the adapter in setListAdapter. filterHeaders removes entries from it in
    * place.
    */
   private List<Header> headers;

   /**
    * Only broadcasts from senders holding the internal permission reach this receiver (see
    * registration in onCreate). Each action either shows dialog 3, dismisses it, or finishes with
    * a result code.
    */
   private BroadcastReceiver sessionReceiver = new BroadcastReceiver()
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Defaults to false, so a lock broadcast without this extra never shows the timeout
         // dialog.
         boolean isAppSession = intent.getBooleanExtra("IS_APP_SESSION", false);
         if ("com.vmware.view.client.android.ACTION_LOCK_SESSION".equals(action))
         {
            // Only one instance reacts to a lock: the primary when no secondary exists, otherwise
            // the secondary. This keeps two timeout dialogs from stacking.
            if (((primaryActivity == SettingsActivity.this) && (secondaryActivity == null))
                  || (secondaryActivity == SettingsActivity.this))
            {
               if (isAppSession)
               {
                  // Dialog id 3 is the SessionTimeoutDialog built in onCreateDialog.
                  showDialog(3);
               }
            }
         }
         else if ("com.vmware.view.client.android.ACTION_UNLOCK_SESSION".equals(action))
         {
            // dismissDialog throws when dialog 3 was never shown through showDialog in this
            // instance. The exception is swallowed so an unlock can arrive whether or not a lock
            // was shown.
            try
            {
               dismissDialog(3);
            }
            catch (Exception e)
            {
            }
            // Unlike the lock branch, this has no primary/secondary check, so every instance that
            // receives the unlock finishes with 5000 when the extra marks an app session.
            if (isAppSession)
            {
               SettingsActivity.this.setResult(5000, new Intent());
               finish();
            }
         }
         else if ("com.vmware.view.client.android.ACTION_LOCK_SESSION_UNAUTH".equals(action))
         {
            // Runs for any instance and regardless of the app-session extra: the activity ends
            // with result 5001.
            SettingsActivity.this.setResult(5001, new Intent());
            finish();
         }
      }

   };

   /**
    * Inserts the already-chosen label into the single-argument summary template. bindPreferences
    * passes a quoted label for index 0 and the bare label otherwise.
    */
   private static String formatResolutionSummary(Context ctx, String summary)
   {
      return String.format(ctx.getString(R.string.resolution_summary_template), summary);
   }

   /**
    * Treats any generic motion event, such as a mouse or trackpad move, as user activity. It
    * broadcasts a timer reset under the internal permission, dismisses itself, and consumes the
    * event.
    */
   private class SessionTimeoutDialog extends AlertDialog
   {

      public SessionTimeoutDialog(Context context, int theme)
      {
         super(context, theme);
      }

      @Override
      public boolean dispatchGenericMotionEvent(MotionEvent ev)
      {
         sendBroadcast(new Intent("com.vmware.view.client.android.ACTION_RESET_TIMER"),
               "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
         dismiss();
         return true;
      }

   }

   /**
    * True while the activity is neither finishing nor navigating to a header's fragment. onPause
    * uses it to decide whether to broadcast the show-notification action.
    */
   private boolean isActive()
   {
      return (!isFinishing() && !headerClicked);
   }

   // Only update SharedPreferences in response to preferences set changes.
   // Setting change has been updated by Android framework.
   private static void bindPreferences(Context context, PreferenceScreen screen)
   {
      // Stored values are read from the app preferences returned by Utility, not from the
      // framework default preferences. Each block further down copies one stored value into its
      // widget.
      SharedPreferences prefs = Utility.getAppSharedPreferences(context);

      // The casts and lookups assume every key exists in the inflated screen with the matching
      // class. The listener wiring below dereferences these fields without null checks, so
      // removing a key from the XML breaks binding.
      fullScreenTouchpadPref = (SwitchPreference) screen.findPreference("full_screen_touchpad_key");
      toolTipsPref = (SwitchPreference) screen.findPreference("tool_tips_key");
      keyboardPopupPref = (SwitchPreference) screen.findPreference("keyboard_popup_key");
      keyboardDismissPref = (SwitchPreference) screen.findPreference("keyboard_dismiss_key");
      touchRedirectionPref = (SwitchPreference) screen.findPreference("touch_redirection_key");
      sensitivityPref = (SensitivitySeekBarPreference) screen.findPreference("option_sensitivity_key");
      resolutionPref = (ResolutionListPreference) screen.findPreference("option_resolution_key");
      secondarySubPref = (SecondaryDisplayDialogPreference)screen.findPreference("secondary_display_key");
      highQualityModePref = (SwitchPreference) screen.findPreference("option_high_quality_mode");
      enableLogPref = (SwitchPreference) screen.findPreference("option_enable_log");
      crashReportPref = (SwitchPreference) screen.findPreference("option_crash_report");
      enableH264Pref = (SwitchPreference) screen.findPreference("option_enable_h264");
      networkStateDisplayPref = (SwitchPreference) screen.findPreference("option_enable_network_state_display");
      allowDataSharingPref = (SwitchPreference) screen.findPreference("option_allow_data_sharing");
      thinClientModePref = (SwitchPreference) screen.findPreference("option_thinclient_mode");
      anonymousLoginPref = (SwitchPreference) screen.findPreference("option_anonymous_login");
      sendLogPref = screen.findPreference("option_send_log");
      japaneseKeyboardPref = (SwitchPreference) screen.findPreference("use_japanese_106_keyboard_layout");
      autoStorageRedirPref = (SwitchPreference) screen.findPreference("auto_storage_redirection_key");
      storageOptionsPref = (DialogPreference) screen.findPreference("option_storage_options_key");
      usbRedirectionOptionsPref = (DialogPreference) screen.findPreference("option_usb_redirection_options_key");
      autoConnectUsbOnStartupPref = (SwitchPreference) screen.findPreference("option_auto_connect_usb_on_startup_key");
      autoConnectUsbOnInsertPref = (SwitchPreference) screen.findPreference("option_auto_connect_usb_on_insert_key");
      defaultLaunchViewPref = (ListPreference) screen.findPreference("option_default_launch_view");
      dexAutoLaunchPref = (SwitchPreference) screen.findPreference("dex_auto_launch_key");
      dexMultiMonitorPref = (SwitchPreference) screen.findPreference("dex_multi_monitor_key");
      dexScreenPlacePref = (DexScreenPlaceDialogPreference) screen.findPreference("dex_multi_monitor_screen_key");
      flexModePref = (SwitchPreference) screen.findPreference("option_flex_mode_key");
      cameraFacingPref = (ListPreference) screen.findPreference("option_camera_facing");
      seamlessWindowPref = (SwitchPreference) screen.findPreference("option_seamless_window");
      shareDeviceIdPref = (SwitchPreference) screen.findPreference("option_share_device_id_with_opswat");
      geolocationPref = (SwitchPreference) screen.findPreference("option_enable_geolocation");

      // Makes the dismiss switch depend on the popup switch, so the framework disables it whenever
      // the popup switch is off.
      keyboardDismissPref.setDependency("keyboard_popup_key");

      // One handler instance serves every preference. The send-log entry gets a click listener
      // instead, because it holds no value to change.
      PreferenceChangeHandler handler = new PreferenceChangeHandler(context);
      keyboardPopupPref.setOnPreferenceChangeListener(handler);
      keyboardDismissPref.setOnPreferenceChangeListener(handler);
      touchRedirectionPref.setOnPreferenceChangeListener(handler);
      toolTipsPref.setOnPreferenceChangeListener(handler);
      sensitivityPref.setOnPreferenceChangeListener(handler);
      resolutionPref.setOnPreferenceChangeListener(handler);
      highQualityModePref.setOnPreferenceChangeListener(handler);
      fullScreenTouchpadPref.setOnPreferenceChangeListener(handler);
      enableLogPref.setOnPreferenceChangeListener(handler);
      crashReportPref.setOnPreferenceChangeListener(handler);
      enableH264Pref.setOnPreferenceChangeListener(handler);
      networkStateDisplayPref.setOnPreferenceChangeListener(handler);
      allowDataSharingPref.setOnPreferenceChangeListener(handler);
      thinClientModePref.setOnPreferenceChangeListener(handler);
      anonymousLoginPref.setOnPreferenceChangeListener(handler);
      sendLogPref.setOnPreferenceClickListener(handler);
      japaneseKeyboardPref.setOnPreferenceChangeListener(handler);
      autoStorageRedirPref.setOnPreferenceChangeListener(handler);
      autoConnectUsbOnStartupPref.setOnPreferenceChangeListener(handler);
      autoConnectUsbOnInsertPref.setOnPreferenceChangeListener(handler);
      dexAutoLaunchPref.setOnPreferenceChangeListener(handler);
      dexMultiMonitorPref.setOnPreferenceChangeListener(handler);
      dexScreenPlacePref.setOnPreferenceChangeListener(handler);
      flexModePref.setOnPreferenceChangeListener(handler);
      cameraFacingPref.setOnPreferenceChangeListener(handler);
      seamlessWindowPref.setOnPreferenceChangeListener(handler);
      shareDeviceIdPref.setOnPreferenceChangeListener(handler);
      geolocationPref.setOnPreferenceChangeListener(handler);

      defaultLaunchViewPref.setOnPreferenceChangeListener(handler);
      // The entry values must be set before setValue so the stored string can be matched to an
      // entry. With nothing stored, "recent" (index 0) is selected.
      defaultLaunchViewPref.setEntryValues(launchViewValues);
      String launchView = prefs.getString("option_default_launch_view", launchViewValues[0]);
      defaultLaunchViewPref.setValue(launchView);

      // Capability checks from ResolutionSettings disable preferences the current mode cannot use.
      // Only the disabled state set here is left as is: the checked state of these switches is
      // read again from storage in the blocks below.
      if (!ResolutionSettings.getInstance().isDebugEnabled())
      {
         keyboardPopupPref.setEnabled(false);
         keyboardDismissPref.setChecked(false);
         keyboardDismissPref.setEnabled(false);
      }

      if (!ResolutionSettings.getInstance().isKeyboardAutoShow())
      {
         touchRedirectionPref.setChecked(false);
         touchRedirectionPref.setEnabled(false);
      }

      if (!ResolutionSettings.getInstance().isJapaneseLayout())
      {
         japaneseKeyboardPref.setEnabled(false);
         japaneseKeyboardPref.setChecked(false);
      }

      // Cdr is enabled w/ mouse mode
      if (!ResolutionSettings.getInstance().isMouseMode())
      {
         autoStorageRedirPref.setEnabled(false);
         autoStorageRedirPref.setChecked(false);
      }

      //-----------------
      // Initialize UI based on stored settings
      //-----------------

      if (sensitivityPref != null)
      {
         // Touchpad sensitivity defaults to 60 when nothing has been stored.
         int value =
               prefs.getInt("com.vmware.view.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY",
                     60);
         sensitivityPref.setValue(value);
      }

      if (toolTipsPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_TOOL_TIPS", false);
         toolTipsPref.setChecked(value);
      }

      if (keyboardPopupPref != null)
      {
         boolean value = prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_KEYBOARD_POPUP", true);
         keyboardPopupPref.setChecked(value);
      }

      if (keyboardDismissPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", false);
         keyboardDismissPref.setChecked(value);
      }

      if (touchRedirectionPref != null)
      {
         boolean value = prefs.getBoolean("com.vmware.view.client.android.settings.PREF_TOUCH_REDIRECTION", true);
         touchRedirectionPref.setChecked(value);
      }

      // The selected entry of the "Screen Resolution" preference is put in
      // quotation marks when the optimal resolution (index 0) is used, and
      // then formatted with the summary template.

      if (resolutionPref != null)
      {
         int i;
         ResolutionSettings resSettings = ResolutionSettings.getInstance();

         // A pending resolution override resets the stored favourite to index 0 once. Clearing the
         // flag right after makes later binds respect whatever the user picks next.
         if (resSettings.isOverrideResolution())
         {
            prefs.edit().putInt("com.vmware.view.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", 0).apply();
            resSettings.setOverrideResolution(false);
         }

         // The stored index selects among the labels returned by ResolutionSettings. Index 0 is
         // the optimal resolution, as the comment above describes.
         i =
               prefs.getInt("com.vmware.view.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION",
                     0);

         String[] labels;
         labels = resSettings.getResolutionLabels(context);

         resolutionPref.setEntries(labels);
         resolutionPref.setValue(i);
         // For return codes 11 and 15 the adapter label is the literal "UNKNOWN" instead of
         // displayProtocol.
         if (returnFromCode == 11
             || returnFromCode == 15) {
            resolutionPref.setAdapterLabel("UNKNOWN");
         } else {
            resolutionPref.setAdapterLabel(displayProtocol);
         }

         String selectedResolution = resolutionPref.getSelectedEntry();
         Resources res = context.getResources();
         // Example: with i == 0 and entry label L, L is first wrapped by the
         // localization_quotation template and then placed into the resolution summary template.
         // With i == 2, the bare label goes straight into the summary template.
         if (i == 0)
         {
            selectedResolution =
                  String.format(res.getString(R.string.localization_quotation),
                        selectedResolution);
         }
         String summary = formatResolutionSummary(context, selectedResolution);
         if (summary == null)
         {
            summary = resolutionPref.getSelectedEntry();
         }
         resolutionPref.setSummaryText(summary);
      }

      if (highQualityModePref != null)
      {
         // This key is read without the long package prefix, unlike most other keys in this
         // method.
         boolean bValue = prefs.getBoolean("option_high_quality_mode", false);
         highQualityModePref.setChecked(bValue);
      }

      if (fullScreenTouchpadPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD",
                     true);
         fullScreenTouchpadPref.setChecked(value);
      }

      if (enableLogPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG", false);
         enableLogPref.setChecked(value);
      }

      if (shareDeviceIdPref != null)
      {
         boolean value =
            prefs.getBoolean("opswat_shared_device_id_key",
               false);
         shareDeviceIdPref.setChecked(value);
      }

      if (crashReportPref != null)
      {
         boolean value =
               prefs.getBoolean("option_crash_report",
                                true);
         crashReportPref.setChecked(value);
      }

      if (enableH264Pref != null)
      {
         boolean value =
            prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_H264", true);
         enableH264Pref.setChecked(value);
         // With returnFromCode 23 the H.264 switch still shows its stored state but cannot be
         // changed.
         if (returnFromCode == 23)
         {
            enableH264Pref.setEnabled(false);
         }
      }

      if (networkStateDisplayPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY",
                     true);
         networkStateDisplayPref.setChecked(value);
      }

      if (allowDataSharingPref != null)
      {
         boolean value =
               prefs.getBoolean("option_allow_data_sharing",
                                true);
         allowDataSharingPref.setChecked(value);
      }

      if (thinClientModePref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_THINCLIENT_MODE", false);
         thinClientModePref.setChecked(value);
         // When thin client mode is stored as on, the keyboard popup and dismiss switches are
         // shown unchecked, whatever their own stored values were read as above.
         if (value)
         {
            keyboardPopupPref.setChecked(false);
            keyboardDismissPref.setChecked(false);
         }
         // With returnFromCode 23 the thin client switch is locked. If it is also on, the touch,
         // tooltip, keyboard, secondary display and sensitivity preferences are locked as well.
         if (returnFromCode == 23)
         {
            thinClientModePref.setEnabled(false);
            if (value) {
               if (fullScreenTouchpadPref != null)
                  fullScreenTouchpadPref.setEnabled(false);

               if (secondarySubPref != null)
                  secondarySubPref.setEnabled(false);

               if (toolTipsPref != null)
                  toolTipsPref.setEnabled(false);

               if (keyboardPopupPref != null)
                  keyboardPopupPref.setEnabled(false);

               if (keyboardDismissPref != null)
                  keyboardDismissPref.setEnabled(false);

               if (touchRedirectionPref != null)
                  touchRedirectionPref.setEnabled(false);

               if (japaneseKeyboardPref != null)
                  japaneseKeyboardPref.setEnabled(false);

               if (sensitivityPref != null)
                  sensitivityPref.setEnabled(false);
            }
         }
      }

      if (anonymousLoginPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN",
                                false);
         anonymousLoginPref.setChecked(value);
      }

      if (japaneseKeyboardPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", false);
         japaneseKeyboardPref.setChecked(value);
      }

      if (autoStorageRedirPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR",
                                true);
         autoStorageRedirPref.setChecked(value);
      }

      if (autoConnectUsbOnStartupPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_AUTO_CONNECT_USB_ON_STARTUP",
                                false);
         autoConnectUsbOnStartupPref.setChecked(value);
      }

      if (autoConnectUsbOnInsertPref != null)
      {
         boolean value =
               prefs.getBoolean("com.vmware.view.client.android.settings.PREF_AUTO_CONNECT_USB_ON_INSERT",
                     false);
         autoConnectUsbOnInsertPref.setChecked(value);
      }

      if (dexAutoLaunchPref != null)
      {
         boolean value =
           prefs.getBoolean("dex_auto_launch_key",
                            false);
         dexAutoLaunchPref.setChecked(value);
         // The device check runs after the stored value is applied, so on other devices the switch
         // keeps its stored state but is disabled. The two blocks below follow the same pattern.
         if (!Utility.isSamsung()) {
            dexAutoLaunchPref.setEnabled(false);
         }
      }

      if (dexMultiMonitorPref != null)
      {
         // The multi-monitor state and screen placement come from SharedPreferencesUtil helpers
         // instead of a direct key lookup.
         boolean value = SharedPreferencesUtil.isDexMultiMonitorEnabled(context);
         dexMultiMonitorPref.setChecked(value);
         if (!Utility.isSamsung()) {
            dexMultiMonitorPref.setEnabled(false);
         }
      }

      if (dexScreenPlacePref != null)
      {
         int placement = SharedPreferencesUtil.getDexMultiMonitorScreen(context);
         dexScreenPlacePref.updatePlacementSummary(placement);
         if (!Utility.isSamsung()) {
            dexScreenPlacePref.setEnabled(false);
         }
      }

      if (flexModePref != null)
      {
         boolean value = SharedPreferencesUtil.isFlexModeEnabled(context);
         flexModePref.setChecked(value);
         if (!Utility.isSamsungFold()) {
            flexModePref.setEnabled(false);
         }
      }

      if (cameraFacingPref != null)
      {
         // The facing list is filled only while a camera is acquired. Otherwise the preference
         // keeps whatever its XML defines, and filterHeaders removes the camera header anyway.
         RtavCamera rtavCamera = RtavCamera.getInstance();
         if (rtavCamera != null && rtavCamera.isCameraAcquired())
         {
            cameraFacingPref.setDialogTitle(R.string.menu_option_camera_facing_title);

            // Setup the entries.
            String[] entries = rtavCamera.getFacingNames();
            cameraFacingPref.setEntries(entries);

            // Setup the entry values.
            String[] entryValues = rtavCamera.getSupportedFacings();
            cameraFacingPref.setEntryValues(entryValues);

            // Setup current value.
            String value = rtavCamera.getCurrentFacing();
            cameraFacingPref.setValue(value);
         }
      }

      if (seamlessWindowPref != null)
      {
         boolean value =
            prefs.getBoolean("option_seamless_window",
               true);
         seamlessWindowPref.setChecked(value);
      }

      if (geolocationPref != null)
      {
         boolean value =
            prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", false);
         geolocationPref.setChecked(value);
      }
   }

   private void filterHeaders()
   {
      // Headers are recognised by comparing their localized title text with string resources, so
      // changing a title string changes which rule applies. Each rule that matches removes the
      // header from the live list.
      Resources res = getResources();
      int headersSize = headers.size();
      // After a removal, headersSize is refreshed and i is decremented, so the element that shifts
      // into slot i is examined on the next pass.
      for (int i = 0; i < headersSize; ++i)
      {
         Header header = headers.get(i);

         String title = header.getTitle(res).toString();
         boolean isTouchHeader = title.equals(res.getString(R.string.menu_option_touch_title));
         boolean isThinClientHeader =
               title.equals(res.getString(R.string.menu_option_thinclient_mode_title));
         boolean isLogCollectionHeader =
               title.equals(res.getString(R.string.menu_option_log_collection_title));
         boolean isCrashReportHeader =
               title.equals(res.getString(R.string.menu_option_crash_report_title));
         boolean isDataSharingHeader =
               title.equals(res.getString(R.string.menu_option_allow_data_sharing_title));
         boolean isStorageRedirHeader =
               title.equals(res.getString(R.string.menu_option_storage_redirection_title));
         boolean isDexModeHeader =
               title.equals(res.getString(R.string.menu_option_dex_mode_title));
         boolean isFlexModeHeader =
               title.equals(res.getString(R.string.menu_option_flex_mode_title));
         boolean isUsbRedirectionHeader =
               title.equals(res.getString(R.string.menu_option_usb_redirection_title));
         boolean isSeamlessWindow =
               title.equals(res.getString(R.string.menu_option_seamless_window_title));
         boolean isBlastHeader =
               title.equals(res.getString(R.string.menu_option_vmware_blast_title));
         boolean isAnonymousLoginHeader =
               title.equals(res.getString(R.string.menu_option_anonymous_login_title));
         boolean isCameraHeader =
               title.equals(res.getString(R.string.menu_option_camera_title));
         boolean launchViewHeader =
            title.equals(res.getString(R.string.menu_option_default_launch_view_title));
         boolean isSecurityOptionsHeader =
            title.equals(res.getString(R.string.menu_option_security_options_title));
         boolean isDerivedCredentialsHeader =
            title.equals(res.getString(R.string.menu_option_enable_derived_credentials));
         boolean shareDeviceIdHeader =
            title.equals(res.getString(R.string.menu_option_share_device_id_with_opswat_title));
         title.equals(res.getString(R.string.security_mode_menu_title));
         boolean isGeolocationHeader =
            title.equals(res.getString(R.string.menu_option_geolocation_title));

         // Drop the storage redir header for touch mode
         if (!ResolutionSettings.getInstance().isMouseMode() && isStorageRedirHeader)
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         // Drop the touch header when its settings are hidden
         if (SharedPreferencesUtil.isTouchSettingsHidden(this) && isTouchHeader)
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         // Drop the dex mode header for non-Dex device
         if (!DexController.getInstance().isEnabled() && isDexModeHeader)
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         // Drop the flex mode header for non-Fold devices
         if (!Utility.isSamsungFold() && isFlexModeHeader)
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         // Drop the thin client mode header outside the default process or in
         // desktop mode on devices other than Chrome OS
         if ((!isFromDefaultProcess || (!Utility.isChromeOs() && Utility.isDesktopMode(this)))
               && isThinClientHeader)
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         // While DisplayLayout reports pendingRedraw, these five account and protocol headers are
         // hidden. Otherwise only the device-id header is checked, and it stays only when
         // OpswatManager reports its app installed.
         if (DisplayLayout.getInstance().pendingRedraw)
         {
            // Drop the BLAST, anonymous login, data sharing, derived
            // credentials and share device id headers
            if (isBlastHeader || isAnonymousLoginHeader || isDataSharingHeader
               || isDerivedCredentialsHeader || shareDeviceIdHeader)
            {
               headers.remove(header);
               headersSize = headers.size();
               i--;
            }
         }
         else
         {
            // share device id header is shown only if opswat is installed
            if (shareDeviceIdHeader &&
               !OpswatManager.getInstance().isOpswatInstalled())
            {
               headers.remove(header);
               headersSize = headers.size();
               i--;
            }
         }

         // UsbRedirection needs BLAST and a ready USB service
         if (isUsbRedirectionHeader && (!"BLAST".equalsIgnoreCase(displayProtocol)
               || !DisplayLayout.getInstance().pendingRedraw ||
               !UsbRedirectionManager.getInstance(this).isSessionReady()))
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         RtavCamera rtavCamera = RtavCamera.getInstance();
         if ((rtavCamera == null || !rtavCamera.isCameraAcquired()) && isCameraHeader)
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         // Outside the default process, the log collection, launch view, crash report, security,
         // seamless window and device-id headers are all removed.
         if (!isFromDefaultProcess)
         {
            if (isLogCollectionHeader
                  || launchViewHeader
                  || isCrashReportHeader
                  || isSecurityOptionsHeader
                  || isSeamlessWindow
                  || shareDeviceIdHeader)
            {
               headers.remove(header);
               headersSize = headers.size();
               i--;
            }
         }

         // The seamless window header needs the library checked by Utility.isChromeOsLibraryReady.
         // The geolocation header is removed whenever Utility.isChromeOs() is true.
         if (!Utility.isChromeOsLibraryReady(this) && isSeamlessWindow)
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }

         if (isGeolocationHeader && Utility.isChromeOs())
         {
            headers.remove(header);
            headersSize = headers.size();
            i--;
         }
      }
   }

   @Override
   public void onBackRequested()
   {
      // The primary first forwards the request to a live secondary, so both instances unwind.
      // Every instance then goes back itself, which sets result 4000.
      if (primaryActivity == SettingsActivity.this)
      {
         if (secondaryActivity != null)
         {
            ((DesktopState) secondaryActivity).onBackRequested();
         }
      }
      onBackPressed();
   }

   @Override
   public void showPrompt(int id, Bundle args)
   {
      // Maps the DesktopState prompt id straight to a managed dialog, so only ids 1 to 5 known to
      // onCreateDialog produce a dialog.
      showDialog(id, args);
   }

   @Override
   protected boolean isValidFragment(String fragmentName)
   {
      // Only these two fragment classes may be launched from a header. A header that names any
      // other fragment is rejected by the framework.
      return DefaultFragment.class.getName().equals(fragmentName) ||
         DerivedCredentialsFragment.class.getName().equals(fragmentName);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // On return from request 1, logging is restarted if the stored enable-log flag is true.
      // Other request codes are ignored.
      if (requestCode == 1)
      {
         SharedPreferences prefs = Utility.getAppSharedPreferences(this);
         if (prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG",
                              false))
         {
            LogReporter.startLogging(this);
         }
      }
   }

   @Override
   public void onBackPressed()
   {
     // Every back path, including onBackRequested and cancelAndFinish, returns 4000 with the launching intent.
     setResult(4000, getIntent());
     super.onBackPressed();
   }

   @Override
   public void onBuildHeaders(List<Header> target)
   {
      // Keeping the framework's own target list lets filterHeaders and onGetInitialHeader work on
      // exactly the headers the framework displays.
      loadHeadersFromResource(R.xml.settings_headers, target);
      headers = target;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      Intent intent = getIntent();
      if (primaryActivity == null)
      {
         // Read before super.onCreate because header building during the framework's onCreate runs
         // filterHeaders, which uses this flag. Only the first instance reads it.
         isFromDefaultProcess = intent.getBooleanExtra("IS_FROM_DEFAULT_PROCESS", true);
      }

      super.onCreate(savedInstanceState);

      // A boolean resource can force portrait orientation on configurations that set it.
      if (getResources().getBoolean(R.bool.portrait_only)) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }

      IntentFilter filter = new IntentFilter("com.vmware.view.client.android.ACTION_LOCK_SESSION");
      filter.addAction("com.vmware.view.client.android.ACTION_UNLOCK_SESSION");
      filter.addAction("com.vmware.view.client.android.ACTION_LOCK_SESSION_UNAUTH");
      // The role is decided by whether a primary exists when this instance is created. Only the
      // primary registers with the application container and records the return code.
      if (primaryActivity != null)
      {
         secondaryActivity = this;
      }
      else
      {
         primaryActivity = this;
         // Assumes the Application class implements ActivityProvider. The container may be null,
         // and then registration is skipped.
         ActivityProvider ap = (ActivityProvider)getApplication();
         if (ap.getContainer() != null)
         {
            ap.getContainer().registerActivity(this);
         }
         // Defaults to 0 when the intent carries no RETURN_FROM extra. It stays static until
         // another primary instance replaces it.
         returnFromCode = intent.getIntExtra("RETURN_FROM", 0);
      }
      // The receiver only accepts broadcasts from holders of the internal permission, and
      // RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
      registerReceiver(sessionReceiver, filter, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST", null,
            RECEIVER_NOT_EXPORTED);

      setTitle(R.string.activity_title);
   }

   @Override
   protected Dialog onCreateDialog(int id, Bundle args)
   {
      // Managed dialogs are built once per id and then reused by the framework, so each listener
      // here is created on the first showDialog call for that id. Unknown ids return null and
      // nothing is shown.
      Dialog dlg;

      switch (id)
      {
         case 1:
         // Create an alert dialog to warn the user.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {

               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  SettingsActivity fa = SettingsActivity.this;
                  // Confirming stores the enable-log flag and starts logging at once. When
                  // pendingRedraw is set, a second message is also shown as a toast.
                  if (which == DialogInterface.BUTTON_POSITIVE)
                  {
                     SharedPreferences prefs = Utility.getAppSharedPreferences(fa);
                     prefs.edit().putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG", true).apply();
                     LogReporter.startLogging(fa);
                     if (DisplayLayout.getInstance().pendingRedraw)
                     {
                        Toast.makeText(fa, R.string.dialog_enable_log_message2, Toast.LENGTH_LONG).show();
                     }
                  }
                  else if (which == DialogInterface.BUTTON_NEGATIVE)
                  {
                     // Cancelling unchecks the switch on the activity's own preference screen.
                     // That screen can be null when preferences live in fragments, and then
                     // nothing is unchecked.
                     PreferenceScreen prefScreen = getPreferenceScreen();
                     if (prefScreen == null)
                     {
                        return;
                     }
                     ((SwitchPreference)prefScreen
                           .findPreference("option_enable_log")).setChecked(false);
                  }

               }

         };

            // Cancelling by back key and by outside touch are both turned off, so the user must
            // pick one of the two buttons.
            dlg =
                  new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_enable_log_title)
                        .setMessage(R.string.dialog_enable_log_message)
                        .setPositiveButton(R.string.dialog_quit_ok, listener)
                        .setNegativeButton(R.string.dialog_quit_cancel, listener).setCancelable(false)
                        .create();
            dlg.setCanceledOnTouchOutside(false);
            break;

         // An indeterminate spinner that cannot be cancelled. Whoever shows id 2 is responsible
         // for dismissing it.
         case 2:
         // Create the log in progress dialog.
            dlg = new ProgressDialog(this);
            ((ProgressDialog) dlg).setTitle(R.string.log_preparing);
            ((ProgressDialog) dlg).setIndeterminate(true);
            ((ProgressDialog) dlg).setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            break;

         case 3:
            // Theme 0 lets AlertDialog pick its default dialog theme.
            SessionTimeoutDialog timeoutDialog = new SessionTimeoutDialog(SettingsActivity.this, 0);
            timeoutDialog.setTitle(R.string.warning_title);
            timeoutDialog.setMessage(getString(R.string.session_time_out_msg));
            timeoutDialog.setCancelable(false);
            final DialogInterface.OnClickListener continueListener =
                  new DialogInterface.OnClickListener()
                  {

                @Override
                        public void onClick(DialogInterface dialog, int which)
                  {
                     if (which == DialogInterface.BUTTON_POSITIVE)
                     {
                        sendBroadcast(new Intent("com.vmware.view.client.android.ACTION_RESET_TIMER"),
                              "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
                     }
                  }
               };
            // The only button resets the session timer through an internal broadcast. The dialog
            // then closes as usual for a button press.
            timeoutDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_quit_ok), continueListener);
            // Any key press counts as activity: it resets the timer and dismisses the dialog.
            // Returning true consumes the key, including back.
            timeoutDialog.setOnKeyListener(new Dialog.OnKeyListener()
            {
               @Override
               public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event)
               {
                  sendBroadcast(new Intent("com.vmware.view.client.android.ACTION_RESET_TIMER"),
                        "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
                  dlg.dismiss();
                  return true;
               }
            });
            timeoutDialog.setCanceledOnTouchOutside(true);
            dlg = timeoutDialog;
            break;
         // Only informs the user. The OK button has no listener and simply closes the dialog.
         case 4:
            dlg =
               new AlertDialog.Builder(SettingsActivity.this)
               .setMessage(R.string.dialog_no_suitable_email_client)
               .setPositiveButton(R.string.dialog_quit_ok, null).setCancelable(false)
               .create();
            break;
         // Share launches the app handled by OpswatManager. Cancel stores false under the
         // warning-hide key and unchecks the share switch when the activity's own screen exists.
         case 5:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.opswat_prompt_title);
            builder.setCancelable(false);
            builder.setMessage(R.string.opswat_alert_message);

            builder.setPositiveButton(R.string.opswat_alert_btn_share,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                     OpswatManager.getInstance().launchOpswat();
                  }
               });
            builder.setNegativeButton(R.string.opswat_alert_btn_cancel,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                     // On cancel, uncheck the "Share device Id" preference
                     SharedPreferences prefs= Utility.getAppSharedPreferences(SettingsActivity.this);
                     prefs.edit().putBoolean("opswat_warning_hide_key", false).apply();

                     PreferenceScreen prefScreen = getPreferenceScreen();
                     if (prefScreen == null)
                     {
                           return;
                     }
                     ((SwitchPreference)prefScreen
                           .findPreference("option_share_device_id_with_opswat")).setChecked(false);
                  }
               }
            );

            dlg = builder.create();
            break;
         default:
            return null;
      }

      return dlg;
   }

   @Override
   protected void onDestroy()
   {
      // A non-null secondary slot is cleared whichever instance is being destroyed. The primary
      // slot is cleared only when no secondary is recorded.
      if (secondaryActivity != null)
      {
         secondaryActivity = null;
      }
      else
      {
         primaryActivity = null;
      }

      // Pairs with the registration in onCreate, so every instance removes its own receiver.
      unregisterReceiver(sessionReceiver);
      super.onDestroy();
   }

   @Override
   public Header onGetInitialHeader()
   {
      // Picks the first header that still opens a fragment after filtering. It throws when
      // filtering has left none.
      for (int i = 0; i < headers.size(); ++i)
      {
         Header h = headers.get(i);
         if (h.fragment != null)
         {
            return h;
         }
      }

      throw new IllegalStateException("Must have at least one header with a fragment");
   }

   @Override
   public void onHeaderClick(Header header, int position)
   {
      // Marks the pause that follows as navigation within settings, so onPause skips the
      // notification broadcast.
      headerClicked = true;
      super.onHeaderClick(header, position);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The show-notification broadcast goes out only when the activity is backgrounded for
      // something other than finishing or opening a header.
      if (isActive())
      {
         sendBroadcast(new Intent("com.vmware.view.client.android.screen.shownotification"),
               "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      }
   }

   @Override
   public void onResume()
   {
      headerClicked = false;
      // Clears the header flag and asks for the notification to be dismissed before the framework
      // resumes the activity.
      sendBroadcast(new Intent("com.vmware.view.client.android.screen.dismissnotification"),
            "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      super.onResume();
   }

   @Override
   public void onUserInteraction()
   {
      // Every touch or key on this activity refreshes the last-activity timestamp kept by Util.
      Util.updateLastUserActivityTimestampInSeconds();
      super.onUserInteraction();
   }

   @Override
   public void cancelAndFinish()
   {
      // Same forwarding rule as onBackRequested: the primary closes the secondary first.
      if (primaryActivity == SettingsActivity.this)
      {
         if (secondaryActivity != null)
         {
            ((DesktopState) secondaryActivity).cancelAndFinish();
         }
      }
      // After forwarding, the activity ends through onBackPressed, so cancel also returns 4000
      // with the launching intent.
      onBackPressed();
   }

   @Override
   public void setListAdapter(ListAdapter adapter)
   {
      // If the framework supplies an adapter without a header list having been built here, the
      // list is rebuilt from the adapter's items. They are then filtered and wrapped in a
      // HeaderListAdapter, and filtering runs again on each call.
      if (headers == null)
      {
         headers = new ArrayList<Header>();
         int headerCount = adapter.getCount();
         for (int i = 0; i < headerCount; ++i)
         {
            headers.add((Header) adapter.getItem(i));
         }
      }

      filterHeaders();

      super.setListAdapter(new HeaderListAdapter(this, headers));
   }

   /**
    * Serves every header through the "default" argument. Because it binds the shared static
    * preference fields, creating a new instance replaces the objects any earlier fragment was
    * showing.
    */
   public static class DefaultFragment extends PreferenceFragment
   {

      private String getAcknowledgmentLink()
      {
         return "https://www.vendor.example/download/open_source.html";
      }

      private String getGeneralTermsLink()
      {
         return "https://static.vendor.example/uploads/general-terms.pdf";
      }

      private String getPrivacyPolicyLink()
      {
         return "https://www.vendor.example/trust-center/#privacy-notices";
      }

      /**
       * Fills the version and build entries, with the build shown as "name (productId)". It also
       * gives the three link entries ACTION_VIEW intents, so tapping one opens its address in a
       * handling app.
       */
      private void prepareAbout(Context context, PreferenceScreen prefScreen)
      {
         Preference versionPref = prefScreen.findPreference("option_version_number");
         String versionNumber = Utility.getMarketVersion(context);
         versionPref.setSummary(versionNumber);

         versionPref = prefScreen.findPreference("option_build_number");
         String buildNumber = Utility.getAppVersionName(context);
         String productId = Utility.getProductId();
         buildNumber = String.format("%s (%s)", buildNumber, productId);
         versionPref.setSummary(buildNumber);

         Preference bulkUrlPref =
               prefScreen.findPreference("option_general_terms");
         Intent bulkUrlIntent = new Intent(Intent.ACTION_VIEW);
         bulkUrlIntent.setData(Uri.parse(getGeneralTermsLink()));
         bulkUrlPref.setIntent(bulkUrlIntent);

         bulkUrlPref = prefScreen.findPreference("option_acknowledgments");
         bulkUrlIntent = new Intent(Intent.ACTION_VIEW);
         bulkUrlIntent.setData(Uri.parse(getAcknowledgmentLink()));
         bulkUrlPref.setIntent(bulkUrlIntent);

         bulkUrlPref = prefScreen.findPreference("option_privacy_policy");
         bulkUrlIntent = new Intent(Intent.ACTION_VIEW);
         bulkUrlIntent.setData(Uri.parse(getPrivacyPolicyLink()));
         bulkUrlPref.setIntent(bulkUrlIntent);
      }

      @Override
      public void onCreate(Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);
         // The whole general settings XML is loaded first so bindPreferences finds every key.
         // removeAll then empties the screen before the selected group is added back.
         addPreferencesFromResource(R.xml.general_settings);

         PreferenceScreen prefScreen = getPreferenceScreen();
         bindPreferences(getActivity(), prefScreen);

         // Every header that targets this fragment must pass a "default" argument. An unknown name
         // leaves the screen empty.
         String prefName = getArguments().getString("default");
         prefScreen.removeAll();
         if ("display".equals(prefName))
         {
            // The launch view list only appears in the default process, and the resolution list
            // only while the cursor is not grabbed.
            if (isFromDefaultProcess) {
              prefScreen.addPreference(defaultLaunchViewPref);
            }
            if (!DisplayLayout.getInstance().cursorGrabbed) {
              prefScreen.addPreference(resolutionPref);
            }
            // The secondary display entry shows when touch settings are visible. It also shows
            // when Utility.isChromeOs() is true and returnFromCode is not 23.
            if (!SharedPreferencesUtil.isTouchSettingsHidden(getActivity()) ||
                    (Utility.isChromeOs() && returnFromCode != 23))
            {
               prefScreen.addPreference(secondarySubPref);
            }
            if (returnFromCode != 23 &&
                  Utility.isHighDensity(getActivity()))
            {
               prefScreen.addPreference(highQualityModePref);
            }
         }
         else if ("touch".equals(prefName))
         {
            prefScreen.addPreference(touchRedirectionPref);
            prefScreen.addPreference(sensitivityPref);
            prefScreen.addPreference(fullScreenTouchpadPref);
            prefScreen.addPreference(toolTipsPref);
         }
         else if ("thinclient".equals(prefName))
         {
            prefScreen.addPreference(thinClientModePref);
         }
         else if ("logcollection".equals(prefName))
         {
            prefScreen.addPreference(enableLogPref);
            prefScreen.addPreference(sendLogPref);
         }
         else if ("crashreport".equals(prefName))
         {
            prefScreen.addPreference(crashReportPref);
         }
         else if ("allowdatasharing".equals(prefName))
         {
            prefScreen.addPreference(allowDataSharingPref);
         }
         else if ("keyboard".equals(prefName))
         {
            prefScreen.addPreference(keyboardPopupPref);
            prefScreen.addPreference(keyboardDismissPref);
            prefScreen.addPreference(japaneseKeyboardPref);
         }
         else if ("security".equals(prefName))
         {
            // Security settings come from a separate XML file. The security mode entry is removed
            // when SharedPreferencesUtil reports it hidden.
            addPreferencesFromResource(R.xml.fragmented_security);
            if (SharedPreferencesUtil.isSecurityModeHidden())
            {
               Preference broker_mode = findPreference("option_security_mode_key");
               if (broker_mode != null)
               {
                  prefScreen.removePreference(broker_mode);
               }
            }
         }
         else if ("blast".equals(prefName))
         {
            prefScreen.addPreference(enableH264Pref);
            prefScreen.addPreference(networkStateDisplayPref);
         }
         else if ("anonymous".equals(prefName))
         {
            prefScreen.addPreference(anonymousLoginPref);
         }
         else if ("cdr".equals(prefName))
         {
            // Both storage entries are added, then removed again outside mouse mode. The result is
            // an empty screen in touch mode, matching the header filter.
            prefScreen.addPreference(autoStorageRedirPref);
            prefScreen.addPreference(storageOptionsPref);

            // cdr is only supported for mouse mode
            if (!ResolutionSettings.getInstance().isMouseMode())
            {
               prefScreen.removePreference(autoStorageRedirPref);
               prefScreen.removePreference(storageOptionsPref);
            }
         }
         else if ("camera".equals(prefName))
         {
            prefScreen.addPreference(cameraFacingPref);
         }
         else if ("about".equals(prefName))
         {
            addPreferencesFromResource(R.xml.fragmented_about);
            prepareAbout(getActivity(), prefScreen);
         }
         else if ("dexmode".equals(prefName))
         {
            // Auto-launch is offered only in the default process and only when
            // Utility.getOverrideUrl() returns null. Multi-monitor and placement are always added.
            if (isFromDefaultProcess && Utility.getOverrideUrl() == null) {
              prefScreen.addPreference(dexAutoLaunchPref);
            }
            prefScreen.addPreference(dexMultiMonitorPref);
            prefScreen.addPreference(dexScreenPlacePref);
         }
         else if ("flexmode".equals(prefName))
         {
            prefScreen.addPreference(flexModePref);
         }
         else if ("usb".equals(prefName))
         {
            // Repeats the header's protocol and pendingRedraw check. When it fails, the fragment
            // returns with an empty screen.
            if (!"BLAST".equalsIgnoreCase(displayProtocol) ||
                !DisplayLayout.getInstance().pendingRedraw)
            {
               return;
            }
            // USB options appear only once the redirection session reports ready.
            if (UsbRedirectionManager.getInstance(getActivity()).isSessionReady())
            {
               prefScreen.addPreference(usbRedirectionOptionsPref);
               prefScreen.addPreference(autoConnectUsbOnStartupPref);
               prefScreen.addPreference(autoConnectUsbOnInsertPref);
            }
         }
         else if ("seamlesswindow".equals(prefName))
         {
           prefScreen.addPreference(seamlessWindowPref);
         }
         else if ("sharedeviceidwithopswat".equals(prefName))
         {
            // Repeats the header rule: the device-id switch appears only while OpswatManager
            // reports its app installed.
            if (OpswatManager.getInstance().isOpswatInstalled())
            {
               prefScreen.addPreference(shareDeviceIdPref);
            }
         }
         else if ("geolocation".equals(prefName))
         {
            prefScreen.addPreference(geolocationPref);
         }
      }
   }
}
