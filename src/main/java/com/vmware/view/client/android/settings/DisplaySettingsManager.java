/*
 * Holds the remote-app display settings for the process: a device zoom level, an external display
 * zoom level and a storage redirection flag, loaded from the app's shared preferences. Setters
 * write preferences and fields, broadcastSettings announces the current values, and the receiver
 * installed by register applies announced changes: zoom changes are posted to the handler given
 * through setHandler, storage changes add or remove the shared folders. register must run before
 * applyStorageRedirection, since register is where the folder manager is obtained.
 */
package com.vmware.view.client.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.vmware.view.client.android.util.Utility;

import app.cytanor.FolderRedirectionManager;
import app.cytanor.SharedFolder;

import java.util.List;

public class DisplaySettingsManager {
   private static DisplaySettingsManager instance;

   /**
    * Zoom factor per level; getDeviceZoomFactor indexes this by the stored level, so level 2 gives
    * 1.25 and level 5 gives 2.0.
    */
   public static final float deviceZoomScales[] = {1.0f, 1.1f, 1.25f, 1.50f, 1.75f, 2.0f};
   /**
    * Same for the external display: level 1 gives 1.5 and level 3 gives 3.0.
    */
   public static final float exZoomScales[] = {1.0f, 1.5f, 2.0f, 3.0f};

   private Context context;
   private SharedPreferences prefs;
   private BroadcastReceiver receiver;
   private int deviceZoomLevel;
   private int exZoomLevel;
   private boolean storageRedirEnabled;
   private FolderRedirectionManager storageManager;
   private Handler handler;

   /**
    * Created once with the first Context passed in; later calls ignore their argument.
    */
   public static DisplaySettingsManager getInstance(Context context) {
      if (instance == null) {
         instance = new DisplaySettingsManager(context);
      }

      return instance;
   }

   private DisplaySettingsManager(Context context) {
      this.context = context;
      prefs = Utility.getAppSharedPreferences(context);

      // Defaults when nothing is stored: both zoom levels 0, which is factor 1.0, and storage
      // redirection on.
      deviceZoomLevel = prefs.getInt("DEVICE_DISPLAY_ZOOM_LEVEL", 0);
      exZoomLevel = prefs.getInt("EX_DISPLAY_ZOOM_LEVEL", 0);
      storageRedirEnabled = prefs.getBoolean("STORAGE_REDIR_ENABLED", true);
   }

   /**
    * Adds each folder the manager reports when the flag is on and removes each when it is off, so
    * the result follows whatever the flag was set to just before.
    */
   public void applyStorageRedirection() {
      List<SharedFolder> sharedFolders = storageManager.getFolders();
      if (storageRedirEnabled) {
         for (SharedFolder folder : sharedFolders) {
            storageManager.addFolder(folder);
         }
      } else {
         for (SharedFolder folder : sharedFolders) {
            storageManager.removeFolder(folder);
         }

      }
   }

   public int getDeviceZoomLevel() {
      return deviceZoomLevel;
   }

   public float getDeviceZoomFactor() {
      return deviceZoomScales[deviceZoomLevel];
   }

   public int getExZoomLevel() {
      return exZoomLevel;
   }

   public float getExZoomFactor() {
      return exZoomScales[exZoomLevel];
   }

   public boolean isStorageRedirEnabled() {
      return storageRedirEnabled;
   }

   public void register() {
      // Returns at once if a receiver is already installed, so repeated calls keep a single
      // receiver until unregister.
      if (receiver != null) {
         return;
      }

      receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            if ("ACTION_APP_SETTING_CHANGED".equals(intent.getAction())) {
               int newDeviceZoomLevel = intent.getIntExtra("DEVICE_DISPLAY_ZOOM_LEVEL", 0);
               int newExZoomLevel = intent.getIntExtra("EX_DISPLAY_ZOOM_LEVEL", 0);
               boolean newStorageRedirEnabled = intent.getBooleanExtra("STORAGE_REDIR_ENABLED", true);

               // A broadcast sent by this same instance finds the fields already equal to its
               // extras, since the setters updated them first, so it triggers nothing here.
               if (newDeviceZoomLevel != deviceZoomLevel || newExZoomLevel != exZoomLevel) {
                  deviceZoomLevel = newDeviceZoomLevel;
                  exZoomLevel = newExZoomLevel;

                  if (handler != null) {
                     Message msg = handler.obtainMessage(1016);
                     // Dropping any queued message 1016 before sending the new one with a 200 ms
                     // delay means several changes within that window reach the handler only once.
                     handler.removeMessages(1016);
                     handler.sendMessageDelayed(msg, 200);
                  }
               }

               if (newStorageRedirEnabled != storageRedirEnabled) {
                  storageRedirEnabled = newStorageRedirEnabled;
                  applyStorageRedirection();
               }
            }
         }
      };

      IntentFilter filter = new IntentFilter("ACTION_APP_SETTING_CHANGED");
      // Senders must hold the internal broadcast permission and the receiver is registered as not
      // exported, so other apps cannot deliver this action to it.
      context.registerReceiver(receiver, filter,
                               "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST",
                               null, Context.RECEIVER_NOT_EXPORTED);
      storageManager = FolderRedirectionManager.getInstance(context);

      // Turn off the default storage redirection in the
      // settings preference.
      prefs.edit().putBoolean("com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR",
                              false).apply();
   }

   public void broadcastSettings() {
      Intent intent = new Intent("ACTION_APP_SETTING_CHANGED");
      intent.putExtra("DEVICE_DISPLAY_ZOOM_LEVEL", deviceZoomLevel);
      intent.putExtra("EX_DISPLAY_ZOOM_LEVEL", exZoomLevel);
      intent.putExtra("STORAGE_REDIR_ENABLED", storageRedirEnabled);
      context.sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
   }

   public void setDeviceZoomLevel(int zoomLevel) {
      prefs.edit().putInt("DEVICE_DISPLAY_ZOOM_LEVEL", zoomLevel).apply();
      deviceZoomLevel = zoomLevel;
   }

   public void setExZoomLevel(int zoomLevel) {
      prefs.edit().putInt("EX_DISPLAY_ZOOM_LEVEL", zoomLevel).apply();
      exZoomLevel = zoomLevel;
   }


   public void setHandler (Handler handler) {
      this.handler = handler;
   }

   public void setStorageRedirEnabled(boolean enabled) {
      prefs.edit().putBoolean("STORAGE_REDIR_ENABLED", enabled).apply();
      storageRedirEnabled = enabled;
   }

   public void unregister() {
      // Clearing the field afterwards lets a later register install a fresh receiver.
      if (receiver == null) {
         return;
      }

      context.unregisterReceiver(receiver);
      receiver = null;
   }
}
