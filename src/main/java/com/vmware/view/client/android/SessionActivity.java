package com.vmware.view.client.android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.mks.MainLoop;
import com.vmware.view.client.android.print.PrintManager;
import com.vmware.view.client.android.rtav.RtavCamera;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.util.Utility;
import com.vmware.view.client.android.watermark.WatermarkManager;

import app.audio.DesktopAudioRecorder;
import app.clipboard.CopyPasteHelper;
import app.print.PrintHelper;
import ralvatro.ConnectStatusMessages;

/**
 * The desktop session of one slot (SessionActivity1..4 name the slot in onPreInit). It is started
 * with the slot intent that SessionManager hands out and the launcher fills (AGENT_* and EXTRA_*
 * extras), connects to the agent through the display-protocol library and shows the remote
 * desktop in its DesktopView. Like the app-session slots (SessionService), it answers
 * ACTION_SESSION_ALIVE_REQUEST on its own alive-response action, disconnects on the disconnect
 * broadcasts, and tells SessionManager with ACTION_CLOSE_SESSION when it ends.
 */
public abstract class SessionActivity extends AppCompatActivity {

    protected String logTag;
    protected String packagePrefix;
    protected String internalBroadcastAction;

    private String launchItemId;
    private String errorMessage;
    private boolean blastProtocol;
    private boolean disconnectRequested;
    private DesktopView desktopView;

    /**
     * Sets logTag, packagePrefix and internalBroadcastAction for the slot.
     */
    protected abstract void onPreInit();

