package com.vmware.view.client.android;

import android.content.Context;
import android.content.Intent;

import com.vmware.view.client.android.cdk.LaunchItemConnection;

/**
 * One slot of SessionManager's pool: the activity or service class that runs the slot's session,
 * and while the slot is taken, the connection it runs, whether that is an app session, and when
 * the slot expires unless its session answers the alive request.
 */
class SessionEntry {
   final int slotId;
   LaunchItemConnection connection;
   boolean isAppBased;
   long expiresAt;

   private Context context;
   private final Class<?> sessionClass;

   SessionEntry(Context context, Class<?> sessionClass, int slotId) {
      this.context = context;
      this.sessionClass = sessionClass;
      this.slotId = slotId;
   }

   /** The intent that starts this slot's session; the launcher adds the connection's extras. */
   Intent createIntent() {
      return new Intent(context, sessionClass);
   }

   /** The pool is dropped: the slot lets go of its context and connection. */
   void release() {
      context = null;
      connection = null;
   }
}
