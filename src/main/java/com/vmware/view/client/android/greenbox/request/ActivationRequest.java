/*
 * Posts the activation code as a form to the portal's activate endpoint and turns the JSON answer
 * into an ActivationResult.
 */
package com.vmware.view.client.android.greenbox.request;

import com.vmware.view.client.android.greenbox.model.ActivationResult;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Exchanges the activation code from the registration redirect for this device's key and
 * signature (client id and secret).
 */
public class ActivationRequest extends Request {
   private final String activationCode;

   public ActivationRequest(String serverAddress, String activationCode) {
      // The path is appended as is, so a serverAddress ending in a slash gives a doubled slash.
      super(serverAddress + "/SAAS/API/1.0/REST/oauth2/activate");
      this.activationCode = activationCode;
   }

   @Override
   protected void prepare(HttpURLConnection connection) throws IOException {
      postForm(connection, "activation_code", activationCode);
   }

   @Override
   protected Object parse(HttpURLConnection connection) throws Exception {
      JSONObject json = readJson(connection);
      // getString throws if either field is missing; RequestTask then delivers that exception as
      // the result.
      return new ActivationResult(json.getString("client_id"), json.getString("client_secret"));
   }
}
