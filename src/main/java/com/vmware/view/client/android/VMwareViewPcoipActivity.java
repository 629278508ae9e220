package com.vmware.view.client.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.cytanor.FolderRedirectionManager;
import app.audio.PermissionHelper;
import app.task.ArcUtility;
import tray.TrayWindow;

import com.vmware.view.client.android.appshift.AppShiftAdapter;
import com.vmware.view.client.android.appshift.AppShiftBackHandler;
import com.vmware.view.client.android.appshift.AppShiftHelper;
import com.vmware.view.client.android.appshift.AppShiftManager;
import com.vmware.view.client.android.appshift.AppShiftSearchText;
import com.vmware.view.client.android.appshift.AppShiftViews;
import com.vmware.view.client.android.appshift.AppShortcutInfo;
import com.vmware.view.client.android.appshift.DragSortListView;
import com.vmware.view.client.android.appshift.FileItem;
import com.vmware.view.client.android.appshift.LayerItem;
import com.vmware.view.client.android.appshift.SideBarHandler;
import com.vmware.view.client.android.appshift.SideBarScrollView;
import com.vmware.view.client.android.appshift.WindowInfo;
import com.vmware.view.client.android.appshift.WindowInfoGroup;
import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.ClientInfo;
import com.vmware.view.client.android.cdk.Connection;
import com.vmware.view.client.android.cdk.ErrorInfo;
import com.vmware.view.client.android.cdk.IconInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.LaunchItemConnectionInfo;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.cdk.Task;
import com.vmware.view.client.android.cdk.UrlLabel;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.dex.DexController;
import com.vmware.view.client.android.h5mmr.H5MMRManager;
import com.vmware.view.client.android.mks.MainLoop;
import com.vmware.view.client.android.screen.DesktopHelper;
import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.screen.DragHelper;
import com.vmware.view.client.android.settings.DeviceQuirks;
import com.vmware.view.client.android.settings.PcoipSettingsWriter;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.settings.SettingsActivity;
import com.vmware.view.client.android.usb.UsbManagerWrapper;
import com.vmware.view.client.android.usb.UsbRedirectionManager;
import com.vmware.view.client.android.usb.ViewUsbConnectionInfo;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;
import com.vmware.view.client.android.watermark.WatermarkManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class VMwareViewPcoipActivity extends VMwareViewBaseActivity
        implements SearchEditText.Listener, Client.OnLaunchItemListener,
                    Client.OnBackendLaunchItemListener,
                    Client.OnBackendAuthInfoPromptListener,
                    Client.OnBackendErrorListener,
                    Client.OnTitanServiceLaunchItemListener,
                    Client.OnTitanServiceErrorListener,
                    Client.OnTitanReverseConnServiceTokenListener,
                    SideBarHandler.SideBarListener, AppShiftBackHandler,
                    LeftScrollView.LeftScrollViewListener {

    private static final String TAG = "VMwareViewPcoipActivity";

    /**
     * Passed to every sendBroadcast call in this class and to registerReceiver in onCreate, so
     * these internal actions reach only receivers holding the permission and mActionReceiver
     * accepts them only from senders holding it.
     */
    private static final String INTERNAL_BROADCAST_PERMISSION =
            "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST";

    /**
     * Menu kept from onCreateOptionsMenu so showDesktop, returnToMain and updateDesktopMenu can
     * clear and refill it in place; the density relayout in onConfigurationChanged sets it to null
     * so showDesktop skips the refill until the menu is created again.
     */
    private Menu mOptionsMenu = null;
    private FrameLayout mContentRoot = null;
    private View mRootView = null;
    /**
     * These four screens are children of mContentRoot, built by initViews; showView hides the
     * previous one and records the new one in mCurrentView, which describeView names in the debug
     * log.
     */
    private View mWelcomeView = null;
    private View mMainView = null;
    private View mWaitingView = null;
    private View mDesktopScreenView = null;
    private View mCurrentView = null;

    /**
     * mSideBarView and mDesktopScreenView are the left and right panels handed to
     * mSideBarScrollView; mContentView holds that scroll view and is the screen showView switches
     * to for the desktop.
     */
    private View mSideBarView = null;
    private View mContentView = null;
    private SideBarScrollView mSideBarScrollView = null;

    /**
     * The header (title plus back button) and the search box swap visibility: the header shows
     * inside favorites, recent files or a sub-layer, the search box at the root list.
     */
    private View mAppShiftHeader = null;
    private View mAppSearchView = null;
    private DragSortListView mAppListView = null;
    private TextView mAppListTitle = null;
    private AppShiftViews mAppShiftSidebarHelper = null;

    /**
     * Created in onCreate before super.onCreate; it owns the embedded desktop session, and most
     * lifecycle, key and menu events are forwarded to it only while the content screen is shown.
     */
    private DesktopHelper mDesktopController;
    private AppShiftHelper mAppShiftHelper;
    private AppShiftManager mAppShiftManager;
    private InputMethodManager mInputMethodManager;
    /**
     * Created by initViews only when null, so it survives ordinary re-inits; reinitLayout sets it
     * to null so the next initViews binds a new handler to the freshly inflated views.
     */
    private SideBarHandler mAppShiftController;

    /**
     * Filled in onCreate: BLAST always, PCOIP unless disabled in preferences; null until the first
     * onCreate that gets past the library load.
     */
    private static List<String> sSupportedProtocols;
    /**
     * Refreshed from isInMultiWindowMode in showDesktop on API 24 and later and by
     * onMultiWindowModeChanged.
     */
    public static boolean sMultiWindowMode = false;

    private AppShiftAdapter mAppShiftAdapter;
    private AppShiftSearchText mAppSearchText;

    /**
     * Set when the native library fails to load; onDestroy then skips the desktop controller and
     * main loop shutdown, which were never started.
     */
    private boolean mLibraryLoadFailed = false;
    /**
     * Reported by isDesktopLaunched while the content screen shows; showDesktop sets it,
     * onActivityResult clears it on entry and sets it back for the result codes that restart the
     * URI request.
     */
    private boolean mActivityResultPending = false;
    /**
     * True while the favorites or recent list is open; the back button then resets to the root
     * search list instead of stepping back a layer.
     */
    private boolean mAppSearchActive = false;

    /**
     * When set, handleLaunchItem skips the single-session reuse branch and onLaunchItemPrompt
     * wipes the app-switcher caches; handleLaunchItem clears it before connecting.
     */
    public boolean mNeedsReinit = false;
    /**
     * Cleared by handleLaunchItem only outside desktop mode, so in desktop mode every launch takes
     * the first-connect path; returnToMain and restartSession set it back to true.
     */
    public boolean mFirstConnect = true;
    /**
     * True while a launch URI has been handed to the desktop controller for later handling;
     * onNewIntent and handleLaunchItem clear it at entry.
     */
    public boolean mPendingNewIntent = false;

    /**
     * Launch intent held in onNewIntent until the auth status check; onGetAuthStatusTaskDone hands
     * it to the desktop controller when SSO is not authenticated, then drops it.
     */
    private Intent mPendingIntent;

    /**
     * Set by handleRedirectUri and by the multi-site path; returnToMain consumes it, connecting to
     * the redirect broker when possible, and clears it either way.
     */
    public Intent mPendingRedirectIntent;

    /**
     * Idle timeout from the client in onLaunchItemPrompt; at zero or below keepSessionAlive does
     * nothing and the timer is never armed.
     */
    private int mSessionTimeoutSeconds;

    private SessionAlarmListener mIdleTimerCallback = null;

    private GlobalLayoutListener mGlobalLayoutListener;

    private String mLocaleTag = null;

    private Configuration mLastConfiguration;

    /**
     * Set once the 30-second warning has been raised; the next alarm with the warning already
     * shown locks SSO or quits instead of warning again.
     */
    private boolean mTimeoutWarningShown;

    /**
     * Created with the activity on the main thread, so messages land there; handed to
     * NativeCallback during the density relayout.
     */
    private Handler mMainHandler = new Handler();

    private SessionManager mSessionManager;

    /**
     * Shared between launchConnection, which appends on the UI thread, and the worker thread in
     * launchPendingIntents, which removes from the head while holding the list's lock.
     */
    private List<Intent> mPendingIntents = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * Created in onCreate only when the Chrome OS library is ready; SessionAlarmListener shows it
     * before posting the timeout warning dialog.
     */
    private TrayWindow mWatermarkHelper;

    /**
     * Stamped just before the delayed timeout warning is shown; TimeoutWarningDialog ignores
     * generic motion events within 500 ms of it.
     */
    private long mLastDialogShownTime;

    /**
     * Launch item picked from a launch URI that waits for the auth status or reauth result;
     * connectLaunchItem and clearUriRequest clear it.
     */
    private LaunchItemConnection mPendingLaunchConnection;

    /**
     * Reads the inherited appshiftIconPaths map; returns null when the map is absent or has no
     * entry for the key.
     */
    public String getPendingValue(String key) {
        HashMap<String, String> map = appshiftIconPaths;
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    public QuitReason getQuitReason() {
        return quitReason;
    }

    public SideBarHandler getAppShiftController() {
        return mAppShiftController;
    }

    /**
     * Registered in onCreate with both AppShiftHelper and AppShiftManager, so local and remote app
     * lists drive the sidebar through the same callbacks.
     */
    private AppShiftHelper.SessionCallback mAppShiftListener = new AppShiftHelper.SessionCallback() {
        @Override
        public void onUnlock() {
            // Unlocking lets the sidebar be dragged in any direction; onLock below limits it to
            // vertical drags and shows the desktop panel.
            if (mDesktopController.getAppShiftHelper() != null) {
                mDesktopController.getAppShiftHelper().setDragAxis(DragHelper.DragAxis.OMNIDIRECTIONAL);
            }
            setAppShiftVisible(true);
            // Re-runs the desktop layout because showing the sidebar content changes the space
            // available to the desktop.
            mDesktopController.onGlobalLayout();
        }

        @Override
        public void onLock() {
            mSideBarScrollView.showRightPanel();
            if (mDesktopController.getAppShiftHelper() != null) {
                mDesktopController.getAppShiftHelper().setDragAxis(DragHelper.DragAxis.VERTICAL);
            }
            setAppShiftVisible(false);
        }

        @Override
        public void onLogon() {
            // After logon the root search list is shown, empty and enabled for typing.
            setAppShiftVisible(true);
            mAppShiftHeader.setVisibility(View.GONE);
            mAppSearchView.setVisibility(View.VISIBLE);
            mAppSearchText.setEnabled(true);
            mAppSearchText.setText("");
            // Opens the app list only when no remote window is visible and the desktop is not
            // ready, so the user has something to pick from; devices DeviceQuirks excludes keep
            // the desktop panel.
            if (mAppShiftManager.hasNoVisibleWindows() && !mDesktopController.isDesktopReady()) {
                setSideBarEnabled(true);
                if (DeviceQuirks.getInstance().isNotFireTvStick()) {
                    mSideBarScrollView.showLeftPanel();
                }
            }
        }

        @Override
        public void updateAllMinimized(boolean allMinimized) {
            // With every window minimized the sidebar is enabled and opened; the keyboard is
            // hidden first so the layout refresh sees the final size.
            if (allMinimized) {
                setAppShiftVisible(true);
                setSideBarEnabled(true);
                if (!mSideBarScrollView.isLeftPanelShown()) {
                    hideKeyboardAndRefresh();
                    mSideBarScrollView.showLeftPanel();
                }
            } else {
                mSideBarScrollView.showRightPanel();
            }
        }
    };

    /**
     * Adapter events; launching, switching windows or opening a file closes the sidebar and hides
     * the keyboard so the desktop gets the focus.
     */
    private AppShiftAdapter.AdapterListener mAppShiftCallback = new AppShiftAdapter.AdapterListener() {
        @Override
        public void onRootBack() {
            // Leaving the root layer returns to the editable search list.
            resetAppShift(true);
        }

        @Override
        public void onGroupLongClick(int position, View view, WindowInfoGroup windowInfoGroup) {
            showWindowMenu(view, windowInfoGroup);
        }

        @Override
        public void onFavoritesOpened() {
            // Favorites show a fixed title and hide the search box; mAppSearchActive makes the
            // back button reset to the root instead of calling goBack.
            mAppListTitle.setText(getString(R.string.appshift_fav_apps));
            mAppShiftHeader.setVisibility(View.VISIBLE);
            mAppSearchView.setVisibility(View.GONE);
            mAppSearchText.setEnabled(false);
            scrollListToTop(mAppListView);
            mAppSearchActive = true;
        }

        @Override
        public void onClose() {
            mSideBarScrollView.showRightPanel();
        }

        @Override
        public void onFileOpened(FileItem item) {
            if (mSideBarScrollView.isLeftPanelShown()) {
                mSideBarScrollView.showRightPanel();
                hideKeyboardAndRefresh();
            }
        }

        // Header title comes from the layer item when it is an app shortcut or a file; any other
        // item type keeps the previous title.
        @Override
        public void onLayerChanged(LayerItem layerItem,
                int layerNumber, int scrollPosition) {
            // Set header
            if (layerItem instanceof AppShortcutInfo) {
                mAppListTitle.setText(((AppShortcutInfo) layerItem).name);
            } else if (layerItem instanceof FileItem) {
                mAppListTitle.setText(((FileItem) layerItem).name);
            }
            mAppShiftHeader.setVisibility(View.VISIBLE);
            mAppSearchView.setVisibility(View.GONE);
            mAppSearchText.setEnabled(false);
            hideKeyboardAndRefresh();
        }

        @Override
        public void onWindowLongClick(int position, View view, WindowInfo windowInfo) {
            showWindowMenu(view, windowInfo);
        }

        @Override
        public void onWindowSwitched(WindowInfo windowInfo) {
            if (mSideBarScrollView.isLeftPanelShown()) {
                mSideBarScrollView.showRightPanel();
                hideKeyboardAndRefresh();
            }
        }

        @Override
        public void onRecentOpened() {
            mAppListTitle.setText(getString(R.string.appshift_fav_files));
            mAppShiftHeader.setVisibility(View.VISIBLE);
            mAppSearchView.setVisibility(View.GONE);
            mAppSearchText.setEnabled(false);
            scrollListToTop(mAppListView);
            mAppSearchActive = true;
        }

        @Override
        public void onItemLaunched() {
            if (mSideBarScrollView.isLeftPanelShown()) {
                mSideBarScrollView.showRightPanel();
                hideKeyboardAndRefresh();
            }
        }

        @Override
        public void onUnusedAction() {
            mSideBarScrollView.showRightPanel();
        }
    };

    /**
     * The adapter stays pinned while an item is dragged, and the back button ignores presses while
     * pinned; on drop the move is applied and the list redrawn.
     */
    private DragSortListView.DragSortListener mDragListener = new DragSortListView.DragSortListener() {
        @Override
        public void onDragStart(int position, int id) {
            mAppShiftAdapter.setPinned(true);
        }

        @Override
        public void onDrop(int from, int to) {
            mAppShiftAdapter.setPinned(false);
            mAppShiftAdapter.moveItem(from, to);
            mAppShiftAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Layout changes of the desktop dismiss any open window menu, since its anchor rectangle is no
     * longer valid, and re-run the desktop layout.
     */
    private DesktopHelper.LayoutListener mDesktopCallback = new DesktopHelper.LayoutListener() {
        @Override
        public void onLayoutChanged() {
            if (mAppShiftHelper != null) {
                mAppShiftHelper.dismissPopup();
            }
            if (mDesktopController != null) {
                mDesktopController.onGlobalLayout();
            }
        }
    };

    /**
     * Runs on the thread that created the activity. Message 1 carries the agent address resolved
     * by connectToAgent's worker thread; message 2 reports a failed resolution and shows dialog
     * 18.
     */
    Handler mAgentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                String origAgentAddr = msg.getData().getString("original_agent_addr", null);
                String resolvedAgentAddr = msg.getData().getString("resolved_agent_addr", null);
                long clientPeer = msg.getData().getLong("client_peer", 0L);

                // The client is looked up by the peer value the worker thread stored, not taken
                // from pendingConnection.
                Client client = mClientManager.findClientByPeer(clientPeer);
                LaunchItemConnection connection = pendingConnection;
                // Only acts if pendingConnection still targets the host that was resolved; a
                // result arriving after the pending item was cleared or replaced is dropped.
                if (connection != null && connection.address != null
                        && connection.address.equalsIgnoreCase(origAgentAddr)) {
                    launchConnection(client, resolvedAgentAddr);
                }
                break;
            case 2:
                showDialog(18);
                break;
            default:
                Logger.error(TAG, "unknow message id " + msg.what);
                break;
            }
        }
    };

    /**
     * Registered in onCreate with the internal permission and not exported; handles notification,
     * idle-timer and URI actions sent by session screens and by a second instance of this
     * activity.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vmware.view.client.android.screen.shownotification".equals(action)) {
                // The background notification is shown only while the desktop is on screen;
                // otherwise the action matches no later branch and nothing happens.
                if (isSmartcardLoginFlow) {
                    mDesktopController.showBackgroundNotification();
                    return;
                }
            }
            if ("com.vmware.view.client.android.screen.dismissnotification".equals(action)) {
                mDesktopController.cancelNotification(0);
            } else if ("com.vmware.view.client.android.ACTION_RESET_TIMER".equals(action)) {
                keepSessionAlive();
            } else if ("com.vmware.view.client.android.ACTION_UPDATE_LAST_USER_ACTIVITY".equals(action)) {
                // A missing extra reads as -1 and is not stored; the session is kept alive either
                // way.
                long timestamp = intent.getLongExtra("EXTRA_LAST_USER_ACTIVITY_TS", -1L);
                if (timestamp > 0L) {
                    Util.setLastUserActivityTimestamp(timestamp);
                }
                keepSessionAlive();
            } else if ("ACTION_HANDLE_URI".equals(action)) {
                VMwareViewApplication application = (VMwareViewApplication) getApplication();
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(application.launchUri);
                VMwareViewPcoipActivity.super.onNewIntent(viewIntent);
            } else if ("ACTION_DISMISS_TIMEOUT_WARNING".equals(action)) {
                // The dismissal counts as user activity, so the idle time restarts from now before
                // the timer is reset.
                Util.updateLastUserActivityTimestampInSeconds();
                keepSessionAlive();
                // dismissDialog throws when the dialog was never shown, which is expected here.
                try {
                    dismissDialog(11);
                } catch (Exception e) {
                    // the dialog may not be showing
                }
                // With seamless windows on, the launch item list is reloaded after the warning is
                // dismissed.
                if (SharedPreferencesUtil.isSeamlessWindowEnabled(VMwareViewPcoipActivity.this)) {
                    loadLaunchItemsForAuth();
                }
            }
        }
    };

    /**
     * Derives the AES key input for the saved Windows password from the device's secure
     * ANDROID_ID, so encryption in onAuthInfoCacheSave and decryption in onAuthInfoCacheLoad match
     * on the same device.
     */
    private String getDeviceUuid() {
        // The empty-string prefix makes a null ANDROID_ID become the text "null" instead of
        // failing.
        final String deviceId =
                ""
                        + Settings.Secure.getString(
                                getContentResolver(), Settings.Secure.ANDROID_ID);
        // The string's int hash, sign-extended, fills the high 64 bits of the UUID; the constant
        // shifted left by 32 fills the upper half of the low 64 bits, leaving its lower half zero.
        return new UUID(deviceId.hashCode(), (long) 2068082428 << 32)
                .toString();
    }

    /**
     * Titan clients are cached by id in mClientManager; listeners and the recent-items cache file
     * are set only when a client is first created.
     */
    private Client getOrCreateTitanClient(String id) {
        Client client = null;
        if (mClientManager.hasTitanClient(id)) {
            client = mClientManager.getTitanClient(id);
        } else {
            client = new Client(Client.Type.TitanServiceClient, id);
            mClientManager.addTitanClient(id, client);
            client.setOnTitanServiceLaunchItemListener(this);
            client.setOnTitanServiceErrorListener(this);
            client.getRecentLaunchItemsListener()
                    .setCacheFile(new File(getFilesDir(), "recent-desktops.xml"));
        }
        return client;
    }

    /**
     * An existing backend client without a session client gets its empty-session timer restarted;
     * new or cached, the listeners are set again on every call.
     */
    private Client getOrCreateBackendClient(String serverUrl) {
        Client client = null;
        if (mClientManager.isBackendClientPresent(serverUrl)) {
            client = mClientManager.getBackendClient(serverUrl);
            if (!mClientManager.hasSessionClient(client)) {
                client.startEmptyBackendSessionTimer();
            }
        } else {
            client = new Client(Client.Type.BackendClient, null);
            mClientManager.addBackendClient(serverUrl, client);
        }
        client.setOnBackendLaunchItemListener(this);
        client.setOnBackendAuthInfoPromptListener(this);
        client.setOnBackendErrorListener(this);
        client.setOnTitanReverseConnServiceTokenListener(this);
        return client;
    }

    /**
     * Null until onCreate fills it.
     */
    public static List<String> getSupportedProtocols() {
        return sSupportedProtocols;
    }

    /**
     * Used only for the showView debug log; mDesktopScreenView is a panel, not a screen, and logs
     * as Unknown.
     */
    private String describeView(View view) {
        if (view == null) return " NULL ";

        if (view == mWelcomeView)
            return " WelcomeView ";
        if (view == mMainView)
            return " MainView ";
        if (view == mWaitingView)
            return " WaitingView ";
        if (view == mContentView)
            return " DesktopView ";

        return " Unknown ";
    }

    /**
     * Returns true only when licInfo exists, the item names a redirect server and a protocol
     * token, and the backend client hands back a task; otherwise the caller handles the item
     * locally.
     */
    private boolean tryRedirectToBackend(
            LaunchItemConnection lic, LaunchItemConnectionInfo licInfo) {
        boolean ret = false;
        if ((licInfo != null)
                && !TextUtils.isEmpty(lic.redirServerUrl)
                && !TextUtils.isEmpty(lic.redirProtocolToken)) {
            Client backendClient = getOrCreateBackendClient(lic.redirServerUrl);
            Task redirLicInfo =
                    backendClient.redirectToBackendLaunchItem(lic, licInfo);
            if (redirLicInfo != null) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected void hideWaitingIndicator() {
        if (isWaitingIndicatorShown) {
            isWaitingIndicatorShown = false;
            if (mContentRoot == null)
                initViews();
            showView(mMainView);
            setProgressBarVisibility(false);
        }
    }

    /**
     * Copies the native security mode values into the inherited static fields once, after the
     * native library is initialised.
     */
    protected static void loadSecurityLevels() {
        securityModeFull = Native.getInstance().nativeGetSecurityFull();
        securityModeConfirm = Native.getInstance().nativeGetSecurityWarn();
        securityModeInsecure = Native.getInstance().nativeGetSecurityNone();
    }

    /**
     * Drains the queue on a worker thread, pausing 400 ms between starts; the lock is held only to
     * pop, so items added while it runs are launched by the same loop.
     */
    private void launchPendingIntents() {
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    Intent intent;
                    synchronized (mPendingIntents) {
                        if (mPendingIntents.isEmpty()) {
                            break;
                        }
                        intent = mPendingIntents.remove(0);
                    }
                    boolean isAppSession = intent.getBooleanExtra("IS_APP_SESSION", false);
                    // Seamless app sessions run in a service: the tray activity is launched, then
                    // the service is stopped and started again with this intent; everything else
                    // starts as an activity.
                    if (isAppSession && SharedPreferencesUtil.isSeamlessWindowEnabled(VMwareViewPcoipActivity.this)) {
                        TrayIconActivity.launch(VMwareViewPcoipActivity.this);
                        Logger.debug(TAG, "stop session service");
                        stopService(intent);
                        Logger.debug(TAG, "start session service");
                        startService(intent);
                    } else {
                        startActivity(intent);
                    }
                    try {
                        Thread.sleep(400L);
                    } catch (Exception e) {
                        // skip it
                    }
                }
            }
        }.start();
    }

    /**
     * Searches the application's launch items first, then the app session connections from the
     * last prompt; an empty or null id returns null at once.
     */
    private LaunchItemConnection findLaunchItemById(String id) {
        LaunchItemConnection ret = null;
        if (TextUtils.isEmpty(id)) {
            return ret;
        }

        final VMwareViewApplication app = (VMwareViewApplication) getApplication();
        for (LaunchItemConnection lic : app.launchItemConnections) {
            if (id.equals(lic.id)) {
                ret = lic;
                break;
            }
        }

        if (ret == null) {
            for (LaunchItemConnection lic : appSessionConnections) {
                if (id.equals(lic.id)) {
                    ret = lic;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Called from onPrepareDialog on every showing, so the listeners capture this showing's args
     * bundle; onCreateDialog built dialogs 19, 20 and 21 with null button listeners.
     */
    private void configureDialog(final int id, Dialog dialog, final Bundle args) {
        final AlertDialog alert = (AlertDialog) dialog;
        switch (id) {
        case 19: {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Any button on the certificate error dialog clears the loading spinners in
                    // the app list.
                    mAppShiftAdapter.clearLoadingIds();
                    long clientPeer = args.getLong("client_peer", 0L);
                    switch (which) {
                        case AlertDialog.BUTTON_NEGATIVE:
                            // Cancel drops the pending launch without removing the backend client.
                            disconnectAndClean(clientPeer, false);
                            removeDialog(19);
                            break;
                        case AlertDialog.BUTTON_NEUTRAL:
                            // The dialog id is stored in args before showCertificateDialog so the
                            // flow can return to this dialog.
                            args.putInt("PENDING_DIALOG_ID", 19);
                            showCertificateDialog(args);
                            break;
                        default:
                            Logger.error(TAG, "Unknown button " + which);
                            break;
                    }
                }
            };

            alert.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.action_cancel),
                    listener);

            alert.setButton(
                    AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.action_show_cert),
                    listener);
        }
            break;
        case 20: {
            // Continue submits the warned-about AuthInfo to the backend client and restarts its
            // empty-session timer; Cancel clears the pending launch.
            final AuthInfo authInfo = (AuthInfo) args.getSerializable("AUTH_INFO_BUNDLE");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    long clientPeer = args.getLong("client_peer", 0L);
                    Client client = mClientManager.findClientByPeer(clientPeer);
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            showWaitingIndicator();
                            if (client != null) {
                                client.submitAuthInfo(authInfo);
                                client.startEmptyBackendSessionTimer();
                            }
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            mAppShiftAdapter.clearLoadingIds();
                            disconnectAndClean(clientPeer, false);
                            break;
                        case AlertDialog.BUTTON_NEUTRAL:
                            args.putInt("PENDING_DIALOG_ID", 20);
                            showCertificateDialog(args);
                            break;
                        default:
                            Logger.error(TAG, "Unknown button");
                            break;
                    }
                }
            };

            alert.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.action_continue), listener);
            alert.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.action_cancel), listener);
            alert.setButton(
                    AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.action_show_cert), listener);
        }
            break;
        case 21: {
            // The message comes from args on each showing because onCreateDialog set it empty.
            alert.setMessage(args.getString("EXTRA_ERROR_MESSAGE"));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    mAppShiftAdapter.clearLoadingIds();
                    long clientPeer = args.getLong("client_peer", 0L);
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        // need_clean_backend_session is set by onBackendError for tunnel errors
                        // outside desktop mode, so OK also disconnects the desktop and drops the
                        // backend client.
                        boolean needCleanSession =
                                args.getBoolean("need_clean_backend_session", false);
                        disconnectAndClean(clientPeer, needCleanSession);
                        removeDialog(21);
                    } else {
                        Logger.error(TAG, "Unknown button");
                    }
                }
            };
            alert.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.action_ok), listener);
        }
            break;
        default:
            break;
        }
    }

    /**
     * Tears the session down after a fatal condition: marks the reason, closes any prompt, cancels
     * timers, leaves the desktop or main flow, and forgets every backend and titan client.
     */
    private void quitSession() {
        quitReason = QuitReason.QuitForSomeErrors;
        DesktopState prompt = promptHandler;
        if (prompt != null) {
            prompt.cancelAndFinish();
            promptHandler = null;
        }

        clearSavedIntent();

        cancelTimers();
        // While the desktop shows, the controller is reset and disconnected; otherwise
        // returnToMain goes back to the server list.
        if (isSmartcardLoginFlow) {
            mDesktopController.resetState();
            mDesktopController.disconnect();
        } else {
            returnToMain();
        }

        mClientManager.clearBackendClients();
        mClientManager.clearTitanClients();
    }

    /**
     * A redirect URI on the launch item wins over connecting: the intent is parked in
     * mPendingRedirectIntent and returnToMain acts on it; returns false when there is no redirect.
     */
    private boolean handleRedirectUri(LaunchItemConnection lic) {
        if (!TextUtils.isEmpty(lic.redirectURI)) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(lic.redirectURI));
            mPendingRedirectIntent = intent;
            setUrlStage(UrlStage.LaunchItemDaaSMultiSiteRedirection);
            returnToMain();
            return true;
        }
        return false;
    }

    /**
     * Shared by the OK button, key presses and cancel on the timeout warning; in seamless mode the
     * broadcast lets the session screens dismiss their copies.
     */
    private void dismissTimeoutDialog(DialogInterface dialog) {
        keepSessionAlive();
        dialog.dismiss();
        if (SharedPreferencesUtil.isSeamlessWindowEnabled(this)) {
            sendDismissTimeoutBroadcast();
        }
    }

    /**
     * Returns the sidebar to the root list: clears the search text, shows the search box, and
     * refreshes from AppShiftManager for app sessions or from AppShiftHelper (after committing
     * favorites) otherwise.
     */
    private void resetAppShift(boolean listCanEdit) {
        if (!TextUtils.isEmpty(mAppSearchText.getText().toString())) {
            mAppSearchText.setText("");
        }

        // Show search box.
        mAppShiftHeader.setVisibility(View.GONE);
        // For app sessions whose broker has a saved WS1 hostname the search box stays hidden.
        if (isSmartcardFlow && accessPolicyController.hasWs1Hostname(brokerUrl)) {
            mAppSearchView.setVisibility(View.GONE);
        } else {
            mAppSearchView.setVisibility(View.VISIBLE);
        }
        if (listCanEdit) {
            mAppSearchText.setEnabled(true);
        } else {
            mAppSearchText.setEnabled(false);
        }

        if (mSideBarScrollView.isLeftPanelShown()) {
            hideKeyboardAndRefresh();
        }

        // Pending edits are dropped before the refresh so the rebuilt list does not carry them.
        mAppShiftHelper.clearPendingChanges();
        mAppSearchActive = false;
        if (isSmartcardFlow) {
            mAppShiftManager.sendRefresh(listCanEdit);
        } else {
            mAppShiftHelper.commitFavorites();
            mAppShiftHelper.requestRefresh(listCanEdit);
        }
        scrollListToTop(mAppListView);
    }

    /**
     * Posted so the selection is applied after the list has processed the refresh.
     */
    private void scrollListToTop(final ListView list) {
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(0);
            }
        });
    }

    private void sendDismissTimeoutBroadcast() {
        Intent intent = new Intent("ACTION_DISMISS_TIMEOUT_WARNING");
        sendBroadcast(intent, INTERNAL_BROADCAST_PERMISSION);
    }

    /**
     * Derives the maximum session resolution and the sidebar width from the display;
     * Utility.getDisplaySize overrides the window metrics when it reports a positive size.
     */
    public void updateMaxResolution() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int maxHeight = metrics.heightPixels;
        int maxWidth = metrics.widthPixels;
        Point displaySize = Utility.getDisplaySize();
        if ((displaySize.x > 0) && (displaySize.y > 0)) {
            Logger.debug(TAG, "update max resolution from " + maxWidth + "x" + maxHeight
                    + " to " + displaySize.x + "x" + displaySize.y);
            maxWidth = displaySize.x;
            maxHeight = displaySize.y;
        }

        // The sidebar width is limited by the width of a long application name.
        Resources res = getResources();
        float textPadding = res.getDimension(R.dimen.appshift_header_iconwidth)
                + res.getDimension(R.dimen.appshift_tail_iconwidth)
                + res.getDimension(R.dimen.appshift_header_padding_left)
                + res.getDimension(R.dimen.appshift_header_padding_right)
                + res.getDimension(R.dimen.appshift_padding)
                + res.getDimension(R.dimen.appshift_list_textpadding_right);

        float textSize = res.getDimension(R.dimen.appshift_list_textsize);
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);

        // The width of a fixed long sample application name plus the icon and padding widths; the
        // extra 1.0 makes up for the int cast truncating.
        int maxTextLength = (int) (textPaint.measureText("Microsoft PowerPoint 2010") + textPadding
                + 1.0f);
        // The sidebar never takes more than three quarters of the shorter side. Example: on
        // 1080x1920 the cap is 810, so a 471 px text width wins.
        sidebarWidth = Math.min((int) (Math.min(maxHeight, maxWidth) * 0.75f),
                maxTextLength);

        ResolutionSettings.getInstance().setScaling(sidebarWidth);
        ResolutionSettings.getInstance().setScale(metrics.density);
        ResolutionSettings.getInstance()
                .updateResolution(this, new ResolutionSettings.Resolution(maxWidth, maxHeight));
    }

    /**
     * Switches to the content screen and starts the desktop session; showView sets
     * isSmartcardLoginFlow, which later steps and the menu code rely on.
     */
    private void showDesktop() {
        if (mContentRoot == null) {
            initViews();
        }

        if (Utility.isNougatOrLater()) {
            sMultiWindowMode = isInMultiWindowMode();
        }

        showView(mContentView);

        mDesktopController.setupSession();

        // On Chrome OS the sidebar gesture and its menu are enabled and the action bar is hidden;
        // elsewhere the menu is hidden.
        if (Utility.isChromeOsLibraryReady(this)) {
            mSideBarScrollView.setGestureEnabled(true);
            mAppShiftSidebarHelper.setMenuVisibility(View.VISIBLE);
            if (Utility.isChromeOsLibraryReady(this)) {
                getSupportActionBar().hide();
            }
        } else {
            mAppShiftSidebarHelper.setMenuVisibility(View.GONE);
        }

        // Makes isDesktopLaunched report true until onActivityResult clears it.
        mActivityResultPending = true;
        supportInvalidateOptionsMenu();

        // An existing menu is refilled with the desktop items at once instead of waiting for
        // onCreateOptionsMenu.
        if (mOptionsMenu != null) {
            closeOptionsMenu();
            mOptionsMenu.clear();
            getMenuInflater().inflate(R.menu.desktop, mOptionsMenu);
        }

        // On the first connect, or for anything but an app session, the sidebar is disabled and
        // the desktop panel shown; an app session reconnect keeps the sidebar state.
        if (!isSmartcardFlow || mFirstConnect) {
            setAppShiftVisible(false);
            if (mSideBarScrollView.isLeftPanelShown()) {
                mSideBarScrollView.showRightPanel();
            }
        }
    }

    /**
     * Synchronized so concurrent switches cannot leave two screens visible; isSmartcardLoginFlow
     * is true exactly when the content screen is current, and most handlers branch on it.
     */
    private synchronized void showView(View view) {
        Logger.debug(TAG, describeView(mCurrentView) + "->" + describeView(view));
        if (mCurrentView != null) {
            closeOptionsMenu();
            mCurrentView.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
        mCurrentView = view;

        if (view == mContentView) {
            isSmartcardLoginFlow = true;
            setUrlStage(UrlStage.DesktopIsShowing);
        } else {
            isSmartcardLoginFlow = false;
        }
    }

    /**
     * The welcome screen's buttons report to this activity's click handler; the WS1 redirect
     * starts after the main screen shows.
     */
    private void showMainView() {
        if (mContentRoot == null) {
            initViews();
        }
        mButton = (Button) mWelcomeView.findViewById(R.id.button_add_server);
        mButton.setOnClickListener(this);

        mImageButton = (ImageButton) mWelcomeView.findViewById(R.id.help_url);
        mImageButton.setOnClickListener(this);

        showView(mMainView);
        startWs1Redirect();
    }

    /**
     * Marks the desktop controller as having a secondary activity on top while the token import
     * prompt runs.
     */
    private void launchImportToken(Intent intent) {
        intent.setClass(this, ImportTokenPrompt.class);
        intent.putExtra("com.vmware.view.client.android.IsStartingImportToken", true);
        intent.putExtra("com.vmware.view.client.android.DesktopShowing", true);
        intent.putExtra("com.vmware.view.client.android.ActionShow",
                "com.vmware.view.client.android.screen.shownotification");
        intent.putExtra("com.vmware.view.client.android.ActionDismiss",
                "com.vmware.view.client.android.screen.dismissnotification");
        startActivityForResult(intent, REQUEST_IMPORT_TOKEN);

        mDesktopController.setSecondaryPending(true);
    }

    /**
     * Clears the warning flag, stamps user activity now and re-arms the alarm. Example: a 900 s
     * timeout arms it for 870,000 ms.
     */
    private void resetSessionTimer() {
        mTimeoutWarningShown = false;

        Util.updateLastUserActivityTimestampInSeconds();

        if (secondaryAlarm.isActive()) {
            secondaryAlarm.cancel();
        }
        // The warning is shown 30 seconds before the actual timeout.
        secondaryAlarm.setAlarm((mSessionTimeoutSeconds - 30) * 1000);
    }

    /**
     * App sessions rebuild the list from AppShiftManager, adding the current launch items unless
     * the pending broker has a WS1 hostname; other sessions ask AppShiftHelper for a refresh.
     */
    private void refreshAppList() {
        if (isSmartcardFlow) {
            if (!accessPolicyController.hasWs1Hostname(pendingConnection.authInfo.brokerUrl)) {
                mAppShiftManager.addConnections(launchItemList);
            }
            mAppShiftAdapter.setItems(mAppShiftManager.buildDisplayList(false));
            mAppShiftAdapter.notifyDataSetChanged();
        } else {
            mAppShiftHelper.requestRefresh(false);
        }
    }

    /**
     * Rebuilds every view after a density change; order matters because initViews must see a null
     * root and a null sidebar handler to inflate fresh resources, and the desktop controller is
     * released before its views are rebuilt.
     */
    private void reinitLayout() {
        supportInvalidateOptionsMenu();
        updateMaxResolution();

        mContentRoot = null; // force initViews to reapply resource files.
        mAppShiftController = null;

        mDesktopController.recreateFloatingToolbar();
        resetBaseViews();
        mDesktopController.release();
        initViews();

        // A session locked for idleness shows its idle dialog again on the new views.
        if (quitReason == QuitReason.QuitForLockSession) {
            showSessionIdleDialog();
        }
    }

    /**
     * Second half of a connect, run on the UI thread once connectToAgent has an address. In
     * desktop mode it builds an intent for a separate session screen; otherwise it drives the
     * embedded desktop.
     */
    private void launchConnection(Client client, String agentAddr) {
        LaunchItemConnection lic = pendingConnection;

        // Broker transport settings are read once from a Connection over the client and used by
        // both branches.
        Connection connection = new Connection(client);

        boolean brokerUDPEnabled = connection.isBrokerUDPEnabled();
        int remotePort = connection.getRemotePort();
        int userMode = connection.getUserMode();
        String userModeStr = connection.getUserModeStr();
        int websocketMode = connection.getWebsocketMode();

        // Session key used for duplicate checks, the client map and the session intent.
        String launchItemId = SessionManager.getSessionKey(lic);

        if (Utility.isDesktopMode(this)) {
            if (isSmartcardFlow) {
                if (accessPolicyController.hasWs1Hostname(brokerUrl)) {
                    accessPolicyController.clearLaunchOrigin(lic.originID);
                }
                // A launch item that already has a session is not launched again; the pending item
                // is dropped and the list reloaded.
                if (mSessionManager.hasSession(launchItemId)) {
                    Logger.debug(TAG, "session " + launchItemId
                            + " is already launched");
                    pendingConnection = null;
                    loadLaunchItemsForAuth();
                    return;
                }
            }
            Intent intent;

            // Seamless app sessions run in a service; others use an activity, excluded from
            // recents in DeX mode.
            if (isSmartcardFlow && SharedPreferencesUtil.isSeamlessWindowEnabled(this)) {
                intent = mSessionManager.getServiceIntent(this, launchItemId, lic);
            } else {
                intent = mSessionManager.getActivityIntent(launchItemId, lic);
                if (intent != null && DexController.getInstance().isDexMode()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }
            }

            // Everything the separate session needs travels in extras, because it does not share
            // this activity's fields.
            if (intent != null) {
                intent.putExtra("AGENT_ADDRESS", agentAddr);
                intent.putExtra("AGENT_PORT", lic.port);
                intent.putExtra("AGENT_UDP_PORT", lic.udpPort);
                intent.putExtra("AGENT_TOKEN", lic.token);
                intent.putExtra("AGENT_PROTOCOL", lic.preferredProtocol);
                intent.putExtra("IS_APP_SESSION", isSmartcardFlow);
                intent.putExtra("IS_FROM_WS1", accessPolicyController.hasWs1Hostname(lic.authInfo.brokerUrl));
                intent.putExtra("LAUNCH_ITEM_ID", launchItemId);
                intent.putExtra("LAUNCH_ITEM_NAME", lic.name);
                intent.putExtra("IS_FROM_W365",
                        lic.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value());

                VdpArgInfo vdpInfo = buildVdpArgInfo(client);
                intent.putExtra("EXTRA_SERVER_THUMBPRINT", vdpInfo.serverThumbprint);
                intent.putExtra("EXTRA_BROKER_ADDRESS", vdpInfo.brokerAddress);
                intent.putExtra("EXTRA_BROKER_PORT", vdpInfo.brokerPort);
                intent.putExtra("EXTRA_BROKER_FQDN", vdpInfo.brokerFQDN);
                intent.putExtra("EXTRA_SECURITY_LEVEL", vdpInfo.securityLevel);
                intent.putExtra("EXTRA_SSL_DISABLED_PROTOCOLS", vdpInfo.sslDisabledProtocols);
                intent.putExtra("EXTRA_SSL_CIPHER_STRING", vdpInfo.sslCipherString);
                intent.putExtra("EXTRA_SSL_CIPHER_SUITES", vdpInfo.sslCipherSuites);
                intent.putExtra("EXTRA_SSL_SIGNATURE_ALGORITHMS", vdpInfo.sslSignatureAlgorithms);
                intent.putExtra("EXTRA_SSL_SUPPORTED_GROUPS", vdpInfo.sslSupportedGroups);

                // The VDP service listener channel names the launch item's channel.
                String channelArgs = "VChan.VDPService.listener," + lic.vdpserviceChannel;
                intent.putExtra("EXTRA_CHANNEL_ARGS", channelArgs);
                // The launch item id is also used as the shelf group id extra.
                intent.putExtra("org.chromium.arc.shelf_group_id", launchItemId);
                intent.putExtra("EXTRA_USB_ENABLED", lic.usbEnabled);
                intent.putExtra("EXTRA_USB_VIRTUAL_CHANNEL_ENABLED", lic.usbVirtualChannelEnabled);
                intent.putExtra("EXTRA_FRAMEWORK_CHANNEL", lic.frameworkChannel);
                intent.putExtra("EXTRA_CHANNEL_TICKET", lic.channelTicket);
                intent.putExtra("EXTRA_THUMB_PRINT", lic.thumbprint);
                intent.putExtra("EXTRA_THUMB_PRINT_ALG", lic.thumbprintAlg);
                intent.putExtra("EXTRA_VIRTUAL_SMARTCARD_ENABLED", isWaitingSmartcardCerts);
                intent.putExtra("EXTRA_LOG_ENABLED", isLogEnabled());
                intent.putExtra("client_peer", client.getClientPeer());
                intent.putExtra("EXTRA_BROKER_UDP_ENABLED", brokerUDPEnabled);
                intent.putExtra("EXTRA_BROKER_USER_MODE", userMode);
                intent.putExtra("EXTRA_BROKER_USER_MODE_STRING", userModeStr);
                intent.putExtra("EXTRA_BROKER_WEBSOCKET_MODE", websocketMode);
                intent.putExtra("EXTRA_BROKER_REMOTE_PORT", remotePort);

                // Queued, not started: launchPendingIntents starts it later, when
                // onLaunchItemPrompt runs.
                mPendingIntents.add(intent);
                mClientManager.addSessionClient(launchItemId, client);
            } else {
                // With no session intent the key leaves closingIds so the item can be launched
                // again; handleLaunchItem adds keys there to block duplicate connects.
                mSessionManager.closingIds.remove(launchItemId);
                Toast.makeText(this, R.string.no_available_session, Toast.LENGTH_LONG)
                        .show();
            }
            // The list reloads only when no queued launch items remain, so a batch connects one by
            // one first.
            pendingConnection = null;
            if (connectionsToConnect.size() == 0) {
                loadLaunchItemsForAuth();
            }
        } else {
            // Configure usb redirection before connecting.
            boolean empty = TextUtils.isEmpty(lic.frameworkChannel);
            UsbManagerWrapper usbManagerWrapper = UsbManagerWrapper.getInstance(this);
            // USB redirection is configured only for BLAST with a framework channel and when the
            // USB wrapper reports ARC available.
            if (lic.preferredProtocol.equals("BLAST")
                    && !empty
                    && usbManagerWrapper.isArcAvailable()) {
                UsbRedirectionManager usbRedirectionManager = UsbRedirectionManager
                        .getInstance(this);
                ViewUsbConnectionInfo connectionInfo = new ViewUsbConnectionInfo(
                        lic.address, lic.port,
                        lic.channelTicket,
                        lic.thumbprint,
                        lic.thumbprintAlg);

                usbRedirectionManager.setConnectionInfo(connectionInfo);
                usbRedirectionManager.setUsbRedirectionStartupArgs(
                        UsbRedirectionManager.buildStartupArgs(lic.usbEnabled,
                                lic.usbVirtualChannelEnabled,
                                lic.id));
            }
            // The Blast parameters and the virtual smartcard flag must be set before
            // the session connects (it takes them when the desktop is first laid out).
            Native.getInstance().
                    nativeSetBlastExtraParameter(brokerUDPEnabled,
                            userMode, userModeStr, websocketMode);

            smartcardManager.configureVirtualSC(isWaitingSmartcardCerts);

            mDesktopController.setConnectionInfo(agentAddr,
                    lic.port, lic.udpPort, lic.token,
                    lic.preferredProtocol, remotePort);

            // Order: leave the waiting screen, refresh the app list, show the desktop, then
            // register the session client and mark the desktop connected.
            hideWaitingIndicator();
            refreshAppList();
            showDesktop();

            mClientManager.addSessionClient(launchItemId, client);
            isDesktopConnected = true;
        }

        // Both branches finish by removing the item from the client; the early return for an
        // already launched item removes nothing here.
        client.removeLaunchItemConnection(lic);
    }

    /**
     * Only app sessions update the adapter; a null lic falls back to pendingConnection.
     */
    private void updateAppSessionList(LaunchItemConnection lic) {
        if (isSmartcardFlow) {
            if (lic != null) {
                mAppShiftAdapter.setConnectionState(true, lic, mAppShiftManager.buildDisplayList(true));
            } else {
                mAppShiftAdapter.setConnectionState(
                        true, pendingConnection, mAppShiftManager.buildDisplayList(true));
            }
            mAppShiftAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Can run repeatedly: the first time it inflates the root, later it empties the frame and
     * inflates fresh screens. It ends with every screen hidden and mCurrentView null, so callers
     * must call showView afterwards.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);

        if (mContentRoot == null) {
            mRootView = inflater.inflate(R.layout.content_root, null);
            mContentRoot = (FrameLayout) mRootView.findViewById(R.id.frame);
        } else {
            mContentRoot.removeAllViews();
        }

        // Content root
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // These three come from mLayoutSwitcher; the desktop screen, sidebar and content screen
        // use the plain inflater.
        mWelcomeView = mLayoutSwitcher.inflate(R.layout.welcome);
        mWaitingView = mLayoutSwitcher.inflate(R.layout.waiting_indicator);

        mMainView = mLayoutSwitcher.inflate(R.layout.main);
        mDesktopScreenView = inflater.inflate(R.layout.desktop_screen, null);
        mSideBarView = inflater.inflate(R.layout.side_bar, null);
        mContentView = inflater.inflate(R.layout.content_view, null);

        mContentRoot.addView(mWelcomeView, lp);
        mContentRoot.addView(mWaitingView, lp);
        mContentRoot.addView(mMainView, lp);
        mContentRoot.addView(mContentView, lp);
        // The root is set as content view on each call, replacing any previous tree.
        setContentView(mRootView);
        mContentRoot.setFocusable(true);
        mContentRoot.setFocusableInTouchMode(true);

        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        actionBar.setLogo(R.drawable.logo);
        actionBar.setTitle(R.string.activity_title);
        setSupportActionBar(actionBar);

        // Side bar layout
        mSideBarScrollView = (SideBarScrollView) mContentView
                .findViewById(R.id.side_bar_scroll_view);
        View[] panels = new View[] {
                mSideBarView,
                mDesktopScreenView
        };

        // Panels are ordered left to right: sidebar first, desktop screen second.
        mSideBarScrollView.setPanels(panels, 1);
        mSideBarScrollView.setListener(this);
        if (mAppShiftController == null) {
            mAppShiftController = new SideBarHandler(this,
                    mSideBarScrollView, mDesktopScreenView);
            mAppShiftController.setListener(this);
        }

        // Sidebar menu clicks close the sidebar and forward the clicked view id to the desktop
        // controller.
        mAppShiftSidebarHelper = new AppShiftViews(mSideBarView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSideBarScrollView.showRightPanel();
                        mDesktopController.onMenuItemSelected(v.getId());
                    }
                }, null);

        mAppShiftHeader = mSideBarView.findViewById(R.id.header);
        mAppSearchView = mSideBarView.findViewById(R.id.search);
        mAppListView = (DragSortListView) mSideBarView.findViewById(android.R.id.list);
        mAppListTitle = (TextView) mSideBarView.findViewById(android.R.id.text1);
        ImageButton backBtn = (ImageButton) mSideBarView.findViewById(android.R.id.button1);

        // Setup views
        mAppSearchText = (AppShiftSearchText) mSideBarScrollView.findViewById(android.R.id.edit);
        // The search box is looked up through the scroll view because the sidebar view is one of
        // its panels.
        mAppSearchText.setSearchListener(this);

        mAppShiftHeader.setVisibility(View.GONE);
        mAppSearchView.setVisibility(View.VISIBLE);

        mAppListView.setDragListener(mDragListener);
        mAppListView.setAdapter(mAppShiftAdapter);
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mAppShiftAdapter.onItemClick(position);
                    }
                });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a drag has pinned the list. Inside favorites or recent lists back
                // resets to the root; in a sub-layer it steps back one layer.
                if (mAppShiftAdapter.isPinned()) {
                    return;
                }
                if (mAppSearchActive) {
                    resetAppShift(true);
                } else {
                    mAppShiftAdapter.goBack();
                }
            }
        });

        // The desktop controller rebuilds its own views inside the new tree.
        mDesktopController.initViews();

        mCurrentView = null;
        isSmartcardLoginFlow = false;
        mWelcomeView.setVisibility(View.GONE);
        mMainView.setVisibility(View.GONE);
        mWaitingView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);
        // Gesture navigation is turned off on devices Utility.isSamsungFold reports.
        if (Utility.isSamsungFold()) {
            mAppShiftController.disableGestureNavigation();
        }
    }

    /**
     * Handles every launch result: a redirect URI, a reuse of an existing app session, a missing
     * token, or a new agent connection. It sets pendingConnection, which connectToAgent and
     * launchConnection read later.
     */
    private void handleLaunchItem(Client offer, Task launchItemTask,
            LaunchItemConnection lic,
            LaunchItemConnectionInfo licInfo) {
        mDesktopController.client = offer;

        mAppShiftAdapter.clearLoadingIds();
        keepSessionAlive();

        // Any earlier deferred URI handling is superseded by this launch.
        mPendingNewIntent = false;
        quitReason = QuitReason.QuitForSomeErrors;
        resetConnectionState();

        if (handleRedirectUri(lic)) {
            return;
        }

        isSmartcardFlow = false;
        Logger.debug(TAG, "newConnNeeded: " + lic.newConnNeeded + ", type: "
                + lic.type + " isFirstConnect: " + mFirstConnect);
        // A new connection invalidates both app list caches and puts up the waiting screen until
        // the desktop shows.
        if (lic.newConnNeeded) {
            mAppShiftHelper.reset();
            mAppShiftManager.reset();
            showWaitingIndicator();
        }

        // A missing token is logged now but only stops the launch after the reuse branch below.
        boolean hasToken = true;
        if (TextUtils.isEmpty(lic.token)) {
            Logger.error(TAG, "Token is not present for " + lic.id);
            hasToken = false;
        }

        // savedConnection is a copy kept for later reconnects and URI matching; pendingConnection
        // is the live item the agent connect uses.
        savedConnection = new LaunchItemConnection(lic);
        pendingConnection = lic;

        // display protocol
        SettingsActivity.displayProtocol = lic.preferredProtocol;

        setAppShiftVisible(false);

        // Apps and app sessions enable the sidebar and mark the flow as an app session.
        if (lic.isApp() || lic.isAppSession()) {
            setAppShiftVisible(true);
            selectedConnection = lic;
            isSmartcardFlow = true;

            // No new connection needed means the app runs inside an existing session.
            if (!lic.newConnNeeded) {
                if (Utility.isDesktopMode(this)) {
                    offer.removeLaunchItemConnection(lic);
                    pendingConnection = null;
                    // connectionsToConnect is a queue of items to launch one by one: the head is
                    // dropped if it is this item, and the next one is connected only when this
                    // item had a token.
                    if (connectionsToConnect.size() > 0) {
                        if (lic.id.equals(connectionsToConnect.get(0).id)) {
                            connectionsToConnect.remove(0);
                        }
                        if (connectionsToConnect.size() > 0 && hasToken) {
                            LaunchItemConnection next = connectionsToConnect.get(0);
                            mClientManager.getActiveClient().connectToLaunchItem(next);
                        } else {
                            loadLaunchItemsForAuth();
                        }
                    } else {
                        loadLaunchItemsForAuth();
                    }
                } else if (mFirstConnect) {
                    // No new connection and no current session: treat it as error.
                    onErrorInfo(
                            offer,
                            launchItemTask,
                            new ErrorInfo(
                                    ErrorInfo.BROKER_ERROR,
                                    ErrorInfo.BROKER_ERROR_UNKNOWN_ERROR,
                                    getString(
                                            R.string.dialog_app_perparing_error_message)),
                            null);
                } else if (!mNeedsReinit) {
                    // Single-session mode with a running session: apps are disconnected, the
                    // desktop is reset, the sidebar closed and the list rebuilt, without a new
                    // agent connect.
                    pendingReconnect = false;
                    offer.removeLaunchItemConnection(lic);
                    disconnectAllApps();
                    mDesktopController.resetState();
                    mAppShiftCallback.onItemLaunched();
                    mAppShiftAdapter.setItems(mAppShiftManager.buildDisplayList(true));
                    setUrlStage(UrlStage.DesktopIsShowing);
                }
                return;
            }
        }
        // Without a token there is nothing to connect with; the pending item is dropped and the
        // list reloaded.
        if (!hasToken) {
            Logger.error(TAG, "Cannot connect to the launch item due to the token is empty.");
            pendingConnection = null;
            loadLaunchItemsForAuth();
            return;
        }
        mNeedsReinit = false;
        // The helper is told whether the list comes from a remote app session before the connect
        // starts.
        mAppShiftHelper.setRemoteMode(isSmartcardFlow);
        // mFirstConnect only becomes false in single-session mode. With multi-session every launch
        // takes the first-connect branch, so the desktop controller is never disconnected here.
        // In single-session mode the running session gives way to the item handed out (a
        // reconnect: its disconnect is no error).
        if (!mFirstConnect) {
            mDesktopController.disconnect();
            if (!Utility.isDesktopMode(this)) {
                // Outside desktop mode the other backend clients start their empty-session timers
                // once the running desktop is disconnected.
                mClientManager.startAllEmptySessionTimers();
            }
            connectToAgent(offer);
        } else {
            if (!Utility.isDesktopMode(this)) {
                mFirstConnect = false;
            }
            mDesktopController.resetState();
            pendingCommand = null;
            if (Utility.isDesktopMode(this)) {
                String launchItemId = SessionManager.getSessionKey(lic);
                // For app sessions the key goes into closingIds first, so a second launch of the
                // same key before launchConnection finishes is skipped.
                if (isSmartcardFlow) {
                    if (!mSessionManager.closingIds.contains(launchItemId)) {
                        mSessionManager.closingIds.add(launchItemId);
                        connectToAgent(offer);
                        offer.removeLaunchItemConnection(lic);
                    }
                } else {
                    connectToAgent(offer);
                    offer.removeLaunchItemConnection(lic);
                }

                // An app launch recomputes whether more sessions can connect and reloads the list;
                // an app session also connects its remotable apps.
                if (lic.isApp()) {
                    canConnectMoreSessions = canConnectMoreSessions();
                    loadLaunchItemsForAuth();
                }
                if (lic.isAppSession()) {
                    connectRemotableApps();
                }
            } else {
                connectToAgent(offer);
            }
            // A session id from a launch URI is used for one launch only.
            ConnectionInfo requestInfo = urlRequestInfo;
            if (requestInfo != null && requestInfo.sessionId != null) {
                requestInfo.sessionId = null;
            }
            refreshIconsAndBroadcast();
        }
    }

    /**
     * Backend clients for titan flows come from the same cache as all other backend clients.
     */
    private Client getOrCreateBackendClientForTitan(String serverUrl) {
        return getOrCreateBackendClient(serverUrl);
    }

    public String getLaunchItemIconPath(String key) {
        return getPendingValue(key);
    }

    /**
     * Collects broker and TLS settings for a session launched in desktop mode; returns null
     * without a broker URL or client.
     */
    public VdpArgInfo buildVdpArgInfo(Client client) {
        if (brokerUrl != null && client != null) {
            int securityLevel = getSecurityLevel();
            // URI.create throws on a malformed URL, and getPort gives -1 when the URL has no
            // explicit port.
            URI uri = URI.create(brokerUrl);
            String host = uri.getHost();
            int port = uri.getPort();
            String sha256Fingerprint = client.getSHA256Fingerprint();
            SharedPreferences preferences = Utility.getAppSharedPreferences(this);
            String cipherString = preferences.getString("Ssl.CipherOption",
                    "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
            String cipherSuites = preferences.getString("Ssl.CipherSuitesOption",
                    "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
            String signatureAlgorithms = SharedPreferencesUtil.getSignatureAlgorithms();
            String supportedGroups = SharedPreferencesUtil.getSupportedGroups();
            // TLS 1.0 is always disabled; the others follow preferences. Example: with defaults
            // (1.1 off, 1.2 and 1.3 on) the mask is DISABLE_TLSv10 | DISABLE_TLSv11.
            long disabledProtocols = 0L | Ssl.DISABLE_TLSv10;
            if (!preferences.getBoolean("Ssl.EnableTLSv11", false)) {
                disabledProtocols |= Ssl.DISABLE_TLSv11;
            }
            if (!preferences.getBoolean("Ssl.EnableTLSv12", true)) {
                disabledProtocols |= Ssl.DISABLE_TLSv12;
            }
            long allDisabled = !preferences.getBoolean("Ssl.EnableTLSv13", true)
                    ? disabledProtocols | Ssl.DISABLE_TLSv13 : disabledProtocols;
            VdpArgInfo info = new VdpArgInfo();
            info.serverThumbprint = sha256Fingerprint;
            info.brokerAddress = host;
            info.brokerPort = port;
            // The FQDN is the pending launch item's address, not the broker URL's host.
            info.brokerFQDN = pendingConnection.address;
            info.securityLevel = securityLevel;
            info.sslDisabledProtocols = allDisabled;
            info.sslCipherString = cipherString;
            info.sslCipherSuites = cipherSuites;
            info.sslSignatureAlgorithms = signatureAlgorithms;
            info.sslSupportedGroups = supportedGroups;
            return info;
        }
        return null;
    }

    // Used to prevent System.exit(0) in onDestroy when running under Espresso.
    private AtomicBoolean mEspressoPresent;

    /**
     * Probes for the Espresso class once and caches the answer; synchronized so two threads do not
     * probe at once.
     */
    public synchronized boolean isEspressoTest() {
        if (mEspressoPresent == null) {
            try {
                Class.forName("android.support.test.espresso.Espresso");
                mEspressoPresent = new AtomicBoolean(true);
            } catch (ClassNotFoundException e) {
                mEspressoPresent = new AtomicBoolean(false);
            }
        }

        return mEspressoPresent.get();
    }

    /**
     * A launch URI can be handled when it matches the current request, broker and last
     * credentials; it is launchable when it also matches savedConnection.
     */
    public boolean canHandleUri(ConnectionInfo connectionInfo) {
        return LaunchUriHelper.matchesLaunchRequest(urlRequestInfo, connectionInfo, brokerUrl, lastAuthInfo);
    }

    public boolean isLaunchable(ConnectionInfo connectionInfo) {
        return canHandleUri(connectionInfo)
                && LaunchUriHelper.matchesConnection(connectionInfo, savedConnection);
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Leaves the desktop for the server list, resetting desktop state, menus, resolution flags and
     * timers; a parked redirect intent may reconnect to another broker instead of restarting the
     * session.
     */
    public void returnToMain() {
        isDesktopConnected = false;
        mDesktopController.resetState();
        mDesktopController.initViews();

        isSmartcardLoginFlow = false;

        // The waiting screen is left alone; restartSession shows it.
        mWelcomeView.setVisibility(View.GONE);
        mMainView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);

        mAppShiftHelper.dismissPopup();

        if (mOptionsMenu != null) {
            closeOptionsMenu();
            mOptionsMenu.clear();
            // During a multi-site redirect the main menu stays empty.
            if (urlStage != UrlStage.LaunchItemDaaSMultiSiteRedirection) {
                getMenuInflater().inflate(R.menu.view_menu, mOptionsMenu);
            }
        }
        ResolutionSettings.getInstance().setDebugEnabled(false);
        ResolutionSettings.getInstance().setKeyboardAutoShow(false);
        ResolutionSettings.getInstance().setMouseMode(false);
        DisplayLayout.getInstance().reset();
        WatermarkManager.getInstance().clearDrawer();
        cancelTimers();
        // The next launch takes the first-connect path.
        mFirstConnect = true;

        if (mPendingRedirectIntent != null) {
            setIntent(mPendingRedirectIntent);
            final Uri uri = mPendingRedirectIntent.getData();
            ConnectionInfo connectionInfo = null;
            // An unparsable URI leaves connectionInfo null, which canHandleUri is given as is.
            try {
                connectionInfo = LaunchUriHelper.parseLaunchUri(uri);
            } catch (ServiceException e) {
                // Treat as invalid URI
            }
            // Only brokers at or above the minimum version for this flow get a direct reconnect;
            // the broker is saved if new, and the method returns before restartSession.
            if (canHandleUri(connectionInfo)
                    && mainClient.getBrokerVersion() >= Client.CASCADIA_MIN_BROKER_VERSION) {
                urlRequestInfo = connectionInfo;
                if (connectionInfo != null) {
                    final String hostPort = connectionInfo.getHostPort();
                    final String serverURL = new UrlLabel(hostPort).getBrokerUrl();
                    if (serverURL != null) {
                        saveBrokerIfAbsent(this, serverURL, hostPort);
                        showWaitingIndicator();
                        connectToBroker(serverURL);
                        mPendingRedirectIntent = null;
                        return;
                    }
                }
            }
            mPendingRedirectIntent = null;
        } else {
            // Without a redirect the activity intent is replaced with an empty one so the old
            // launch URI is not replayed.
            setIntent(new Intent());
        }
        restartSession();
    }

    /**
     * Abandons a pending launch for one client: clears its auth types, restarts its empty-session
     * timer and cancels the auth task; clean also disconnects the desktop and drops the backend
     * client.
     */
    public void disconnectAndClean(long clientPeer, boolean clean) {
        Client client = mClientManager.findClientByPeer(clientPeer);
        if (client != null) {
            client.setHaveAuthTypes(0);
            client.startEmptyBackendSessionTimer();
        }

        cancelAuthTask();
        pendingCommand = null;
        pendingConnection = null;
        taskType = -1L;

        // On the desktop only the sidebar closes; otherwise the launch list is reloaded.
        if (isSmartcardLoginFlow) {
            closeSideBar();
        } else {
            loadLaunchItemsForAuth();
        }

        // Clean desktop and service connections as well.
        if (clean) {
            mDesktopController.disconnect();
            mClientManager.removeBackendClient(client);
        }
    }

    /**
     * Does nothing when no idle timeout is set; otherwise re-arms the local timer and tells the
     * broker the user is active.
     */
    public void keepSessionAlive() {
        if (mSessionTimeoutSeconds > 0) {
            resetSessionTimer();
            mainClient.keepSessionAlive();
        }
    }

    /**
     * Back is consumed while the sidebar gesture is enabled and the sidebar is open or partly
     * scrolled.
     */
    @Override
    public boolean consumeBack() {
        LeftScrollView scrollView = mSideBarScrollView;
        return scrollView != null && scrollView.isGestureEnabled()
                && (mSideBarScrollView.isLeftPanelShown() || mSideBarScrollView.hasScrolled());
    }

    /**
     * Keeps the sidebar handler aligned with the anchor; a positive x also hides the floating
     * toolbar.
     */
    @Override
    public void onLocationChanged(int x, int y) {
        if (isSmartcardLoginFlow) {
            setSideBarEnabled(true);
            if (x > 0) {
                mDesktopController.hideFloatingToolbar();
            }

            if (!mSideBarScrollView.isLeftPanelShown()) {
                return;
            }

            SideBarHandler handler = mAppShiftController;
            if (handler != null) {
                handler.alignWithAnchor(x, y);
            }
        }
    }

    public void setQuitReason(QuitReason quitReason) {
        this.quitReason = quitReason;
    }

    /**
     * Safe to call before initViews; it does nothing while the scroll view is missing.
     */
    public void setSideBarEnabled(boolean enabled) {
        LeftScrollView scrollView = mSideBarScrollView;
        if (scrollView != null) {
            scrollView.setGestureEnabled(enabled);
        }
    }

    /**
     * While the desktop is dragged the sidebar gesture is off, so the check below passes only if
     * it was re-enabled by another call in between.
     */
    @Override
    public void onDragged(int dx, int dy) {
        setSideBarEnabled(false);
        mDesktopController.hideFloatingToolbar();
        LeftScrollView scrollView = mSideBarScrollView;
        if (scrollView != null && scrollView.isGestureEnabled()) {
            // The panel scrolls by -dx, against the desktop movement, and gestures stay off until
            // onTouchReleased.
            mSideBarScrollView.scrollHorizontally(-dx, 0);
        }
        // The keyboard is hidden on every drag.
        hideKeyboardAndRefresh();
    }

    public boolean isDesktopShowingAndReady() {
        return mDesktopController.isDesktopReady();
    }

    @Override
    public void onTouchReleased() {
        setSideBarEnabled(true);
    }

    /**
     * When the desktop panel comes back, search is disabled, the list returns to the root and the
     * desktop controller learns the sidebar closed.
     */
    @Override
    public void onRightShown() {
        View searchText = this.mAppSearchText;
        if (searchText != null) {
            searchText.clearFocus();
            this.mAppSearchText.setEnabled(false);
        }
        resetAppShift(false);
        if (isSmartcardLoginFlow) {
            mDesktopController.onSideBarClosed();
        }
    }

    /**
     * Always cancels timers and the login task; the base restart runs only when no reconnect is
     * pending. A lock-session quit then sets pendingReconnect, so later calls skip the base
     * restart until it is cleared.
     */
    @Override
    protected void restartSession() {
        showWaitingIndicator();
        stopSessionService();
        cancelTimers();
        Task task = loginTask;
        if (task != null) {
            task.cancel();
        }
        if (!pendingReconnect) {
            mFirstConnect = true;
            super.restartSession();
        }
        if (quitReason == QuitReason.QuitForLockSession) {
            pendingReconnect = true;
        }
    }

    /**
     * Anchors the window menu in the space right of the sidebar. Example: a 400x1000 sidebar at
     * y=80 next to a 1920-wide desktop gives Rect(400, 80, 1920, 1080).
     */
    public void showWindowMenu(View view, Object item) {
        int[] location = new int[2];
        mSideBarView.getLocationInWindow(location);
        int left = mSideBarView.getMeasuredWidth();
        int top = location[1];
        int right = mDesktopScreenView.getMeasuredWidth();
        int bottom = mSideBarView.getMeasuredHeight() + top;
        Rect rect = new Rect(left, top, right, bottom);
        mAppShiftHelper.showWindowMenu(this, rect, view, item);
    }

    /**
     * Drops the pending launch and its session client so a late agent result is ignored by
     * mAgentHandler.
     */
    public void cancelConnection() {
        setUrlStage(UrlStage.ConnectingOrTakingAction);
        clearSavedIntent();

        LaunchItemConnection connection = pendingConnection;
        if (connection != null) {
            mClientManager.removeSessionClient(SessionManager.getSessionKey(connection));
            pendingConnection = null;
        }
    }

    /**
     * The URI-selected launch item is dropped along with the URI request.
     */
    @Override
    protected void clearUriRequest() {
        mPendingLaunchConnection = null;
        super.clearUriRequest();
    }

    /**
     * Reports whether the sidebar gesture is enabled, not whether the panel is open.
     */
    public boolean isSideBarOpen() {
        LeftScrollView scrollView = mSideBarScrollView;
        return scrollView == null ? false : scrollView.isGestureEnabled();
    }

    /**
     * Only applies while the desktop shows; while input is grabbed the menu is left empty.
     */
    public void updateDesktopMenu(boolean navigationBar) {
        if (isSmartcardLoginFlow && mOptionsMenu != null) {
            closeOptionsMenu();
            mOptionsMenu.clear();
            MenuInflater inflater = getMenuInflater();
            if (!DisplayLayout.getInstance().inputGrabbed) {
                if (navigationBar) {
                    inflater.inflate(R.menu.desktop_fullscreen, mOptionsMenu);
                } else if (Utility.isChromeOsLibraryReady(this)) {
                    inflater.inflate(R.menu.desktop_arc, mOptionsMenu);
                } else {
                    inflater.inflate(R.menu.desktop, mOptionsMenu);
                }
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Intentionally ignored.
    }

    /**
     * While the desktop shows, result codes decide whether to restart the URI request,
     * reauthenticate or flag a secondary activity; elsewhere it handles settings and launch item
     * selection, then the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "Request: " + requestCode + " result: " + resultCode +
                " data: " + data);

        mActivityResultPending = false;

        if (isSmartcardLoginFlow) {
            // A cancel from the auth prompt, or result 4001, undoes the pending app launch and
            // lets the desktop controller see the result.
            if (resultCode == 4001
                    || (requestCode == REQUEST_AUTH_PROMPT && resultCode == RESULT_CANCELED)) {
                clearUriRequestAndRestart();
                Client client = mClientManager.getActiveClient();
                LaunchItemConnection saved = this.savedConnection;
                if (saved != null) {
                    client.removeLaunchItemConnection(saved);
                    pendingReconnect = false;
                    updateAppSessionList(this.savedConnection);
                }
                cancelAuthTask();
                mActivityResultPending = true;
                mDesktopController.onActivityResult(requestCode, resultCode, data);
                return;
            }
            if (resultCode == 4002) {
                clearUriRequestAndRestart();
                mActivityResultPending = true;
            }

            if (requestCode == 3000) {
                clearUriRequestAndRestart();
                if (resultCode == 4000) {
                    mActivityResultPending = true;
                } else if (resultCode == 5000) {
                    // With reauth available only app sessions request it; the method returns
                    // either way, so the controller does not see this result.
                    if (mainClient.isReauthAvailable()) {
                        if (isSmartcardFlow) {
                            mDesktopController.requestReauth();
                        }
                        return;
                    }
                } else if (resultCode == 5001) {
                    showDialog(14);
                    return;
                }
            }

            mDesktopController.onActivityResult(requestCode, resultCode, data);
            // Result 6, or a file explorer result with data, marks a secondary activity as pending
            // on the desktop.
            if (resultCode == 6 || (requestCode == REQUEST_FILE_EXPLORER && data != null)) {
                mDesktopController.setSecondaryPending(true);
            }
        } else if (requestCode == REQUEST_SETTINGS && resultCode == 2) {
            // Resolution settings changed, so the maximum resolution is recomputed.
            updateMaxResolution();
        } else if (requestCode == REQUEST_LAUNCH_ITEMS && resultCode == RESULT_OK) {
            LaunchItemConnection connection = (LaunchItemConnection) data.getParcelableExtra(
                    EXTRA_LAUNCH_ITEM_CONNECTION);

            // Desktops already running are refused with a toast; apps pass through to the base
            // class.
            boolean isApp = connection.isApp() || connection.isAppSession();
            // Only check the desktop case.
            if (!isApp && mSessionManager.hasSession(
                    SessionManager.getSessionKey(connection))) {
                Toast.makeText(
                        this,
                        getString(R.string.already_launched, connection.name),
                        Toast.LENGTH_SHORT)
                        .show();
                loadLaunchItemsForAuth();
                return;
            }
        } else if (resultCode == 6) {
            // Result 6 outside the desktop stops the session services.
            stopSessionService();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onAuthInfoCacheLoad(Client client, Task getAuthInfoTask,
            AuthInfo authInfo) {
        // Non-password auth types return the base result unchanged.
        boolean gotData = super.onAuthInfoCacheLoad(client, getAuthInfoTask, authInfo);

        if (authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            String windowsServerUser = null;
            String windowsServerDomain = null;
            // A launch URI can pin a user and domain; the user part is taken from the URI's user
            // name with any domain split off.
            if (urlRequestInfo != null) {
                windowsServerUser = Utility.splitUserAndDomain(urlRequestInfo.username)[0];
                windowsServerDomain = urlRequestInfo.domain;
            }

            // The stored secret is decrypted only when no URI user or domain is given, or both
            // match the cached entry; otherwise it is cleared and false returned.
            if (authInfo.secret != null
                    && (windowsServerUser == null || windowsServerUser.equals(authInfo.username))
                    && (windowsServerDomain == null || windowsServerDomain
                            .equals(authInfo.domain))) {
                try {
                    AesCipher aesCipher = new AesCipher(getDeviceUuid());
                    byte[] secret = authInfo.secret;
                    authInfo.secret = aesCipher.decrypt(secret);
                    // The encrypted bytes and the cipher key are wiped once the plain secret
                    // exists.
                    CredentialStore.wipe(secret);
                    aesCipher.wipe();
                } catch (GeneralSecurityException e) {
                    Logger.error(TAG, "Failed to decrpt password.");
                    authInfo.secret = null;
                    return false;
                }

                // The plain secret goes into slot 0 of the credential store before the biometric
                // check, so it stays there even when BIO returns false.
                CredentialStore.getInstance().putBytes(0, authInfo.secret);

                String credentialType = authInfo.credentialType;
                if (credentialType != null && credentialType.equals("BIO")) {
                    authInfo.secret = null;
                    return false;
                }
                // A copy is kept so later launch URIs can be checked against the cached domain.
                lastAuthInfo = new AuthInfo(authInfo);
                return gotData;
            }
            authInfo.secret = null;
            return false;
        }

        return gotData;
    }

    /**
     * Encrypts a Windows password with the device-derived key before the base class saves it, and
     * records whether the pending launch is an app or app session.
     */
    @Override
    public void onAuthInfoCacheSave(Client client, Task getAuthInfoTask,
            AuthInfo config) {
        if (config.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD && config.secret != null) {
            try {
                AesCipher aesCipher = new AesCipher(getDeviceUuid());
                byte[] secret = config.secret;
                config.secret = aesCipher.encrypt(secret);
                CredentialStore.wipe(secret);
                aesCipher.wipe();
            } catch (GeneralSecurityException e) {
                Logger.error(TAG, "Failed to encrpt password.");
            }
        }

        LaunchItemConnection connection = pendingConnection;
        if (connection != null &&
                (connection.isApp() || pendingConnection.isAppSession())) {
            isSmartcardFlow = true;
        } else {
            isSmartcardFlow = false;
        }
        super.onAuthInfoCacheSave(client, getAuthInfoTask, config);
    }

    /**
     * Back first closes the sidebar, then goes to the desktop controller while the desktop shows,
     * and only then to the base class.
     */
    @Override
    public void onBackPressed() {
        LeftScrollView sidePanel = mSideBarScrollView;
        if (sidePanel != null && sidePanel.isLeftPanelShown()) {
            mSideBarScrollView.showRightPanel();
        } else if (isSmartcardLoginFlow) {
            mDesktopController.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Backend clients only prompt for peer certificates; any other type, or a null AuthInfo, is
     * logged and ignored.
     */
    @Override
    public void onBackendAuthInfoPrompt(Client backendClient,
            Task getAuthInfoTask, AuthInfo authInfo) {
        hideProgressDialog();
        setUrlStage(UrlStage.DesktopListIsNotShowing);

        // The task that raised the prompt becomes the tracked launch items task.
        if (getAuthInfoTask != null && !getAuthInfoTask.equals(launchItemsTask)) {
            launchItemsTask = getAuthInfoTask;
            Logger.debug(TAG, "pending task is changed");
        }

        if (authInfo == null) {
            Logger.error(TAG, "null authInfo for onBackendAuthInfoPrompt");
            return;
        }

        if (authInfo.authInfoType != AuthInfo.TYPE_PEER_CERTIFICATE) {
            Logger.error(TAG, "The backend client doesn't handle this auth type: "
                    + authInfo.authInfoType);
            return;
        }

        // The empty-session timer stops while the user decides.
        backendClient.cancelEmptyBackendClientSessionTimer();

        Bundle args = new Bundle();
        args.putSerializable("AUTH_INFO_BUNDLE", authInfo);
        args.putLong("client_peer", backendClient.getClientPeer());
        // Confirm codes (server or tunnel certificate) get warning dialog 20 with Continue; any
        // other certificate error gets dialog 19, which offers only Cancel and Show certificate.
        int peerCertErrorCode = authInfo.peerCertificatesErrorCode;
        if (peerCertErrorCode != Ssl.ERROR_CONFIRM
                && peerCertErrorCode != Ssl.ERROR_CONFIRM_TUNNEL_CERT) {
            showDialog(19, args);
        } else {
            showDialog(20, args);
        }
    }

    /**
     * SSL errors with certificates show dialog 19; tunnel errors in desktop mode only toast and
     * disconnect; everything else, SSL errors without certificates included, shows dialog 21.
     */
    @Override
    public void onBackendError(Client backendClient,
            Task getLaunchItemTask, ErrorInfo errorInfo,
            X509Certificate[] certs) {
        if (getLaunchItemTask != null && !getLaunchItemTask.equals(launchItemsTask)) {
            launchItemsTask = getLaunchItemTask;
        }

        Bundle args = new Bundle();
        args.putLong("client_peer", backendClient.getClientPeer());

        backendClient.cancelEmptyBackendClientSessionTimer();

        long domain = errorInfo.domain;
        // A failed SSL handshake drops the backend client so the next attempt creates a new one.
        if (domain == ErrorInfo.SSL_ERROR) {
            mClientManager.removeBackendClient(backendClient);

            // The certificates are copied into a fresh AuthInfo so dialog 19 can show them.
            if (certs != null && certs.length > 0) {
                AuthInfo authInfo = new AuthInfo();
                authInfo.peerCertificates = new X509Certificate[certs.length];
                for (int i = 0; i < certs.length; ++i) {
                    authInfo.peerCertificates[i] = certs[i];
                }
                args.putSerializable("AUTH_INFO_BUNDLE", authInfo);
                args.putString("SECURITY_ERROR_MESSAGE", errorInfo.message);
                args.putLong("client_peer", backendClient.getClientPeer());
                showDialog(19, args);
                return;
            }
        } else if (domain == ErrorInfo.TUNNEL_CLIENT_ERROR) {
            if (Utility.isDesktopMode(this)) {
                Toast.makeText(this, errorInfo.message, Toast.LENGTH_LONG).show();
                mSessionManager.disconnectClient(backendClient);
                backendClient.startEmptyBackendSessionTimer();
                return;
            }
            // Outside desktop mode, OK on dialog 21 also cleans the desktop and the backend
            // client.
            args.putBoolean("need_clean_backend_session", true);
        }

        args.putString("EXTRA_ERROR_MESSAGE", errorInfo.message);
        showDialog(21, args);
    }

    @Override
    public void onBackendLaunchItem(Client backendClient,
            Task getLaunchItemTask, LaunchItemConnection lic,
            LaunchItemConnectionInfo licInfo) {
        hideProgressDialog();

        // A cancel request during the launch cancels the task and the auth task, and is itself
        // cleared.
        if (isCancelRequested) {
            getLaunchItemTask.cancel();
            cancelAuthTask();
            isCancelRequested = false;
            return;
        }
        // Backend launches skip the redirect check; they are the redirect target.
        handleLaunchItem(backendClient, getLaunchItemTask, lic, licInfo);
    }

    /**
     * A density change rebuilds all views, keeping desktop state when it is on screen; other
     * changes update the layout switcher, the desktop controller, the welcome screen and, on
     * locale change, the floating toolbar. The density branch returns early, so the later steps
     * run only for other changes.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (isSmartcardLoginFlow && Utility.isSamsungFold() && Utility.isFoldStateChanged(mLastConfiguration, configuration)) {
            mDesktopController.onDisplaySizeChanged(configuration.screenWidthDp, configuration.screenHeightDp);
        }
        // The diff is taken against the previous configuration and a copy stored for the next
        // call.
        int diff = configuration.diff(mLastConfiguration);
        mLastConfiguration = new Configuration(configuration);
        if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
            if (isSmartcardLoginFlow) {
                LeftScrollView scrollView = mSideBarScrollView;
                boolean sideBarEnabled;
                // Whether the sidebar was usable is read before the views are replaced.
                if (scrollView != null) {
                    sideBarEnabled = scrollView.isGestureEnabled();
                } else {
                    sideBarEnabled = false;
                }
                DisplayLayout layout = DisplayLayout.getInstance();
                Bitmap bitmap;
                // The first display's last frame is kept to show as a snapshot until new frames
                // arrive.
                if (!layout.displays.isEmpty()) {
                    bitmap = layout.displays.get(0).bitmap;
                } else {
                    bitmap = null;
                }
                // Keep the cursor and resolution state across the re-layout.
                int cursorWidth = layout.cursorWidth;
                // Cursor and remote resolution values are read before reinitLayout and written
                // back after showDesktop.
                int cursorHeight = layout.cursorHeight;
                int cursorHotspotX = layout.cursorHotspotX;
                int cursorHotspotY = layout.cursorHotspotY;
                int resolutionWidth = layout.remoteWidth;
                int resolutionHeight = layout.remoteHeight;
                boolean cursorVisible = layout.cursorVisible;
                int[] cursorPixels = layout.cursorPixels;
                // The native callbacks post to the main handler during the rebuild.
                NativeCallback.setNotificationHandler(mMainHandler);
                reinitLayout();
                refreshAppList();
                mAppShiftAdapter.loadDimensions(this);
                // Nulling the menu makes showDesktop skip refilling the old menu.
                mOptionsMenu = null;
                showDesktop();
                mDesktopController.markInitialized();
                layout.remoteWidth = resolutionWidth;
                layout.remoteHeight = resolutionHeight;
                layout.forceRedraw = true;
                // Asks the native plugin host to leave standby, and the cursor is redefined on the
                // new views.
                Native.getInstance().nativeVDPPluginHostRequestStandby(0);
                NativeCallback.nativeCallback_DefineCursor(cursorWidth, cursorHeight,
                        cursorHotspotX, cursorHotspotY, cursorVisible, cursorPixels);
                mDesktopController.onConfigurationChanged(configuration);
                // The sidebar is shown again only if it had been enabled before.
                if (mSideBarScrollView != null && sideBarEnabled) {
                    setAppShiftVisible(sideBarEnabled);
                    mAppShiftHelper.onConfigurationChanged(configuration);
                }
                if (bitmap != null) {
                    ((DesktopView) findViewById(R.id.desktop_view)).setSnapshot(bitmap);
                }
            } else {
                reinitLayout();
                mAppShiftAdapter.loadDimensions(this);
            }
            return;
        }
        mLayoutSwitcher.applyConfiguration(configuration);
        if (isSmartcardLoginFlow) {
            mDesktopController.onConfigurationChanged(configuration);
            LeftScrollView scrollView = mSideBarScrollView;
            if (scrollView != null && scrollView.isGestureEnabled()) {
                mAppShiftHelper.onConfigurationChanged(configuration);
            }
        }
        // A visible welcome screen is inflated again for the new configuration and re-added.
        View welcomeView = mWelcomeView;
        if (welcomeView != null) {
            ViewGroup root = mContentRoot;
            if (root != null && mCurrentView == welcomeView) {
                root.removeView(welcomeView);
                View newWelcomeView = mWelcomeView = mLayoutSwitcher.inflate(R.layout.welcome);
                mContentRoot.addView(newWelcomeView);
                showMainView();
            }
        }
        // The toolbar is recreated only when the language tags actually changed.
        String localeTag;
        if (Utility.isNougatOrLater()) {
            localeTag = configuration.getLocales().toLanguageTags();
        } else {
            localeTag = configuration.locale.toString();
        }
        if (!localeTag.equals(mLocaleTag)) {
            DesktopHelper desktopController = mDesktopController;
            if (desktopController != null) {
                desktopController.recreateFloatingToolbar();
            }
            mLocaleTag = localeTag;
        }
    }

    /**
     * Setup order matters: singletons and the adapter first, then super.onCreate, the native
     * library, TLS settings, clients and receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final VMwareViewApplication application = (VMwareViewApplication) getApplication();

        // Session manager and access policy controller singletons are reset for this instance.
        SessionManager.clearInstance();
        mSessionManager = SessionManager.getInstance();
        AccessPolicyController.resetInstance();
        accessPolicyController = AccessPolicyController.getInstance(this);

        opswatChecker = OpswatManager.getOrCreateInstance(this);

        // Process the intent if container is installed.
        if (application.getContainer() != null) {
            // With a container installed this instance forwards a launch URI to the running
            // instance as ACTION_HANDLE_URI and quits; isTerminated makes onStart, onStop and
            // onDestroy skip their normal work.
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null
                        && ("vmware-view".equalsIgnoreCase(uri.getScheme())
                                || LaunchUriHelper.classifySecurIdUri(uri) != -1)) {
                    Intent handleIntent = new Intent("ACTION_HANDLE_URI");
                    application.launchUri = uri;
                    application.sendBroadcast(handleIntent, INTERNAL_BROADCAST_PERMISSION);
                }
            }

            isTerminated = true;
            super.onCreate(savedInstanceState);
            mSessionManager.init(this);
            quitApp();
            return;
        }

        Utility.detectChromeOs(this);
        if (Utility.isChromeOs()) {
            // the Chrome extension's answers: the displays' work areas and the default server
            ArcUtility.registerReceiver(this);
        }
        // The maximum resolution is known before any view or client exists.
        updateMaxResolution();

        mDesktopController = new DesktopHelper(this);
        mAppShiftHelper = AppShiftHelper.getInstance(this);
        mAppShiftManager = AppShiftManager.getInstance(this);
        mInputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (Utility.isNougatOrLater()) {
            mLocaleTag = getResources().getConfiguration().getLocales().toLanguageTags();
        } else {
            mLocaleTag = getResources().getConfiguration().locale.toString();
        }

        // The adapter and its listener exist before super.onCreate.
        mAppShiftAdapter = new AppShiftAdapter(this);
        mAppShiftAdapter.setListener(mAppShiftCallback);
        super.onCreate(savedInstanceState);
        mSessionManager.init(this);

        // Any sessions left from an earlier instance are told to disconnect.
        Intent stopIntent = new Intent("ACTION_DISCONNECT_ALL_SESSION");
        sendBroadcast(stopIntent, INTERNAL_BROADCAST_PERMISSION);

        NativeCallback.setContext(this);
        // On a failed library load the user can only quit; mLibraryLoadFailed makes onDestroy skip
        // native shutdown.
        if (!MainLoop.loadLibrary()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_load_library_error_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_quit_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    quitApp();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
            mLibraryLoadFailed = true;
            return;
        }

        Native.initialize();
        Native.getInstance().nativeInitVthread();
        // Thread.start throws IllegalThreadStateException when the shared loop was already
        // started, which is ignored.
        try {
            MainLoop.getSharedMainLoop().start();
        } catch (IllegalThreadStateException ex) {
            // MainLoop is already started, ignore the exception
        }

        SharedPreferencesUtil.setAppContext(this);
        Utility.applyFipsMode();
        // The stored TLS options go to the client library and to the protocol settings file, which
        // is handed to the protocol library below; after applyFipsMode, which may clear the FIPS
        // choice that applySslSettings reads.
        SharedPreferencesUtil.applySslSettings();
        SharedPreferencesUtil.applySslProtocolSettings();

        // The helper and manager are initialised and share one adapter and one session callback
        // before any launch.
        mAppShiftHelper.init();
        mAppShiftHelper.setSessionCallback(mAppShiftListener);
        mAppShiftManager.setListener(mAppShiftListener);
        mAppShiftHelper.setAdapter(mAppShiftAdapter);
        mAppShiftManager.setAdapter(mAppShiftAdapter);

        // Precondition checks wait while the feature dialog is shown.
        if (Utility.isFeatureDialogSupported() && SharedPreferencesUtil.shouldShowFeatureDialog(this)) {
            showDialog(17);
        } else {
            checkPreconditions();
        }

        if (Utility.isUsbSupported()) {
            UsbManagerWrapper.getInstance(this).detect();
        }

        sSupportedProtocols = new ArrayList<>();

        sSupportedProtocols.add("BLAST");
        mainClient.addSupportedProtocol("BLAST");

        // PCoIP if allowed
        if (!SharedPreferencesUtil.isPcoipDisabled()) {
            // The protocol list and the main client get the same entries.
            sSupportedProtocols.add("PCOIP");
            mainClient.addSupportedProtocol("PCOIP");
        }

        mainClient.setOnLaunchItemListener(this);

        IntentFilter filter = new IntentFilter("com.vmware.view.client.android.screen.shownotification");
        filter.addAction("com.vmware.view.client.android.screen.dismissnotification");
        filter.addAction("com.vmware.view.client.android.ACTION_RESET_TIMER");
        filter.addAction("com.vmware.view.client.android.ACTION_UPDATE_LAST_USER_ACTIVITY");
        filter.addAction("ACTION_HANDLE_URI");
        filter.addAction("ACTION_DISMISS_TIMEOUT_WARNING");

        // Not exported, and senders must hold the internal permission.
        registerReceiver(mActionReceiver, filter,
                INTERNAL_BROADCAST_PERMISSION, null,
                Context.RECEIVER_NOT_EXPORTED);

        loadSecurityLevels();

        // Old log files are trimmed off the main thread.
        new Thread() {
            @Override
            public void run() {
                LogReporter.trimOldLogs(VMwareViewPcoipActivity.this);
            }
        }.start();

        LogReporter.setDebugLogging(this, false);

        // The native side gets the certificate directory and the protocol config file path before
        // any session starts.
        String certFilesPath = PcoipSettingsWriter.getFilesDirPath(this);
        String blastConfigFilePath = PcoipSettingsWriter.getConfigFilePath(this);

        Native.getInstance().nativeSetVdpPluginParameter(certFilesPath,
                blastConfigFilePath);
        Native.getInstance().nativeSetBlastInitParameter(getPackageName());

        if (isLogEnabled()) {
            LogcatRecorder.getInstance(this).startLogging();
        }

        // The alarm's listener is attached in onLaunchItemPrompt, once the idle timeout is known.
        mIdleTimerCallback = new SessionAlarmListener();
        secondaryAlarm = new DelayedAlarm();

        if (mGlobalLayoutListener == null) {
            mGlobalLayoutListener = new GlobalLayoutListener();
        }

        mDesktopController.setLayoutListener(mDesktopCallback);
        // Baseline for the diff in onConfigurationChanged.
        mLastConfiguration = new Configuration(getResources().getConfiguration());
        if (Utility.isChromeOsLibraryReady(this)) {
            mWatermarkHelper = new TrayWindow(this);
        }

        WatermarkManager.createInstance(false);
    }

    /**
     * Ids 3000 and above belong to AppShiftHelper; unknown ids go to the desktop controller, then
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id >= 3000) {
            return mAppShiftHelper.onCreateDialog(id, args);
        }

        switch (id) {
        // Session timeout warning: OK, any key, cancel, a touch outside or a generic motion event
        // all dismiss it and keep the session alive.
        case 11: {
            TimeoutWarningDialog dialog = new TimeoutWarningDialog(this, 0);
            dialog.setTitle(R.string.warning_title);
            dialog.setMessage(getString(R.string.session_time_out_msg));
            dialog.setCancelable(false);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    mAppShiftAdapter.clearLoadingIds();
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        dismissTimeoutDialog(dialogInterface);
                    }
                }
            };
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_quit_ok),
                    listener);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    dismissTimeoutDialog(dialogInterface);
                    return true;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mAppShiftAdapter.clearLoadingIds();
                    dismissTimeoutDialog(dialogInterface);
                }
            });

            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
        // Protocol mismatch: on the desktop the positive button quits for reconnection, elsewhere
        // it switches protocol; cancel reconnects the active item off the desktop and only redraws
        // the list on it.
        case 10: {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.warning_title);
            alert.setMessage(R.string.agent_protocol_dismatch_error_msg);
            alert.setCancelable(false);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    mAppShiftAdapter.clearLoadingIds();
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            if (isSmartcardLoginFlow) {
                                quitReason = QuitReason.QuitForReconnection;
                                mDesktopController.quitSession();
                            } else {
                                switchProtocol();
                            }
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            if (!isSmartcardLoginFlow) {
                                reconnectActiveLaunchItem();
                            } else {
                                mAppShiftAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            alert.setPositiveButton(R.string.action_logoff_and_reconnect, listener);
            alert.setNegativeButton(R.string.action_cancel, listener);
            return alert.create();
        }
        // Broker session timeout: OK clears the pending reconnect so restartSession runs the full
        // restart.
        case 23: {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.warning_title);
            alert.setMessage(R.string.error_prompt_session_timed_out);
            alert.setCancelable(false);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        quitReason = QuitReason.QuitForSomeErrors;
                        pendingReconnect = false;
                        restartSession();
                    } else {
                        Logger.error(TAG, "Unknown button");
                    }
                }
            };
            alert.setPositiveButton(R.string.action_ok, listener);
            return alert.create();
        }
        // Dialogs 19, 20 and 21 get their button listeners in configureDialog on each showing.
        case 19: {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.security_error_title);
            alert.setCancelable(false);
            alert.setMessage(getString(R.string.security_error_message));
            alert.setNegativeButton(R.string.action_cancel, null);
            alert.setNeutralButton(R.string.action_show_cert, null);
            return alert.create();
        }
        case 20: {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.security_warning_title);
            alert.setCancelable(false);
            alert.setMessage(getString(R.string.security_warning_message));
            alert.setPositiveButton(R.string.action_continue, null);
            alert.setNegativeButton(R.string.action_cancel, null);
            alert.setNeutralButton(R.string.action_show_cert, null);
            return alert.create();
        }
        case 21: {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.warning_title);
            alert.setMessage("");
            alert.setCancelable(false);
            // the button listener is set in onPrepareDialog
            alert.setPositiveButton(R.string.action_ok, null);
            return alert.create();
        }
        default:
            Dialog dialog = mDesktopController.onCreateDialog(id, args);
            return dialog == null ? super.onCreateDialog(id, args) : dialog;
        }
    }

    /**
     * Stores the menu for later in-place refills; on the desktop the base menu is replaced with
     * the Chrome OS, presentation or plain desktop menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        if (isSmartcardLoginFlow) {
            DisplayLayout displayLayout = DisplayLayout.getInstance();
            super.onCreateOptionsMenu(menu);
            menu.clear();
            MenuInflater inflater = getMenuInflater();
            if (Utility.isChromeOsLibraryReady(this)) {
                inflater.inflate(R.menu.desktop_arc, menu);
                return true;
            }
            if (displayLayout.inputGrabbed) {
                inflater.inflate(R.menu.desktop_presentation, menu);
            } else {
                inflater.inflate(R.menu.desktop, menu);
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A terminated second instance only runs the base teardown. Otherwise sessions, logging, the
     * desktop, the main loop and the receiver are stopped, then the process exits unless the app
     * is already exiting or running under Espresso.
     */
    @Override
    protected void onDestroy() {
        if (isTerminated) {
            super.onDestroy();
            return;
        }

        stopSessionService();
        if (isLogEnabled()) {
            LogcatRecorder.getInstance(this).stopLogging();
        }

        if (!mLibraryLoadFailed) {
            mDesktopController.onDestroy();
            MainLoop.getSharedMainLoop().quit();
        }

        FolderRedirectionManager.getInstance(this).reset();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is logged.
        try {
            unregisterReceiver(mActionReceiver);
        } catch (IllegalArgumentException e) {
            Logger.errorWithThrowable(TAG, "Receiver not registered", e);
        }

        mSessionManager.release();
        Utility.releaseResources(getApplicationContext());

        super.onDestroy();

        if (!isExiting && !isEspressoTest()) {
            System.exit(0);
        }
    }

    /**
     * On the desktop outside desktop mode, launch errors show dialog 2001 and undo the pending
     * launch; everything else goes to the base class.
     */
    @Override
    public void onErrorInfo(Client client, Task task, ErrorInfo info, X509Certificate[] certificates) {
        Logger.debug(TAG, "onErrorInfo error code: " + info.code + "error domain " + info.domain);
        int code = info.code;
        // && binds tighter than ||, so authentication failures count only for app sessions, while
        // desktop and app launch errors always count; all three also need the desktop on screen
        // and not desktop mode.
        if ((code == ErrorInfo.BROKER_ERROR_AUTHENTICATION_FAILED && isSmartcardFlow
                || code == ErrorInfo.BROKER_ERROR_DESKTOP_LAUNCH_ERROR
                || code == ErrorInfo.BROKER_ERROR_APPLICATION_LAUNCH_ERROR)
                && isSmartcardLoginFlow && !Utility.isDesktopMode(this)) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_ERROR_MESSAGE", info.message);
            bundle.putString("EXTRA_ERROR_SOURCE", "ERROR_SOURCE_LIBCDK");
            bundle.putInt("EXTRA_ERROR_CODE", info.code);
            clearUriRequestAndRestart();
            LaunchItemConnection connection = pendingConnection;
            if (connection != null) {
                client.removeLaunchItemConnection(connection);
                pendingReconnect = false;
                pendingConnection = null;
            }
            if (task != null) {
                task.cancel();
            }
            cancelAuthTask();
            showDialog(2001, bundle);
            return;
        }
        super.onErrorInfo(client, task, info, certificates);
    }

    @Override
    public void onGeneralErrorInfo(Client client, ErrorInfo info) {
        // Only the broker session timeout is handled; other general errors are ignored here.
        if (info.domain == ErrorInfo.GENERAL_ERROR && info.code == ErrorInfo.GENERAL_ERROR_BROKER_SESSION_TIMEOUT) {
            if (!isSmartcardLoginFlow) {
                // Desktop mode toasts, stops the session services and quits, then keeps sessions
                // from disconnecting on close.
                if (Utility.isDesktopMode(this)) {
                    Toast.makeText(this, R.string.error_prompt_session_timed_out, Toast.LENGTH_LONG)
                            .show();
                    stopSessionService();
                    quitSession();
                    mSessionManager.setDisconnectOnClose(false);
                } else {
                    mSessionManager.setDisconnectOnClose(false);
                    clearSavedIntent();
                    DelayedAlarm alarm = secondaryAlarm;
                    if (alarm != null && alarm.isActive()) {
                        secondaryAlarm.cancel();
                    }
                    // A server info prompt is closed with the timeout flagged, a launch item
                    // selector shows the error inline, and otherwise dialog 23 is shown.
                    DesktopState prompt = promptHandler;
                    if (prompt != null && prompt instanceof ServerInfoActivity) {
                        promptShowing = false;
                        pendingBrokerUrl = null;
                        sessionTimedOut = true;
                        prompt.cancelAndFinish();
                    } else if (prompt != null && prompt instanceof LaunchItemSelectorPrompt) {
                        showErrorOnPrompt(getString(R.string.error_prompt_session_timed_out));
                    } else {
                        showDialog(23);
                    }
                }
                setUrlStage(UrlStage.DesktopListIsNotShowing);
            } else {
                // On the desktop the list spinners are cleared and the controller handles the
                // error.
                mAppShiftAdapter.clearLoadingIds();
                mAppShiftAdapter.notifyDataSetChanged();
                mDesktopController.onError(info);
            }
        }
    }

    /**
     * Dismisses the auth status dialog; an auth check started by a launch URI either replays the
     * held intent or unlocks SSO; otherwise a URI-picked item is connected or unlocked.
     */
    @Override
    public void onGetAuthStatusTaskDone(Client client) {
        try {
            dismissDialog(12);
        } catch (Exception ex) {
            // the dialog may not be showing
        }

        if (isAuthStatusPending) {
            // Not authenticated: the held launch intent goes to the desktop controller for later
            // handling.
            if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED) {
                mPendingNewIntent = true;
                mDesktopController.onNewIntent(mPendingIntent);
                mPendingIntent = null;
            } else if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_LOCKED) {
                ConnectionInfo requestInfo = urlRequestInfo;
                // A launch URI with a session id unlocks SSO with SAML.
                if (requestInfo != null && !TextUtils.isEmpty(requestInfo.sessionId)) {
                    client.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                }
                client.unLockSSO();
            }
            isAuthStatusPending = false;
        } else {
            LaunchItemConnection pendingLaunch = this.mPendingLaunchConnection;
            if (pendingLaunch != null) {
                // Apps launch without the waiting screen.
                if (!pendingLaunch.isApp()) {
                    showWaitingIndicator();
                }
                if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_LOCKED) {
                    ConnectionInfo requestInfo = urlRequestInfo;
                    if (requestInfo != null && !TextUtils.isEmpty(requestInfo.sessionId)) {
                        client.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                    }
                    client.unLockSSO();
                } else {
                    connectLaunchItem(this.mPendingLaunchConnection);
                }
            } else {
                super.onGetAuthStatusTaskDone(client);
            }
        }
    }

    /**
     * Marks the session locked, then either broadcasts to the session screens in desktop mode,
     * requests reauth on a visible desktop, or asks the session screens to unlock.
     */
    @Override
    public void onIdleSessionLocked() {
        sessionLocked = true;
        Activity currentActivity = ((ActivityProvider) getApplication()).getActivity();

        if (Utility.isDesktopMode(this)) {
            sendBroadcast(new Intent("ACTION_DISCONNECT_APP_SESSIONS"), INTERNAL_BROADCAST_PERMISSION);

            mSessionManager.setDisconnectOnClose(false);
            Intent intent;
            // Desktop mode: with the sessions in the background and a prompt open they are asked
            // to unlock; with a WS1 hostname the URI path is used; in seamless mode a dialog is
            // shown here instead of broadcasting.
            if (!mSessionManager.isInForeground() && promptHandler != null) {
                intent = new Intent("com.vmware.view.client.android.ACTION_UNLOCK_SESSION");
            } else if (accessPolicyController.hasWs1Hostname(brokerUrl)) {
                intent = new Intent("ACTION_HANDLE_URI");
            } else {
                if (SharedPreferencesUtil.isSeamlessWindowEnabled(this)) {
                    try {
                        dismissDialog(11);
                    } catch (Exception e) {
                        // the dialog may not be showing
                    }
                    showDialog(12);
                    return;
                }
                intent = new Intent("com.vmware.view.client.android.launchItemsPrompt.sessionTimeout");
            }
            sendBroadcast(intent, INTERNAL_BROADCAST_PERMISSION);
            return;
        }
        // On a visible desktop with no launch item selector on top the warning is dismissed, and
        // only app sessions request reauth.
        if (!mDesktopController.isPaused() && !(currentActivity instanceof LaunchItemSelectorPrompt)) {
            try {
                dismissDialog(11);
            } catch (Exception e) {
                // the dialog may not be showing
            }
            if (isSmartcardFlow) {
                mDesktopController.requestReauth();
            }
            return;
        }
        Intent intent = new Intent("com.vmware.view.client.android.ACTION_UNLOCK_SESSION");
        intent.putExtra("IS_APP_SESSION", isSmartcardFlow);
        sendBroadcast(intent, INTERNAL_BROADCAST_PERMISSION);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key counts as user activity for the idle timer.
        Util.updateLastUserActivityTimestampInSeconds();
        if (isSmartcardLoginFlow) {
            LeftScrollView scrollView = mSideBarScrollView;
            // Keys go to the desktop only while the sidebar is closed; otherwise they are not
            // consumed.
            if (scrollView != null && !scrollView.isLeftPanelShown()) {
                return mDesktopController.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // The base result is passed to the desktop controller, which decides the final result on
        // the desktop.
        boolean ret = super.onKeyMultiple(keyCode, repeatCount, event);
        return isSmartcardLoginFlow
                ? mDesktopController.onKeyMultiple(keyCode, repeatCount, event, ret) : ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Util.updateLastUserActivityTimestampInSeconds();
        if (isSmartcardLoginFlow) {
            LeftScrollView scrollView = mSideBarScrollView;
            if (scrollView != null && !scrollView.isLeftPanelShown()) {
                return mDesktopController.onKeyUp(keyCode, event);
            }
        }
        // onKeyDown never calls the base class, so back is handled here on key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onLaunchItem(Client offer, Task launchItemTask,
            LaunchItemConnection lic,
            LaunchItemConnectionInfo licInfo) {
        hideProgressDialog();

        // A cancel request during the launch cancels the task and the auth task, and is itself
        // cleared.
        if (isCancelRequested) {
            launchItemTask.cancel();
            cancelAuthTask();
            isCancelRequested = false;
            return;
        }
        // Items with a backend redirect are handed to a backend client; its answer arrives in
        // onBackendLaunchItem.
        if (tryRedirectToBackend(lic, licInfo)) {
            Logger.debug(TAG, "Redirect to backend server");
            return;
        }
        handleLaunchItem(offer, launchItemTask, lic, licInfo);
    }

    @Override
    public void onLaunchItemIconReady(Client client, IconInfo iconInfo) {
        // App sessions on the desktop just redraw the list with the new icon.
        if (isSmartcardFlow && isSmartcardLoginFlow) {
            mAppShiftAdapter.notifyDataSetChanged();
        } else {
            super.onLaunchItemIconReady(client, iconInfo);
        }
    }

    /**
     * Refreshes app connections; with a launch item selector open only the action flags are
     * updated and queued launches started; otherwise arms the idle timer, runs the base prompt and
     * starts queued launches when no more sessions can connect.
     */
    @Override
    public void onLaunchItemPrompt(Client client, Task launchItemsTask,
            LaunchItemConnection[] connections,
            LaunchItemConnection[] desktopConnections,
            LaunchItemConnection[] appConnections) {
        mSessionManager.updateAppConnections(appConnections);
        appSessionConnections = appConnections;
        DesktopState prompt = promptHandler;
        if (prompt != null && prompt instanceof LaunchItemSelectorPrompt) {
            final VMwareViewApplication app = (VMwareViewApplication) getApplication();
            // The logoff, reset, restart and rollback flags are copied onto matching stored items
            // by id.
            for (LaunchItemConnection conn : connections) {
                for (LaunchItemConnection launchItem : app.launchItemConnections) {
                    if (conn.id.equals(launchItem.id)) {
                        launchItem.canLogoff = conn.canLogoff;
                        launchItem.canReset = conn.canReset;
                        launchItem.canRestart = conn.canRestart;
                        launchItem.canRollback = conn.canRollback;
                        break;
                    }
                }
            }

            for (LaunchItemConnection conn : desktopConnections) {
                for (LaunchItemConnection launchItem : app.launchItemConnections) {
                    if (conn.id.equals(launchItem.id)) {
                        launchItem.canLogoff = conn.canLogoff;
                        launchItem.canReset = conn.canReset;
                        launchItem.canRestart = conn.canRestart;
                        launchItem.canRollback = conn.canRollback;
                        break;
                    }
                }
            }

            launchPendingIntents();
            return;
        }
        if (mNeedsReinit) {
            mAppShiftHelper.reset();
            mAppShiftManager.clearAll();
        }

        // The timeout is read from the client on each prompt and the alarm armed only when
        // positive.
        mSessionTimeoutSeconds = client.getUserIdleTimeOutInSeconds();
        secondaryAlarm.setListener(mIdleTimerCallback);
        if (mSessionTimeoutSeconds > 0) {
            resetSessionTimer();
        }

        // canConnectMoreSessions is read before the base prompt runs.
        boolean launchPendingIntents = !canConnectMoreSessions;
        super.onLaunchItemPrompt(client, launchItemsTask, connections, desktopConnections, appConnections);

        mSessionManager.setDisconnectOnClose(true);

        if (launchPendingIntents) {
            launchPendingIntents();
        }
    }

    @Override
    public void onLockSSOUnAuth() {
        Activity currentActivity = ((ActivityProvider) getApplication()).getActivity();
        // On a visible desktop with no launch item selector on top dialog 14 is shown; otherwise
        // the session screens are told.
        if (!mDesktopController.isPaused()
                && !(currentActivity instanceof LaunchItemSelectorPrompt)) {
            showDialog(14);
            return;
        }
        sendBroadcast(new Intent("com.vmware.view.client.android.ACTION_LOCK_SESSION_UNAUTH"),
                INTERNAL_BROADCAST_PERMISSION);
    }

    @Override
    public void onLoginTaskDone(Client client) {
        super.onLoginTaskDone(client);
    }

    @Override
    @TargetApi(24)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Leaving multi-window mode schedules a full desktop layout after 600 ms.
        sMultiWindowMode = isInMultiWindowMode;
        if (isSmartcardLoginFlow && !isInMultiWindowMode) {
            mDesktopController.scheduleFullLayout(600L);
        }
    }

    /**
     * Outside the desktop the base class handles the intent; on it the URI can import a token,
     * reconnect the saved item, pick another item or be handed to the desktop controller.
     */
    @Override
    public void onNewIntent(Intent intent) {
        mPendingNewIntent = false;
        if (intent != null) {
            final Uri data = intent.getData();
            // An intent without data acknowledges the OPSWAT warning.
            if (data == null) {
                if (opswatChecker.acknowledgeOpswatWarning()) {
                    Logger.debug(TAG, "Shared the device ID with OPSWAT successfully.");
                }
            } else if ("vmware-view".equalsIgnoreCase(data.getScheme())) {
                // A defaultlaunchview query parameter is stored as the default launch view.
                String defaultLaunchView = LaunchUriHelper.getQueryParam(data, "defaultlaunchview");
                if (defaultLaunchView != null) {
                    SharedPreferencesUtil.setDefaultLaunchView(this, defaultLaunchView);
                }
                Logger.debug(TAG, "The URI data: " + data.toString());
            }
        }

        if (isSmartcardLoginFlow) {
            // While a connect or action is in progress, new intents on the desktop are ignored.
            if (urlStage.equals(UrlStage.ConnectingOrTakingAction)) {
                return;
            }

            if (intent != null) {
                // A SecurID URI starts the token import prompt over the desktop.
                int importTokenType = LaunchUriHelper.classifySecurIdUri(intent.getData());
                if (importTokenType != -1) {
                    saveTokenType(importTokenType);
                    Intent i = new Intent().setData(intent.getData());
                    i.putExtra("com.vmware.view.client.android.NeedCheckLogOption", true);
                    launchImportToken(i);
                    return;
                }
            } else {
                Intent saved = savedIntent;
                // With a null intent a saved token import intent is started again.
                if (saved != null
                        && saved.getBooleanExtra("com.vmware.view.client.android.IsStartingImportToken", false)) {
                    mDesktopController.setSecondaryPending(true);
                    savedIntent.putExtra("com.vmware.view.client.android.NeedCheckLogOption", true);
                    startActivityForResult(savedIntent, savedRequestCode);
                    return;
                }
            }

            // Intents from history (unless recent items are shown) and plain ACTION_MAIN launches
            // are ignored.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 && !showRecentItems
                    || Intent.ACTION_MAIN.equals(intent.getAction())) {
                return;
            }

            final Uri uri = intent.getData();
            ConnectionInfo connectionInfo;
            try {
                // A parse error is shown to the user and the intent dropped.
                connectionInfo = LaunchUriHelper.parseLaunchUri(uri);
            } catch (ServiceException e) {
                LaunchUriHelper.showError(this, e);
                connectionInfo = null;
            }

            if (connectionInfo == null) {
                return;
            }

            final String serverURL = new UrlLabel(connectionInfo.getHostPort()).getBrokerUrl();
            accessPolicyController.saveWs1Hostname(serverURL, connectionInfo.resourceId);
            // A WS1 redirect takes over the whole URI.
            if (accessPolicyController.startWs1Redirect(serverURL, connectionInfo)) {
                return;
            }

            boolean matchesRequest = isLaunchable(connectionInfo);

            // After an idle lock, a URI without a session id goes to the desktop controller.
            if (QuitReason.QuitForLockSession == quitReason
                    && connectionInfo.sessionId == null) {
                mPendingNewIntent = true;
                mDesktopController.onNewIntent(intent);
            } else {
                // A start-session URI for the current request is held in mPendingIntent; an app
                // already running gets the new command line and is reconnected directly.
                if (matchesRequest && connectionInfo.isStartSessionMode()) {
                    mPendingIntent = intent;
                    String hostname = mainClient.getWS1ServerHostname();
                    accessPolicyController.saveBrokerInfo(serverURL, hostname, connectionInfo.resourceId);
                    if (Intent.ACTION_VIEW.equals(intent.getAction())
                            && savedConnection.isApp()) {
                        // Update command line on the already launched App.
                        savedConnection.appCommandLine = connectionInfo.description;

                        if (connectionInfo.sessionId != null) {
                            mainClient.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                        }
                        applyWs1Saml(savedConnection, connectionInfo.sessionId);
                        urlRequestInfo = connectionInfo;
                        // Clearing the type keeps the URI from launching the item again.
                        connectionInfo.type = null;
                        connectLaunchItem(savedConnection);
                        return;
                    }
                    // Without a session the auth status is checked first; onGetAuthStatusTaskDone
                    // continues.
                    if (!connectionInfo.hasSession()) {
                        isAuthStatusPending = true;
                        mPendingRedirectIntent = null;
                    }
                    return;
                }
                if (matchesRequest && connectionInfo.isBrowseMode()) {
                    mPendingNewIntent = false;
                    mDesktopController.onNewIntent(intent);
                } else if (canHandleUri(connectionInfo)) {
                    // A domain the last credentials cannot use is rejected with a toast.
                    if (lastAuthInfo != null
                            && !TextUtils.isEmpty(connectionInfo.domain)
                            && !lastAuthInfo.isValidDomain(connectionInfo.domain)) {
                        Toast.makeText(
                                        this,
                                        R.string.connection_url_error_bad_domain_name,
                                        Toast.LENGTH_SHORT)
                                .show();
                        mPendingRedirectIntent = null;
                    } else if (launchItemList != null) {
                        // An item id or name in the URI selects the launch item.
                        String itemId = connectionInfo.type;
                        if (itemId != null && itemId.length() > 0) {
                            String hostname = mainClient.getWS1ServerHostname();
                            accessPolicyController.saveBrokerInfo(serverURL, hostname, connectionInfo.resourceId);
                            LaunchItemConnection connection = findConnectionByIdOrName(launchItemList, itemId);
                            if (connection != null && connectionInfo.isStartSessionMode()) {
                                final String globalProtocol = mainClient.getGlobalPreferredProtocol();
                                final String protocol = connectionInfo.launchToken;
                                // A protocol in the URI that differs from the global one becomes
                                // the global preferred protocol.
                                if (!TextUtils.isEmpty(protocol) && !protocol.equalsIgnoreCase(globalProtocol)) {
                                    mainClient.setGlobalPreferredProtocol(protocol);
                                }

                                // Update command line on the App.
                                connection.appCommandLine = connectionInfo.description;

                                if (connectionInfo.sessionId != null) {
                                    mainClient.setHaveAuthTypes(AuthInfo.HAVE_AUTH_TYPE_SAML);
                                }
                                applyWs1Saml(connection, connectionInfo.sessionId);
                                urlRequestInfo = connectionInfo;
                                connectionInfo.type = null;
                                // The saved launch is abandoned before the new item is queued.
                                if (savedConnection != null) {
                                    mClientManager.getActiveClient().removeLaunchItemConnection(savedConnection);
                                    pendingReconnect = false;
                                    cancelAuthTask();
                                }
                                // The item waits for the auth status check started by
                                // resetAuthStatus.
                                mPendingLaunchConnection = connection;
                                resetAuthStatus();
                            } else if (connection == null) {
                                Toast.makeText(
                                                this,
                                                getString(
                                                        R.string
                                                                .connection_url_error_cannot_find_specificed_launch_item,
                                                        itemId),
                                                Toast.LENGTH_SHORT)
                                        .show();
                                mPendingRedirectIntent = null;
                            } else {
                                mPendingNewIntent = true;
                                mDesktopController.onNewIntent(intent);
                            }
                        } else if (connectionInfo.isBrowseMode()) {
                            // Brokers at or above the minimum version disconnect the desktop;
                            // older ones hand the URI to the desktop controller.
                            if (mainClient.getBrokerVersion() >= Client.CASCADIA_MIN_BROKER_VERSION) {
                                mPendingRedirectIntent = null;
                                mDesktopController.disconnect();
                            } else {
                                mPendingNewIntent = true;
                                mDesktopController.onNewIntent(intent);
                            }
                        } else {
                            mPendingNewIntent = true;
                            mDesktopController.onNewIntent(intent);
                        }
                    } else {
                        mPendingNewIntent = true;
                        mDesktopController.onNewIntent(intent);
                    }
                } else {
                    mPendingNewIntent = true;
                    mDesktopController.onNewIntent(intent);
                }
            }
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (isSmartcardLoginFlow ? mDesktopController.onOptionsItemSelected(item) :
                super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isSmartcardLoginFlow) {
            mDesktopController.onPause();
        }
    }

    /**
     * The base class and desktop controller prepare first; configureDialog then binds this
     * showing's listeners.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        mDesktopController.onPrepareDialog(id, dialog, args);
        configureDialog(id, dialog, args);
    }

    /**
     * A URI-picked item connects once reauth finishes.
     */
    @Override
    public void onReAuthTaskDone(Client client) {
        LaunchItemConnection pendingLaunch = this.mPendingLaunchConnection;
        if (pendingLaunch != null) {
            connectLaunchItem(pendingLaunch);
            return;
        }
        super.onReAuthTaskDone(client);
    }

    /**
     * Clears the request flag, then resumes camera, audio or location features for each granted
     * permission; a grant result of 0 is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper permissionHelper = PermissionHelper.getInstance();
        int i = 0;
        permissionHelper.setPermissionRequested(false);
        for (; i < permissions.length; i++) {
            if (grantResults[i] == 0) {
                Logger.debug(TAG, " permission " + permissions[i] + " granted");
                if ("android.permission.CAMERA".equals(permissions[i])) {
                    mDesktopController.resumeRtav();
                }
                if ("android.permission.RECORD_AUDIO".equals(permissions[i])) {
                    mDesktopController.resumeAudio();
                }
                if ("android.permission.ACCESS_FINE_LOCATION".equals(permissions[i])
                        || "android.permission.ACCESS_COARSE_LOCATION".equals(permissions[i])) {
                    H5MMRManager.getInstance().geolocation.onLocationPermissionGranted();
                }
            } else {
                Logger.debug(TAG, " permission " + permissions[i] + " denied");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSmartcardLoginFlow) {
            mDesktopController.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A thread that has already finished cannot start again; Thread.start then throws
        // IllegalThreadStateException, which is logged.
        if (!MainLoop.getSharedMainLoop().isAlive()) {
            try {
                MainLoop.getSharedMainLoop().start();
            } catch (IllegalThreadStateException ex) {
                Logger.errorWithThrowable(TAG, "can not start MKS Mainloop", ex);
            }
        }

        // A short-lived second instance (see onCreate) has no desktop controller.
        if (!isTerminated) {
            mDesktopController.startFlexMonitoring();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isTerminated) {
            mDesktopController.stopFlexMonitoring();
        }
    }

    /**
     * Without a backend URL the titan client connects with the license data; with one, a reverse
     * connection token is requested, and onTitanReverseConnServiceToken calls back here without a
     * backend URL.
     */
    @Override
    public void onTitanCreateSpecTaskDone(Client client, String launchItemId, String serviceUrl,
            String specId, String backendServerUrl, String extra) {
        // Unknown launch items or an empty service URL are ignored.
        LaunchItemConnection connection = findLaunchItemById(launchItemId);
        if (connection != null && !TextUtils.isEmpty(serviceUrl)) {
            if (TextUtils.isEmpty(backendServerUrl)) {
                String licenseData = client.getLicenseData();
                getOrCreateTitanClient(serviceUrl).titanConnectToLaunchItem(connection, specId, licenseData, extra);
            } else {
                getOrCreateBackendClient(backendServerUrl)
                        .getTitanReverseConnectionToken(serviceUrl, backendServerUrl, launchItemId, specId);
            }
        }
    }

    @Override
    public void onTitanReverseConnServiceToken(Client client, String launchItemId, String serviceUrl,
            String specId, String extra) {
        onTitanCreateSpecTaskDone(client, launchItemId, serviceUrl, specId, null, extra);
    }

    /**
     * Titan errors are reported as errors of the active client.
     */
    @Override
    public void onTitanServiceError(Client client, Task task, ErrorInfo info, X509Certificate[] certificates) {
        super.onErrorInfo(mClientManager.getActiveClient(), task, info, certificates);
    }

    @Override
    public void onTitanServiceLaunchItem(Client client, Task task, LaunchItemConnection connection,
            LaunchItemConnectionInfo info) {
        hideProgressDialog();
        if (isCancelRequested) {
            task.cancel();
            cancelAuthTask();
            isCancelRequested = false;
            return;
        }
        // An app reusing an existing session goes straight to handleLaunchItem; anything else
        // first takes the license data and the backend redirect check.
        if (!connection.newConnNeeded && (connection.isApp() || connection.isAppSession())) {
            handleLaunchItem(client, task, connection, info);
        } else {
            mClientManager.getActiveClient().setLicenseData(connection.licenseData);
            if (!tryRedirectToBackend(connection, info)) {
                handleLaunchItem(client, task, connection, info);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isSmartcardLoginFlow) {
            mDesktopController.onWindowFocusChanged(hasFocus);
        }
        // USB redirection always learns the focus change.
        UsbRedirectionManager.getInstance(this).setFocus(hasFocus);
    }

    /**
     * With a hardware keyboard the search box takes focus at once; it is enabled only when
     * visible.
     */
    @Override
    public void onLeftShown() {
        if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            mAppSearchText.requestFocus();
        }
        if (mAppSearchView.getVisibility() == View.VISIBLE) {
            mAppSearchText.setEnabled(true);
        }
        // Soft input on focus is off on Chrome OS where DeviceQuirks asks for it.
        if (DeviceQuirks.getInstance().hideSoftInputOnFocus() && Utility.isChromeOsLibraryReady(this)) {
            mAppSearchText.setShowSoftInputOnFocus(false);
        }
        mDesktopController.hideInputPanels();
    }

    /**
     * Stops the idle alarm and dismisses the timeout warning if shown.
     */
    public void cancelTimers() {
        if (secondaryAlarm.isActive()) {
            secondaryAlarm.cancel();
        }

        try {
            dismissDialog(11);
        } catch (Exception e) {
            // the dialog may not be showing
        }
    }

    @Override
    protected void onLaunchItemsLoaded(LaunchItemConnection[] connections) {
        super.onLaunchItemsLoaded(connections);

        // Items without a preferred protocol default to BLAST.
        for (int i = 0; i < connections.length; i++) {
            LaunchItemConnection connection = connections[i];
            if (connection.preferredProtocol == null) {
                connection.preferredProtocol = "BLAST";
            }
        }
    }

    public void closeSideBar() {
        LeftScrollView scrollView = mSideBarScrollView;
        if (scrollView != null && scrollView.isLeftPanelShown()) {
            mSideBarScrollView.showRightPanel();
        }
    }

    /**
     * Rebuilds the app session list from pendingConnection.
     */
    public void disconnectAllApps() {
        updateAppSessionList(null);
    }

    /**
     * Resolves the pending item's agent host on a worker thread and posts the address to
     * mAgentHandler as message 1, or message 2 on failure. Synchronized so two connects do not
     * interleave their setup.
     */
    public synchronized void connectToAgent(final Client client) {
        final LaunchItemConnection lic = pendingConnection;
        if (lic == null) {
            return;
        }
        // The previous agent connect info is cleared before a new resolution.
        agentConnectInfo = null;

        // The VDP service channel is set on the native side before the address is known.
        Native.getInstance().nativeSetChannelArgs("VChan.VDPService.listener," + lic.vdpserviceChannel);

        FolderRedirectionManager.getInstance(this).reset();

        new Thread() {
            @Override
            public void run() {
                try {
                    String agentAddr = null;

                    // Prefer an address of the requested IP protocol when several are available.
                    int serverIpProtocolUsage = client.getServerIpProtocolUsage();

                    // getAllByName may block on DNS, which is why this runs off the UI thread.
                    InetAddress[] addrs = InetAddress.getAllByName(lic.address);
                    // With several addresses, a usage value of 2 takes the first IPv4 one and 4
                    // the first IPv6 one; other values pick none.
                    if (addrs.length != 1) {
                        for (int i = 0; i < addrs.length; ++i) {
                            if (serverIpProtocolUsage == 2
                                    && (addrs[i] instanceof Inet4Address)) {
                                agentAddr = addrs[i].getHostAddress();
                                break;
                            }

                            if (serverIpProtocolUsage == 4
                                    && (addrs[i] instanceof Inet6Address)) {
                                // IPv6 literals are bracketed so they can be combined with a port.
                                agentAddr = String.format("[%s]", addrs[i].getHostAddress());
                                break;
                            }
                        }

                        // No matching address: BLAST connects by host name; other protocols fail
                        // with message 2.
                        if (agentAddr == null) {
                            if (lic.preferredProtocol.equals("BLAST")) {
                                agentAddr = lic.address;
                                Logger.debug(TAG,
                                        String.format("Connecting to Blast session using FQDN [%s]",
                                                agentAddr));
                            } else {
                                Logger.error(TAG, String.format("Can not resolve agent address [%s]",
                                        lic.address));
                                mAgentHandler.sendEmptyMessage(2);
                                return;
                            }
                        }
                    } else {
                        // A single address is used whatever its family.
                        if (addrs[0] instanceof Inet4Address) {
                            agentAddr = addrs[0].getHostAddress();
                        } else {
                            agentAddr = String.format("[%s]", addrs[0].getHostAddress());
                        }
                    }

                    // The message carries the original host so mAgentHandler can check it still
                    // matches pendingConnection.
                    Message msg = mAgentHandler.obtainMessage(1);
                    Bundle args = new Bundle();

                    args.putString("original_agent_addr", lic.address);
                    args.putString("resolved_agent_addr", agentAddr);
                    args.putLong("client_peer", client.getClientPeer());
                    msg.setData(args);

                    mAgentHandler.sendMessage(msg);
                } catch (UnknownHostException e) {
                    // An unknown host is reported as message 2.
                    mAgentHandler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    @Override
    public void onScrolled(int xPosition) {
        // Scrolling the sidebar on the desktop disables its gesture, hides the floating toolbar
        // and tells the controller the position.
        if (isSmartcardLoginFlow) {
            setSideBarEnabled(false);
            mDesktopController.hideFloatingToolbar();
            mDesktopController.onSideBarScrolled(xPosition);
        }
        hideKeyboardAndRefresh();
    }

    /**
     * Starts a fresh connect to a launch item, marking it as a reconnect; with null it gives up
     * and restarts the session.
     */
    public void connectLaunchItem(LaunchItemConnection lic) {
        mPendingLaunchConnection = null;
        pendingReconnect = true;
        mDesktopController.prepareReconnect();

        if (lic != null) {
            reconnectConnection = lic;
            // The broker URL of the item becomes both the current and the pending broker.
            brokerUrl = pendingBrokerUrl = lic.authInfo.brokerUrl;
            savedConnection = new LaunchItemConnection(lic);
            // A missing icon path is filled from the stored icon paths.
            if (lic.iconPath == null) {
                lic.iconPath = launchItemIconPaths.get(lic.id);
            }

            if (lic.isApp()) {
                LaunchItemConnection selected = this.selectedConnection;
                // Picking a different app removes the previously selected one from the manager.
                if (selected == null || !selected.id.equals(lic.id)) {
                    mAppShiftManager.removeConnection(this.selectedConnection);
                    this.selectedConnection = lic;
                }

                // Off Chrome OS apps always open maximized.
                if (!Utility.isChromeOsLibraryReady(this)) {
                    lic.maximized = true;
                }
            }

            // The global preferred protocol is applied to the item before connecting.
            setConnectionProtocol(lic, mainClient.getGlobalPreferredProtocol());

            mainClient.connectToLaunchItem(lic);
            setUrlStage(UrlStage.ConnectingOrTakingAction);
        } else {
            hideWaitingIndicator();
            pendingReconnect = false;
            restartSession();
        }
    }

    @Override
    public void onSearchTextChanged() {
        // Ignored while the search box is hidden.
        if (mAppSearchView.getVisibility() != View.VISIBLE) {
            return;
        }

        String input = mAppSearchText.getText().toString();

        // App sessions filter the manager's list; others use search mode for non-empty input and
        // restore the refreshed list when cleared.
        if (isSmartcardFlow) {
            mAppShiftAdapter.setItems(mAppShiftManager.searchItems(input));
            mAppShiftAdapter.notifyDataSetChanged();
            return;
        }

        if (input.length() > 0) {
            mAppShiftAdapter.setSearchMode(true);
            mAppShiftAdapter.setItems(mAppShiftHelper.search(input));
            mAppShiftAdapter.notifyDataSetChanged();
        } else {
            mAppShiftAdapter.setSearchMode(false);
            mAppShiftHelper.commitFavorites();
            mAppShiftHelper.requestRefresh(true);
        }
    }

    @Override
    protected void clearCache() {
        mAppShiftHelper.reset();
        mAppShiftManager.clearAll();
    }

    public void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Enables the sidebar gesture, then opens or closes the left panel to match the drag state.
     */
    @Override
    public void setDragging(boolean dragging) {
        setSideBarEnabled(true);
        mDesktopController.hideFloatingToolbar();
        LeftScrollView scrollView = mSideBarScrollView;
        if (scrollView != null) {
            scrollView.toggleLeftPanel(dragging);
            hideKeyboardAndRefresh();
        }
    }

    public void hideKeyboardAndRefresh() {
        // The soft keyboard is hidden only when there was no auxiliary keyboard to hide; the
        // desktop layout runs in both cases.
        if (!mDesktopController.setAuxKeyboardVisible(false)) {
            mInputMethodManager.hideSoftInputFromWindow(mAppSearchText.getWindowToken(), 0);
        }
        mDesktopController.onGlobalLayout();
    }

    public boolean isAppSession() {
        return isSmartcardFlow;
    }

    /**
     * True only while the desktop is on screen and mActivityResultPending is set.
     */
    public boolean isDesktopLaunched() {
        return isSmartcardLoginFlow ? mActivityResultPending : false;
    }

    /**
     * Writes configured brokers into the server table as not trusted, inserting new URLs and
     * updating existing ones; then shows the main screen or the dashboard.
     */
    @Override
    protected void showDesktopList() {
        List<BrokerInfo> list = brokerInfos;
        if (list != null && list.size() > 0) {
            for (BrokerInfo brokerInfo : brokerInfos) {
                final UrlLabel urlLabel = new UrlLabel(brokerInfo.serverUrl);
                final String serverURL = urlLabel.getBrokerUrl();

                // A broker without a nickname takes the label of its URL.
                if (TextUtils.isEmpty(brokerInfo.nickname)) {
                    brokerInfo.nickname = urlLabel.getLabel();
                }

                DatabaseAdapter db = DatabaseAdapter.getInstance(this);
                // The existence check runs before the database is opened for the write.
                final BrokerInfo checkIfExists = DatabaseAdapter.getBrokerInfo(this,
                        "com_vmware_view_client_android_db_server_url", serverURL);

                try {
                    db.open();
                    ContentValues values = new ContentValues();
                    values.put("com_vmware_view_client_android_db_server_url", serverURL);
                    values.put("com_vmware_view_client_android_db_server_nickname",
                            brokerInfo.nickname);
                    values.put("com_vmware_view_client_android_db_server_trusted",
                            "com_vmware_view_client_android_not_trusted");

                    if (!TextUtils.isEmpty(brokerInfo.windowsUsername)) {
                        values.put("com_vmware_view_client_android_db_server_windows_username",
                                brokerInfo.windowsUsername);
                    }

                    if (!TextUtils.isEmpty(brokerInfo.domain)) {
                        values.put("com_vmware_view_client_android_db_server_domain",
                                brokerInfo.domain);
                    }

                    if (checkIfExists == null) {
                        db.insert(
                                "com_vmware_view_client_android_connection_servers_table",
                                null,
                                values);
                    } else {
                        String[] args = new String[1];
                        args[0] = serverURL;
                        db.update(
                                "com_vmware_view_client_android_connection_servers_table",
                                values,
                                "com_vmware_view_client_android_db_server_url=?",
                                args);
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable(TAG,
                            "Error when processing LanriLor configured broker", e);
                } finally {
                    // The database is closed after each broker, whether the write succeeded or
                    // failed.
                    db.close();
                }
            }
        }
        // When deleteConnectionServers returns true the main screen is shown instead of the
        // dashboard.
        if (deleteConnectionServers(this)) {
            showMainView();
            return;
        }
        hideProgressDialog();
        if (mContentRoot == null) {
            initViews();
        }

        startDashboard(true);
        supportInvalidateOptionsMenu();
    }

    /**
     * Only desktop mode runs separate sessions; disconnect-on-close is turned off before they are
     * closed.
     */
    protected void stopSessionService() {
        if (Utility.isDesktopMode(this)) {
            mSessionManager.setDisconnectOnClose(false);
            mSessionManager.disconnectAll();
            TrayIconActivity.closeInstance();
        }
    }

    /**
     * In desktop mode apps keep their window state unless the broker has a WS1 hostname; in every
     * other case apps are forced maximized.
     */
    @Override
    protected void connectToLaunchItem2(LaunchItemConnection lic) {
        if (Utility.isDesktopMode(this) && lic.isApp()
                && !accessPolicyController.hasWs1Hostname(brokerUrl)) {
            mainClient.connectToLaunchItem(lic);
        } else {
            if (lic.isApp()) {
                lic.maximized = true;
            }

            mainClient.connectToLaunchItem(lic);
        }
    }

    /**
     * On Chrome OS the sidebar content is shown or hidden; elsewhere the sidebar gesture is
     * enabled or disabled instead.
     */
    public void setAppShiftVisible(boolean visible) {
        if (Utility.isChromeOsLibraryReady(this)) {
            if (visible) {
                mAppShiftSidebarHelper.showContent();
            } else {
                mAppShiftSidebarHelper.hideContent();
            }
        } else {
            mSideBarScrollView.setGestureEnabled(visible);
        }
    }

    @Override
    public void showWaitingIndicator() {
        // The sidebar is hidden on every call, even when the waiting screen is already up.
        SideBarHandler handler = mAppShiftController;
        if (handler != null) {
            handler.hideSidebar();
        }
        if (!isWaitingIndicatorShown) {
            isWaitingIndicatorShown = true;
            supportInvalidateOptionsMenu();
            if (mContentRoot == null) {
                initViews();
            }

            showView(mWaitingView);

            if (mGlobalLayoutListener == null) {
                mGlobalLayoutListener = new GlobalLayoutListener();
            }
            // While the waiting screen is laid out, its size is reported to the client as the
            // target resolution.
            mWaitingView.getViewTreeObserver().addOnGlobalLayoutListener(
                    mGlobalLayoutListener);
            setProgressBarVisibility(true);
        }
    }

    /**
     * Timeout warning that treats mouse and other generic motion as activity: dismissing keeps the
     * session alive.
     */
    private class TimeoutWarningDialog extends AlertDialog {

        public TimeoutWarningDialog(Context context, int alertDialogTheme) {
            super(context, alertDialogTheme);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
            // Ignore events that arrive right after the dialog was shown.
            if (mLastDialogShownTime + 500L > System.currentTimeMillis()) {
                return false;
            }
            // Generic motion keeps the session alive, dismisses the dialog and in seamless mode
            // tells the session screens.
            keepSessionAlive();
            dismiss();
            if (SharedPreferencesUtil.isSeamlessWindowEnabled(VMwareViewPcoipActivity.this)) {
                sendDismissTimeoutBroadcast();
            }
            return true;
        }
    }

    /**
     * Reports client display info from the waiting screen's size, preferring the auto-fit
     * resolution when it is positive.
     */
    private class GlobalLayoutListener implements
        ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            if (mDesktopController != null
                    && mWaitingView != null
                    && mWaitingView.getVisibility() == View.VISIBLE) {
                mDesktopController.updateDesktopSize(mWaitingView);

                int maxLogicalWidth = mDesktopController.getDesktopWidth();
                int maxLogicalHeight = mDesktopController.getDesktopHeight();
                Point displaySize = mDesktopController.getAutoFitResolution();
                if ((displaySize.x > 0) && (displaySize.y > 0)) {
                    maxLogicalWidth = displaySize.x;
                    maxLogicalHeight = displaySize.y;
                }
                int maximumDpi = Utility.getDpi(VMwareViewPcoipActivity.this);
                int displayNum = Utility.getDisplayCount(VMwareViewPcoipActivity.this);
                Logger.debug(TAG, "resolutionW: " + maxLogicalWidth + ", resolutionH: "
                        + maxLogicalHeight
                        + " agentDpi: " + maximumDpi
                        + " displayNumber: " + displayNum);
                // The display info goes to Client before the session connects.
                Client.setClientInfo(new ClientInfo(maxLogicalWidth, maxLogicalHeight,
                        maximumDpi, displayNum));
            }
        }
    }

    /**
     * Callback for DelayedAlarm. Used to show session timeout warning dialog.
     */
    private class SessionAlarmListener implements DelayedAlarm.AlarmListener {

        /**
         * Re-arms, warns or ends the session depending on the idle time left. Example: a 900 s
         * timeout with 600 s idle leaves 300, so the alarm is re-armed for 270 s; with 880 s idle,
         * 20 remain, so the warning shows and a 30 s alarm follows.
         */
        @Override
        public void onAlarm(DelayedAlarm delayedAlarm) {
            Activity currentActivity = ((ActivityProvider) getApplication()).getActivity();

            // With no desktop, no launch item selector and no sessions the timer simply stops.
            if (!isSmartcardLoginFlow && !(currentActivity instanceof LaunchItemSelectorPrompt)
                    && !mSessionManager.hasSessions()) {
                DelayedAlarm alarm = secondaryAlarm;
                if (alarm != null && alarm.isActive()) {
                    secondaryAlarm.cancel();
                }
                return;
            }

            long timeNow = System.currentTimeMillis() / 1000L;
            long idleTimeInSeconds = Util.getIdleTimeInSeconds();
            long timeInterval = mSessionTimeoutSeconds - idleTimeInSeconds;
            Logger.debug(TAG, "timeInterval: " + timeInterval);

            // More than 30 s left: the broker is kept alive and the alarm re-armed to fire 30 s
            // before the timeout.
            if (timeInterval > 30L) {
                long delay = timeInterval - 30L;
                Client client = mainClient;
                if (client != null) {
                    client.keepSessionAlive();
                }
                secondaryAlarm.setAlarm(delay * 1000L);
                mTimeoutWarningShown = false;
                return;
            }
            // First alarm inside the last 30 s: the warning is raised once, with a notification
            // when no activity is in front.
            if (!mTimeoutWarningShown) {
                mDesktopController.cancelNotification(0);
                mTimeoutWarningShown = true;
                if (currentActivity == null) {
                    mDesktopController.showNotification(1);
                }
                secondaryAlarm.setAlarm(30000L);
                // With separate sessions running they get a warning broadcast; in seamless mode
                // with sessions in front the dialog is shown here after 1 s.
                if (mSessionManager.hasSessions()) {
                    Intent intent = new Intent("ACTION_SHOW_TIMEOUT_WARNING");
                    sendBroadcast(intent, INTERNAL_BROADCAST_PERMISSION);
                    if (SharedPreferencesUtil.isSeamlessWindowEnabled(VMwareViewPcoipActivity.this)
                            && mSessionManager.isInForeground()) {
                        DesktopState prompt = promptHandler;
                        if (prompt instanceof LaunchItemSelectorPrompt) {
                            prompt.cancelAndFinish();
                        }
                        mWatermarkHelper.show();

                        mAgentHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLastDialogShownTime = System.currentTimeMillis();
                                showDialog(11);
                            }
                        }, 1000L);
                        return;
                    }
                    // With settings or the launch item selector on top, sessions are told to lock.
                    if (currentActivity instanceof SettingsActivity
                            || currentActivity instanceof LaunchItemSelectorPrompt) {
                        Intent lockIntent = new Intent("com.vmware.view.client.android.ACTION_LOCK_SESSION");
                        lockIntent.putExtra("IS_APP_SESSION", isSmartcardFlow);
                        sendBroadcast(lockIntent, INTERNAL_BROADCAST_PERMISSION);
                    }
                } else if (!(currentActivity instanceof SettingsActivity)
                        && !(currentActivity instanceof LaunchItemSelectorPrompt)) {
                    // Without separate sessions only app sessions show the dialog here.
                    if (isSmartcardFlow) {
                        showDialog(11);
                    }
                } else {
                    Intent intent = new Intent("com.vmware.view.client.android.ACTION_LOCK_SESSION");
                    intent.putExtra("IS_APP_SESSION", isSmartcardFlow);
                    sendBroadcast(intent, INTERNAL_BROADCAST_PERMISSION);
                }
            } else if (mainClient.isReauthAvailable()) {
                // A second alarm after the warning locks SSO when reauth is possible; otherwise
                // the user is told and the session quits.
                quitReason = QuitReason.QuitForLockSession;
                mTimeoutWarningShown = false;
                mainClient.lockSSO();
            } else {
                Toast.makeText(VMwareViewPcoipActivity.this,
                        R.string.horizon_session_idle_msg,
                        Toast.LENGTH_LONG).show();
                quitSession();
            }
        }
    }

    // members DesktopHelper calls
    /**
     * Closes what floats over the desktop before a session dialog shows: the app switcher's
     * window menu and the options menu.
     */
    public void dismissPopups() {
        mAppShiftHelper.dismissPopup();
        closeOptionsMenu();
    }
}
