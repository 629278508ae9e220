package com.vmware.view.client.android.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.util.Utility;

import app.cytanor.FolderRedirectionManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a singleton that acts as a UsbRedirection facade.
 *
 * It implements {@link UsbArbitratorClient.UsbClientCallback}
 * and {@link UsbServiceClient.UsbEventListener}.
 */
public class UsbRedirectionManager implements UsbArbitratorClient.UsbClientCallback, UsbServiceClient.UsbEventListener {
    public interface UsbEnumListener {
        /**
         * Receives the enumerated devices that can be redirected.
         */
        void onDevices(List<UsbDeviceInfo> filtered);
    }

    private final static String LOG_TAG = "UsbRedirectionManager";

    private final static String PREF_AUTO_CONNECT_USB_ON_STARTUP =
            "com.vmware.view.client.android.settings.PREF_AUTO_CONNECT_USB_ON_STARTUP";
    private final static String PREF_AUTO_CONNECT_USB_ON_INSERT =
            "com.vmware.view.client.android.settings.PREF_AUTO_CONNECT_USB_ON_INSERT";


    private ViewUsbConnectionInfo connectionInfo;
    // Storage of all connected devices, using "deviceID" as key
    private Map<Long, UsbDeviceInfo> devicesById = new HashMap<Long, UsbDeviceInfo>();
    // Devices with a grant; a null session means the device is granted to another session
    private Map<UsbDeviceInfo, UsbDeviceSession> grants = new HashMap<UsbDeviceInfo, UsbDeviceSession>();
    // List of devices that we are processing connect request for
    private Map<UsbDeviceInfo, UsbDeviceSession> pendingGrants = new HashMap<UsbDeviceInfo, UsbDeviceSession>();
    // Devices waiting for permission during auto connect on startup
    private Set<UsbDeviceInfo> deferredDevices = new HashSet<UsbDeviceInfo>();

    // Devices waiting to be auto connected on insert, processed one by one
    private Set<UsbDeviceInfo> autoConnectQueue = new HashSet<UsbDeviceInfo>();

    // Whether USBD initialization succeeded
    private boolean usbdReady = false;
    // Whether the USB channel is ready
    private boolean channelReady = false;
    // Whether we are connecting all auto-connect-on-startup devices for this session.
    private boolean startupInProgress = false;
    // Whether we are connecting all auto-connect-on-insert devices for this session.
    private boolean insertInProgress = false;

    // Property fields for USB communication
    private Context context;
    private String sessionId;
    private UsbArbitratorClient broker;
    private UsbServiceClient channel;
    private boolean hasFocus = false;

    private UsbEnumListener enumListener;

    // Singleton instance
    private static UsbRedirectionManager instance;

    private UsbRedirectionManager(Context context) {
        this.context = context;

        initFields();

        ensureDataDir();
    }

    public native void attachDevice(UsbDeviceInfo deviceInfo);

    /**
     * This is the counterpart of {@link #attachDevice(UsbDeviceInfo)}.
     */
    public native void detachDevice(UsbDeviceInfo deviceInfo);

    /*
     * Tells native the file descriptor of a connected device.
     */
    public native void notifyDeviceConnected(long deviceID, int slot);

    private void autoConnectOnInsert(UsbDeviceInfo deviceInfo) {
        boolean enabled = isAutoConnectInsertEnabled();
        Logger.info(LOG_TAG,
                String.format("Auto Connect USB on Insert for [%s] is %s",
                        sessionId,
                        enabled ? (isInsertAutoConnectActive() ? "in progress" : "enabled") : "disabled"));
        // Insert auto connect needs focus only to start a run. A device inserted during a run is
        // queued even without focus. While a startup run is active the device is not queued at
        // all, so it is not auto connected later either.
        if (enabled && (hasFocus || isInsertAutoConnectActive())) {
            // If the auto connect on startup is currently running, skip this one
            if (isStartupAutoConnectActive()) {
                Logger.debug(LOG_TAG,
                        String.format("Auto Connect USB on Startup for [%s] is %s",
                                sessionId,
                                "in progress"));
                return;
            }

            // Queueing alone does nothing. The queue is drained only while insertInProgress is
            // set, and onStarted sets it.
            autoConnectQueue.add(deviceInfo);
            if (!isInsertAutoConnectActive()) {
                channel.sendRequest(14);
            }
        }
    }

