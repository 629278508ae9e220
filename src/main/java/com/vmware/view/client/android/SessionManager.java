/*
 * Keeps a fixed pool of eight launch slots, four activity classes and four service classes, and
 * tracks which session key holds each one. init fills the free pools, registers the close and
 * alive receivers and starts a check that repeats every 5 seconds. getActivityIntent and
 * getServiceIntent move a slot from a free pool into the active or launched map; closeSession,
 * disconnectSessions or a timeout move it back. The periodic check broadcasts an alive request,
 * sessions answer with the request time to push their slot's expiry forward, and any slot left
 * more than 30 seconds past its expiry is closed. init must run before any other call, and release
 * undoes it.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.LaunchItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SessionManager {
   /**
    * Message codes for timeoutHandler: the first drives the repeating expiry check, the second the
    * delayed getLaunchItems call scheduled after each launch.
    */
   private static final int MSG_CHECK_SESSION = 1001;
   private static final int MSG_DISCONNECT_IF_NECESSARY = 1002;

   private Context context;
   private SessionCloseReceiver closeReceiver;
   private ClientRegistry clientRegistry;

   /**
    * Activity slots in use, keyed by session key: getSessionKey for apps, the connection id for
    * desktops.
    */
   private Map<String, SessionEntry> activeSessions = new HashMap<String, SessionEntry>();

   /**
    * Activity slots ready for use; slots are taken from the front and returned to the back.
    */
   private List<SessionEntry> freeActivitySessions = new LinkedList<SessionEntry>();

   /**
    * Service slots in use, keyed the same way as activeSessions.
    */
   private Map<String, SessionEntry> launchedSessions = new HashMap<String, SessionEntry>();

   private List<SessionEntry> freeServiceSessions = new LinkedList<SessionEntry>();

   /**
    * Scratch list that each expiry check clears and refills.
    */
   private List<String> timedOutKeys = new ArrayList<String>();
   /**
    * closeSession removes a key from this list when it closes that key.
    */
   public List<String> closingIds = new ArrayList<String>();

   /**
    * Set by setDisconnectOnClose. When true, closing a connected app session also disconnects its
    * launch item at the client, and each launch leads to a delayed getLaunchItems call.
    */
   private boolean disconnectOnClose = false;

   /**
    * Created without an explicit looper, so messages run on the thread that constructed the
    * SessionManager.
    */
   private Handler timeoutHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case MSG_CHECK_SESSION:
               // With no activity session a tick only reschedules itself; launched service slots
               // are checked only on ticks where at least one activity slot is in use.
               if (activeSessions.size() > 0) {
                  long now = System.currentTimeMillis();
                  // aliveReceiver gets this timestamp back and adds 30 s to it.
                  Intent intent = new Intent("ACTION_SESSION_ALIVE_REQUEST");
                  intent.putExtra("EXTRA_TIMESTAMP", now);
                  context.sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");

                  // check for timeout
                  timedOutKeys.clear();
                  for (SessionEntry entry : activeSessions.values()) {
                     // expiresAt is 30 s past the launch or the last answered request, so a slot
                     // times out after more than 60 s without an answer. Launched at t=0 with no
                     // reply, it has expiresAt=30000, and the first tick after t=60000 closes it.
                     if (now - entry.expiresAt > 30 * 1000) {
                        if (entry.isAppBased) {
                           timedOutKeys.add(getSessionKey(entry.connection));
                        } else { // single desktop
                           // For a non-app connection, getSessionKey returns this same connection
                           // id.
                           timedOutKeys.add(entry.connection.id);
                        }
                     }
                  }
                  for (SessionEntry entry : launchedSessions.values()) {
                     if (now - entry.expiresAt > 30 * 1000) {
                        timedOutKeys.add(getSessionKey(entry.connection));
                     }
                  }

                  // Keys are gathered first because closeSession removes entries from the maps
                  // iterated above. closeReceiver is registered for this broadcast too; when its
                  // closeSession call finds no entry for the key, it only clears the registry and
                  // closingIds.
                  for (String key : timedOutKeys) {
                     Logger.debug("SessionManager", "session for " + key + " timeout");
                     Intent i = new Intent("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION");
                     i.putExtra("EXTRA_LAUNCH_ITEM_ID", key);
                     context.sendBroadcast(i, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
                     closeSession(key, true);
                  }
               }
               // Reschedules on every tick, so the check runs every 5 s until release removes the
               // pending messages.
               timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(MSG_CHECK_SESSION), 5000);
               break;
            case MSG_DISCONNECT_IF_NECESSARY:
               // Acts only when disconnectOnClose is set: asks the active client for the launch
               // items of the broker URL carried in msg.obj.
               if (disconnectOnClose) {
                  String brokerUrl = (String) msg.obj;
                  LaunchItemInfo launchInfo = new LaunchItemInfo(brokerUrl);
                  clientRegistry.getActiveClient().getLaunchItems(launchInfo);
               }
               break;
         }
      }
   };

   /**
    * Shared instance created lazily by getInstance; clearInstance drops it, so the next
    * getInstance builds a new one that still needs init.
    */
   protected static SessionManager instance;

   protected SessionManager() {
   }

   public static void clearInstance() {
      instance = null;
   }

   /**
    * Broadcasts a disconnect action, then returns slots to the free pools. With onlyAppSessions,
    * desktop activity slots stay active and only app slots are returned; otherwise every activity
    * slot is returned. All launched service slots are returned in both modes, and each returned
    * key is dropped from the client registry.
    */
   private void disconnectSessions(boolean onlyAppSessions) {
      String action = onlyAppSessions ? "ACTION_DISCONNECT_APP_SESSIONS" : "ACTION_DISCONNECT_ALL_SESSION";
      Intent intent = new Intent(action);
      context.sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      Iterator<SessionEntry> it = activeSessions.values().iterator();
      while (it.hasNext()) {
         SessionEntry entry = it.next();
         if (onlyAppSessions && !entry.isAppBased) {
            continue;
         }

         String key = getSessionKey(entry.connection);
         clientRegistry.removeSessionClient(key);
         // containsSession compares slot ids, so a slot already in a pool is not added twice.
         if (!containsSession(freeActivitySessions, entry)) {
            freeActivitySessions.add(entry);
         }
         // Removing through the iterator keeps the loop valid while the map shrinks.
         it.remove();
      }
      if (!onlyAppSessions) {
         activeSessions.clear();
      }

      for (SessionEntry entry : launchedSessions.values()) {
         String key = getSessionKey(entry.connection);
         clientRegistry.removeSessionClient(key);
         if (!containsSession(freeServiceSessions, entry)) {
            freeServiceSessions.add(entry);
         }
      }
      launchedSessions.clear();
   }

   public static SessionManager getInstance() {
      if (instance == null) {
         instance = new SessionManager();
      }
      return instance;
   }

   /**
    * An app's key is the tail of sessionId from its last '(' on, so "Notes(12)" gives "(12)". If
    * there is no sessionId or no '(', the key is originID, and null if that is empty too. Desktops
    * use connection.id.
    */
   public static String getSessionKey(LaunchItemConnection connection) {
      String key = null;
      boolean isApp = connection.isApp() || connection.isAppSession();
      if (isApp) {
         if (!TextUtils.isEmpty(connection.sessionId)) {
            int index = connection.sessionId.lastIndexOf("(");
            if (index >= 0) {
               key = connection.sessionId.substring(index);
            }
         }

         if (key == null) {
            if (!TextUtils.isEmpty(connection.originID)) {
               key = connection.originID;
            }
         }
      } else {
         key = connection.id;
      }

      return key;
   }

   /**
    * Matches by slotId, not by object identity.
    */
   private boolean containsSession(List<SessionEntry> sessions, SessionEntry session) {
      if (session == null) {
         return false;
      }

      for (SessionEntry entry : sessions) {
         if (entry.slotId == session.slotId) {
            return true;
         }
      }
      return false;
   }

   /**
    * Stops the expiry check, releases every slot entry, empties all four collections and
    * unregisters both receivers. getInstance keeps returning this instance until clearInstance.
    */
   public void release() {
      timeoutHandler.removeCallbacksAndMessages(null);
      for (SessionEntry entry : activeSessions.values()) {
         entry.release();
      }
      activeSessions.clear();

      for (SessionEntry entry : launchedSessions.values()) {
         entry.release();
      }
      launchedSessions.clear();

      for (SessionEntry entry : freeActivitySessions) {
         entry.release();
      }
      freeActivitySessions.clear();

      for (SessionEntry entry : freeServiceSessions) {
         entry.release();
      }
      freeServiceSessions.clear();

      // Assumes init registered the receivers.
      context.unregisterReceiver(closeReceiver);
      context.unregisterReceiver(aliveReceiver);
   }

   public void disconnectApps() {
      disconnectSessions(true);
   }

   public void disconnectAll() {
      disconnectSessions(false);
   }

   /**
    * Leaves the maps unchanged: each of the client's session ids is broadcast as
    * ACTION_DISCONNECT_SESSION for its receivers to act on.
    */
   public void disconnectClient(Client client) {
      List<String> sessionIds = clientRegistry.getSessionIdsForClient(client);
      for (String launchItemId : sessionIds) {
         // let session broadcast receiver to handle
         Intent i = new Intent("ACTION_DISCONNECT_SESSION");
         i.putExtra("LAUNCH_ITEM_ID", launchItemId);
         context.sendBroadcast(i, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      }
   }

   /**
    * Counts activity slots that hold non-app connections; launched service slots are not counted.
    */
   public int countIdleSessions() {
      int count = 0;
      for (SessionEntry entry : activeSessions.values()) {
         if (!entry.isAppBased) {
            count++;
         }
      }
      return count;
   }

   /**
    * Returns null when all four service slots are taken. Otherwise binds the front free slot to
    * the connection under key, with an expiry 30 s ahead, and schedules
    * MSG_DISCONNECT_IF_NECESSARY after 4 s. Any pending message is removed first, so a burst of
    * launches makes one call, for the last broker URL.
    */
   public Intent getServiceIntent(Context context, String key, LaunchItemConnection connection) {
      if (this.freeServiceSessions.size() == 0) {
         return null;
      }

      Intent result = null;
      synchronized (this) {
         SessionEntry entry = this.freeServiceSessions.remove(0);
         result = entry.createIntent();
         entry.connection = connection;
         entry.isAppBased = connection.isApp() || connection.isAppSession();
         this.launchedSessions.put(key, entry);
         entry.expiresAt = System.currentTimeMillis() + 30 * 1000;
      }

      // check disconnect
      Message msg = timeoutHandler.obtainMessage(MSG_DISCONNECT_IF_NECESSARY);
      msg.obj = connection.authInfo.brokerUrl;
      timeoutHandler.removeMessages(MSG_DISCONNECT_IF_NECESSARY);
      timeoutHandler.sendMessageDelayed(msg, 4000);

      return result;
   }

   /**
    * Works like getServiceIntent, but takes from the activity pool and stores the slot in
    * activeSessions.
    */
   public Intent getActivityIntent(String key, LaunchItemConnection connection) {
      if (this.freeActivitySessions.size() == 0) {
         return null;
      }

      Intent result = null;
      synchronized (this) {
         SessionEntry entry = this.freeActivitySessions.remove(0);
         result = entry.createIntent();
         entry.connection = connection;
         entry.isAppBased = connection.isApp() || connection.isAppSession();
         this.activeSessions.put(key, entry);
         entry.expiresAt = System.currentTimeMillis() + 30 * 1000;
      }

      // As for service launches: the refresh's answer, with the list in front, starts the queued slot.
      Message msg = timeoutHandler.obtainMessage(MSG_DISCONNECT_IF_NECESSARY);
      msg.obj = connection.authInfo.brokerUrl;
      timeoutHandler.removeMessages(MSG_DISCONNECT_IF_NECESSARY);
      timeoutHandler.sendMessageDelayed(msg, 4000);

      return result;
   }

   /**
    * True when any activity slot holds an app, or when any service slot is launched at all, app or
    * not.
    */
   public boolean hasActiveApp() {
      boolean hasApp = false;
      for (SessionEntry entry : this.activeSessions.values()) {
         if (entry.isAppBased) {
            hasApp = true;
            break;
         }
      }
      if (hasApp) {
         return true;
      }

      return this.launchedSessions.size() > 0 ? true : false;
   }

   public boolean hasSessions() {
      return this.activeSessions.size() + this.launchedSessions.size() > 0;
   }

   /**
    * Must run once before any other call. Fills the pools with slots 1-4 (activity classes) and
    * 5-8 (service classes), registers both receivers, unexported and behind the internal broadcast
    * permission, and starts the first check after 5 s.
    */
   public void init(Context context) {
      this.context = context;
      this.freeActivitySessions.add(new SessionEntry(context, SessionActivity1.class, 1));
      this.freeActivitySessions.add(new SessionEntry(context, SessionActivity2.class, 2));
      this.freeActivitySessions.add(new SessionEntry(context, SessionActivity3.class, 3));
      this.freeActivitySessions.add(new SessionEntry(context, SessionActivity4.class, 4));

      this.freeServiceSessions.add(new SessionEntry(context, SessionService5.class, 5));
      this.freeServiceSessions.add(new SessionEntry(context, SessionService6.class, 6));
      this.freeServiceSessions.add(new SessionEntry(context, SessionService7.class, 7));
      this.freeServiceSessions.add(new SessionEntry(context, SessionService8.class, 8));

      this.closeReceiver = new SessionCloseReceiver();

      clientRegistry = ClientRegistry.getInstance();

      final IntentFilter intentFilter = new IntentFilter("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION");

      context.registerReceiver(this.closeReceiver, intentFilter, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);

      IntentFilter aliveFilter = new IntentFilter();
      // One action per slot, ACTION_SESSION_ALIVE_RESPONSE1 to 8, so aliveReceiver can read the
      // slot number from the action name.
      for (int slot = 1; slot <= 8; slot++) {
         aliveFilter.addAction("ACTION_SESSION_ALIVE_RESPONSE" + slot);
      }
      context.registerReceiver(this.aliveReceiver, aliveFilter, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);

      this.timeoutHandler.sendMessageDelayed(this.timeoutHandler.obtainMessage(MSG_CHECK_SESSION), 5000);
   }

   public boolean hasSession(String key) {
      SessionEntry session = activeSessions.get(key);
      return session != null ? true : launchedSessions.get(key) != null;
   }

   /**
    * Looks in activeSessions first, then in launchedSessions, and returns the slot to its own
    * pool. connected false skips the disconnectLaunchItem call. For an unknown key, only the
    * registry entry and closingIds are cleared.
    */
   public void closeSession(String key, boolean connected) {
      synchronized (this) {
         SessionEntry session = this.activeSessions.get(key);
         Client client = clientRegistry.getSessionClient(key);
         clientRegistry.removeSessionClient(key);

         closingIds.remove(key);

         if (session != null) {
            if (disconnectOnClose && session.isAppBased && connected) {
               client.disconnectLaunchItem(session.connection);
            }
            this.activeSessions.remove(key);
            if (!containsSession(freeActivitySessions, session)) {
               this.freeActivitySessions.add(session);
            }
         } else {
            session = this.launchedSessions.get(key);
            if (session != null) {
               if (disconnectOnClose && connected && session.isAppBased) {
                  client.disconnectLaunchItem(session.connection);
               }
               this.launchedSessions.remove(key);
               if (!containsSession(freeServiceSessions, session)) {
                  this.freeServiceSessions.add(session);
               }
            }
         }
      }
   }

   public void setDisconnectOnClose(boolean value) {
      disconnectOnClose = value;
   }

   /**
    * Each active slot whose connection isApp() takes the first incoming connection with an equal
    * non-null session key. Slots without a match keep their old connection, and launched slots are
    * not updated.
    */
   public void updateAppConnections(LaunchItemConnection[] connections) {
      for (SessionEntry entry : this.activeSessions.values()) {
         if (!entry.connection.isApp()) {
            continue;
         }

         for (LaunchItemConnection c : connections) {
            String sessionKey = getSessionKey(entry.connection);
            if (sessionKey != null && sessionKey.equals(getSessionKey(c))) {
               entry.connection = c;
               break;
            }
         }

      }
   }

   /**
    * A slot's session answers ACTION_SESSION_ALIVE_REQUEST on ACTION_SESSION_ALIVE_RESPONSE<slot>
    * with the request's time, which moves that slot's expiry forward.
    */
   private BroadcastReceiver aliveReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // The slot number is the action's suffix: ACTION_SESSION_ALIVE_RESPONSE3 gives 3. A
         // missing timestamp defaults to -1 and is ignored below.
         int slotId = Integer.parseInt(intent.getAction().substring("ACTION_SESSION_ALIVE_RESPONSE".length()));
         long timestamp = intent.getLongExtra("EXTRA_TIMESTAMP", -1);
         synchronized (SessionManager.this) {
            // Joins both maps into one list, so one loop covers activity and service slots.
            List<SessionEntry> entries = new ArrayList<SessionEntry>(activeSessions.values());
            entries.addAll(launchedSessions.values());
            for (SessionEntry entry : entries) {
               if (entry.slotId == slotId && timestamp > 0) {
                  entry.expiresAt = timestamp + 30 * 1000;
               }
            }
         }
      }
   };

   /**
    * Handles ACTION_CLOSE_SESSION broadcasts, including those the expiry check sends.
    */
   private class SessionCloseReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION".equals(action)) {
            String key = intent.getStringExtra("EXTRA_LAUNCH_ITEM_ID");
            String msg = intent.getStringExtra("EXTRA_ERROR_MSG");
            // An error message marks the session as not connected, so no disconnect is sent, and
            // the message is shown as a long toast on the UI thread. This needs the context given
            // to init to be an Activity.
            closeSession(key, msg == null);
            if (msg != null) {
               ((Activity) SessionManager.this.context).runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     Toast.makeText(SessionManager.this.context, msg, Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }
   }

   // the member VMwareViewPcoipActivity calls
   /**
    * Whether a screen of this process is in front: the application knows its resumed activity,
    * which is null between one activity's pause and the next one's resume.
    */
   public boolean isInForeground() {
      // Requires the Application object to implement ActivityProvider, or the cast throws
      // ClassCastException.
      return ((ActivityProvider) context.getApplicationContext()).getActivity() != null;
   }
}
