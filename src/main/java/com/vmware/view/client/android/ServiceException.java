/*
 * Checked exception that carries a ConnectionInfo and an int code, both set once at construction.
 */
package com.vmware.view.client.android;

public class ServiceException extends Exception {
   private ConnectionInfo error = null;
   private int code = 0;

   public ServiceException(ConnectionInfo error, int code) {
      this.error = error;
      this.code = code;
   }

   public int getCode() {
      return code;
   }

   public ConnectionInfo getError() {
      return error;
   }
}
