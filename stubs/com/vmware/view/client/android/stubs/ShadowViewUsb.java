package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.cdk.ViewUsb;
import com.vmware.view.client.android.usb.UsbDeviceInfo;
import com.vmware.view.client.android.usb.ViewUsbEnumData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the session's USB channel to the agent, the natives of cdk/ViewUsb in the native
 * client library (a Robolectric shadow; registered in robolectric.properties). A connect with a
 * channel ticket opens the channel at once and reports it (usbChannelReady); the channels open are
 * kept in openChannels until disconnected; the devices it lists for a channel are those the USB
 * daemon has attached (ShadowUsbRedirectionManager.attached). Other natives answer 0.
 */
@Implements(ViewUsb.class)
public class ShadowViewUsb {

    public static final List<String> openChannels = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private ViewUsb usb;

    @Resetter
    public static void reset() {
        openChannels.clear();
    }

    /** Called by ViewUsbService as connectUSB(item id, agent host, port, ticket, thumbprint, options). */
    @Implementation
    protected void connectUSB(String itemId, String host, int port, String ticket, String thumbprint,
            String options) {
        if (ticket == null || ticket.isEmpty()) {
            return;
        }
        openChannels.add(itemId);
        ReflectionHelpers.callInstanceMethod(usb, "usbChannelReady", ClassParameter.from(String.class, itemId));
    }

    @Implementation
    protected boolean disconnectUSB(String itemId) {
        return openChannels.remove(itemId);
    }

    @Implementation
    protected ViewUsbEnumData[] getDevices(String itemId) {
        List<ViewUsbEnumData> devices = new ArrayList<>();
        for (UsbDeviceInfo info : ShadowUsbRedirectionManager.attached.values()) {
            ViewUsbEnumData data = new ViewUsbEnumData();
            data.name = info.deviceName;
            data.desktop = itemId;
            data.serialNum = info.serialNum;
            data.deviceID = info.deviceID;
            data.family = info.family;
            data.present = 1;
            devices.add(data);
        }
        return devices.toArray(new ViewUsbEnumData[0]);
    }
}
