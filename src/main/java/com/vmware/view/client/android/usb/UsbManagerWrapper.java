package com.vmware.view.client.android.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Pair;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.util.Utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Process-wide wrapper. It picks the ARC backend on ChromeOS and the standard UsbManager backend
 * elsewhere.
 */
public class UsbManagerWrapper {
   private static UsbManagerWrapper instance;
   private UsbBackend backend;

   private UsbManagerWrapper(Context context) {
      if (Utility.isChromeOs()) {
         backend = new ArcUsbBackend(context);
      } else {
         backend = new StandardUsbBackend(context);
      }
   }

   /**
    * The backend is chosen on the first call, and only that first context is kept. Contexts passed
    * in later calls are ignored.
    */
   public static UsbManagerWrapper getInstance(Context context) {
      if (instance == null) {
         instance = new UsbManagerWrapper(context);
      }
      return instance;
   }

   /**
    * Returns all currently attached USB devices
    * @return a HashMap containing all USB devices, indexed by their names
    */
   public HashMap<String, UsbDevice> getDeviceList() {
      return backend.getDeviceList();
   }

   /**
    * Checks if the caller has permission to access the given device.
    * @param usbDevice a device to check permission for
    * @return true if caller has permission
    */
   public boolean hasPermission(UsbDevice usbDevice) {
      return backend.hasPermission(usbDevice);
   }

   /**
    * Checks whether the USB methods of the current backend are available.
    * Always true for the standard backend.
    */
   public boolean isArcAvailable() {
      return backend.isArcAvailable();
   }

   /**
    * Opens the device so it can be used to send and receive data.
    * @param usbDevice the device to open
    * @return If successful, a UsbDeviceConnection will be returned,
    * otherwise null is returned.
    */
   public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
      return backend.openDevice(usbDevice);
   }

   /**
    * Requests permission for the calling application to access the device,
    * if it does not have it yet.
    * @param usbDevice the device to get permission for
    */
   public void requestPermission(UsbDevice usbDevice) {
      backend.requestPermission(usbDevice);
   }

   private interface UsbBackend {
      boolean hasPermission(UsbDevice usbDevice);
      UsbDeviceConnection openDevice(UsbDevice usbDevice);
      boolean isArcAvailable();
      HashMap<String, UsbDevice> getDeviceList();
      void requestPermission(UsbDevice usbDevice);
   }

   private static class StandardUsbBackend implements UsbBackend {
      private Context context;
      private UsbManager usbManager;

      public StandardUsbBackend(Context context) {
         this.context = context;
         usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
      }

      @Override
      public boolean hasPermission(UsbDevice usbDevice) {
         return usbManager.hasPermission(usbDevice);
      }

      @Override
      public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
         return usbManager.openDevice(usbDevice);
      }

      @Override
      public boolean isArcAvailable() {
         return true;
      }

      @Override
      public HashMap<String, UsbDevice> getDeviceList() {
         return usbManager.getDeviceList();
      }

      @Override
      public void requestPermission(UsbDevice usbDevice) {
         if (!hasPermission(usbDevice)) {
            // The permission result is broadcast with this exact action. Restricting it to this
            // package limits delivery to this app's receiver.
            Intent intent = new Intent("ACTION_USB_PERMISSION");
            intent.setPackage(context.getPackageName());
            // Mutable, so the system can add the device and the grant result as extras to the
            // intent it broadcasts.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(usbDevice, pendingIntent);
         }
      }
   }

   private static class ArcUsbBackend implements UsbBackend {
      /**
       * These are static, so each new instance overwrites them for all instances. Only one
       * instance is made through getInstance.
       */
      private static Context context;
      private static UsbManager usbManager;

      public ArcUsbBackend(Context context) {
         ArcUsbBackend.context = context;
         usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
      }

      // Calls the ARC-specific UsbManager method by reflection; returns null if it cannot be called.
      private Object invokeArcMethod(String methodName, Pair<Class, Object>... args) {
         try {

            // The types and values are split out from the pairs. getMethod needs the exact
            // declared parameter types, for example UsbDevice.class rather than a subclass.
            Class classes[] = new Class[args.length];
            Object values[] = new Object[args.length];
            for (int index = 0; index < args.length; index++) {
               classes[index] = args[index].first;
               values[index] = args[index].second;
            }

            Method method = usbManager.getClass().getMethod(
                    methodName,
                     classes);

            return method.invoke(usbManager, values);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
         }
      }

      @Override
      public boolean hasPermission(UsbDevice usbDevice) {
         return Boolean.TRUE.equals(invokeArcMethod("arcHasPermission",
                 new Pair<>(UsbDevice.class, usbDevice)));
      }

      @Override
      public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
         return (UsbDeviceConnection) invokeArcMethod("arcOpenDevice",
                 new Pair<>(UsbDevice.class, usbDevice));
      }

      @Override
      public boolean isArcAvailable() {
         // Probes all four ARC methods this backend calls. If any one is missing, or blocked by
         // security, the result is false.
         try {
            usbManager.getClass().getMethod("arcHasPermission", UsbDevice.class);
            usbManager.getClass().getMethod("arcRequestPermission", UsbDevice.class,
                    PendingIntent.class);
            usbManager.getClass().getMethod("arcGetDeviceList");
            usbManager.getClass().getMethod("arcOpenDevice", UsbDevice.class);
            return true;
         } catch (NoSuchMethodException e) {
            Logger.warnWithThrowable("ArcUsbManager", "Can not get method", e);
         } catch (SecurityException e) {
            Logger.warn("ArcUsbManager", "Can not get method because of a security exception");
         }
         return false;
      }

      @Override
      public HashMap<String, UsbDevice> getDeviceList() {
         return (HashMap<String, UsbDevice>) invokeArcMethod("arcGetDeviceList");
      }

      @Override
      public void requestPermission(UsbDevice usbDevice) {
         // Same flow as the standard backend, except that the request goes through
         // arcRequestPermission by reflection.
         if (!hasPermission(usbDevice)) {
            Intent intent = new Intent("ACTION_USB_PERMISSION");
            intent.setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            invokeArcMethod("arcRequestPermission",
                    new Pair<>(UsbDevice.class, usbDevice),
                    new Pair<>(PendingIntent.class, pendingIntent));
         }
      }
   }

   /**
    * Reports, when the app starts, which backend serves USB, whether its methods can be called and
    * the devices attached now.
    */
   public void detect() {
      boolean available = isArcAvailable();
      HashMap<String, UsbDevice> devices = available ? getDeviceList() : null;
      Logger.info("UsbManagerWrapper", backend.getClass().getSimpleName() + " available: " + available
            + ", devices attached: " + (devices == null ? 0 : devices.size()));
   }
}
