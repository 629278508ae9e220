/*
 * Describes one attached USB device for the USB layer. The constructor copies the IDs and strings
 * from UsbDevice, has native code derive a numeric deviceID from vendor id, product id and the
 * device object's hash, and ORs a family bit for the class of every interface. Native code then
 * builds deviceName from the ID, family and strings. Equality and hashing rely only on deviceID,
 * while sorting is by deviceName.
 */
package com.vmware.view.client.android.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.vmware.view.client.android.util.Utility;

public class UsbDeviceInfo implements Comparable<UsbDeviceInfo> {
   public String deviceName;
   public UsbDevice device;
   public String path;
   public int vid;
   public int pid;
   public String serialNum;
   public String manufacturer;
   public String productName;
   /**
    * Bitmask of the USB_FAMILY_* flags below, gathered from all interfaces; 0 if the device has
    * none.
    */
   public int family;
   public long deviceID;

   /**
    * Single-bit flags, so one device can carry several families at once.
    */
   private static final int USB_FAMILY_VENDOR = 0x0001;           // vendor specified
   private static final int USB_FAMILY_UNKNOWN = 0x0002;          // unknown
   private static final int USB_FAMILY_OTHER = 0x0004;
   private static final int USB_FAMILY_COMM = 0x0010;
   private static final int USB_FAMILY_AUDIO = 0x0008;
   private static final int USB_FAMILY_HID = 0x0020;
   private static final int USB_FAMILY_HID_BOOTABLE = 0x0040;
   private static final int USB_FAMILY_PHYSICAL = 0x0080;
   private static final int USB_FAMILY_IMAGING = 0x0100;
   private static final int USB_FAMILY_PRINTER = 0x0200;
   private static final int USB_FAMILY_STORAGE = 0x0400;
   private static final int USB_FAMILY_HUB = 0x0800;
   private static final int USB_FAMILY_SMART_CARD = 0x1000;
   private static final int USB_FAMILY_SECURITY = 0x2000;
   private static final int USB_FAMILY_VIDEO = 0x4000;
   private static final int USB_FAMILY_WIRELESS = 0x8000;
   private static final int USB_FAMILY_BLUETOOTH = 0x10000;
   private static final int USB_FAMILY_WUSB = 0x20000;
   private static final int USB_FAMILY_PDA = 0x40000;
   private static final int USB_FAMILY_NIC = 0x80000;
   // Bulk-Only Mass Storage devices (mass storage class with protocol 0x50)
   private static final int USB_FAMILY_STORAGE_BULK = 0x100000;
   private static final int USB_FAMILY_NONE = 0x0000;

   /**
    * The UsbDevice hash feeds the native ID, so two objects with different hashes get different
    * backend input.
    */
   private int constructBackendInfo() {
      return this.device.hashCode();
   }

   /**
    * native calls for usb classification
    */
   private native long nativeGenerateDeviceID(int vid,
                                              int pid,
                                              int backendInfo);

   private native String nativeCreateDeviceName(long deviceID,
                                                int family,
                                                String manufacturer,
                                                String productName);

   private native int nativeClassToFamily(int usbClass,
                                          int usbSubClass,
                                          int protocol);

   /**
    * Two infos are equal when their native IDs match, whatever their names or UsbDevice objects.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (!(obj instanceof UsbDeviceInfo)) {
         return false;
      }

      UsbDeviceInfo rhs = (UsbDeviceInfo) obj;
      return this.deviceID == rhs.deviceID;
   }

   /**
    * Uses deviceID alone, which keeps it consistent with equals.
    */
   @Override
   public int hashCode() {
      int hash = 17;
      hash = hash * 31 + Long.valueOf(this.deviceID).hashCode();
      return hash;
   }

   /**
    * Case-insensitive name order. Two devices equals treats as different can still compare as 0 if
    * their names match.
    */
   @Override
   public int compareTo(UsbDeviceInfo rhs) {
      return this.deviceName.compareToIgnoreCase(rhs.deviceName);
   }

