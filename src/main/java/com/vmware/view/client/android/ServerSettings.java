/*
 * Stores one JSON string per portal URL in a private SharedPreferences file. saveSession writes
 * sessionKey, expiresAt and deviceKey under the URL, getServerInfo parses them back into a
 * ServerInfo, and removeServerInfo deletes the entry. A JSON error in either direction is logged
 * and ends the call without throwing.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.vmware.view.client.android.greenbox.ServerInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what the web portal screen stores per portal URL (its session and device key), in the
 * app's private preferences file "greenbox_servers".
 */
public class ServerSettings {
   private static final String PREFS_NAME = "greenbox_servers";

   private static SharedPreferences getPreferences(Context context) {
      return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   /**
    * @return the stored data for the portal URL, or null if none is stored
    */
   public static ServerInfo getServerInfo(Context context, String url) {
      // The null default tells a missing entry apart from a stored one.
      String value = getPreferences(context).getString(url, null);
      if (value == null) {
         return null;
      }
      try {
         JSONObject json = new JSONObject(value);
         // Absent keys give null for sessionKey and deviceKey and 0 for expiresAt.
         return new ServerInfo(json.has("sessionKey") ? json.getString("sessionKey") : null,
                               json.optLong("expiresAt"),
                               json.has("deviceKey") ? json.getString("deviceKey") : null);
      } catch (JSONException e) {
         // An unparsable entry reads as no entry but stays stored.
         Logger.errorWithThrowable("ServerSettings", "Unreadable server settings", e);
         return null;
      }
   }

   public static void saveSession(Context context, String url, String sessionKey,
                                  long expiresAt, String deviceKey) {
      JSONObject json = new JSONObject();
      try {
         // JSONObject.put with a null value leaves the key out, and the reader maps that back to
         // null.
         json.put("sessionKey", sessionKey);
         json.put("expiresAt", expiresAt);
         json.put("deviceKey", deviceKey);
      } catch (JSONException e) {
         Logger.errorWithThrowable("ServerSettings", "Cannot store server settings", e);
         return;
      }
      // Replaces any earlier entry for the URL; apply writes to disk asynchronously.
      getPreferences(context).edit().putString(url, json.toString()).apply();
   }

   public static void removeServerInfo(Context context, String url) {
      // Removing a URL with no entry changes nothing.
      getPreferences(context).edit().remove(url).apply();
   }
}
