package com.vmware.view.client.android.settings;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device checks by Build manufacturer and model, plus a table of fixed resolution overrides.
 */
public final class DeviceQuirks {
   private static final DeviceQuirks instance = new DeviceQuirks();
   /**
    * Keyed first by upper-case manufacturer, then by upper-case model. Both must match.
    */
   private Map<String, Map<String, ResolutionSettings.Resolution>> zoomOverrides =
         new HashMap<String, Map<String, ResolutionSettings.Resolution>>();

   private void populateOverrides() {
      Map<String, ResolutionSettings.Resolution> asusDevices = new HashMap<String, ResolutionSettings.Resolution>();
      zoomOverrides.put("ASUS", asusDevices);

      asusDevices.put("ASUS TRANSFORMER PAD TF700T", new ResolutionSettings.Resolution(1920, 1200));
   }

   /**
    * The instance is created eagerly when the class loads.
    */
   public static synchronized DeviceQuirks getInstance() {
      return instance;
   }

   private DeviceQuirks() {
      populateOverrides();
   }

   public String getManufacturer() {
      return Build.MANUFACTURER;
   }

   public String getModel() {
      return Build.MODEL;
   }

   /**
    * Returns the resolution override for the current device, or null if there is none.
    */
   public ResolutionSettings.Resolution getDisplayOverride() {
      // Locale.US keeps the upper-casing independent of the device language, for example the
      // Turkish dotted i.
      String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
      String model = Build.MODEL.toUpperCase(Locale.US);

      if (zoomOverrides.containsKey(manufacturer) &&
          zoomOverrides.get(manufacturer).containsKey(model)) {
         return zoomOverrides.get(manufacturer).get(model);
      }

      return null;
   }

   /**
    * These comparisons are exact and case-sensitive, unlike isVMwareDevice.
    */
   public boolean isAmazonNonFireTv() {
      return "Amazon".equals(Build.MANUFACTURER) && !"AFTB".equals(Build.MODEL);
   }

   public boolean isFireTvStick() {
      return "Amazon".equals(Build.MANUFACTURER) && "AFTB".equals(Build.MODEL);
   }

   public boolean isNotFireTvStick() {
      return !isFireTvStick();
   }

   public boolean isHpSlate21() {
      return "Hewlett-Packard".equals(Build.MANUFACTURER) && "Slate 21".equals(Build.MODEL);
   }

   /**
    * Either the manufacturer or the model is enough, and case is ignored.
    */
   public boolean isVMwareDevice() {
      return "VMware".equalsIgnoreCase(getManufacturer()) ||
             "HorizonMobile".equalsIgnoreCase(getModel());
   }

   public boolean isShieldTv() {
      return Build.MODEL.equals("SHIELD Android TV");
   }

   /**
    * TV devices keep their remote's Menu key for the local menu.
    */
   public boolean isMenuKeyReserved() {
      return isFireTvStick() || isShieldTv();
   }

   /**
    * The first Kindle Fire: the model names "Kindle Fire" and "KFOT", as the session screen's help
    * dialog tells them.
    */
   public boolean isKindleFire() {
      String model = Build.MODEL;
      return "Kindle Fire".equals(model) || "KFOT".equals(model);
   }

   /**
    * A device with a built-in QWERTY keyboard (as Chromebooks report) needs no on-screen keyboard
    * for a text field it focuses.
    */
   public boolean hideSoftInputOnFocus() {
      return android.content.res.Resources.getSystem().getConfiguration().keyboard
            == android.content.res.Configuration.KEYBOARD_QWERTY;
   }
}
