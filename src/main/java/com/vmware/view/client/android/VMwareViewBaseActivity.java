package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rsa.securidlib.exceptions.SecurIDLibException;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.ErrorInfo;
import com.vmware.view.client.android.cdk.IconInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.LaunchItemConnectionInfo;
import com.vmware.view.client.android.cdk.LaunchItemInfo;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.cdk.Task;
import com.vmware.view.client.android.cdk.UrlLabel;
import com.vmware.view.client.android.mks.MainLoop;
import com.vmware.view.client.android.derivedcredentials.SmartcardManager;
import com.vmware.view.client.android.settings.SettingsActivity;
import com.vmware.view.client.android.util.Utility;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The host of the sign-in flow, which VMwareViewPcoipActivity extends. It answers the client
 * library's callbacks: a server picked on the dashboard is signed in to through {@link Client},
 * each credential the server asks for is asked by the prompt for its {@link AuthInfo} type, and
 * the desktops and apps the server hands back are shown by {@link LaunchItemSelectorPrompt}.
 */
public abstract class VMwareViewBaseActivity extends AppCompatActivity
        implements Client.OnAuthInfoPromptListener, Client.OnErrorInfoListener,
        Client.OnLaunchItemPromptListener, Client.OnAuthInfoCacheListener,
        Client.OnLogoutDoneListener, View.OnClickListener {

    private static final String TAG = "VMwareViewBaseActivity";

    static final String EXTRA_AUTH_INFO = "com.vmware.view.client.android.cdk.authInfo.AuthInfo";
    static final String EXTRA_BROKER_URL = "com.vmware.view.client.android.brokerListPrompt.BrokerUrl";
    static final String EXTRA_LAUNCH_ITEM_CONNECTION = "EXTRA_LAUNCH_ITEM_CONNECTION";

    /** Request codes of the screens this host starts. */
    static final int REQUEST_DASHBOARD = 0;
    static final int REQUEST_SETTINGS = 1;
    static final int REQUEST_AUTH_PROMPT = 2;
    static final int REQUEST_LAUNCH_ITEMS = 3;
    static final int REQUEST_ADD_SERVER = 4;
    static final int REQUEST_EDIT_SERVER = 5;
    static final int REQUEST_IMPORT_TOKEN = 12;
    static final int REQUEST_FILE_EXPLORER = 13;
    static final int REQUEST_TOKEN_LIST = 14;

    /** Why the host leaves the current session. */
    public enum QuitReason {
        QuitFromConnection, QuitForSomeErrors, QuitForLockSession, QuitForReconnection,
        QuitForURIConnection
    }

    /** How far a connection asked for by a link has come. */
    public enum UrlStage {
        DesktopListIsNotShowing, ConnectingOrTakingAction, DesktopIsShowing,
        LaunchItemDaaSMultiSiteRedirection
    }

    protected Client mainClient;
    protected ClientRegistry mClientManager;
    protected AccessPolicyController accessPolicyController;
    protected OpswatManager opswatChecker;
    protected DelayedAlarm secondaryAlarm;

    /** The server signed in to, and the one a sign-in runs for. */
    protected String brokerUrl;
    protected String pendingBrokerUrl;
    protected List<BrokerInfo> brokerInfos;
    protected ConnectionInfo urlRequestInfo;
    protected UrlStage urlStage = UrlStage.DesktopListIsNotShowing;
    protected QuitReason quitReason;

    protected Task loginTask;
    protected Task launchItemsTask;
    protected long taskType = -1L;
    protected AuthInfo lastAuthInfo;
    protected Object pendingCommand;
    protected int savedRequestCode;

    protected LaunchItemConnection pendingConnection;
    /** A recent item picked on the dashboard, launched once its server has signed in. */
    private LaunchItemConnection recentConnection;
    protected LaunchItemConnection savedConnection;
    protected LaunchItemConnection reconnectConnection;
    protected LaunchItemConnection selectedConnection;
    protected LaunchItemConnection[] launchItemList;
    protected LaunchItemConnection[] appSessionConnections;
    /** The server's request a browser sign-in answers, until its redirect comes. */
    protected AuthInfo oauthAuthInfo;
    protected List<LaunchItemConnection> connectionsToConnect = new ArrayList<>();
    protected HashMap<String, String> launchItemIconPaths = new HashMap<>();
    protected HashMap<String, String> appshiftIconPaths;

    public boolean pendingReconnect;
    protected boolean isSmartcardFlow;
    public boolean isDesktopConnected;
    protected boolean isTerminated;
    protected boolean isExiting;
    protected boolean isAuthStatusPending;
    protected boolean isCancelRequested;
    protected boolean isWaitingIndicatorShown;
    protected boolean isWaitingSmartcardCerts;
    protected boolean canConnectMoreSessions = true;
    protected boolean promptShowing;
    protected boolean sessionLocked;
    protected boolean sessionTimedOut;
    protected boolean showRecentItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A short-lived second instance only hands its link to the running one.
        if (isTerminated || !MainLoop.loadLibrary()) {
            return;
        }
        mLayoutSwitcher = new LayoutHelper(this);
        mClientManager = ClientRegistry.getInstance();
        mainClient = new Client();
        mClientManager.setActiveClient(mainClient);
        mainClient.setOnAuthInfoPromptListener(this);
        mainClient.setOnErrorInfoListener(this);
        mainClient.setOnLaunchItemPromptListener(this);
        mainClient.setOnAuthInfoCacheListener(this);
        mainClient.setOnLogoutDoneListener(this);
        smartcardManager = SmartcardManager.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainClient != null && !isTerminated) {
            cancelAuthTask();
            mClientManager.setActiveClient(null);
        }
    }

    /**
     * True on a device whose smaller side is narrower than a tablet's.
     */
    public static boolean isPhone() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * The first screen once the app may run: the saved servers and recent items, or what the
     * link the app was started with asks for (taken as one handed to the running app).
     */
    protected void checkPreconditions() {
        if (getIntent().getData() != null) {
            onNewIntent(getIntent());
            return;
        }
        showDesktopList();
    }

    /**
     * A link handed to the app. The browser sign-in's redirect (vmware-view://redirect) hands its
     * code to the client library as the answer to the server's request (one with an error brings
     * the browser sign-in's prompt back with it). A token link opens the import screen with its
     * data; a vmware-view link signs in to its server, and the item it names is opened once
     * signed in (onLaunchItemsLoaded). The dashboard in front makes way for either; a link that
     * does not parse shows its error and the dashboard.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (oauthAuthInfo != null && uri != null && "vmware-view".equalsIgnoreCase(uri.getScheme())
                && "redirect".equalsIgnoreCase(uri.getHost())) {
            if (OAuthManager.getInstance().handleCallback(this, uri, oauthAuthInfo,
                    oauthAuthInfo.brokerUrl) == OAuthManager.AuthResult.FAIL) {
                // the sign-in at the endpoint failed: the prompt again, with the redirect's error
                oauthAuthInfo.error = uri.getQueryParameter("error");
                onAuthInfoPrompt(mainClient, loginTask, oauthAuthInfo);
            }
            return;
        }
        int tokenType = LaunchUriHelper.classifySecurIdUri(uri);
        if (tokenType == -1 && (uri == null || !"vmware-view".equalsIgnoreCase(uri.getScheme()))) {
            return;
        }
        DesktopState prompt = promptHandler;
        if (prompt instanceof DashboardPrompt) {
            prompt.cancelAndFinish();
        }
        if (tokenType != -1) {
            saveTokenType(tokenType);
            startPrompt(new Intent(this, ImportTokenPrompt.class).setData(uri), REQUEST_IMPORT_TOKEN);
            return;
        }
        try {
            ConnectionInfo connectionInfo = LaunchUriHelper.parseLaunchUri(uri);
            if (connectionInfo != null) {
                final String hostPort = connectionInfo.getHostPort();
                final String serverURL = new UrlLabel(hostPort).getBrokerUrl();
                urlRequestInfo = connectionInfo;
                saveBrokerIfAbsent(this, serverURL, hostPort);
                showWaitingIndicator();
                connectToBroker(serverURL);
                return;
            }
        } catch (ServiceException e) {
            LaunchUriHelper.showError(this, e);
        }
        showDesktopList();
    }

    protected void showDesktopList() {
        startDashboard(true);
    }

    /**
     * Shows the dashboard; with showRecentItems false it shows the servers only.
     */
    public void startDashboard(boolean showRecentItems) {
        this.showRecentItems = showRecentItems;
        Intent intent = new Intent(this, DashboardPrompt.class);
        intent.putExtra("EXTRA_SHOW_SERVER_ONLY", !showRecentItems);
        startPrompt(intent, REQUEST_DASHBOARD);
    }

    /**
     * Starts a screen of the flow, keeping its intent so that it can be started again.
     */
    protected void startPrompt(Intent intent, int requestCode) {
        savedIntent = intent;
        savedRequestCode = requestCode;
        promptShowing = true;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Signs in to the server: the client library answers with the prompts it needs.
     */
    public void connectToBroker(String serverUrl) {
        cancelAuthTask();
        pendingBrokerUrl = serverUrl;
        lastAuthInfo = null;
        loginTask = mainClient.loginServer(serverUrl);
    }

    /**
     * Asks the signed-in server again for the user's desktops and apps.
     */
    public void loadLaunchItemsForAuth() {
        launchItemsTask = mainClient.getLaunchItems(new LaunchItemInfo(brokerUrl));
    }

    public void cancelAuthTask() {
        Task task = loginTask;
        loginTask = null;
        if (task != null) {
            task.cancel();
        }
    }

    protected void restartSession() {
        cancelAuthTask();
        pendingConnection = null;
        showDesktopList();
    }

    protected void clearUriRequest() {
        urlRequestInfo = null;
    }

    protected void clearUriRequestAndRestart() {
        clearUriRequest();
        setIntent(new Intent());
    }

    public void showWaitingIndicator() {
        isWaitingIndicatorShown = true;
    }

    protected void hideWaitingIndicator() {
        isWaitingIndicatorShown = false;
    }

    protected void connectToLaunchItem2(LaunchItemConnection lic) {
        mainClient.connectToLaunchItem(lic);
    }

    protected void onLaunchItemsLoaded(LaunchItemConnection[] connections) {
        ((VMwareViewApplication) getApplication()).launchItemConnections = connections;
        launchItemList = connections;
        LaunchItemConnection recent = recentConnection;
        recentConnection = null;
        if (recent != null) {
            // a recent item picked on the dashboard is launched once its server has signed in
            for (LaunchItemConnection lic : connections) {
                if (lic.id.equals(recent.id)) {
                    pendingConnection = lic;
                    connectToLaunchItem2(lic);
                    return;
                }
            }
        }
        ConnectionInfo request = urlRequestInfo;
        if (request != null && request.type != null && request.isStartSessionMode()) {
            // the item a link names is opened once, without the selector
            String itemId = request.type;
            request.type = null;
            LaunchItemConnection lic = findConnectionByIdOrName(connections, itemId);
            if (lic != null) {
                pendingConnection = lic;
                connectToLaunchItem2(lic);
                return;
            }
            Toast.makeText(this, getString(
                    R.string.connection_url_error_cannot_find_specificed_launch_item, itemId),
                    Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(this, LaunchItemSelectorPrompt.class);
        BrokerInfo server = DatabaseAdapter.getBrokerInfo(this,
                "com_vmware_view_client_android_db_server_url", brokerUrl);
        intent.putExtra(LaunchItemSelectorPrompt.EXTRA_BROKER_NICKNAME,
                server != null && server.nickname != null ? server.nickname : brokerUrl);
        intent.putExtra(LaunchItemSelectorPrompt.EXTRA_APP_SESSION_CONNECTION_LIST,
                appSessionConnections != null ? appSessionConnections : new LaunchItemConnection[0]);
        intent.putExtra(LaunchItemSelectorPrompt.EXTRA_FAV_LAUNCH_ITEM_IDS, mainClient.getFavoriteList());
        intent.putExtra(LaunchItemSelectorPrompt.INTERNAL_INTENT_FIRST_TIME_SHOW_LAUNCH_ITEM_SEL, true);
        boolean appsCanReset = false;
        for (LaunchItemConnection lic : connections) {
            appsCanReset |= lic.isApp() && lic.canReset;
        }
        intent.putExtra(LaunchItemSelectorPrompt.EXTRA_APPS_CAN_RESET, appsCanReset);
        startPrompt(intent, REQUEST_LAUNCH_ITEMS);
    }

    protected void clearCache() {
        launchItemIconPaths.clear();
    }

    // the client library's callbacks

    @Override
    public void onLoginTaskDone(Client client) {
        brokerUrl = pendingBrokerUrl;
    }

    @Override
    public void onReAuthTaskDone(Client client) {
        loadLaunchItemsForAuth();
    }

    @Override
    public void onGetAuthStatusTaskDone(Client client) {
        if (client.getAuthStatus() == Client.AUTH_STATUS_SSO_UNLOCKED) {
            loadLaunchItemsForAuth();
        } else {
            restartSession();
        }
    }

    /**
     * Asks the user for the credential of the server's request with the prompt for its type.
     */
    @Override
    public void onAuthInfoPrompt(Client client, Task task, AuthInfo authInfo) {
        hideWaitingIndicator();
        if (authInfo.authInfoType == AuthInfo.TYPE_PEER_CERTIFICATE) {
            Bundle args = new Bundle();
            args.putSerializable("AUTH_INFO_BUNDLE", authInfo);
            showCertificateDialog(args);
            return;
        }
        Class<?> prompt = getPromptClass(authInfo.authInfoType);
        if (authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            // a fingerprint is offered where one is enrolled; a password saved with it (the cache
            // left it in slot 0) is unlocked by it, and stays saved
            FingerprintManager fingerprints = getSystemService(FingerprintManager.class);
            FingerprintPrompt.enabled = fingerprints != null && fingerprints.isHardwareDetected()
                    && fingerprints.hasEnrolledFingerprints();
            if (FingerprintPrompt.enabled && "BIO".equals(authInfo.credentialType)
                    && CredentialStore.getInstance().getBytes(0) != null) {
                prompt = FingerprintPrompt.class;
                authInfo.savePassword = true;
            }
        }
        if (prompt == null) {
            Logger.error(TAG, "No prompt for auth type " + authInfo.authInfoType);
            client.submitAuthInfo(null);
            return;
        }
        Intent intent = new Intent(this, prompt);
        intent.putExtra(EXTRA_AUTH_INFO, authInfo);
        if (lastAuthInfo != null && lastAuthInfo.username != null) {
            intent.putExtra("EXTRA_USER_NAME", lastAuthInfo.username);
        } else if (urlRequestInfo != null && urlRequestInfo.username != null) {
            intent.putExtra("EXTRA_USER_NAME", urlRequestInfo.username);
        }
        if (urlRequestInfo != null) {
            // the link's domain (kept upper-cased, as matchesLaunchRequest compares it) is selected
            intent.putExtra("EXTRA_FROM_URL_REQUEST", true);
            intent.putExtra("EXTRA_BROKER_DOMAIN", urlRequestInfo.tunnelPort);
        }
        if (authInfo.authInfoType == AuthInfo.TYPE_SAML) {
            // the server, and the account the app's cache holds for it (to continue as)
            intent.putExtra("EXTRA_SERVER_URL", authInfo.brokerUrl);
            intent.putExtra("EXTRA_USER_PRINCIPAL", authInfo.username);
        }
        startPrompt(intent, REQUEST_AUTH_PROMPT);
    }

    private static Class<?> getPromptClass(int authInfoType) {
        switch (authInfoType) {
            case AuthInfo.TYPE_DISCLAIMER:
                return DisclaimerPrompt.class;
            case AuthInfo.TYPE_WINDOWS_PASSWORD:
                return WindowsPasswordPrompt.class;
            case AuthInfo.TYPE_WINDOWS_PASSWORD_EXPIRED:
                return ChangeWindowsPasswordPrompt.class;
            case AuthInfo.TYPE_SECURID_PASSCODE:
            case AuthInfo.TYPE_SECURID_NEXT_TOKENCODE:
                return SecurIDCodePrompt.class;
            case AuthInfo.TYPE_SECURID_PIN_CHANGE:
                return SecurIDChangePinPrompt.class;
            case AuthInfo.TYPE_SECURID_WAIT:
                return SecurIDWaitPrompt.class;
            case AuthInfo.TYPE_CERT_AUTH:
                return SmartcardPrompt.class;
            case AuthInfo.TYPE_ANONYMOUS:
                return AnonymousLoginPrompt.class;
            case AuthInfo.TYPE_SAML:
                return OAuthLoginPrompt.class;
            default:
                return null;
        }
    }

    /**
     * Asks whether to trust the server's certificate; the answer goes back to the client library.
     */
    public void showCertificateDialog(final Bundle args) {
        final AuthInfo authInfo = (AuthInfo) args.getSerializable("AUTH_INFO_BUNDLE");
        new AlertDialog.Builder(this)
                .setTitle(R.string.security_warning_title)
                .setMessage(R.string.security_warning_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (authInfo != null) {
                            authInfo.peerCertificatesErrorCode =
                                    Ssl.ERROR_USER_CONFIRMED;
                            mainClient.submitAuthInfo(authInfo);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartSession();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onErrorInfo(Client client, Task task, ErrorInfo errorInfo, X509Certificate[] chain) {
        Logger.error(TAG, "Error " + errorInfo.code + ": " + errorInfo.message);
        hideWaitingIndicator();
        cancelAuthTask();
        pendingConnection = null;
        final boolean signedIn = client.isLoggedIn();
        new AlertDialog.Builder(this)
                .setMessage(errorInfo.message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (signedIn) {
                            loadLaunchItemsForAuth();
                        } else {
                            restartSession();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onLaunchItemPrompt(Client client, Task task, LaunchItemConnection[] availableDesktops,
            LaunchItemConnection[] availableAppNames, LaunchItemConnection[] availableAppDetails) {
        hideWaitingIndicator();
        launchItemsTask = task;
        LaunchItemConnection[] all =
                new LaunchItemConnection[availableDesktops.length + availableAppNames.length];
        System.arraycopy(availableDesktops, 0, all, 0, availableDesktops.length);
        System.arraycopy(availableAppNames, 0, all, availableDesktops.length,
                availableAppNames.length);
        onLaunchItemsLoaded(all);
    }

    @Override
    public void onRecentLaunchItemPrompt(Client client, Task task,
            LaunchItemConnection[] availableLaunchItems) {
        onLaunchItemsLoaded(availableLaunchItems);
    }

    @Override
    public void onLaunchItemIconReady(Client client, IconInfo iconInfo) {
    }

    /**
     * Fills the request with what was saved for its server: the user, domain, saved secret and
     * its time of a password, the user of a passcode, the account of an anonymous sign-in. True
     * when a secret was saved, so the library can sign in without asking.
     */
    @Override
    public boolean onAuthInfoCacheLoad(Client client, Task task, AuthInfo authInfo) {
        BrokerInfo saved = DatabaseAdapter.getBrokerInfo(this,
                "com_vmware_view_client_android_db_server_url", authInfo.brokerUrl);
        CredentialStore store = CredentialStore.getInstance();
        byte[] secret = store.getBytes(0);
        store.putBytes(0, null);
        if (saved == null) {
            return false;
        }
        if (authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
            authInfo.username = saved.windowsUsername;
            if (saved.domain != null) {
                authInfo.domain = saved.domain;
            }
            authInfo.credentialType = saved.credentialType;
            authInfo.clientCredentialTimestamp = saved.clientCredentialTimestamp;
            authInfo.secret = secret;
            return secret != null;
        }
        CredentialStore.wipe(secret);
        if (authInfo.authInfoType == AuthInfo.TYPE_ANONYMOUS) {
            authInfo.anonymousAccount = saved.anonymousAccount;
        } else {
            authInfo.username = saved.securIdUsername;
        }
        return false;
    }

    /**
     * Saves what the user gave for the server (the secret only when the user asked to save it);
     * after a browser sign-in, the refresh token the library holds for the account.
     */
    @Override
    public void onAuthInfoCacheSave(Client client, Task task, AuthInfo authInfo) {
        DatabaseAdapter.updateAuthInfo(this, authInfo, false);
        if (authInfo.authInfoType == AuthInfo.TYPE_SAML) {
            OAuthManager.getInstance().saveRefreshToken(this, authInfo.brokerUrl,
                    client.getRefreshToken());
        }
        lastAuthInfo = new AuthInfo(authInfo);
        lastAuthInfo.secret = null;
    }

    @Override
    public void onAuthInfoCacheClear(Client client, String url) {
        lastAuthInfo = null;
    }

    @Override
    public void onLogoutDone(Client client) {
        brokerUrl = null;
        ((VMwareViewApplication) getApplication()).launchItemConnections = null;
        restartSession();
    }

    @Override
    public void onTitanLogoutURL(Client client, String url) {
    }

    // the results of the screens this host started

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        promptShowing = false;
        if (isExiting || isFinishing()) {
            return;
        }
        switch (requestCode) {
            case REQUEST_DASHBOARD:
                onDashboardResult(resultCode, data);
                break;
            case REQUEST_ADD_SERVER:
            case REQUEST_EDIT_SERVER:
            case REQUEST_SETTINGS:
                startDashboard(showRecentItems);
                break;
            case REQUEST_AUTH_PROMPT:
                onAuthPromptResult(resultCode, data);
                break;
            case REQUEST_LAUNCH_ITEMS:
                onLaunchItemsResult(resultCode, data);
                break;
            case REQUEST_IMPORT_TOKEN:
            case REQUEST_FILE_EXPLORER:
            case REQUEST_TOKEN_LIST:
                onTokenScreenResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    private void onDashboardResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.hasExtra(EXTRA_LAUNCH_ITEM_CONNECTION)) {
            // A recent item: its server is signed in to, then the item is launched.
            LaunchItemConnection lic = data.getParcelableExtra(EXTRA_LAUNCH_ITEM_CONNECTION);
            pendingConnection = lic;
            recentConnection = lic;
            showWaitingIndicator();
            connectToBroker(lic.authInfo.brokerUrl);
        } else if (resultCode == RESULT_OK && data != null) {
            String url = data.getStringExtra(EXTRA_BROKER_URL);
            if (url == null || url.isEmpty()) {
                startDashboard(showRecentItems);
                return;
            }
            showWaitingIndicator();
            connectToBroker(url);
        } else if (resultCode == 3) {
            startPrompt(new Intent(this, BrokerAddressPrompt.class), REQUEST_ADD_SERVER);
        } else if (resultCode == 5) {
            startPrompt(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
        } else if (resultCode == 7 && data != null) {
            Intent intent = new Intent(this, ViewServerEdit.class);
            intent.putExtras(data);
            startPrompt(intent, REQUEST_EDIT_SERVER);
        } else if (resultCode == 6) {
            startDashboard(showRecentItems);
        } else if (resultCode == 2 && data != null) {
            // a recent item dropped on "remove": its row is deleted, and it leaves the recent items
            LaunchItemConnection removed = data.getParcelableExtra(EXTRA_LAUNCH_ITEM_CONNECTION);
            VMwareViewApplication app = (VMwareViewApplication) getApplication();
            List<LaunchItemConnection> kept = new ArrayList<>();
            if (app.launchItemConnections != null) {
                for (LaunchItemConnection lic : app.launchItemConnections) {
                    if (!(lic.id.equals(removed.id) && lic.authInfo.brokerUrl.equals(removed.authInfo.brokerUrl))) {
                        kept.add(lic);
                    }
                }
                app.launchItemConnections = kept.toArray(new LaunchItemConnection[0]);
            }
            startDashboard(showRecentItems);
        } else if (resultCode != RESULT_CANCELED || data != null) {
            // a dashboard closed for a link (cancelAndFinish) ends with no data
            quitApp();
        }
    }

    /**
     * Hands the prompt's answer to the client library; the secret comes from the credential
     * store, where the prompt left it.
     */
    private void onAuthPromptResult(int resultCode, Intent data) {
        if ((resultCode == 1002 || resultCode == 1003) && data != null) {
            // the browser sign-in (1003: after an error or to switch accounts, so the account is
            // asked for); its redirect brings the answer to onNewIntent
            oauthAuthInfo = (AuthInfo) data.getSerializableExtra(EXTRA_AUTH_INFO);
            OAuthManager.getInstance().startLogin(this, oauthAuthInfo.brokerUrl, oauthAuthInfo,
                    resultCode == 1003, null);
            return;
        }
        if (resultCode == 2 && data != null && data.hasExtra("EXTRA_RETURN_FROM")) {
            // the fingerprint prompt's "use password": the password prompt for the same request
            startPrompt(data.setClass(this, WindowsPasswordPrompt.class), REQUEST_AUTH_PROMPT);
            return;
        }
        if (resultCode == 2 && data != null) {
            // the passcode prompt asks for a token: the stored ones to pick from, else the import
            boolean tokensStored = false;
            try {
                tokensStored = RSAHelper.getInstance(this).getTokenCount() > 0;
            } catch (SecurIDLibException e) {
                Logger.errorWithThrowable(TAG, "Exception in creating RSAHelper", e);
            }
            if (tokensStored) {
                startPrompt(data.setClass(this, TokenListPrompt.class), REQUEST_TOKEN_LIST);
            } else {
                startPrompt(data.setClass(this, ImportTokenPrompt.class), REQUEST_IMPORT_TOKEN);
            }
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            restartSession();
            return;
        }
        AuthInfo authInfo = (AuthInfo) data.getSerializableExtra(EXTRA_AUTH_INFO);
        CredentialStore store = CredentialStore.getInstance();
        int type = authInfo.authInfoType;
        if (type != AuthInfo.TYPE_DISCLAIMER && type != AuthInfo.TYPE_ANONYMOUS
                && type != AuthInfo.TYPE_SAML && type != AuthInfo.TYPE_SECURID_WAIT) {
            authInfo.secret = store.getBytes(0);
        }
        // the prompts leave the typed secrets in slots 0 to 2
        for (int slot = 0; slot < 3; slot++) {
            store.putBytes(slot, null);
        }
        lastAuthInfo = new AuthInfo(authInfo);
        lastAuthInfo.secret = null;
        showWaitingIndicator();
        mainClient.submitAuthInfo(authInfo);
        CredentialStore.wipe(authInfo.secret);
    }

    /**
     * The token screens hand their intent on, so the passcode prompt's server and user go round
     * with it: Browse on the import screen (result 6) opens the file browser, whose answer goes
     * back to the import screen, as does "add" on the token list (result 3); a token picked,
     * imported or given up brings the passcode prompt back. The import of a token link ends on
     * the dashboard, or on the desktop it came over.
     */
    private void onTokenScreenResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMPORT_TOKEN && resultCode == 6) {
            startPrompt(data.setClass(this, FileExplorer.class), REQUEST_FILE_EXPLORER);
        } else if (data != null && (requestCode == REQUEST_FILE_EXPLORER
                || requestCode == REQUEST_TOKEN_LIST && resultCode == 3)) {
            startPrompt(data.setClass(this, ImportTokenPrompt.class), REQUEST_IMPORT_TOKEN);
        } else if (data != null && data.hasExtra(EXTRA_AUTH_INFO)) {
            startPrompt(data.setClass(this, SecurIDCodePrompt.class), REQUEST_AUTH_PROMPT);
        } else if (!isSmartcardLoginFlow) {
            showDesktopList();
        }
    }

    private void onLaunchItemsResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            LaunchItemConnection lic = data.getParcelableExtra(EXTRA_LAUNCH_ITEM_CONNECTION);
            pendingConnection = lic;
            showWaitingIndicator();
            connectToLaunchItem2(lic);
        } else if (resultCode == LaunchItemSelectorPrompt.RESULT_ACTION_SUCCESS && data != null) {
            // an action confirmed for an item: the server runs it (an app's reset resets its
            // sessions), then the list is asked for again
            LaunchItemConnection lic = data.getParcelableExtra(EXTRA_LAUNCH_ITEM_CONNECTION);
            if (LaunchItemSelectorPrompt.DESKTOP_ACTION_LOGOFF.equals(data.getAction())) {
                mainClient.logOffLaunchItem(lic);
            } else if (LaunchItemSelectorPrompt.DESKTOP_ACTION_RESTART.equals(data.getAction())) {
                mainClient.restartDesktop(lic);
            } else {
                mainClient.resetDesktop(lic);
            }
            showWaitingIndicator();
            loadLaunchItemsForAuth();
        } else if (resultCode == LaunchItemSelectorPrompt.RESULT_USER_LOGGED_OUT
                || resultCode == LaunchItemSelectorPrompt.RESULT_USER_SIGNED_OUT) {
            mainClient.logout(false);
        } else if (resultCode == RESULT_CANCELED || resultCode == 1001) {
            restartSession();
        }
    }

    // the members VMwareViewPcoipActivity uses from its host
    protected LayoutHelper mLayoutSwitcher;
    protected Button mButton;
    protected ImageButton mImageButton;
    protected int sidebarWidth;
    protected SmartcardManager smartcardManager;
    protected LaunchItemConnectionInfo agentConnectInfo;
    /** The display-protocol library's values of the three certificate checking modes. */
    protected static int securityModeFull;
    protected static int securityModeConfirm;
    protected static int securityModeInsecure;

    /** The welcome view's buttons: add the first server, or open the help pages. */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_add_server) {
            startPrompt(new Intent(this, BrokerAddressPrompt.class), REQUEST_ADD_SERVER);
        } else if (id == R.id.help_url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpUrls.getUrl()));
            startActivity(Intent.createChooser(intent, getString(R.string.choose_browser)));
        }
    }

    /**
     * Shows the error over the screen in front; its OK finishes that screen with result 1001.
     */
    protected void showErrorOnPrompt(String message) {
        DesktopState prompt = promptHandler;
        if (prompt == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("FORWARD_ERROR_TITLE", getString(R.string.error_prompt_title_unknown_error));
        args.putString("FORWARD_ERROR_MESSAGE", message);
        prompt.showPrompt(1000, args);
    }

    protected void setUrlStage(UrlStage stage) {
        urlStage = stage;
    }

    protected void hideProgressDialog() {
        hideWaitingIndicator();
    }

    /** True when the user turned logging on in the settings. */
    protected boolean isLogEnabled() {
        return Utility.getAppSharedPreferences(this).getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG", false);
    }

    /** The certificate checking mode set in the settings, as the display-protocol library names it. */
    protected int getSecurityLevel() {
        int mode = Utility.getAppSharedPreferences(this)
                .getInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
        if (mode == Ssl.VERIFICATION_MODE_FULL) {
            return securityModeFull;
        }
        return mode == Ssl.VERIFICATION_MODE_INSECURITY ? securityModeInsecure : securityModeConfirm;
    }

    /** The next import of a token link opens on its kind (read by ImportTokenPrompt). */
    protected void saveTokenType(int tokenType) {
        Utility.getAppSharedPreferences(this).edit()
                .putInt("com.vmware.view.client.android.PREF_KEY_TOKEN_TYPE", tokenType).apply();
    }

    /** Saves a server given by a link unless it is saved already. */
    protected void saveBrokerIfAbsent(Context context, String serverUrl, String label) {
        if (DatabaseAdapter.getBrokerInfo(context,
                "com_vmware_view_client_android_db_server_url", serverUrl) == null) {
            DatabaseAdapter.addServer(context, serverUrl, label, false);
        }
    }

    protected LaunchItemConnection findConnectionByIdOrName(LaunchItemConnection[] connections,
            String idOrName) {
        for (LaunchItemConnection connection : connections) {
            if (idOrName.equals(connection.id) || idOrName.equalsIgnoreCase(connection.name)) {
                return connection;
            }
        }
        return null;
    }

    /** The protocol a launch asks for: the global choice when the item offers it. */
    protected void setConnectionProtocol(LaunchItemConnection lic, String globalProtocol) {
        if (globalProtocol != null && lic.protocols != null) {
            for (String protocol : lic.protocols) {
                if (globalProtocol.equalsIgnoreCase(protocol)) {
                    lic.preferredProtocol = protocol;
                }
            }
        }
    }

    /** A launch from a link of the portal carries the portal's session for single sign-on. */
    protected void applyWs1Saml(LaunchItemConnection lic, String sessionId) {
        if (sessionId != null) {
            lic.sessionId = sessionId;
        }
    }

    /** Asks the client library whether the user is still signed in; the answer comes to onGetAuthStatusTaskDone. */
    protected void resetAuthStatus() {
        mainClient.requestGetAuthStatus();
    }

    /** True while a multi-session slot is free for one more desktop. */
    protected boolean canConnectMoreSessions() {
        return SessionManager.getInstance().countIdleSessions() < 4;
    }

    /** Opens the next of the queued apps. */
    protected void connectRemotableApps() {
        if (connectionsToConnect.size() > 0) {
            mainClient.connectToLaunchItem(connectionsToConnect.get(0));
        }
    }

    /** Tells the open screens that the launch items changed. */
    protected void refreshIconsAndBroadcast() {
        sendBroadcast(new Intent("com.vmware.view.client.android.launchItemsPrompt.refreshSelectorPageIcon"),
                "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
    }

    /**
     * Removes the servers a management profile asked to remove; true when there were any. The
     * management SDK that would ask is out of the build, so there are none yet.
     */
    protected boolean deleteConnectionServers(Context context) {
        return false;
    }

    /** A Workspace ONE server asked for by a link signs in through its portal first. */
    protected void startWs1Redirect() {
        if (urlRequestInfo != null && brokerUrl != null) {
            accessPolicyController.startWs1Redirect(brokerUrl, urlRequestInfo);
        }
    }

    /** Tells the user the session was locked for being idle; signing in again unlocks it. */
    protected void showSessionIdleDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.horizon_session_idle_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void resetBaseViews() {
        mButton = null;
        mImageButton = null;
    }

    /**
     * Forgets the connection being made. A reconnect flagged by connectLaunchItem stays: the
     * session it replaces is disconnected after this.
     */
    protected void resetConnectionState() {
        pendingConnection = null;
        agentConnectInfo = null;
        isWaitingIndicatorShown = false;
    }

    // the members AccessPolicyController calls
    /**
     * True while the desktop is the current view.
     */
    public boolean isSmartcardLoginFlow;

    public String getWs1AppUrl(AccessPolicyController.Ws1Info ws1Info) {
        return Client.createWs1AppUrl(ws1Info);
    }

    public String getWs1WebUrl(AccessPolicyController.Ws1Info ws1Info) {
        return Client.createWs1WebUrl(ws1Info);
    }

    /**
     * Ends the flow: closes this activity.
     */
    public void quitApp() {
        finish();
    }

    // the members BaseActivity calls on its host
    /**
     * The screen this host started and that is in front of it, or null.
     */
    protected DesktopState promptHandler;
    /**
     * The intent the current screen was started with, to start it again; null when there is none.
     */
    protected Intent savedIntent;
    protected boolean promptPaused;

    public void setPromptHandler(DesktopState prompt) {
        promptHandler = prompt;
    }

    public void clearSavedIntent() {
        savedIntent = null;
    }

    /**
     * Keeps a list the screen changed in its saved intent, so a restart shows it.
     */
    public void updateSavedIntent(String extraName, ArrayList<String> values) {
        if (savedIntent != null) {
            savedIntent.putStringArrayListExtra(extraName, values);
        }
    }

    public void setPausedState(boolean paused) {
        promptPaused = paused;
    }

    /**
     * The settings screen opened over this host, so the host can reach it while it shows.
     */
    protected SettingsActivity settingsActivity;

    public void registerActivity(SettingsActivity activity) {
        settingsActivity = activity;
    }

    /**
     * The desktop is open under another protocol than the one asked for: its session is logged
     * off and the launch made again in the protocol asked for.
     */
    protected void switchProtocol() {
        LaunchItemConnection lic = pendingConnection;
        if (lic == null) {
            return;
        }
        mainClient.logOffLaunchItem(lic);
        connectToLaunchItem2(lic);
    }

    /**
     * The launch goes to the desktop already open, in the protocol it runs under: the item's
     * other one.
     */
    protected void reconnectActiveLaunchItem() {
        LaunchItemConnection lic = pendingConnection;
        if (lic == null) {
            return;
        }
        for (String protocol : lic.protocols) {
            if (!protocol.equalsIgnoreCase(lic.preferredProtocol)) {
                lic.preferredProtocol = protocol;
                break;
            }
        }
        connectToLaunchItem2(lic);
    }
}
