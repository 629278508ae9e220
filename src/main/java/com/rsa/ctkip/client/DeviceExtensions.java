/*
 * Builds the Extensions XML fragment carrying a device binding ID and a device class ID taken from
 * a ClientContext; toString returns that fragment.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.common.util.CmacState;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

final class DeviceExtensions
{
  final CmacState cmacState;
  private String extensionsXml;
  private com.rsa.securidlib.ClientContext deviceInfo;

  public DeviceExtensions(CmacState cState, com.rsa.securidlib.ClientContext dDeviceInfo)
  {
    this.cmacState = cState;
    String strDeviceId = "";
    this.extensionsXml = "";

    // With no context the fragment stays empty; an inaccessible device ID becomes an empty
    // DeviceBindingId rather than an error.
    if ((this.deviceInfo = dDeviceInfo) != null) {
      try {
        strDeviceId = this.deviceInfo.getDeviceId();
      } catch (DeviceIDInaccessibleException e) {
        strDeviceId = "";
      }
      String strClassId = this.deviceInfo.getAndroidId();

      this.extensionsXml = ("<Extensions>" + "<Extension>" + 
              "<DeviceBindingId>" + strDeviceId + "</DeviceBindingId>" + 
              "</Extension>" + "<Extension>" + 
              "<DeviceClassId>" + strClassId + "</DeviceClassId>" + 
              "</Extension>" + "</Extensions>");
    }
  }

  @Override
  public final String toString()
  {
    return this.extensionsXml;
  }
}
