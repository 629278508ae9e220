/*
 * Holds one device's session: its info, open connection, descriptor and a count. Two sessions are
 * equal when their deviceInfo is equal, whatever the other fields hold. hashCode derives from
 * deviceInfo alone to match.
 */
package com.vmware.view.client.android.usb;

import android.hardware.usb.UsbDeviceConnection;

public class UsbDeviceSession {
   public UsbDeviceInfo deviceInfo;
   public UsbDeviceConnection connection;
   public int fd;
   public int count;

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof UsbDeviceSession)) return false;
      UsbDeviceSession session = (UsbDeviceSession) obj;
      return this.deviceInfo.equals(session.deviceInfo);
   }

   @Override
   public int hashCode() {
      int hashCode = 17;
      hashCode = 31 * hashCode + this.deviceInfo.hashCode();
      return hashCode;
   }
}
