package com.vmware.view.client.android.greenbox.model;

/**
 * The portal's answer to an activation code: the key and signature (client id and secret) with
 * which this device then registers.
 */
public class ActivationResult {
   private final String key;
   private final String signature;

   public ActivationResult(String key, String signature) {
      this.key = key;
      this.signature = signature;
   }

   public String getKey() {
      return key;
   }

   public String getSignature() {
      return signature;
   }
}
