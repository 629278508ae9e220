/*
 * Runs one remote session inside an Android service. onCreate loads native code and sets up
 * display tracking, broadcast handling and a user-activity timer. onStartCommand then reads the
 * connection parameters from the launching intent, hands them to the native layer and connects on
 * a worker thread. Native callbacks, display settings and clipboard results report back through
 * messageHandler, whose message codes drive connection teardown, display topology updates,
 * keyboard layout, camera capture and desktop audio. updateDisplayTopology computes display
 * geometry into the shared DisplayLayout singleton, and a status of 0 stops the service, whose
 * onDestroy broadcasts the close and exits the process.
 */
package com.vmware.view.client.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;

import app.audio.DesktopAudioRecorder;
import app.clipboard.CopyPasteHelper;
import app.print.PrintHelper;
import com.vmware.view.client.android.cdk.Util;
import ralvatro.ConnectStatusMessages;
import ralvatro.FileRequest;
import com.vmware.view.client.android.derivedcredentials.SmartcardManager;
import device.DisplayTopologyProvider;
import com.vmware.view.client.android.keyboard.KeyboardManager;
import com.vmware.view.client.android.mks.MainLoop;
import com.vmware.view.client.android.print.PrintManager;
import com.vmware.view.client.android.rtav.RtavCamera;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.settings.DisplaySettingsManager;
import com.vmware.view.client.android.settings.PcoipSettingsWriter;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.unity.UnityManager;
import com.vmware.view.client.android.unity.UnityManagerImpl;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;
import com.vmware.view.client.android.watermark.WatermarkManager;

/**
 * Subclasses supply initComponents, which onCreate runs before any other setup; aliveAckAction is
 * the action used to answer session-alive requests.
 */
public abstract class SessionService extends Service {
   protected static String TAG = "SessionService";
   protected static String SERVICE_CLASS_NAME = ".vmware.view.client.android.SessionService";
   protected String aliveAckAction;
   protected abstract void initComponents();

   /**
    * Set true by the connect thread started in onStartCommand and false again on a status of 0;
    * while true, onStartCommand refuses to start another session.
    */
   private boolean sessionActive = false;
   private boolean isBlastProtocol = false;
   private SharedPreferences preferences;
   /**
    * Re-armed every time it fires, so it keeps polling user activity for the life of the service.
    */
   private DelayedAlarm alarmTimer;

   private String launchItemId;
   private String errorMessage;
   private UnityManager unityManager;
   private DisplayTopologyProvider displayLocator;
   private DisplayManager displayManager;
   private RtavCamera rtavManager;
   private DesktopAudioRecorder blastSession;

   /**
    * Snapshot of the rectangles last handed to the native side (or the first rect at connect
    * time); isDisplayTopologyChanged compares the live layout against it, so unchanged layouts are
    * not pushed again.
    */
   private Rect[] displayRects;

   private DisplaySettingsManager settingsManager;
   /**
    * Both helpers are static and are assigned in onCreate, so they are null until the service has
    * been created.
    */
   public static CopyPasteHelper connectionManager;
   public static PrintHelper dataManager;
   /**
    * Makes disconnect broadcasts one-shot: after the first native disconnect call, later
    * disconnect actions are ignored.
    */
   private boolean disconnectRequested = false;

