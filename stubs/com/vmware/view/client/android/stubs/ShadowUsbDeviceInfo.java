package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.usb.UsbDeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB library's device naming behind the natives of usb/UsbDeviceInfo (a
 * Robolectric shadow; registered in robolectric.properties): a device's id joins its vendor id,
 * product id and the backend's handle; its name is its maker and product name.
 */
@Implements(UsbDeviceInfo.class)
public class ShadowUsbDeviceInfo {

    @Implementation
    protected long nativeGenerateDeviceID(int vid, int pid, int backendInfo) {
        return ((long) (vid & 0xffff) << 48) | ((long) (pid & 0xffff) << 32) | (backendInfo & 0xffffffffL);
    }

    @Implementation
    protected String nativeCreateDeviceName(long deviceID, int family, String manufacturer, String productName) {
        return manufacturer + " " + productName;
    }
}