   /**
    * Maps one interface's class, subclass and protocol to family bits. Some classes add a more
    * specific bit on top of the general one.
    */
   private static int classToFamily(int usbClass, int usbSubClass, int protocol) {
      switch (usbClass) {
         case UsbConstants.USB_CLASS_COMM:              // CDC communication / modem
            return USB_FAMILY_COMM;

         case UsbConstants.USB_CLASS_HID:               // includes keyboards, mice, touchscreen, tablet
            // Subclass 1 adds the boot-interface bit to plain HID.
            if (usbSubClass == 1) {
               return USB_FAMILY_HID_BOOTABLE | USB_FAMILY_HID;
            } else {
               return USB_FAMILY_HID;
            }

         case UsbConstants.USB_CLASS_AUDIO:             // microphones, audio interface, etc
            return USB_FAMILY_AUDIO;

         case UsbConstants.USB_CLASS_PHYSICA:           // game force feedback
            return USB_FAMILY_PHYSICAL;

         case UsbConstants.USB_CLASS_STILL_IMAGE:       // scanners, cameras
            return USB_FAMILY_IMAGING;

         case UsbConstants.USB_CLASS_PRINTER:           // printers
            return USB_FAMILY_PRINTER;

         case UsbConstants.USB_CLASS_MASS_STORAGE:      // disk drives, cd/dvd drives and tape drives, flash drives
            if (protocol == 0x50) {
               return USB_FAMILY_STORAGE_BULK | USB_FAMILY_STORAGE;
            } else {
               return USB_FAMILY_STORAGE;
            }

         case UsbConstants.USB_CLASS_HUB:
            return USB_FAMILY_HUB;

         case UsbConstants.USB_CLASS_CDC_DATA:          // CDC data interface
            return USB_FAMILY_COMM;

         case UsbConstants.USB_CLASS_CSCID:             // smart-card readers
            return USB_FAMILY_SMART_CARD;

         case UsbConstants.USB_CLASS_CONTENT_SEC:       // content security
            return USB_FAMILY_SECURITY;

         case UsbConstants.USB_CLASS_VIDEO:             // video cameras, webcams
            return USB_FAMILY_VIDEO;

         case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:   // wireless controller
            if (usbSubClass == 0x01 && protocol == 0x01) { // Bluetooth programming interface
               return USB_FAMILY_BLUETOOTH | USB_FAMILY_WIRELESS;
            } else if (usbSubClass == 0x02) {
               // Subclass 0x02 adds the WUSB bit. Any other wireless subclass gets only the
               // general wireless bit.
               return USB_FAMILY_WUSB | USB_FAMILY_WIRELESS;
            } else {
               return USB_FAMILY_WIRELESS;
            }

         case UsbConstants.USB_CLASS_MISC:
            // Miscellaneous class subclass 0x01 maps to PDA, and every other subclass maps to
            // OTHER.
            if (usbSubClass == 0x01) {
               return USB_FAMILY_PDA;
            } else {
               return USB_FAMILY_OTHER;
            }

         // special class value allowing vendors to use their own definitions
         case UsbConstants.USB_CLASS_VENDOR_SPEC:
            return USB_FAMILY_VENDOR;

         default:
            return USB_FAMILY_OTHER;
      }
   }

   public UsbDeviceInfo(UsbDevice device) {
      this.device = device;
      this.path = device.getDeviceName();
      this.vid = device.getVendorId();
      this.pid = device.getProductId();
      this.manufacturer = device.getManufacturerName();
      this.productName = device.getProductName();
      // The serial number is read only when Utility.isApi29OrLater() is false, so it stays null
      // otherwise.
      if (!Utility.isApi29OrLater()) {
         this.serialNum = device.getSerialNumber();
      }

      int backendInfo = constructBackendInfo();

      // The ID has to exist before the name, because nativeCreateDeviceName takes it as input.
      this.deviceID = nativeGenerateDeviceID(this.vid, this.pid, backendInfo);
      int interfaceCnt = this.device.getInterfaceCount();
      UsbInterface usbInterface;

      for (int i = 0; i < interfaceCnt; ++i) {
         // match class, subclass and protocol from each interface
         // to decide the family of this device

         usbInterface = this.device.getInterface(i);

         // ORs each interface's family bits. Example: a HID boot interface (0x0060) plus a
         // bulk-only storage interface (0x100400) give 0x100460.
         this.family |= classToFamily(usbInterface.getInterfaceClass(),
                                      usbInterface.getInterfaceSubclass(),
                                      usbInterface.getInterfaceProtocol());
      }

      // Runs after the interface loop so the native name sees the complete family mask.
      this.deviceName = this.nativeCreateDeviceName(this.deviceID,
                        this.family,
                        this.manufacturer,
                        this.productName);
   }

   /**
    * True for any mass-storage interface, bulk-only or not, because the bulk case also sets the
    * STORAGE bit.
    */
   public boolean isMassStorage() {
      return (this.family & USB_FAMILY_STORAGE) != 0;
   }
}