   /**
    * Receives codes from native callbacks, the display settings manager, the clipboard helper and
    * the display listener; every branch runs on this handler's thread, which also serialises
    * changes to displayRects and blastSession.
    */
   private Handler messageHandler = new Handler() {
      public void handleMessage(Message msg){
         DisplayLayout layout = DisplayLayout.getInstance();
         Logger.debug(TAG, "handleMessage receive message " + msg.what);
         switch (msg.what) {
            case 1001: {
               // connection status changed
               int status = msg.arg1;
               int code = msg.arg2;
               // Status 1 means connected; only status 0 tears the session down, and other values
               // just update listening state.
               handleConnectionStatus(status, code);
               break;
            } case 1004: {
               // Pushes the current layout without recomputing it, whereas code 1016 recomputes
               // the geometry first.
               if (isDisplayTopologyChanged()) {
                  Native.getInstance().nativeSetDisplayTopology(layout.displayRects);
                  // The array clone keeps the snapshot separate from later reassignments of
                  // layout.displayRects.
                  displayRects = layout.displayRects.clone();
               }
               break;
            } case 1016: {
               // delayed display update scheduled by scheduleDisplayUpdate()
               updateDisplayTopology();

               if (isDisplayTopologyChanged()) {
                  Native.getInstance().nativeSetDisplayTopology(layout.displayRects);
                  // Windows are repositioned only when the recomputed rects actually differ, so
                  // repeated display events with no geometry change cause no window moves.
                  unityManager.updateWindowsPosition();
                  displayRects = layout.displayRects.clone();
               }
               break;
            } case 1037: {
               // Network statistics are forwarded only while the window manager reports focus;
               // otherwise the FileRequest in msg.obj is dropped.
               if (unityManager.hasFocus()) {
                  FileRequest request = (FileRequest) msg.obj;
                  Utility.getInstance().onNetworkStatsUpdate(SessionService.this,
                     request);
               }
               break;
            } case 1034: {
               KeyboardManager.sendCtrlV();
               break;
            } case 1009: {
               // keyboard layout changed; 92 is the Japanese layout
               int keyboardLayoutId = msg.arg1;
               Logger.debug(TAG, "Set keyboardLayout id to (" + keyboardLayoutId + ")");
               // Any other id, including unknown ones, clears the Japanese flag, so the flag
               // always follows the most recent layout message.
               if (92 == keyboardLayoutId) {
                  ResolutionSettings.getInstance().setJapaneseLayout(true);
               } else {
                  ResolutionSettings.getInstance().setJapaneseLayout(false);
               }
               unityManager.setKeyboardLayoutId(keyboardLayoutId);
               break;
            }
            case 1023: {
               // start camera capturing
               int mode = msg.getData().getInt("RtavFrameRate");
               String format = msg.getData().getString("RtavPixelFormat");
               // Devices without a camera never create rtavManager in onCreate, so capture
               // requests are ignored on them.
               if (rtavManager == null) {
                  break;
               }
               // arg1 and arg2 carry two capture values passed through unchanged, while the frame
               // rate and pixel format travel in the message bundle.
               rtavManager.startCapturing(msg.arg1, msg.arg2, mode, format);
               }
               break;
            case 1024:
               // stop camera capturing
               if (rtavManager == null) {
                  break;
               }
               rtavManager.stopCapturing();
               break;
            case 1025:
               // start desktop audio
               if (blastSession != null) {
                  // Stopping the previous recorder first keeps at most one desktop audio recorder
                  // running when start messages repeat.
                  blastSession.stopDesktopAudio();
               }
               // arg1 and arg2 are passed straight to the recorder factory.
               blastSession = DesktopAudioRecorder.create(SessionService.this, msg.arg1, msg.arg2);
               blastSession.startDesktopAudio();
               break;
            case 1026:
               // stop desktop audio
               if (blastSession != null) {
                  // The recorder reference is kept after stopping, so a later start or onDestroy
                  // may call stopDesktopAudio on it again.
                  blastSession.stopDesktopAudio();
               }
               break;
            default:
         }
      }
   };

   /**
    * Synchronized so that concurrent status reports cannot interleave the teardown; a status of 0
    * ends with stopSelf, which leads to onDestroy and its close broadcast.
    */
   private synchronized void handleConnectionStatus(final int status, int code) {
      boolean isConnected = (status == 1);

      // The clipboard helper listens only while connected, so a status of 0 turns it off before
      // teardown.
      connectionManager.setListening(isConnected);

      // The shared-folder and window-manager native notifications run on a separate thread so this
      // method does not wait on them.
      new Thread(){
         public void run(){
            Native.getInstance().nativeSharedFolderMgrConnected(isConnected);
            Native.getInstance().nativeUnityConnected(isConnected);
         }
      }.start();

      Logger.debug(TAG, "handleConnectionStatus " + status + " " + code);

      // Non-zero statuses stop here, so only status 0 clears sessionActive and stops the service.
      if (status != 0) return;
      sessionActive = false;

      // Codes 0, 11 and 23 end the session with no error text; any other code gets a localized
      // message that onDestroy attaches to the close broadcast.
      if (code != 0 &&
            code != 11 &&
            code != 23) {
         errorMessage = getString(ConnectStatusMessages.getMessageResId(code));
      }

      unityManager.closeAllWindows();

      Logger.debug(TAG, "stop Service");
      stopSelf();
   }

