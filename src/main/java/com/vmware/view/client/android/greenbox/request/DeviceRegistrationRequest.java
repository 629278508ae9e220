package com.vmware.view.client.android.greenbox.request;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Registers this device: trades the authorization code of the registration redirect, signed
 * with the key and signature from activation, for a session and a device key.
 */
public class DeviceRegistrationRequest extends Request {
   private final String code;
   private final String key;
   private final String signature;

   public DeviceRegistrationRequest(String serverAddress, String code, String key,
                                    String signature) {
      super(serverAddress + "/SAAS/auth/oauthtoken");
      this.code = code;
      this.key = key;
      this.signature = signature;
   }

   @Override
   protected void prepare(HttpURLConnection connection) throws IOException {
      String credentials = Base64.encodeToString(
         (key + ":" + signature).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
      connection.setRequestProperty("Authorization", "Basic " + credentials);
      postForm(connection, "grant_type", "authorization_code", "code", code,
               "redirect_uri", "awgb://oauth2");
   }

   @Override
   protected Object parse(HttpURLConnection connection) throws Exception {
      return readSession(connection, null);
   }
}