    private CopyPasteHelper copyPasteHelper;
    private PrintHelper printHelper;
    private RtavCamera rtavManager;
    private DesktopAudioRecorder audioRecorder;

    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    // connection status changed: arg1 1 connected, 0 disconnected; arg2 the error code
                    handleConnectionStatus(msg.arg1, msg.arg2);
                    break;
                case 1023:
                    // start camera capturing
                    if (rtavManager != null) {
                        rtavManager.startCapturing(msg.arg1, msg.arg2, msg.getData().getInt("RtavFrameRate"),
                                msg.getData().getString("RtavPixelFormat"));
                    }
                    break;
                case 1024:
                    // stop camera capturing
                    if (rtavManager != null) {
                        rtavManager.stopCapturing();
                    }
                    break;
                case 1025:
                    // start desktop audio
                    if (audioRecorder != null) {
                        audioRecorder.stopDesktopAudio();
                    }
                    audioRecorder = DesktopAudioRecorder.create(SessionActivity.this, msg.arg1, msg.arg2);
                    audioRecorder.startDesktopAudio();
                    break;
                case 1026:
                    // stop desktop audio
                    if (audioRecorder != null) {
                        audioRecorder.stopDesktopAudio();
                    }
                    break;
                default:
            }
        }
    };

    private void handleConnectionStatus(int status, int code) {
        Logger.debug(logTag, "connection status " + status + " " + code);
        copyPasteHelper.setListening(status == 1);
        DisplayLayout.getInstance().connected = (status == 1);
        if (status == 1) {
            desktopView.setVisibility(View.VISIBLE);
            desktopView.invalidate();
            return;
        }
        if (status != 0) return;
        // As for the app sessions, codes 0, 11 and 23 end the session without an error message.
        if (code != 0 && code != 11 && code != 23) {
            errorMessage = getString(ConnectStatusMessages.getMessageResId(code));
        }
        finish();
    }

    private void requestDisconnect() {
        // Several disconnect requests can come for one session; only the first reaches the library.
        if (disconnectRequested) return;
        disconnectRequested = true;
        if (blastProtocol) {
            Native.getInstance().nativeUserInitDisconnect();
        } else {
            Native.getInstance().nativeVdpPluginHostDisconnect();
        }
    }

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_SESSION_ALIVE_REQUEST".equals(action)) {
                // Echoes the request's time on this slot's action, so SessionManager keeps the slot.
                Intent ackIntent = new Intent(internalBroadcastAction);
                ackIntent.putExtra("EXTRA_TIMESTAMP", intent.getLongExtra("EXTRA_TIMESTAMP", -1));
                sendBroadcast(ackIntent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
            } else if ("ACTION_DISCONNECT_ALL_SESSION".equals(action)
                    || ("ACTION_DISCONNECT_SESSION".equals(action)
                        && launchItemId != null && launchItemId.equals(intent.getStringExtra("LAUNCH_ITEM_ID")))) {
                requestDisconnect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPreInit();
        setContentView(R.layout.desktop_screen);
        desktopView = (DesktopView) findViewById(R.id.desktop_view);
        desktopView.setVisibility(View.INVISIBLE);
        desktopView.setMessageHandler(messageHandler);
        if (getIntent().hasExtra(EXTRA_DISPLAY_ID)) {
            showOnDisplay(getIntent().getIntExtra(EXTRA_DISPLAY_ID, 0));
            return;
        }

        // a slot runs in a process of its own, where nothing else detected Chrome OS
        Utility.detectChromeOs(this);
        NativeCallback.setContext(this);
        if (!MainLoop.loadLibrary()) {
            Logger.error(logTag, "Failed to load native libraries.");
        }
        Native.initialize();
        // The watermark's fit values come from the library, so this follows loading it.
        WatermarkManager.createInstance(false);

        // As in the app sessions: the clipboard, printing, and the camera where the device has one
        // (without it the camera messages are ignored).
        copyPasteHelper = new CopyPasteHelper(this);
        copyPasteHelper.setResultHandler(messageHandler);
        printHelper = new PrintHelper(this);
        if (Utility.hasCamera(this)) {
            rtavManager = RtavCamera.createInstance(this);
        }
        PrintManager.init(this);

        IntentFilter filter = new IntentFilter("ACTION_SESSION_ALIVE_REQUEST");
        filter.addAction("ACTION_DISCONNECT_ALL_SESSION");
        filter.addAction("ACTION_DISCONNECT_SESSION");
        registerReceiver(actionReceiver, filter, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST",
                null, Context.RECEIVER_NOT_EXPORTED);

        connect(getIntent());
    }

    private void connect(Intent intent) {
        final String agentAddress = intent.getStringExtra("AGENT_ADDRESS");
        if (agentAddress == null) {
            Logger.error(logTag, "agent address is not set");
            finish();
            return;
        }
        final String agentToken = intent.getStringExtra("AGENT_TOKEN");
        final int agentPort = intent.getIntExtra("AGENT_PORT", 0);
        final int agentUdpPort = intent.getIntExtra("AGENT_UDP_PORT", 0);
        launchItemId = intent.getStringExtra("LAUNCH_ITEM_ID");
        String protocol = intent.getStringExtra("AGENT_PROTOCOL");
        blastProtocol = "BLAST".equalsIgnoreCase(protocol);

        Native bridge = Native.getInstance();
        bridge.nativeSetIsUnityEnabled(false);
        String channelArgs = intent.getStringExtra("EXTRA_CHANNEL_ARGS");
        if (channelArgs != null) {
            bridge.nativeSetChannelArgs(channelArgs);
        }
        NativeCallback.setNotificationHandler(messageHandler);
        NativeCallback.setScreenView(desktopView);
        NativeCallback.isAppMode = false;

        bridge.nativeSetProtocol(protocol);
        bridge.nativeSetBlastExtraParameter(intent.getBooleanExtra("EXTRA_BROKER_UDP_ENABLED", false),
                intent.getIntExtra("EXTRA_BROKER_USER_MODE", 0),
                intent.getStringExtra("EXTRA_BROKER_USER_MODE_STRING"),
                intent.getIntExtra("EXTRA_BROKER_WEBSOCKET_MODE", 0));
        bridge.nativeSetUdpProxyRemotePort(blastProtocol ? intent.getIntExtra("EXTRA_BROKER_REMOTE_PORT", 0) : 0);
        String sslSigAlgs = intent.getStringExtra("EXTRA_SSL_SIGNATURE_ALGORITHMS");
        String sslSupportedGroups = intent.getStringExtra("EXTRA_SSL_SUPPORTED_GROUPS");
        bridge.nativeSetVdpArgs(intent.getStringExtra("EXTRA_SERVER_THUMBPRINT"),
                intent.getStringExtra("EXTRA_BROKER_ADDRESS"),
                intent.getIntExtra("EXTRA_BROKER_PORT", 0),
                intent.getStringExtra("EXTRA_BROKER_FQDN"),
                intent.getIntExtra("EXTRA_SECURITY_LEVEL", 0),
                intent.getLongExtra("EXTRA_SSL_DISABLED_PROTOCOLS", 0),
                intent.getStringExtra("EXTRA_SSL_CIPHER_STRING"),
                intent.getStringExtra("EXTRA_SSL_CIPHER_SUITES"),
                sslSigAlgs == null ? "" : sslSigAlgs,
                sslSupportedGroups == null ? "" : sslSupportedGroups);

        // The remote desktop gets this screen's size (even numbers, as for the app sessions), and
        // touches go to it as touches when the user turned touch redirection on.
        DisplayLayout layout = DisplayLayout.getInstance();
        layout.reset();
        layout.updatingRects = Utility.getAppSharedPreferences(this).getBoolean(
                "com.vmware.view.client.android.settings.PREF_TOUCH_REDIRECTION", true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = Utility.clearLowBit(metrics.widthPixels);
        final int height = Utility.clearLowBit(metrics.heightPixels);
        layout.registerDisplay(desktopView, width, height, 0);
        // remoteWidth x remoteHeight is the remote desktop's size, which bounds the remote cursor.
        layout.remoteWidth = width;
        layout.remoteHeight = height;

        // The library's connect call blocks, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Native.getInstance().nativeVdpPluginHostConnect(agentAddress, agentToken,
                        agentPort, agentUdpPort, width, height);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // A window of the launcher's session leaves the session to the launcher's screen.
        if (windowDisplayId != null) {
            return;
        }
        requestDisconnect();
    }

    @Override
    protected void onDestroy() {
        if (windowDisplayId != null) {
            DisplayLayout.getInstance().extendedDisplays.remove(windowDisplayId);
            super.onDestroy();
            return;
        }
        if (rtavManager != null) {
            rtavManager.stopCaptureThreads();
        }
        if (audioRecorder != null) {
            audioRecorder.stopDesktopAudio();
        }
        unregisterReceiver(actionReceiver);
        NativeCallback.setNotificationHandler(null);
        NativeCallback.setScreenView(null);

        Intent intent = new Intent("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION");
        intent.putExtra("EXTRA_LAUNCH_ITEM_ID", launchItemId);
        if (errorMessage != null) {
            intent.putExtra("EXTRA_ERROR_MSG", errorMessage);
        }
        sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
        super.onDestroy();
    }

    // members PresentationHelper calls
    public DesktopView getDesktopView() {
        return desktopView;
    }

    /** Closes this session's window on the secondary display. */
    public void closeSecondaryDisplayWindow() {
        finish();
    }

    // members DesktopHelper calls
    /** The display a window of the launcher's session shows its part of the desktop on. */
    static final String EXTRA_DISPLAY_ID = "EXTRA_DISPLAY_ID";
    private Integer windowDisplayId;

    /**
     * Opens a window of the launcher's own session on another display (the second screen of DeX):
     * it connects nothing; DesktopHelper lays its DesktopView out with the session's others.
     * Empty bounds leave the window's place to the system.
     */
    public static void startOnDisplay(Activity activity, int displayId, String launchItemId, Rect bounds) {
        Intent intent = new Intent(activity, DisplayWindowActivity.class);
        intent.putExtra(EXTRA_DISPLAY_ID, displayId);
        intent.putExtra("LAUNCH_ITEM_ID", launchItemId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
        if (!bounds.isEmpty()) {
            options.setLaunchBounds(bounds);
        }
        activity.startActivity(intent, options.toBundle());
    }

    /**
     * The window stands in the session's layout as the display's session, and the layout is then
     * in clipping mode: each display shows its own part of the desktop.
     */
    private void showOnDisplay(int displayId) {
        windowDisplayId = displayId;
        DisplayLayout layout = DisplayLayout.getInstance();
        DisplayLayout.ExtendedDisplay extended = new DisplayLayout.ExtendedDisplay();
        extended.session = this;
        layout.extendedDisplays.put(displayId, extended);
        layout.clipping = true;
    }
}
