/*
 * Posts a refresh_token grant to the same token endpoint that registration uses, sending the
 * device key as the refresh token.
 */
package com.vmware.view.client.android.greenbox.request;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Signs a registered device in with its device key, for a new session.
 */
public class LoginRequest extends Request {
   private final String deviceKey;

   public LoginRequest(String serverAddress, String deviceKey) {
      super(serverAddress + "/SAAS/auth/oauthtoken");
      this.deviceKey = deviceKey;
   }

   @Override
   protected void prepare(HttpURLConnection connection) throws IOException {
      postForm(connection, "grant_type", "refresh_token", "refresh_token", deviceKey);
   }

   @Override
   protected Object parse(HttpURLConnection connection) throws Exception {
      // Hands readSession the device key it signed in with, where registration passes null.
      return readSession(connection, deviceKey);
   }
}