   /**
    * Routes native notifications to messageHandler in app mode with no screen view, and resets the
    * keyboard layout so the next 1009 message sets it afresh.
    */
   private void initNativeCallbacks() {
      NativeCallback.setScreenView(null);
      NativeCallback.setNotificationHandler(messageHandler);
      NativeCallback.resetKeyboardLayout();
      NativeCallback.isAppMode = true;
   }

   /**
    * Returns true when there is no snapshot yet, when the number of displays differs, or when any
    * rect at the same index differs by Rect.equals; for example, a snapshot of one rect against a
    * layout of two rects returns true.
    */
   private boolean isDisplayTopologyChanged() {
      if (displayRects == null) return true;
      DisplayLayout layout = DisplayLayout.getInstance();
      if (displayRects.length != layout.displayRects.length) return true;
      for (int i = 0; i < layout.displayRects.length; i++) {
         if (!displayRects[i].equals(layout.displayRects[i])) return true;
      }
      return false;
   }

   /**
    * Debounces display events: any pending 1016 message is removed before a new one is queued 200
    * ms ahead, so a burst of add, change and remove callbacks within that window triggers a single
    * recompute.
    */
   private void scheduleDisplayUpdate() {
      boolean isSecondaryDisplayEnabled = preferences.getBoolean("ENABLE_SECONDARY_DISPLAY", true);

      // With secondary displays disabled in preferences, display events never trigger a recompute.
      if (!isSecondaryDisplayEnabled) return;

      Message msg = messageHandler.obtainMessage(1016);
      messageHandler.removeMessages(1016);
      messageHandler.sendMessageDelayed(msg, 200);

   }

