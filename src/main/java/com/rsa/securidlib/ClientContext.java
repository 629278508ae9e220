/*
 * Declares what a client supplies: device, install, Android and package identifiers, plus untyped
 * identifier and settings maps.
 */
package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;

public interface ClientContext {
  public String getDeviceId() throws DeviceIDInaccessibleException;
  public String getInstallId();
  public String getAndroidId();
  public String getPackageName();
  public HashMap getIdentifierMap();
  public HashMap getSettingsMap();
}
