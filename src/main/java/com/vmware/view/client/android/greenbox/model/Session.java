package com.vmware.view.client.android.greenbox.model;

/**
 * A signed-in session on the web portal: the session key sent as the portal's cookie, its
 * lifetime in seconds, and the key that lets this device sign in again without the user.
 */
public class Session {
   private String sessionKey;
   private long expiresIn;
   private String deviceKey;

   public String getSessionKey() {
      return sessionKey;
   }

   public void setSessionKey(String sessionKey) {
      this.sessionKey = sessionKey;
   }

   public long getExpiresIn() {
      return expiresIn;
   }

   public void setExpiresIn(long expiresIn) {
      this.expiresIn = expiresIn;
   }

   public String getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(String deviceKey) {
      this.deviceKey = deviceKey;
   }
}
