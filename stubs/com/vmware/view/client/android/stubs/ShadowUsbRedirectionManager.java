package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.usb.UsbDeviceInfo;
import com.vmware.view.client.android.usb.UsbRedirectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the USB part of the display-protocol native library (its USB daemon) behind the
 * natives of usb/UsbRedirectionManager (a Robolectric shadow; registered in robolectric.properties).
 * The startup args the launcher sets before a session say whether the daemon is to be loaded; when
 * the display session connects (ShadowNative) a daemon that was asked for reports its start
 * through nativeCallback_NotifyUsbdInitDone, under the desktop id of the args. The devices the
 * manager attaches are kept in attached, by device id, where the USB channel (ShadowViewUsb) finds
 * them. Other natives do nothing.
 */
@Implements(UsbRedirectionManager.class)
public class ShadowUsbRedirectionManager {

    public static final Map<Long, UsbDeviceInfo> attached = new ConcurrentHashMap<>();

    private static UsbRedirectionManager daemonOwner;
    private static String daemonId;

    @RealObject
    private UsbRedirectionManager manager;

    @Resetter
    public static void reset() {
        attached.clear();
        daemonOwner = null;
        daemonId = null;
    }

    /** "VChan.UsbOverVChan.enabled,B,VChan.UsbOverVChan.desktopPID,ID,VChan.UsbOverVChan.isLoadUsbdNeeded,B" or "". */
    @Implementation
    protected void setUsbRedirectionStartupArgs(String args) {
        String[] fields = args.split(",");
        boolean load = fields.length == 6 && "TRUE".equals(fields[5]);
        daemonOwner = load ? manager : null;
        daemonId = load ? fields[3] : null;
    }

    /** The display session connected: the daemon its startup args asked for starts. */
    static void onSessionConnected() {
        UsbRedirectionManager owner = daemonOwner;
        if (owner != null) {
            owner.nativeCallback_NotifyUsbdInitDone(true, daemonId);
        }
    }

    @Implementation
    protected void attachDevice(UsbDeviceInfo deviceInfo) {
        attached.put(deviceInfo.deviceID, deviceInfo);
    }

    @Implementation
    protected void detachDevice(UsbDeviceInfo deviceInfo) {
        attached.remove(deviceInfo.deviceID);
    }
}
