/*
 * Declares native USB calls for connecting, disconnecting and listing devices, and relays USB
 * events to a single registered listener. The three protected notify methods turn status codes,
 * errors and channel readiness into listener calls. When no listener is set, connect-status and
 * channel events are dropped, but errors are still logged.
 */
package com.vmware.view.client.android.cdk;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.usb.ViewUsbEnumData;

public class ViewUsb {

    private static final String TAG = "ViewUsb";

    private static final String STR_USB_ERROR = "USB error, error id = %s, message = [%s].";

    /**
     * The only listener. setOnUsbEventListener replaces it, and setting null stops event delivery.
     */
    protected OnUsbEventListener onUsbEventListener = null;

    public interface OnUsbEventListener {
        void onUsbChannelOpened(String channelProperty);
        void onUsbError(String handleProperty, int errorID, String message);
        void onUsbDeviceConnected(String handleProperty, long id);
        void onUsbDeviceDisconnected(String handleProperty, long id);
    }

    public native void initFields();

    public native void connectUSB(String deviceID, String vendorID, int productID, String clientPath,
                                  String hubPortID, String vmId);

    public native boolean disconnectUSB(String connectedDevicesList);

    public native ViewUsbEnumData[] getDevices(String connectedDevicesList);

    public native int connectDevice(String devicePath, long id);

    public native int disconnectDevice(String devicePath, long id);

    /**
     * Maps a status code to a listener call: 0 reports a disconnect, 1 reports a connect, and any
     * other value is silently ignored. For example, status 1 with id 7 calls
     * onUsbDeviceConnected(handleProperty, 7).
     */
    protected void notifyUsbConnectStatus(String handleProperty, long id, int statusCode) {
        if (onUsbEventListener == null) {
            return;
        }
        if (statusCode == 0) {
            onUsbEventListener.onUsbDeviceDisconnected(handleProperty, id);
        } else if (statusCode == 1) {
            onUsbEventListener.onUsbDeviceConnected(handleProperty, id);
        }
    }

    /**
     * Logs a USB error and passes it on to the listener.
     */
    protected void notifyUsbError(String handleProperty, int errorID, String message) {
        // Logged before the listener check, so the error is recorded even with no listener. For
        // example, errorID 3 with message "busy" logs "USB error, error id = 3, message = [busy]."
        Logger.error(TAG, String.format(STR_USB_ERROR, errorID, message));
        if (this.onUsbEventListener != null) {
            this.onUsbEventListener.onUsbError(handleProperty, errorID, message);
        }
    }

    public void setOnUsbEventListener(OnUsbEventListener onUsbEventListener) {
        this.onUsbEventListener = onUsbEventListener;
    }

    /**
     * Called when a usb channel is ready; forwards it to
     * {@link OnUsbEventListener#onUsbChannelOpened(String)}.
     */
    protected void usbChannelReady(String handleProperty) {
        if (this.onUsbEventListener != null) {
            this.onUsbEventListener.onUsbChannelOpened(handleProperty);
        }
    }
}
