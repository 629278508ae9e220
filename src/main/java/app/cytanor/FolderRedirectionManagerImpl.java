/*
 * Finds readable removable storage and asks the native layer, through text commands such as
 * "ADD,<path>" and "REMOVE,<path>", to start or stop redirecting each folder. The first
 * setEnabled(true) registers the mount and USB receivers, builds the folder list from primary
 * storage and the mounts file, and, when auto-redirect is on, requests an ADD for every folder.
 * addFolder and removeFolder both go through processRedirection, whose busy flag and pendingQueue
 * hold later requests while one command is outstanding. onRedirectionResult finishes an ADD, a
 * REMOVE finishes on its own thread, and both then drain the queue. Broadcasts and preference
 * changes add or drop folders and call notifyListeners, and reset unregisters the receivers and
 * clears the lists.
 */
package app.cytanor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.widget.Toast;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.settings.PreferenceChangeHandler;
import com.vmware.view.client.android.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

class FolderRedirectionManagerImpl extends FolderRedirectionManager {
   /**
    * Any path containing one of these substrings is rejected by isRedirectableStorage, so a mount
    * point with "emulated" anywhere in it is never offered.
    */
   private static final String[] excludedMountTypes = new String[]{"emulated"};
   /**
    * True from the moment a command is sent until it completes; while true, processRedirection
    * queues requests instead of sending them. Read and written under this object's monitor.
    */
   private boolean busy = false;
   private Context context = null;
   private List<SharedFolder> folders;
   private String mountsFile = "/proc/mounts";
   private BroadcastReceiver mountReceiver;
   /**
    * Folders waiting while busy; each entry carries its requested action in its own action field
    * and appears at most once.
    */
   private ConcurrentLinkedQueue<SharedFolder> pendingQueue;
   /**
    * The folder whose ADD awaits onRedirectionResult, which writes the outcome into its redirected
    * flag.
    */
   private SharedFolder pending;
   private SharedPreferences prefs = null;
   /**
    * When the auto-redirection setting changes to true, requests an ADD for each folder not yet
    * redirected; when it changes to false, requests a REMOVE for each redirected one. The value
    * must be a non-null Boolean, or the cast and unboxing throw.
    */
   private PreferenceChangeHandler.PreferenceChangeListener prefListener = new PreferenceChangeHandler.PreferenceChangeListener() {
      @Override
      public void onSettingChanged(SharedPreferences preferences, String key, Object value) {
         if (key.equals("auto_storage_redirection_key")) {
            boolean enabled = (Boolean) value;

            for (SharedFolder folder : FolderRedirectionManagerImpl.this.folders) {
               if (enabled) {
                  if (!folder.redirected) {
                     FolderRedirectionManagerImpl.this.addFolder(folder);
                  }
               } else if (folder.redirected) {
                  FolderRedirectionManagerImpl.this.removeFolder(folder);
               }
            }

         }
      }
   };
   /**
    * On USB detach, re-reads the mounts file for the redirectable paths still mounted and drops
    * the first folder that is neither primary storage nor among them. Example: folders P
    * (primary), /mnt/a and /mnt/b with only /mnt/b still listed, so /mnt/a gets a REMOVE and
    * leaves the list. That REMOVE goes straight to the native layer whatever the redirected flag,
    * outside processRedirection's busy handling.
    */
   BroadcastReceiver usbReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(intent.getAction())) {
            UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
            List<String> mountedPaths = new ArrayList<>();
            BufferedReader reader = null;
            try {
               reader = new BufferedReader(new FileReader(FolderRedirectionManagerImpl.this.mountsFile));
               String line;
               while ((line = reader.readLine()) != null) {
                  String[] fields = line.split(" ");
                  if (fields.length > 2) {
                     String type = fields[2];
                     String mountPoint = fields[1];
                     if (("vfat".equals(type) || "sdcardfs".equals(type) || "sdfat".equals(type))
                           && isRedirectableStorage(mountPoint)) {
                        mountedPaths.add(mountPoint);
                     }
                  }
               }
            } catch (Exception e) {
               // A failed read keeps only the paths read so far; if nothing was read, the first
               // non-primary folder counts as unplugged.
               Logger.debug("FolderRedirectionManager", "got exception " + e + "for refresh storage list");
            } finally {
               if (reader != null) {
                  try {
                     reader.close();
                  } catch (IOException e) {
                     Logger.debug("FolderRedirectionManager", "got exception " + e + " for close reader");
                  }
               }
            }

            // the first folder that is neither primary storage nor still mounted was unplugged
            for (SharedFolder folder : FolderRedirectionManagerImpl.this.folders) {
               if (!folder.path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                     && !mountedPaths.contains(folder.path)) {
                  Logger.debug("FolderRedirectionManager", "item path " + folder.path + " was un-plug");
                  Native.getInstance().nativeSendRdpdrCmd("REMOVE," + folder.path);
                  // Removing inside the for-each works because the copy-on-write iterator walks a
                  // snapshot; the return limits each broadcast to one folder.
                  FolderRedirectionManagerImpl.this.folders.remove(folder);
                  FolderRedirectionManagerImpl.this.notifyListeners();
                  return;
               }
            }
         }
      }
   };
   private boolean started;

   public FolderRedirectionManagerImpl(Context context) {
      // The preference listener is live from construction, before setEnabled, and only reset
      // removes it.
      PreferenceChangeHandler.addListener(this.prefListener);
      this.context = context;
      this.prefs = Utility.getAppSharedPreferences(context);
      this.started = false;
      this.folders = new CopyOnWriteArrayList<>();
      this.pendingQueue = new ConcurrentLinkedQueue<>();
   }

   /**
    * Adds primary external storage as an autoRedirect folder when it is a readable directory, then
    * every vfat, sdcardfs or sdfat mount that isRedirectableStorage accepts; containsFolder stops
    * repeated calls from adding a path twice.
    */
   private void initStorageList() {
      File externalStorage = Environment.getExternalStorageDirectory();
      if (externalStorage != null && externalStorage.exists() && externalStorage.isDirectory() && externalStorage.canRead()) {
         String absolutePath = externalStorage.getAbsolutePath();
         if (!this.containsFolder(absolutePath)) {
            this.folders.add(new SharedFolder(absolutePath, true));
         }
      }

      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new FileReader(this.mountsFile));
         String line;
         while ((line = reader.readLine()) != null) {
            // mount lines: device, mount point, file system type, ...
            String[] fields = line.split(" ");
            // For the line "dev /mnt/usb1 vfat rw 0 0", fields[1] is /mnt/usb1 and fields[2] is
            // vfat; lines with fewer than three fields are skipped.
            if (fields.length > 2) {
               String type = fields[2];
               if ("vfat".equals(type) || "sdcardfs".equals(type) || "sdfat".equals(type)) {
                  String mountPoint = fields[1];
                  if (isRedirectableStorage(mountPoint) && !this.containsFolder(mountPoint)) {
                     Logger.debug("FolderRedirectionManager", "path " + mountPoint + " is added");
                     this.folders.add(new SharedFolder(mountPoint));
                  }
               }
            }
         }
      } catch (Exception e) {
         Logger.debug("FolderRedirectionManager", "got exception " + e + "for init storage list");
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
               Logger.debug("FolderRedirectionManager", "got exception " + e + " for close reader");
            }
         }
      }
   }

   /**
    * Linear scan with exact string equality, so /mnt/usb and /mnt/usb/ differ; an empty list gives
    * false.
    */
   private boolean containsFolder(String path) {
      Iterator<SharedFolder> iterator = this.folders.iterator();

      SharedFolder folder;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         folder = iterator.next();
      } while(!folder.path.equals(path));

      return true;
   }

   /**
    * True only for an existing readable directory whose path has no excluded substring and is not
    * the primary storage path; when the primary directory is null, that last test is skipped.
    */
   public static boolean isRedirectableStorage(String path) {
      File file = new File(path);
      if (file.exists() && file.isDirectory() && file.canRead()) {
         String[] excluded = excludedMountTypes;
         int count = excluded.length;

         int index;
         for(index = 0; index < count; ++index) {
            if (path.contains(excluded[index])) {
               return false;
            }
         }

         file = Environment.getExternalStorageDirectory();
         if (file == null || !path.equals(file.getAbsolutePath())) {
            return true;
         }
      }

      return false;
   }

   private void registerReceivers() {
      BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getData().getPath();
            Logger.debug("FolderRedirectionManager", "Action: " + action + " Storage: " + path);
            // MEDIA_MOUNTED for a known path does nothing; for a new path the folder is added, an
            // ADD is requested when auto-redirect is on, and listeners are told. Every other
            // action drops the first folder with that path.
            if ("android.intent.action.MEDIA_MOUNTED".equals(action) && FolderRedirectionManagerImpl.this.containsFolder(path)) {
               return;
            }
            if ("android.intent.action.MEDIA_MOUNTED".equals(action) && !FolderRedirectionManagerImpl.this.containsFolder(path)) {
               SharedFolder folder = new SharedFolder(path);
               FolderRedirectionManagerImpl.this.folders.add(folder);
               if (FolderRedirectionManagerImpl.this.prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true)) {
                  FolderRedirectionManagerImpl.this.addFolder(folder);
               }

               FolderRedirectionManagerImpl.this.notifyListeners();
            } else {
               for (SharedFolder folder : FolderRedirectionManagerImpl.this.folders) {
                  if (path.equals(folder.path)) {
                     if (folder.redirected) {
                        // Only a redirected folder gets this REMOVE, sent directly rather than
                        // through processRedirection.
                        Native.getInstance().nativeSendRdpdrCmd("REMOVE," + folder.path);
                     }

                     FolderRedirectionManagerImpl.this.folders.remove(folder);
                     FolderRedirectionManagerImpl.this.notifyListeners();
                     return;
                  }
               }
            }
         }
      };
      this.mountReceiver = receiver;
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
      filter.addAction("android.intent.action.MEDIA_EJECT");
      filter.addAction("android.intent.action.MEDIA_MOUNTED");
      filter.addAction("android.intent.action.MEDIA_REMOVED");
      filter.addAction("android.intent.action.MEDIA_UNMOUNTABLE");
      filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
      filter.addDataScheme("file");
      this.context.registerReceiver(receiver, filter, 2);
      IntentFilter usbFilter = new IntentFilter();
      usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
      usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
      this.context.registerReceiver(this.usbReceiver, usbFilter, 2);
   }

   // Sends one add/remove command at a time; requests arriving while busy are queued.
   private synchronized void processRedirection(SharedFolder folder, SharedFolder.PendingAction action) {
      // While busy, any earlier queue entry for the folder is taken out and the folder re-added at
      // the tail with the new action, so the last request wins: removeFolder(B) then addFolder(B)
      // during an ADD leaves one entry, B with ADD. contains and remove compare by identity, as
      // SharedFolder does not override equals.
      if (this.busy) {
         if (this.pendingQueue.contains(folder)) {
            this.pendingQueue.remove(folder);
         }

         // A null folder is a drain request; while busy it is dropped, and the queue drains when
         // the outstanding command completes.
         if (folder != null) {
            folder.action = action;
            this.pendingQueue.add(folder);
         }

         return;
      }

      // With redirection disabled in ResolutionSettings, the request is neither sent nor queued.
      if (ResolutionSettings.getInstance().isFolderRedirectionEnabled()) {
         // Null means take the next queued folder and replay the action stored on it; an empty
         // queue ends the drain.
         if (folder == null) {
            if (this.pendingQueue.isEmpty()) {
               this.busy = false;
               return;
            }

            folder = this.pendingQueue.poll();
            action = folder.action;
         }

         boolean redirected = folder.redirected;
         if (!redirected && action == SharedFolder.PendingAction.ADD) {
            this.busy = true;
            this.pending = folder;
            Logger.debug("FolderRedirectionManager", "sending add command for path " + folder.path);
            // autoRedirect folders send "ADD,<path>|<name>" with the primary storage name; others
            // send e.g. "ADD,/mnt/usb1".
            if (folder.autoRedirect) {
               String storageName = Utility.getPrimaryStorageName();
               Native.getInstance().nativeSendRdpdrCmd("ADD," + folder.path + "|" + storageName);
            } else {
               Native.getInstance().nativeSendRdpdrCmd("ADD," + folder.path);
            }
         } else if (redirected && action == SharedFolder.PendingAction.REMOVE) {
            this.busy = true;
            final SharedFolder target = folder;
            // The REMOVE runs on a new thread, so this method returns without waiting for the
            // native call; the thread takes the monitor to clear busy because it runs outside this
            // synchronized method, then notifies and drains.
            new Thread() {
               @Override
               public void run() {
                  Logger.debug("FolderRedirectionManager", "sending remove command for path " + target.path);
                  Native.getInstance().nativeSendRdpdrCmd("REMOVE," + target.path);
                  target.redirected = false;
                  synchronized (FolderRedirectionManagerImpl.this) {
                     FolderRedirectionManagerImpl.this.busy = false;
                  }

                  FolderRedirectionManagerImpl.this.notifyListeners();
                  FolderRedirectionManagerImpl.this.processRedirection(null, null);
               }
            }.start();
         } else {
            // Folder already in the requested state, or action DONE: nothing is sent, and the next
            // queued entry is tried by recursion, one level per skipped entry.
            this.busy = false;
            this.processRedirection(null, null);
         }
      }
   }

   @Override
   public void addFolder(SharedFolder folder) {
      Logger.debug("FolderRedirectionManager", "add SharedFolder for " + folder.path);
      this.processRedirection(folder, SharedFolder.PendingAction.ADD);
   }

   @Override
   public List<SharedFolder> getFolders() {
      return this.folders;
   }

   @Override
   public boolean isAutoRedirectEnabled() {
      return this.prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true);
   }

   /**
    * Completes the outstanding ADD: shows a failure toast only when the stored context is an
    * Activity, records the result on pending, clears busy, drains the queue, then notifies. A
    * failed folder stays unredirected, so a later ADD retries it. pending must have been set by an
    * earlier ADD, or reading it throws NullPointerException.
    */
   @Override
   public synchronized void onRedirectionResult(boolean success) {
      Logger.debug("FolderRedirectionManager", "Folder redirection status " + (success ? "Success" : "Fail"));
      if (!success) {
         Context current = this.context;
         if (current instanceof Activity) {
            ((Activity) current).runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  Toast.makeText(FolderRedirectionManagerImpl.this.context,
                        FolderRedirectionManagerImpl.this.context.getString(R.string.sdredir_error_fail_to_redirect_folder),
                        Toast.LENGTH_SHORT).show();
               }
            });
         }
      }

      this.pending.redirected = success;
      this.busy = false;
      this.processRedirection(null, null);
      this.notifyListeners();
   }

   @Override
   public void removeFolder(SharedFolder folder) {
      Logger.debug("FolderRedirectionManager", "remove SharedFolder for " + folder.path);
      this.processRedirection(folder, SharedFolder.PendingAction.REMOVE);
   }

   /**
    * Unregisters both receivers, logging and ignoring the error thrown when one was never
    * registered, clears folders and queue, then lets the base class drop the singleton and
    * listeners so the next getInstance builds a fresh instance.
    */
   @Override
   public synchronized void reset() {
      PreferenceChangeHandler.removeListener(this.prefListener);
      BroadcastReceiver receiver = this.mountReceiver;
      if (receiver != null) {
         try {
            this.context.unregisterReceiver(receiver);
         } catch (Exception e) {
            Logger.debug("FolderRedirectionManager", "get exception " + e + " for unregister Receiver");
         }

         this.mountReceiver = null;
      }

      BroadcastReceiver usb = this.usbReceiver;
      if (usb != null) {
         try {
            this.context.unregisterReceiver(usb);
         } catch (Exception e) {
            Logger.debug("FolderRedirectionManager", "get exception " + e + " for unregister Receiver");
         }

         this.usbReceiver = null;
      }

      this.folders.clear();
      this.pendingQueue.clear();
      super.reset();
   }

   /**
    * Always stores the flag in ResolutionSettings; only the first call with true starts discovery.
    * false unregisters nothing and leaves redirected folders as they are; it only makes
    * processRedirection drop new requests. The ADD loop runs on a background thread: the first ADD
    * is sent and the rest queue behind busy until each onRedirectionResult.
    */
   @Override
   public synchronized void setEnabled(boolean enabled) {
      ResolutionSettings.getInstance().setFolderRedirectionEnabled(enabled);
      if (enabled && !this.started) {
         this.started = true;
         this.registerReceivers();
         boolean autoRedirect = this.prefs.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true);
         this.initStorageList();
         if (autoRedirect) {
            new Thread() {
               @Override
               public void run() {
                  for (SharedFolder folder : FolderRedirectionManagerImpl.this.folders) {
                     FolderRedirectionManagerImpl.this.addFolder(folder);
                  }
               }
            }.start();
         }
      }
   }
}