    /*
     * Release the grant of a device and close its connection
     */
    private int releaseGrant(long deviceID) {
        UsbDeviceInfo info = findDevice(deviceID);
        if (info == null) {
            Logger.warn(LOG_TAG, String.format("No UsbDeviceInfo found for [%s]", deviceID));
            return -1;
        }

        // Pending grants are checked first. A grants entry with a null session, meaning a device
        // granted to another session, is removed without closing anything. The result is 0
        // whenever the device is known, even if it had no entry, and -1 only for an unknown ID.
        UsbDeviceSession deviceSession = pendingGrants.remove(info);
        if (deviceSession == null) {
            deviceSession = grants.remove(info);
        }
        if (deviceSession != null) {
            broker.closeDevice(info.device, deviceSession.connection);
        }
        return 0;
    }

    /**
     * Make a mmfw directory for the application to use.
     */
    private void ensureDataDir() {
        String postFix = String.valueOf(android.os.Process.myUid());
        // The folder is named after the app's UID under its data dir. A failed mkdirs is only
        // logged.
        File folder = new File(context.getApplicationInfo().dataDir, postFix);
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.error(LOG_TAG, "Failed to make mmfw folder for " + postFix);
        }
    }

    /**
     * Find a detected USB device from the cache
     * @param deviceID The deviceID used to distinguish among multiple devices
     *
     * @return The UsbDeviceInfo instance if the specified device is detected.
     * Otherwise null is returned.
     */
    private UsbDeviceInfo findDevice(long deviceID) {
        return devicesById.get(deviceID);
    }

    /**
     * Opens a connection to a device and records it as a pending grant.
     * @return The file descriptor of the connection, or -1 on failure
     */
    private int requestGrant(long deviceID) {
        UsbDeviceInfo info = findDevice(deviceID);
        if (info == null) {
            Logger.warn(LOG_TAG, String.format("No UsbDeviceInfo found for [%s]", deviceID));
            return -1;
        }

        UsbDeviceConnection connection = broker.openDevice(info.device);
        if (connection == null) {
            Logger.warn(LOG_TAG, String.format("Failed to connect to USB device: %s", info.device));
            return -1;
        }

        UsbDeviceSession deviceSession = new UsbDeviceSession();
        deviceSession.fd = connection.getFileDescriptor();
        deviceSession.deviceInfo = info;
        deviceSession.connection = connection;
        pendingGrants.put(info, deviceSession);
        return deviceSession.fd;
    }

    /**
     * This is the get instance method.
     */
    public static UsbRedirectionManager getInstance(Context context) {
        // The instance is created without locking and keeps the first Context passed in. Later
        // contexts are ignored until stop() clears the instance.
        if (instance == null) {
            instance = new UsbRedirectionManager(context);
        }
        return instance;
    }

    /**
     * Compose what to be passed to vmware-view process
     */
    public static String buildStartupArgs(boolean isLoadUsbdNeeded, boolean isUsbOverVChan, String desktop) {
        // The desktop ID is sent as a SHA-1 hex digest of its default-charset bytes, and a null
        // desktop throws. For example, (true, false, d) gives
        // "VChan.UsbOverVChan.enabled,FALSE,VChan.UsbOverVChan.desktopPID,<hex>,VChan.UsbOverVChan.isLoadUsbdNeeded,TRUE".
        // The enabled flag comes from the second parameter.
        String desktopPid = Utility.sha1Hex(desktop.getBytes(Charset.defaultCharset()));
        Logger.debug(LOG_TAG, "desktopID is: " + desktop + " hashed desktopID is: " + desktopPid);
        return String.format("VChan.UsbOverVChan.enabled,%s," +
                        "VChan.UsbOverVChan.desktopPID,%s," +
                        "VChan.UsbOverVChan.isLoadUsbdNeeded,%s",
                isUsbOverVChan ? "TRUE" : "FALSE",
                desktopPid,
                isLoadUsbdNeeded ? "TRUE" : "FALSE");
    }

    // Whether auto connecting on insert is in progress.
    private boolean isInsertAutoConnectActive() {
        return insertInProgress;
    }

    // Whether auto connecting on startup is in progress.
    private boolean isStartupAutoConnectActive() {
        return startupInProgress;
    }

    private boolean canAutoConnect(UsbDeviceInfo deviceInfo) {
        final boolean cdrEnabled = FolderRedirectionManager.getInstance(context).isAutoRedirectEnabled();
        // Check if redirectable
        if (!isRedirectableDevice(deviceInfo.device)) {
            Logger.debug(LOG_TAG,
                    String.format("USB device [%s] is not allowed", deviceInfo.device));
            return false;
        }

        // Check if used by CDR
        if (deviceInfo.isMassStorage() && cdrEnabled) {
            Logger.debug(LOG_TAG,
                    String.format("USB device [%s] is used by CDR", deviceInfo.device));
            return false;
        }

        // Check if shared by others
        if (isGrantedToOther(deviceInfo)) {
            Logger.debug(LOG_TAG,
                    String.format("USB device [%s] is shared by other session",
                    deviceInfo.device));
            return false;
        }
        return true;
    }

    // A device is redirectable if it has an interface that is not audio, video, keyboard or mouse
    private boolean isRedirectableDevice(UsbDevice device) {
        int ifCount = device.getInterfaceCount();
        for (int i = 0; i < ifCount; i++) {
            UsbInterface itf = device.getInterface(i);
            // USB class codes: 1 is audio, 14 is video, and 3 is HID. With class 3, protocol 1 is
            // keyboard and protocol 2 is mouse. Any single other interface is enough, so an HID
            // device with protocol 0 counts. A device with no interfaces returns false.
            int cls = itf.getInterfaceClass();
            int subCls = itf.getInterfaceProtocol();
            boolean audio = cls == 1;
            boolean video = cls == 14;
            boolean keyboard = cls == 3 &&
                    subCls == 1;
            boolean mouse = cls == 3 &&
                    subCls == 2;
            if (!audio && !video && !keyboard && !mouse) {
                return true;
            }
        }
        return false;
    }

    private void registerPermissionReceiver() {
        IntentFilter permissionFilter = new IntentFilter();
        permissionFilter.addAction("ACTION_USB_PERMISSION");
        context.registerReceiver(permissionReceiver, permissionFilter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * This is a working process for processing the actual work for the auto connect
     * insertion queue. The processing logic holds 2 parts:
     * 1. process all available devices for now, sending permission request if needed;
     * 2. Every 1 second, check if there is any new device need to be processed, and
     * either continue processing or stop.
     */
    private void processInsertQueue(boolean isDelayedJob) {
        if (!isInsertAutoConnectActive()) {
            Logger.info(LOG_TAG,
                    String.format("Auto Connect USB on Insert for [%s] is %s",
                    !TextUtils.isEmpty(sessionId) ? sessionId : "null",
                    "invalid"));
            return;
        }

        // The run ends only when a delayed check finds the queue empty. A non-delayed call with an
        // empty queue schedules another check, one second later, instead of ending.
        if (isDelayedJob && autoConnectQueue.isEmpty()) {
            // Tell the server that we have finished processing the queue
            // and stop this process for now
            Logger.info(LOG_TAG,
                    String.format("Auto Connect USB on Insert for [%s] is %s",
                    sessionId,
                    "stopped"));
            insertInProgress = false;
            channel.sendRequest(15);
            return;
        }

        // Each device leaves the queue before it is checked, so a device that fails canAutoConnect
        // or whose permission is denied is not retried. The loop returns after the first
        // permission request, and permissionReceiver resumes the queue by calling
        // processInsertQueue(false).
        Iterator<UsbDeviceInfo> connectionIterator = autoConnectQueue.iterator();
        while (connectionIterator.hasNext()) {
            UsbDeviceInfo deviceInfo = connectionIterator.next();
            // Remove it from the waiting queue before processing it
            connectionIterator.remove();
            if (!canAutoConnect(deviceInfo)) {
                continue;
            }

            UsbDevice device = deviceInfo.device;
            UsbManagerWrapper manager = UsbManagerWrapper.getInstance(context);
            if (!manager.hasPermission(device)) {
                // Ask for permission notification; this request will be popped on the UI
                manager.requestPermission(device);
                // Stop here - processing resumes from permissionReceiver
                return;
            } else {
                redirectDevice(deviceInfo);
            }
        }

        // We come here only when we are done processing all existing devices.
        // Start a delayed job to check if any more device need to be processed.
        Logger.info(LOG_TAG,
                String.format("Auto Connect USB on Insert for [%s] is %s",
                sessionId,
                "scheduled"));
        // new Handler() uses the calling thread's looper, so this method must run on a thread that
        // has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processInsertQueue(true);
            }
        }, 1000);
    }

    /**
     * Requests permission for the next device that was present at startup,
     * or finishes auto connect on startup when no device is left.
     */
    private void processStartupQueue() {
        // An empty set ends the startup run. The iterator below then has nothing, so nothing else
        // happens.
        if (deferredDevices.isEmpty()) {
            Logger.info(LOG_TAG,
                    String.format("Auto Connect USB on Startup for [%s] is %s",
                    sessionId,
                    "stopped"));
            startupInProgress = false;
            channel.sendRequest(11);
        }

        Iterator<UsbDeviceInfo> deviceItr = deferredDevices.iterator();
        if (deviceItr.hasNext()) {
            UsbDeviceInfo deviceInfo = deviceItr.next();
            // Regardless what its permission is, remove it from the request queue first
            deferredDevices.remove(deviceInfo);

            UsbDevice device = deviceInfo.device;
            UsbManagerWrapper manager = UsbManagerWrapper.getInstance(context);
            if (!manager.hasPermission(device)) {
                // Ask for permission notification; this request will be popped on the UI
                manager.requestPermission(device);
            } else {
                // A deferred device that already has permission is not redirected. The rest of the
                // deferred set is dropped and the startup run ends.
                Logger.warn(LOG_TAG,
                        String.format("USB device [%s] permission is granted by others",
                                deviceInfo.device));
                // The permission is granted by others: remove all pending devices
                // and finish auto connect on startup
                deferredDevices.clear();
                startupInProgress = false;
                channel.sendRequest(11);
            }
        }
    }

    /**
     * Moves a pending grant to the granted devices once the connection is confirmed.
     * If there is no such pending request, the method just returns with a warning.
     */
    private void markGrantReady(long deviceID) {
        UsbDeviceInfo info = findDevice(deviceID);
        if (info == null) {
            Logger.warn(LOG_TAG,
                    String.format("No UsbDeviceInfo found for [%s]", deviceID));
            return;
        }

        if (!pendingGrants.containsKey(info)) {
            Logger.warn(LOG_TAG,
                    String.format("No pending request found for [%s]", deviceID));
            return;
        }

        // Add it to the formal grant list
        grants.put(info, pendingGrants.remove(info));
    }

    /**
     * Internal method
     * Release the grant of a device if the device is known
     */
    private void releaseIfPresent(long deviceID) {
        if (findDevice(deviceID) == null) {
            // Unknown IDs return silently, unlike releaseGrant, which logs a warning.
            return;
        }

        releaseGrant(deviceID);
    }

    /**
     * Internal method
     * Unregister when the USBD instance is closing down
     */
    private void unregisterPermissionReceiver() {
        context.unregisterReceiver(permissionReceiver);
    }

    /**
     * Handles the result of a USB permission request and continues the
     * running auto connect process.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must match the one registered in registerPermissionReceiver. A denied or
            // device-less answer still advances the active run, and the startup run takes
            // precedence over the insert run.
            if ("ACTION_USB_PERMISSION".equals(intent.getAction())) {
                boolean granted = intent.getBooleanExtra("permission", false);
                UsbDevice device = intent.getParcelableExtra("device");
                if (granted && device != null) {
                    UsbDeviceInfo info = new UsbDeviceInfo(device);

                    UsbRedirectionManager.this.redirectDevice(info);

                    // Check which process to continue to
                    if (isStartupAutoConnectActive()) {
                        processStartupQueue();
                    } else if (isInsertAutoConnectActive()) {
                        processInsertQueue(false);
                    }
                } else {
                    if (isStartupAutoConnectActive()) {
                        processStartupQueue();
                    } else if (isInsertAutoConnectActive()) {
                        processInsertQueue(false);
                    }
                }
            }
        }
    };

    // Creates the broker and channel clients for the current session
    private Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            broker = new UsbArbitratorClient(context, sessionId, UsbRedirectionManager.this);
            channel = new UsbServiceClient(context, sessionId, connectionInfo, UsbRedirectionManager.this);
        }
    };

    /**
     * Called from native when USBD initialization is done.
     */
    public void nativeCallback_NotifyUsbdInitDone(boolean success, String jniSessionId) {
        Logger.debug(LOG_TAG, String.format(
                "USBD init result = [%b], USBD ID = [%s]",
                success, jniSessionId));
        usbdReady = success;
        // sessionId is recorded even when init failed, but the clients are created only on
        // success. They are created after setupUsblibs and after the receiver is registered.
        sessionId = jniSessionId;
        if (success) {
            setupUsblibs();
            registerPermissionReceiver();
            startHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Called from native to release the grant of a device.
     */
    public void nativeCallback_DisconnectDevice(long deviceID) {
        releaseGrant(deviceID);
    }

    /**
     * Connect a specified device. The file descriptor of the connection is passed
     * to native from a separate thread after a delay.
     * @return 0 if success, a negative value otherwise
     */
    public int nativeCallback_ConnectDevice(final long deviceID) {
        // The connection is kept as a pending grant until onDeviceAdded confirms it. On failure
        // the negative value goes back to native unchanged and no thread starts.
        final int fd = requestGrant(deviceID);
        if (fd < 0) {
            return fd;
        }

        // The fd reaches native only after about a second on a separate thread, so native already
        // has the 0 result when the fd arrives. An interrupt only shortens the wait, and the fd is
        // still passed as the slot argument.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}

                notifyDeviceConnected(deviceID, fd);
            }
        }).start();
        return 0;
    }

    /**
     * Replaces the known devices with the given list and attaches them.
     */
    @Override
    public void onInitialDevices(List<UsbDevice> devices) {
        // This replaces all known devices. The attach happens only if the session is ready;
        // otherwise onReady does it.
        devicesById.clear();
        for (int i = 0; i < devices.size(); i++) {
            UsbDeviceInfo deviceInfo = new UsbDeviceInfo(devices.get(i));
            devicesById.put(deviceInfo.deviceID, deviceInfo);
        }
        attachAllDevices();
    }

    /**
     * Internal method
     * Attaches all known devices when the session is ready.
     */
    private synchronized void attachAllDevices() {
        if (!isSessionReady()) {
            return;
        }

        for (final UsbDeviceInfo device : devicesById.values()) {
            attachDevice(device);
        }
    }

    // Adds the given devices to the known devices and attaches them
    @Override
    public void onInitialDevicesContinued(List<UsbDevice> devices) {
        for (int i = 0; i < devices.size(); i++) {
            UsbDeviceInfo info = new UsbDeviceInfo(devices.get(i));
            devicesById.put(info.deviceID, info);
        }
        attachAllDevices();
    }

    /**
     * When a usb device is plugged in, attach it and try to auto connect it.
     * Internal method
     */
    @Override
    public void onDeviceAttached(UsbDevice device) {
        final UsbDeviceInfo info = new UsbDeviceInfo(device);
        // The device is stored even when the session is not ready, so onReady attaches it later.
        // Auto connect on insert runs only for devices seen while the session is ready.
        devicesById.put(info.deviceID, info);
        if (!isSessionReady()) {
            return;
        }
        attachDevice(info);

        autoConnectOnInsert(info);
    }

    /**
     * Startup method
     * Internal method
     */
    private void autoConnectStartup() {
        deferredDevices.clear();

        // For each device
        for (UsbDeviceInfo deviceInfo: devicesById.values()) {
            UsbDevice device = deviceInfo.device;
            UsbManagerWrapper manager = UsbManagerWrapper.getInstance(context);
            // Check if redirectable & shared device
            if (!canAutoConnect(deviceInfo)) {
                continue;
            }

            // Check if can get permission now
            if (!manager.hasPermission(device)) {
                // Add to startup list
                deferredDevices.add(deviceInfo);
            } else {
                // Got permission now. No need to wait for the permission responder.
                redirectDevice(deviceInfo);
            }
        }

        // Process the first device in the deferred list
        processStartupQueue();
    }

    /**
     * Disconnects granted devices that have been claimed by someone else.
     */
    public void checkGrabbedDevices() {
        if (!isSessionReady()) {
            return;
        }

        for (Map.Entry<UsbDeviceInfo, UsbDeviceSession> entry : grants.entrySet()) {
            UsbDeviceInfo deviceInfo = entry.getKey();
            UsbDeviceSession deviceSession = entry.getValue();
            // A null session marks a device granted to another session. There is no local
            // connection to reclaim for it.
            if (deviceSession == null) {
                // Do not re-claim the same device
                continue;
            }
            if (broker.reclaimInterfaces(deviceInfo.device, deviceSession.connection)) {
                //Taken by someone else. Disconnect
                String text = context.getString(
                        R.string.usb_device_grabbed_by_other, deviceInfo.deviceName);
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();

                stopRedirect(deviceInfo);
            }
        }
    }


    /**
     * Records whether the session has focus.
     */
    public void setFocus(boolean focus) {
        hasFocus = focus;
        Logger.debug(LOG_TAG,
                String.format("USB %s focus for [%s]",
                        hasFocus ? "gains" : "loses",
                        !TextUtils.isEmpty(sessionId) ? sessionId : "null"));
    }

    /**
     * Make a list of devices fit for passing to the configuration UI.
     * The filtered list will come into {@link UsbEnumListener#onDevices(List)}.
     */
    public boolean start2(UsbEnumListener listener) {
        enumListener = listener;
        return channel.sendRefreshDevices();
    }

    /**
     * Connect a device that is previously enumerated.
     * @return True if success. It does not necessarily mean granted!
     */
    public boolean redirectDevice(UsbDeviceInfo device) {
        // True also covers a device granted to another session, since hasGrant only checks for a
        // key. A true result for a new device means the request was sent, not that the device was
        // granted.
        if (hasGrant(device)) {
            return true;
        }

        return channel.sendConnectDevice(device.deviceID);
    }

    public void setConnectionInfo(ViewUsbConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    /**
     * Disconnect a specified device.
     * @return True if success
     */
    public boolean stopRedirect(UsbDeviceInfo device) {
        if (!hasGrant(device)) {
            return false;
        }

        return channel.sendDisconnectDevice(device.deviceID);
    }

    /**
     * Stop the process of USB redirection.
     */
    public void stop() {
        // The receiver, broker and channel are released whenever USBD init succeeded. Dropping the
        // instance means the next getInstance runs initFields and ensureDataDir again.
        if (isSessionReady()) {
            channel.sendDisconnectAll();
        }
        if (usbdReady) {
            unregisterPermissionReceiver();
            if (broker != null) {
                broker.unregister();
                channel.unbind(context);
            }
        }

        setUsbRedirectionStartupArgs("");

        channelReady = false;
        usbdReady = false;
        sessionId = null;
        startupInProgress = false;
        insertInProgress = false;

        instance = null;
        hasFocus = false;
    }

    /*
     * Called when a device is detached
     * Internal method
     */
    @Override
    public void onDeviceDetached(UsbDevice device) {
        final UsbDeviceInfo info = new UsbDeviceInfo(device);

        // The grant is released before the device leaves devicesById, because releaseGrant looks
        // the device up by ID. A device held by another session is left to that session.
        if ((hasGrant(info) || pendingGrants.containsKey(info)) && !isGrantedToOther(info)) {
            releaseGrant(info.deviceID);
        }

        if (isSessionReady()) {
            detachDevice(info);
        }
        // The device also leaves both auto connect queues, so a later permission answer or queue
        // pass cannot redirect it.
        deferredDevices.remove(info);
        autoConnectQueue.remove(info);
        devicesById.remove(info.deviceID);
    }

    @Override
    public void onStartupStarted() {
        Logger.info(LOG_TAG,
                String.format("Auto Connect USB on Startup for [%s] is %s",
                sessionId,
                "started"));
        startupInProgress = true;

        autoConnectStartup();
    }

    @Override
    public void onStarted() {
        Logger.info(LOG_TAG,
                String.format("Auto Connect USB on Insert for [%s] is %s",
                sessionId,
                "started"));
        insertInProgress = true;

        processInsertQueue(false);
    }

    @Override
    public void onStopped() {
        Logger.info(LOG_TAG,
                String.format("Auto Connect USB on Insert for [%s] is %s",
                sessionId,
                "rejected"));

        // The queue is emptied but insertInProgress is left as it is.
        autoConnectQueue.clear();
    }

    @Override
    public void onResumed() {
        Logger.info(LOG_TAG,
                String.format("Auto Connect USB on Startup for [%s] is %s",
                sessionId,
                "rejected"));
    }

    /**
     * Response when everything is successfully set up and we can go ahead.
     */
    @Override
    public void onReady() {
        Logger.debug(LOG_TAG,
                String.format("USB channel ready for session [%s]", sessionId));

        // channelReady must be set before attachAllDevices, because isSessionReady checks it and
        // would otherwise skip every device.
        channelReady = true;

        attachAllDevices();

        boolean enabled = isAutoConnectStartupEnabled();
        Logger.info(LOG_TAG,
                String.format("Auto Connect USB on Startup for [%s] is %s",
                sessionId,
                enabled ? "enabled" : "disabled"));
        if (enabled) {
            channel.sendRequest(10);
        }
    }

    /**
     * Reply with device info when a enumeration is requested.
     */
    @Override
    public void onDevicesEnumerated(ViewUsbEnumData[] devices) {
        List<UsbDeviceInfo> filtered = new ArrayList<UsbDeviceInfo>();
        // Make this request become a filtered list
        for (int i = 0; i < devices.length; ++i) {
            // Devices not known locally, or not redirectable, are left out. enumListener must have
            // been set by start2 first.
            UsbDeviceInfo deviceInfo = devicesById.get(devices[i].deviceID);
            if (deviceInfo != null && isRedirectableDevice(deviceInfo.device)) {
                filtered.add(deviceInfo);
            }
        }

        enumListener.onDevices(filtered);
    }

    /**
     * Called when USBD reports a device as connected.
     */
    @Override
    public void onDeviceAdded(long deviceID) {
        Logger.debug(LOG_TAG,
                String.format("Got device connected from USBD for [%s]", deviceID));

        // Now we have received the confirmation of the grant
        markGrantReady(deviceID);
    }

    /**
     * This is invoked when USBD daemon reports a device removal.
     */
    @Override
    public void onDeviceRemoved(long deviceID) {
        Logger.debug(LOG_TAG,
                String.format("Got device disconnected from USBD for [%s]", deviceID));

        releaseIfPresent(deviceID);
    }

    /**
     * Marks a device as granted to another session
     */
    @Override
    public void onDeviceClaimed(UsbDevice device) {
        UsbDeviceInfo deviceInfo = new UsbDeviceInfo(device);
        // A null value marks the device as held by another session, and it replaces any session
        // this manager had recorded for the device.
        grants.put(deviceInfo, null);
    }

    /**
     * Remove the grant entry of a device
     */
    @Override
    public void onDeviceUnclaimed(UsbDevice device) {
        UsbDeviceInfo deviceInfo = new UsbDeviceInfo(device);
        grants.remove(deviceInfo);
    }

    @Override
    public void onError(int errorId, String message) {
        // Error 213 is logged as the agent lacking the USB component. Clearing channelReady makes
        // isSessionReady false, which disables redirection without a toast.
        if (errorId == 213) {
            Logger.info(LOG_TAG, "USB component is not available in the agent");
            // Ignore this error
            channelReady = false;
            return;
        }

        Logger.error(LOG_TAG, String.format(
                "USB error : error ID = [%d], message = [%s]", errorId, message));
        // Notify user that redirection does not work
        Toast.makeText(context, R.string.usb_operation_failed, Toast.LENGTH_LONG).show();
    }

    /*
     * Check if the specified device has a grant entry
     */
    public boolean hasGrant(UsbDeviceInfo device) {
        return grants.containsKey(device);
    }

    /*
     * Check if the specified device is granted but not to this session
     */
    public boolean isGrantedToOther(UsbDeviceInfo device) {
        // containsKey is needed because get also returns null for a device with no entry.
        return grants.containsKey(device) && grants.get(device) == null;
    }

    public native void initFields();
    public native void setupUsblibs();
    public native void setUsbRedirectionStartupArgs(String args);

    /*
     * This is called to check if USB redirection can happen
     */
    public boolean isSessionReady() {
        // All three must hold: USBD initialized, a non-empty session ID, and a ready channel.
        return usbdReady
                && !TextUtils.isEmpty(sessionId)
                && channelReady;
    }

    /**
     * Whether auto-connecting USB devices on insert is enabled
     * @return a boolean denoting need of auto-connecting
     */
    public boolean isAutoConnectInsertEnabled() {
        // When the preference has never been set, it is treated as disabled.
        return Utility.getAppSharedPreferences(context)
                .getBoolean(PREF_AUTO_CONNECT_USB_ON_INSERT, false);
    }

    /**
     * Whether auto-connecting USB devices on startup is enabled
     * @return a boolean denoting need of auto-connecting
     */
    public boolean isAutoConnectStartupEnabled() {
        return Utility.getAppSharedPreferences(context)
                .getBoolean(PREF_AUTO_CONNECT_USB_ON_STARTUP, false);
    }
}