   /**
    * Rebuilds every DisplayLayout array from the current displays: index 0 is always displays[0],
    * and later indices hold the non-private secondary displays in order. Each entry gets a scaled
    * rect centred in its display (displayRects), the full real-pixel rect at the origin
    * (sortedRects) and the ratio between real height and scaled height (pointerScale).
    */
   private void updateDisplayTopology() {
      final int resolutionCap = 3840;
      DisplayMetrics metrics = new DisplayMetrics();
      Display[] displays = displayManager.getDisplays();
      Display mainDisplay = displays[0];

      mainDisplay.getRealMetrics(metrics);
      int height = metrics.heightPixels;
      int width = metrics.widthPixels;

      DisplayLayout layout = DisplayLayout.getInstance();
      int displaysToUpdate = 0;
      // Counting first sizes the arrays to the number of non-private displays, so private displays
      // get no slot at all.
      for (int i = 0; i < displays.length; i++) {
         if ((displays[i].getFlags() & Display.FLAG_PRIVATE) == Display.FLAG_PRIVATE) {
            continue;
         }
         displaysToUpdate++;
      }

      layout.displayRects = new Rect[displaysToUpdate];
      layout.sortedRects = new Rect[displaysToUpdate];
      layout.pointerScale = new float[displaysToUpdate];

      layout.gridIndices = new int[displaysToUpdate];
      layout.gridIndices[0] = mainDisplay.getDisplayId();
      // When the main display id is 0 and the display listener has recorded a gridCount, that
      // value stands in as the first grid index.
      if (layout.gridIndices[0] == 0 && layout.gridCount != 0) {
         layout.gridIndices[0] = layout.gridCount;
      }

      layout.sortedRects[0] = new Rect(0, 0, width, height);

      layout.displays.clear();

      float deviceScale = settingsManager.getDeviceZoomFactor();
      float exZoomFactor = settingsManager.getExZoomFactor();

      layout.extendedDisplays.clear();

      // Halves both sides until the longer one fits within 3840; for example, 5120x2880 becomes
      // 2560x1440 after one pass, while 3840x2160 is left unchanged.
      while (Math.max(height, width) > resolutionCap) {
          height = height >> 1;
          width = width >> 1;
      }
      // The device zoom factor divides the capped size; with 2560x1440 and a factor of 2.0, the
      // division yields 1280x720 before clearLowBit.
      int h = Utility.clearLowBit((int) (height / deviceScale));
      int w = Utility.clearLowBit((int) (width / deviceScale));
      // Maps session pixels back to real pixels: with 2880 real rows and h of 720 the scale is
      // 4.0, and the tray-icon handler divides incoming coordinates by it.
      layout.pointerScale[0] = (float)metrics.heightPixels / h;

      DisplayLayout.DisplayInfo e = new DisplayLayout.DisplayInfo();
      // Centres the scaled rect within the real display; for example, (5120 - 1280) / 2 gives an x
      // of 1920 before clearLowBit.
      int x = Utility.clearLowBit((metrics.widthPixels - w) / 2);
      int y = Utility.clearLowBit((metrics.heightPixels - h) / 2);
      e.rect = new Rect(x, y, x + w, y + h);
      layout.displayRects[0] = e.rect;
      layout.displays.add(e);

      // displayIndex advances only for displays that were counted above, so it stays aligned with
      // the arrays sized by displaysToUpdate.
      int displayIndex = 1;
      for (int i = 1; i < displays.length; i++) {
         if ((displays[i].getFlags() & Display.FLAG_PRIVATE) == Display.FLAG_PRIVATE) {
            continue;
         }
         Display d = displays[i];

         DisplayLayout.ExtendedDisplay ed = new DisplayLayout.ExtendedDisplay();
         int displayId = d.getDisplayId();
         Point defaultPosition = new Point();
         // displayLocator fills defaultPosition with the display's position in the topology, and
         // that position becomes the base for the centred rect below.
         displayLocator.getDisplayTopology(displayId, defaultPosition);

         DisplayMetrics displayMetrics = new DisplayMetrics();
         d.getRealMetrics(displayMetrics);

         height = displayMetrics.heightPixels;
         width = displayMetrics.widthPixels;
         while (Math.max(height, width) > resolutionCap) {
             height = height >> 1;
             width = width >> 1;
         }

         // Secondary displays use the external zoom factor instead of the device zoom factor,
         // after the same 3840 cap.
         h = Utility.clearLowBit((int) (height / exZoomFactor));
         w = Utility.clearLowBit((int) (width / exZoomFactor));
         layout.pointerScale[displayIndex] = (float)displayMetrics.heightPixels / h;

         e = new DisplayLayout.DisplayInfo();
         // topLeft is the same object as defaultPosition, so the centring shifts below also change
         // the offset stored in ed.offset.
         Point topLeft = defaultPosition;
         topLeft.x += (displayMetrics.widthPixels - w) / 2;
         topLeft.y += (displayMetrics.heightPixels - h) / 2;

         topLeft.x = Utility.clearLowBit(topLeft.x);
         topLeft.y = Utility.clearLowBit(topLeft.y);

         e.rect = new Rect(topLeft.x, topLeft.y, topLeft.x + w, topLeft.y + h);
         layout.displayRects[displayIndex] = e.rect;
         layout.sortedRects[displayIndex] = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

         ed.display = e;
         // Each extended display starts unplaced, and layout.arrangeDisplays then works from these
         // entries and offsets.
         ed.placed = false;
         ed.offset = defaultPosition;

         layout.displays.add(e);
         layout.extendedDisplays.put(displayId, ed);
         layout.gridIndices[displayIndex] = displayId;

         displayIndex++;
      }

      // Arranging happens only after all rects and extended entries exist, and the window manager
      // is told about the new resolution only at the very end.
      layout.arrangeDisplays();

      for (int index = 0; index < layout.displays.size(); index++) {
         Logger.debug(TAG, "mDisplay Rect " + index + " " + layout.displays.get(index).rect);
      }

      for (int i = 0; i < layout.displayRects.length; i++) {
         Logger.debug(TAG, "displays rect " + i + " " + layout.displayRects[i] + " id " + layout.gridIndices[i]);
      }

      unityManager.onResolutionChanged();
   }

