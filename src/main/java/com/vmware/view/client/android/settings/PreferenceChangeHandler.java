/*
 * Reacts to the settings screen. Each changed preference is saved into the app's SharedPreferences
 * under its own storage key, and some values also go to the ResolutionSettings singleton, the
 * client library, crash reporting, the camera or a broadcast. After any change the user activity
 * timestamp is refreshed and every registered listener is told. A click on the send-log item shows
 * progress dialog 2 and starts SendLogTask on a new thread. That task posts message 1 or 2 to
 * messageHandler, which closes the dialog and then offers a share chooser for the zipped logs or
 * shows a toast.
 */
package com.vmware.view.client.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.vmware.view.client.android.LogReporter;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.rtav.RtavCamera;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Static, so it is shared by every handler and outlives them; entries remain until
     * removeListener is called.
     */
    private static List<PreferenceChangeListener> listeners = new ArrayList<PreferenceChangeListener>();

    /**
     * Cast to Activity wherever a dialog is shown or an activity is started, so those paths need
     * an Activity here.
     */
    private Context context;

    public PreferenceChangeHandler(Context context) {
        this.context = context;
    }

    /**
     * Dispatches on the preference key. Keys not listed save nothing but still update the
     * timestamp and reach listeners. Returning true lets the preference framework keep newValue.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        
        SharedPreferences prefs = Utility.getAppSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // With no editor nothing is saved and listeners are not called, yet the change is still
        // accepted.
        if (editor == null) {
            return true;
        }
        ResolutionSettings resolutionSetting = ResolutionSettings.getInstance();

        if (key.equals("tool_tips_key")) {
            boolean user_choice = (Boolean)newValue;
            // Values are stored under a key different from the preference's own key.
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_TOOL_TIPS", user_choice).apply();
            resolutionSetting.setToolTips(user_choice);
        } else if (key.equals("keyboard_popup_key")) {
            boolean user_choice = (Boolean) newValue;
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_KEYBOARD_POPUP", user_choice);
            // Turning the popup off also turns dismiss off in the switch, the stored value and
            // ResolutionSettings; turning it on leaves dismiss as it was.
            if (!user_choice) {
                Preference receiver = preference.getPreferenceManager().findPreference("keyboard_dismiss_key");
                if (receiver != null) {
                    ((SwitchPreference) receiver).setChecked(user_choice);
                }
                editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", user_choice);
                resolutionSetting.setKeyboardDismiss(user_choice);
            }
            // One apply commits the popup value and, when it was set, the dismiss value together.
            editor.apply();
            resolutionSetting.setKeyboardPopup(user_choice);
        } else if (key.equals("keyboard_dismiss_key")) {
            boolean user_choice = (Boolean) newValue;
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_KEYBOARD_DISMISS", user_choice).apply();
            resolutionSetting.setKeyboardDismiss(user_choice);
        } else if (key.equals("touch_redirection_key")) {
            boolean user_choice = (Boolean)newValue;
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_TOUCH_REDIRECTION", user_choice).apply();
            resolutionSetting.setTouchRedirection(user_choice);
        } else if (key.equals("option_resolution_key")) {
            // List values arrive as strings, and a non-numeric one throws NumberFormatException
            // out of this listener. The index lines up with the ResolutionSettings list, where 0
            // is the auto-fit entry.
            int selectedResolutionIndex = Integer.parseInt((String) newValue);
            ResolutionListPreference resolutionPref = (ResolutionListPreference) preference;
            resolutionPref.setValue(selectedResolutionIndex);
            String selectedResolution = resolutionPref.getSelectedEntry();
            String resolutionSummary;
            // Only the auto-fit label at index 0 is wrapped in the localized quotation format
            // before it goes into the summary template.
            if (selectedResolutionIndex == 0) {
                selectedResolution = String.format( context.getResources().getString(R.string.localization_quotation), selectedResolution);
            }
            resolutionSummary = summarizeResolution(selectedResolution);
            resolutionPref.setSummaryText(resolutionSummary == null ? resolutionPref.getSelectedEntry() : resolutionSummary);
            editor.putInt("com.vmware.view.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", selectedResolutionIndex).apply();
            // Picking any entry clears keep-aspect; getFavoriteResolution later uses this index
            // into its rebuilt list.
            resolutionSetting.setKeepAspect(false);
            resolutionSetting.setFavoriteIndex(selectedResolutionIndex);
        } else if (key.equals("full_screen_touchpad_key")) {
            boolean user_choice = (Boolean) newValue;
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_FULL_SCREEN_TOUCHPAD", user_choice);
            editor.apply();
            resolutionSetting.setFullScreenTouchpad(user_choice);
        } else if (key.equals("option_enable_h264")) {
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_H264", (Boolean)newValue).apply();
        } else if (key.equals("option_enable_network_state_display")) {
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY", (Boolean)newValue).apply();
        } else if (key.equals("option_allow_data_sharing")) {
            boolean allowDataSharing = (Boolean)newValue;
            editor.putBoolean("option_allow_data_sharing", allowDataSharing).apply();
            // Also pushed to the client library right away.
            Client.setDataSharingAllowed(allowDataSharing);
        } else if (key.equals("option_crash_report")) {
           boolean crashReport = (Boolean)newValue;
           editor.putBoolean("option_crash_report", crashReport).apply();
           // Crash reporting is opted out when the switch is off, so the stored flag and the
           // opt-out are inverses.
           Crittercism.setOptOutStatus(!crashReport);
        } else if (key.equals("option_thinclient_mode")) {
           editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_THINCLIENT_MODE", (Boolean)newValue).apply();
        } else if (key.equals("option_anonymous_login")) {
           editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN", (Boolean)newValue).apply();
        } else if (key.equals("option_sensitivity_key")) {
            // This preference must supply an Integer; a String would throw ClassCastException.
            int sensitivity = (Integer) newValue;
            editor.putInt("com.vmware.view.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY",
                    sensitivity).apply();
            resolutionSetting.setTouchpadSensitivity(sensitivity);
        } else if (key.equals("option_enable_log")) {
            boolean userChoice = (Boolean)newValue;
            // Turning logging on stores nothing here and only shows dialog 1; only turning it off
            // is saved in this branch.
            if (userChoice) {
                ((Activity)context).showDialog(1);
            } else {
                // Saved first, then logging stops, then old logs are trimmed on a separate thread
                // so the file work stays off the UI thread.
                editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG", userChoice).apply();

                // stop logging immediately for disable log
                LogReporter.stopLogging(context);
                // start a new thread to clean up logs after toggle off
                new Thread (new Runnable() {
                    @Override
                    public void run() {
                        LogReporter.trimOldLogs(context);
                    }
                }).start();
            }
        } else if (key.equals("option_share_device_id_with_opswat")) {
            boolean userChoice = (Boolean)newValue;
            // The warning-hide flag is reset on every toggle, whether on or off.
            editor.putBoolean("opswat_warning_hide_key", false).apply();
            // Enabling only shows dialog 5 and leaves the shared-id flag unset here; disabling
            // clears it at once.
            if (userChoice) {
                ((Activity)context).showDialog(5);
            } else {
                editor.putBoolean("opswat_shared_device_id_key", false).apply();
            }
        } else if (key.equals("use_japanese_106_keyboard_layout")) {
            boolean userChoice = (Boolean)newValue;
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", userChoice);
            editor.apply();
            Intent intent = new Intent("com.vmware.view.client.android.CHANGE_KEYBOARD_LAYOUT");
            intent.putExtra("com.vmware.view.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", userChoice);
            // The permission argument limits delivery to receivers that hold that permission.
            context.sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
        } else if (key.equals("auto_storage_redirection_key")) {
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", (Boolean)newValue).apply();
        } else if (key.equals("option_auto_connect_usb_on_startup_key")) {
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_AUTO_CONNECT_USB_ON_STARTUP", (Boolean)newValue).apply();
        } else if (key.equals("option_auto_connect_usb_on_insert_key")) {
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_AUTO_CONNECT_USB_ON_INSERT", (Boolean)newValue).apply();
        } else if (key.equals("option_camera_facing")) {
            String shareCameraFacing = (String)newValue;
            RtavCamera camera = RtavCamera.getInstance();
            // The live camera is switched only while one exists and is acquired; the choice is
            // saved in either case.
            if (camera != null && camera.isCameraAcquired()) {
            	camera.setCameraFacing(shareCameraFacing);
            }
            editor.putString("camera_facing", shareCameraFacing).apply();
        } else if (key.equals("dex_multi_monitor_key")) {
        	boolean userChoice = (Boolean) newValue;
        	// These settings are saved through SharedPreferencesUtil rather than through this
        	// editor.
        	SharedPreferencesUtil.setDexMultiMonitor(context, userChoice);
        } else if (key.equals("option_flex_mode_key")) {
        	boolean userChoice = (Boolean) newValue;
        	SharedPreferencesUtil.setFlexModeEnabled(context, userChoice);
        } else if (key.equals("option_high_quality_mode")) {
        	editor.putBoolean("option_high_quality_mode", (Boolean) newValue).apply();
        } else if (key.equals("option_default_launch_view")) {
            String userChoice = (String) newValue;
            SharedPreferencesUtil.setDefaultLaunchView(context, userChoice);
        } else if (key.equals("dex_auto_launch_key")) {
            boolean userChoice = (Boolean) newValue;
            SharedPreferencesUtil.setDexAutoLaunch(context, userChoice);
        } else if (key.equals("option_seamless_window")) {
            editor.putBoolean("option_seamless_window", (Boolean) newValue).apply();
        } else if (key.equals("option_enable_geolocation")) {
            editor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", (Boolean) newValue).apply();
        }
        // Runs for every key, including keys that matched no branch.
        Util.updateLastUserActivityTimestampInSeconds();

        // Listeners get the raw newValue even from branches that did not store it, such as
        // enabling logs.
        if (listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onSettingChanged(prefs, key, newValue);
            }

        }

        return true;
    }

    public static void addListener(PreferenceChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called on the thread that ran onPreferenceChange, in the order listeners were added, after
     * each change is handled.
     */
    public interface PreferenceChangeListener {
        void onSettingChanged(SharedPreferences sharedPreferences, String key, Object newValue);
    }

    // Handle message of application  
    Handler messageHandler = new Handler() {  
       // Runs on the thread whose Looper was current when this handler object was built, since the
       // no-argument Handler binds to it. Message 1 means logs were compressed and message 2 means
       // none were found. Both first close progress dialog 2, and an IllegalArgumentException from
       // a dialog never shown is ignored.
       @Override  
       public void handleMessage(Message msg) {  
          // Remove Progress Dialog  
         try {
            ((Activity) context).dismissDialog(2);
         } catch(IllegalArgumentException e) {
            // if we have been planning to dismiss a nonexistent dialog, 
            // that is fine
         }
  
          switch (msg.what) {  
          // Lists only the zipped forms, because SendLogTask has already compressed the logs
          // before posting 1.
          case 1:{
             // Remove the old logs 
             LogReporter.trimOldLogs(context);
             // list of log files
             List<File> fileList = LogReporter.listLogFiles(context,
                     "Horizon_View_Client_logs_\\d{14}\\.txt\\.zip|pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}\\.zip|libcdk_\\d{14}\\.txt\\.zip|vmware-blastproxy-\\d*\\.log.A\\.zip|vmware-mks-\\d*\\.log\\.zip|method_trace_\\d{14}\\.trace\\.zip");

             // debug info
             Map<String,String> debugInfo = LogReporter.collectDebugInfo(context);

             StringBuilder sb = new StringBuilder();

             for (Map.Entry<String,String> item: debugInfo.entrySet()) {
                String name =  item.getKey();
                String value = item.getValue();
                sb.append(name);
                // A value that is exactly a newline marks a heading: the name is followed by that
                // newline and one more, with no separator. A normal pair such as OS and 13 gives
                // OS : 13 and a newline.
                if (!value.equals("\n"))
                    sb.append(" : ");
                sb.append(value);
                sb.append("\n");
             }

             // send logs via email
             Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
             // message/rfc822 narrows the chooser toward email apps.
             sendIntent.setType("message/rfc822");
             sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                   context.getString(R.string.log_send_subject));

             String mail_note = context.getString(R.string.log_mail_note);
             // The note goes after a blank line below the debug info.
             String mail_content = sb.append("\n").append(mail_note).toString();

             SharedPreferences pref = Utility.getAppSharedPreferences(context);
             String tmpEmail = pref.getString("send_log_email", "");
             // A recipient is prefilled only when an address was saved.
             if (!TextUtils.isEmpty(tmpEmail)) {
                 sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { tmpEmail });
             }
             sendIntent.putExtra(Intent.EXTRA_TEXT, mail_content);

             // show file chooser
             final String dialogTitle = context
                   .getString(R.string.log_report_choose);
             Intent chooser = LogReporter.createShareChooser(context, sendIntent, dialogTitle, fileList);
             // A null chooser shows dialog 4; otherwise the result comes back with request code 1.
             if (chooser == null) {
                 ((Activity) context).showDialog(4);
             } else {
                 ((Activity) context).startActivityForResult(chooser, 1);
             }

             break;
          }
          // Posted by SendLogTask when neither raw nor zipped logs exist.
          case 2: {
             // Popup log not detected message 
              Toast.makeText(context, R.string.log_not_detected,   
                      Toast.LENGTH_SHORT).show();  
             break;  
          }
          default: {
          }  
          }
       }
    };
    
    /**
     * Runs on the thread started by onPreferenceClick, so scanning and compression stay off the UI
     * thread; it reports back only through messageHandler.
     */
    class SendLogTask implements Runnable {

       @Override
       public void run() {
          // Raw log names; the second list matches the same names with .zip, so logs already
          // compressed still count.
          List<File> fileList = LogReporter.listLogFiles(context,
                  "Horizon_View_Client_logs_\\d{14}\\.txt|pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}|libcdk_\\d{14}\\.txt|vmware-blastproxy-\\d*\\.log.A|vmware-mks-\\d*\\.log|method_trace_\\d{14}\\.trace");

          List<File> zipList = LogReporter.listLogFiles(context,
                  "Horizon_View_Client_logs_\\d{14}\\.txt\\.zip|pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}\\.zip|libcdk_\\d{14}\\.txt\\.zip|vmware-blastproxy-\\d*\\.log.A\\.zip|vmware-mks-\\d*\\.log\\.zip|method_trace_\\d{14}\\.trace\\.zip");

          // A size is never below zero, so this is true only when both lists are empty.
          if (fileList.size() <= 0 && zipList.size() <= 0) {
             // Handle msg. Have not detected log  
             messageHandler.sendEmptyMessage(2);
          } else {
             // stop all the logging
             LogReporter.stopLogging(context);
             // compress all the log files
             LogReporter.compressAndListLogs(context);
             
             // Handle msg. Have generated log file 
             messageHandler.sendEmptyMessage(1);
          }
       }
    }

    /**
     * Only the send-log item is handled. Dialog 2 is shown before the thread starts, so
     * messageHandler has a dialog to close.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals("option_send_log")) {
           // Show dialog to popup Progress Dialog 
           ((Activity)context).showDialog(2);
           new Thread(new SendLogTask()).start();
        }
        return true;
    }
    
    /**
     * The template receives the resolution label, such as the quoted auto-fit name or a size.
     */
    private String summarizeResolution(String resolution) {
       String summaryTemplate = context.getString(R.string.resolution_summary_template);
       return String.format(summaryTemplate, resolution);   
    }
}
