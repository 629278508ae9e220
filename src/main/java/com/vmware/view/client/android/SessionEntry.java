package com.vmware.view.client.android;

import android.content.Context;
import android.content.Intent;

import com.vmware.view.client.android.cdk.LaunchItemConnection;

/**
 * One session slot of SessionManager: the activity or service class that hosts it, its slot
 * number, and while it is in use the connection it runs, whether that is an app session, and when
 * its launch expires unless the session reports alive.
 */
public class SessionEntry {
   public final int slotId;
   public LaunchItemConnection connection;
   public boolean isAppBased;
   public long expiresAt;

   private Context context;
   private final Class<?> hostClass;

   public SessionEntry(Context context, Class<?> hostClass, int slotId) {
      this.context = context;
      this.hostClass = hostClass;
      this.slotId = slotId;
   }

   /** An intent that starts this slot's host. */
   public Intent createIntent() {
      return new Intent(context, hostClass);
   }

   /** Forgets the connection and the context; the slot is not used again. */
   public void release() {
      connection = null;
      context = null;
   }
}