   /**
    * Installed only while a timeout warning is shown, so the first input event sends the dismiss
    * broadcast, which then removes this listener again.
    */
   private Util.OnInputEventListener inputEventListener = new Util.OnInputEventListener() {

      @Override
      public void onInputEvent() {
         Intent intent = new Intent("ACTION_DISMISS_TIMEOUT_WARNING");
         sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      }

   };

   /**
    * Registered in onCreate with the internal broadcast permission and as not exported; it handles
    * timeout warnings, disconnect requests, liveness checks, tray icon events and the selector
    * being shown.
    */
   private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("ACTION_SHOW_TIMEOUT_WARNING".equals(action)) {
            Util.setInputEventListener(inputEventListener);
         } else if ("ACTION_DISMISS_TIMEOUT_WARNING".equals(action)) {
            Util.setInputEventListener(null);
         } else if ("ACTION_DISCONNECT_ALL_SESSION".equals(action) ||
            ("ACTION_DISCONNECT_SESSION".equals(action) &&
               launchItemId.equals(intent.getStringExtra("LAUNCH_ITEM_ID"))) ||
            "ACTION_DISCONNECT_APP_SESSIONS".equals(action)) {
            if (disconnectRequested) return;
            // The disconnect call depends on the protocol chosen in onStartCommand; the session
            // then ends through the connection status path, not here.
            if (isBlastProtocol)
               Native.getInstance().nativeUserInitDisconnect();
            else
               Native.getInstance().nativeVdpPluginHostDisconnect();
            disconnectRequested = true;
            return;
         } else if ("ACTION_SESSION_ALIVE_REQUEST".equals(action)) {
            // Echoes the request's timestamp, or -1 when it is absent, so the sender can match the
            // reply to its request.
            long timestamp = intent.getLongExtra("EXTRA_TIMESTAMP", -1);
            Intent ackIntent = new Intent(aliveAckAction);
            ackIntent.putExtra("EXTRA_TIMESTAMP", timestamp);
            sendBroadcast(ackIntent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
         } else if ("ACTION_TRAY_ICON_EVENT".equals(action)) {
            String sessionId = intent.getStringExtra("EXTRA_SESSION_ID");
            if (launchItemId.equals(sessionId)) {
               String uiaName = intent.getStringExtra("EXTRA_TRAY_ICON_ID");
               int eventType = intent.getIntExtra("EXTRA_TRAY_ICON_EVENT", -1);
               int x = intent.getIntExtra("EXTRA_TRAY_ICON_X", -1);
               int y = intent.getIntExtra("EXTRA_TRAY_ICON_Y", -1);
               // Tray coordinates arrive in real pixels and are divided by the main display's
               // pointer scale; for example, x of 800 with a scale of 2.0 becomes 400.
               float scale = DisplayLayout.getInstance().pointerScale[0];
               x = (int) (x / scale);
               y = (int) (y / scale);
               unityManager.sendTrayIconEvent(uiaName, eventType, x, y);
               // A tray click counts as user activity, so the activity timer will report it on its
               // next tick.
               Util.updateLastUserActivityTimestampInSeconds();
            }
         } else if ("com.vmware.view.client.android.launchItemsPrompt.selectorShown".equals(action)) {
            unityManager.makeWindowsActive();
         }
      }
   };

   @Override
   public IBinder onBind(Intent intent) {
      // Binding is not supported; the session is driven only through start intents and broadcasts.
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      Utility.detectChromeOs(this);
      // initComponents runs before the native libraries load and before any other setup.
      initComponents();
      NativeCallback.setContext(this);

      // A failed library load is only logged, and setup continues.
      if (!MainLoop.loadLibrary()) {
         Logger.error(TAG, "Failed to load native libraries.");
      }

      Native.initialize();
      Native.getInstance().nativeInitVthread();
      // Thread.start throws IllegalThreadStateException when the shared loop was already started,
      // for example by an earlier service instance in the same process.
      try {
         MainLoop.getSharedMainLoop().start();
      } catch (IllegalThreadStateException e) {
         // MainLoop has already been started
      }

      settingsManager = DisplaySettingsManager.getInstance(this);
      settingsManager.setHandler(messageHandler);
      settingsManager.register();

      displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
      // Passing messageHandler delivers display callbacks on the handler's thread, where they only
      // adjust gridCount and queue a debounced recompute.
      displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
         @Override
         public void onDisplayAdded(int displayId) {
            Logger.debug(TAG, "onDisplayAdded " + displayId);
            DisplayLayout layout = DisplayLayout.getInstance();
            // Adding display 0 clears any recorded gridCount.
            if (displayId == 0) {
               layout.gridCount = 0;
            }
            scheduleDisplayUpdate();
         }

         @Override
         public void onDisplayChanged(int displayId) {
            Logger.debug(TAG, "onDisplayChanged " + displayId);
            DisplayLayout layout = DisplayLayout.getInstance();

            Display[] displays = displayManager.getDisplays();
            boolean hasZeroDisplay = false;
            boolean hasCurrentDisplay = false;
            for (int i = 0; i < displays.length; i++) {
               int id = displays[i].getDisplayId();
               if (id == 0) {
                  hasZeroDisplay = true;
               }
               if (id == displayId) {
                  hasCurrentDisplay = true;
               }
            }
            // A change report for an id that is not among the current displays, while display 0 is
            // present, records that id as gridCount, which updateDisplayTopology then uses as the
            // main grid index.
            if (hasZeroDisplay && !hasCurrentDisplay) {
               layout.gridCount = displayId;
            }
            scheduleDisplayUpdate();
         }

         @Override
         public void onDisplayRemoved(int displayId) {
            Logger.debug(TAG, "onDisplayRemoved " + displayId);
            DisplayLayout layout = DisplayLayout.getInstance();
            // Removing the display recorded in gridCount clears it.
            if (layout.gridCount == displayId) {
               layout.gridCount = 0;
            }
            scheduleDisplayUpdate();
         }
      }, messageHandler);

      // The layout is reset, and unityManager and displayLocator are created, before
      // updateDisplayTopology, because that method uses all three.
      DisplayLayout.getInstance().reset();
      unityManager = UnityManagerImpl.getInstance();
      unityManager.setContext(this);
      displayLocator = new DisplayTopologyProvider();

      updateDisplayTopology();

      SharedPreferencesUtil.setAppContext(this);
      Utility.applyFipsMode();
      preferences = Utility.getAppSharedPreferences(this);

      boolean isDebug = preferences.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG", false);
      String libPath = PcoipSettingsWriter.getFilesDirPath(this);
      String logPath = PcoipSettingsWriter.getConfigFilePath(this);
      Native.getInstance().nativeSetVdpPluginParameter(libPath, logPath);
      Native.getInstance().nativeSetBlastInitParameter(getPackageName());

      Logger.setEnabled(isDebug);

      // Every 5 * 1000 delay, broadcasts the last user activity timestamp, but only when it has
      // advanced since the previous broadcast; lastTimestamp starts at -1, so the first positive
      // timestamp is always sent.
      alarmTimer = new DelayedAlarm();
      alarmTimer.setListener(new DelayedAlarm.AlarmListener() {
         private long lastTimestamp = -1;

         @Override
         public void onAlarm(DelayedAlarm expired) {
            long timestamp = Util.getLastUserActivityTimestamp();

            if (timestamp > lastTimestamp) {
               Intent intent = new Intent("com.vmware.view.client.android.ACTION_UPDATE_LAST_USER_ACTIVITY");
               intent.putExtra("EXTRA_LAST_USER_ACTIVITY_TS", timestamp);
               sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
               lastTimestamp = timestamp;
            }
            alarmTimer.setAlarm(5 * 1000);
         }
      });
      alarmTimer.setAlarm(5 * 1000);

      sessionActive = false;

      IntentFilter filter = new IntentFilter("ACTION_SHOW_TIMEOUT_WARNING");
      filter.addAction("ACTION_DISMISS_TIMEOUT_WARNING");
      filter.addAction("ACTION_DISCONNECT_ALL_SESSION");
      filter.addAction("ACTION_DISCONNECT_APP_SESSIONS");
      filter.addAction("ACTION_SESSION_ALIVE_REQUEST");
      filter.addAction("ACTION_TRAY_ICON_EVENT");
      filter.addAction("ACTION_DISCONNECT_SESSION");
      filter.addAction("com.vmware.view.client.android.launchItemsPrompt.selectorShown");
      // Only senders holding the internal broadcast permission can reach the receiver, and
      // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps.
      registerReceiver(actionReceiver, filter, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);

      connectionManager = new CopyPasteHelper(this);
      connectionManager.setResultHandler(messageHandler);
      dataManager = new PrintHelper(this);
      // The camera helper is created only on devices that report a camera, which is why the
      // capture handlers check for null.
      if (Utility.hasCamera(this) && rtavManager == null) {
         rtavManager = RtavCamera.createInstance(this);
      }
      PrintManager.init(this);

      WatermarkManager.createInstance(true);
   }

   /**
    * Reached after stopSelf on a status of 0; it stops capture and audio, unregisters the receiver
    * and settings listener, and tells the session manager which launch item closed.
    */
   @Override
   public void onDestroy() {
      Logger.debug(TAG, "Service is destroyed");

      if (rtavManager != null)
         rtavManager.stopCaptureThreads();

      if (blastSession != null) {
         blastSession.stopDesktopAudio();
      }

      unregisterReceiver(actionReceiver);

      settingsManager.unregister();

      Intent intent =new Intent("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION");
      intent.putExtra("EXTRA_LAUNCH_ITEM_ID", launchItemId);
      // errorMessage is set only for the status codes that handleConnectionStatus treats as
      // errors, so normal endings send no error text.
      if (errorMessage != null) {
         intent.putExtra("EXTRA_ERROR_MSG", errorMessage);
      }
      sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");

      super.onDestroy();
      // Ends the whole process after the close broadcast, so static state such as
      // connectionManager and the DisplayLayout singleton does not outlive the session.
      System.exit(0);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, final int startId) {
      Logger.debug(TAG, "onStartCommand " + intent + " " + flags + " " + startId);

      // A single service instance runs one session; repeated starts while connected, and null
      // intents from a restart, are ignored, and START_NOT_STICKY keeps the system from restarting
      // the service.
      if (sessionActive){
         Logger.error(TAG, "try to start active session");
         return Service.START_NOT_STICKY;
      }

      if (intent == null) {
         Logger.error(TAG, "try to start null intent session");
         return Service.START_NOT_STICKY;
      }

      final String agentAddress = intent.getStringExtra("AGENT_ADDRESS");
      final int agentPort = intent.getIntExtra("AGENT_PORT", 0);
      final int agentUdpPort = intent.getIntExtra("AGENT_UDP_PORT", 0);
      final String agentToken = intent.getStringExtra("AGENT_TOKEN");
      int brokerRemotePort = 0;
      String protocol = "";

      // Without an agent address no native parameter is set and nothing connects.
      if (agentAddress == null){
         Logger.debug(TAG, "agent address is not set");
         return Service.START_NOT_STICKY;
      }

      protocol = intent.getStringExtra("AGENT_PROTOCOL");
      // The comparison ignores case; for BLAST the topology is recomputed so the connect thread
      // reads the current size of the first display rect.
      if (protocol.equalsIgnoreCase("BLAST")) {
         isBlastProtocol = true;
         brokerRemotePort = intent.getIntExtra("EXTRA_BROKER_REMOTE_PORT", 0);
         updateDisplayTopology();
      }

      boolean isAppSession = intent.getBooleanExtra("IS_APP_SESSION", false);
      boolean isFromWS1 = intent.getBooleanExtra("IS_FROM_WS1", false);
      boolean enableVSC = intent.getBooleanExtra("EXTRA_VIRTUAL_SMARTCARD_ENABLED", false);
      SmartcardManager.getInstance(this).configureVirtualSC(enableVSC);

      launchItemId = intent.getStringExtra("LAUNCH_ITEM_ID");
      unityManager.setLaunchItemId(launchItemId);

      String launchItemName = intent.getStringExtra("LAUNCH_ITEM_NAME");

      // App sessions turn on the native window-management mode, and desktop sessions turn it off.
      Native.getInstance().nativeSetIsUnityEnabled(isAppSession);

      String channelArgs = intent.getStringExtra("EXTRA_CHANNEL_ARGS");
      if (channelArgs != null) {
         Native.getInstance().nativeSetChannelArgs(channelArgs);
      }

      // Callbacks must point at messageHandler before the connect thread starts, so that status
      // 1001 messages reach handleConnectionStatus.
      initNativeCallbacks();

      if (SharedPreferencesUtil.isHighQualityModeEnabled()) {
         ResolutionSettings.getInstance().setKeepAspect(true);
      }

      Utility.getInstance().resetLastNetworkStatsTime();

      Native.getInstance().nativeSetProtocol(protocol);

      /* Blast protocol specific parameter */
      boolean brokerUdpTunnelEnabled = intent.getBooleanExtra("EXTRA_BROKER_UDP_ENABLED", false);
      int brokerUdpPort = intent.getIntExtra("EXTRA_BROKER_USER_MODE", 0);
      String udpServerHostname = intent.getStringExtra("EXTRA_BROKER_USER_MODE_STRING");
      int brokerWebsocketPort = intent.getIntExtra("EXTRA_BROKER_WEBSOCKET_MODE", 0);
      Native.getInstance().nativeSetBlastExtraParameter(brokerUdpTunnelEnabled, brokerUdpPort, udpServerHostname, brokerWebsocketPort);
      Native.getInstance().nativeSetUdpProxyRemotePort(brokerRemotePort);

      String sslSigAlgs = intent.getStringExtra("EXTRA_SSL_SIGNATURE_ALGORITHMS");
      // The signature algorithms and supported groups become empty strings when absent, while the
      // other SSL extras are passed as returned by the intent.
      if (sslSigAlgs == null) {
         sslSigAlgs = "";
      }

      String sslSupportedGroups = intent.getStringExtra("EXTRA_SSL_SUPPORTED_GROUPS");
      if (sslSupportedGroups == null) {
         sslSupportedGroups = "";
      }

      Native.getInstance().nativeSetVdpArgs(intent.getStringExtra("EXTRA_SERVER_THUMBPRINT"),
         intent.getStringExtra("EXTRA_BROKER_ADDRESS"),
         intent.getIntExtra("EXTRA_BROKER_PORT", 0),
         intent.getStringExtra("EXTRA_BROKER_FQDN"),
         intent.getIntExtra("EXTRA_SECURITY_LEVEL", 0),
         intent.getLongExtra("EXTRA_SSL_DISABLED_PROTOCOLS", 0),
         intent.getStringExtra("EXTRA_SSL_CIPHER_STRING"),
         intent.getStringExtra("EXTRA_SSL_CIPHER_SUITES"),
         sslSigAlgs,
         sslSupportedGroups);

      preferences.edit().putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_H264", false).apply();
      /* Start Session Task */
      Thread d = new Thread(new Runnable() {
         @Override
         public void run() {
         DisplayLayout layout = DisplayLayout.getInstance();

         // Connects with the right and bottom edges of the first display rect, then stores a
         // one-element snapshot and marks the session active on this worker thread.
         Native.getInstance().nativeVdpPluginHostConnect(agentAddress, agentToken,
            agentPort, agentUdpPort, layout.displayRects[0].right, layout.displayRects[0].bottom);

         displayRects = new Rect[1];
         displayRects[0] = new Rect(layout.displayRects[0]);
            sessionActive = true;
         }
      });
      d.start();

      return Service.START_NOT_STICKY;
   }


}
