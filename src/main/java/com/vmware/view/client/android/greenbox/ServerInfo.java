package com.vmware.view.client.android.greenbox;

/**
 * What is kept for one web portal: the last session key with the time it expires (seconds since
 * the epoch) and the key of this device once it is registered with the portal.
 */
public class ServerInfo {
   public final String sessionKey;
   public final long expiresAt;
   public final String deviceKey;

   public ServerInfo(String sessionKey, long expiresAt, String deviceKey) {
      this.sessionKey = sessionKey;
      this.expiresAt = expiresAt;
      this.deviceKey = deviceKey;
   }

   public boolean hasValidSession() {
      return sessionKey != null && expiresAt > System.currentTimeMillis() / 1000;
   }

   public boolean isDeviceRegistered() {
      return deviceKey != null;
   }
}
