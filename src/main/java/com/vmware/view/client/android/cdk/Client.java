package com.vmware.view.client.android.cdk;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import com.vmware.view.client.android.AccessPolicyController;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.ClientRegistry;
import com.vmware.view.client.android.DelayedAlarm;

import java.security.cert.X509Certificate;

/**
 * A Client represents an instance of the View client session. An instance of
 * this class uses a 'peer' value which enables communication with the native
 * library. A native instance of this class must be created and its peer
 * obtained prior to using the class.
 */
public class Client {

    /**
     * The type selects which native client the constructor creates and which message codes its
     * handler answers.
     */
    public enum Type {
        MainClient,
        BackendClient,
        TitanServiceClient
    }

    public Client() {
        this(Type.MainClient, null);
    }

    /**
     * Creates a new <code>Client</code> instance.
     *
     * @param serverAddress server address to build <code>TitanServiceClient</code>
     *                      send request directly.(by-pass cloud broker)
     */
    public Client(Type clientType, String serverAddress) {
        // A null type matches none of the branches. In that case no native peer or handler is
        // created, and peer stays 0.
        if (clientType == Type.MainClient) {
            // Main clients built through this path use the default protocol name and version
            // reported by the native library.
            createMainClient(DEFAULT_PROTOCOL_NAME, DEFAULT_PROTOCOL_VERSION);
        } else if (clientType == Type.BackendClient) {
            createBackendClient();
            // A backend client records itself here. The empty-session alarm listener uses this
            // field to find the client in ClientRegistry and to destroy it.
            backendClient = this;

            // Only backend clients get an alarm. For other types emptyBackendSessionAlarm stays
            // null, and the timer methods do nothing.
            emptyBackendSessionAlarm = new DelayedAlarm();
            onEmptyBackendSessionListener = new OnEmptyBackendSessionListener();
            emptyBackendSessionAlarm.setListener(onEmptyBackendSessionListener);
        } else if (clientType == Type.TitanServiceClient) {
            createTitanServiceClient(serverAddress);
            // A titan service client records itself as its own titanServiceClient.
            titanServiceClient = this;
        }
    }

    /**
     * Creates a new <code>Client</code> instance.
     *
     * @param protocolName   the name of the protocol (i.e. the name of the other side of
     *                       connection) supported by the client.
     * @param protocolVersion the version of the protocol supported by the client.
     */
    public Client(String protocolName, String protocolVersion) {
        // This constructor always builds a main client, with the caller's protocol in place of the
        // default.
        createMainClient(protocolName, protocolVersion);
    }

// constants

    /**
     * The name of the default protocol supported by the client.
     */
    public final static String DEFAULT_PROTOCOL_NAME =
            getDefaultProtocolName();

    /**
     * The version of the default protocol supported by the client.
     */
    public final static String DEFAULT_PROTOCOL_VERSION =
            getDefaultProtocolVersion();

    /**
     * This and the other public constants are static fields filled by native calls during class
     * initialization. The native library must be loaded before Client is first used; otherwise
     * initialization fails with UnsatisfiedLinkError.
     */
    public final static long CASCADIA_MIN_BROKER_VERSION = getCascadiaMinBrokerVersion();

    /**
     * The SSO status values come from the native library when the class loads. Compare
     * getAuthStatus() results against these constants, not against literal numbers.
     */
    public final static int AUTH_STATUS_SSO_NOT_AUTHENTICATED = cdkSsoNotAuthenticated();

    public final static int AUTH_STATUS_SSO_LOCKED = cdkSsoLocked();

    public final static int AUTH_STATUS_SSO_UNLOCKED = cdkSsoUnlocked();

// constants

    protected final static int AUTH_INFO_PROMPT = 1;
    protected final static int LAUNCH_ITEM_PROMPT = 2;
    protected final static int LAUNCH_ITEM = 3;
    protected final static int AUTH_INFO_CACHE_SAVE = 4;
    protected final static int AUTH_INFO_CACHE_LOAD = 5;
    protected final static int AUTH_INFO_CACHE_CLEAR = 6;
    protected final static int ERROR_PROMPT = 7;
    protected final static int LAUNCH_ITEM_ACTION_RESULT = 8;
    protected final static int LOGOUT_DONE = 9;
    protected final static int SC_CERTS_READY = 10;
    protected final static int LAUNCH_ITEM_ICON_READY = 11;
    protected final static int RECENT_LAUNCH_ITEM_PROMPT = 12;
    protected final static int GET_AUTH_STATUS_TASK_DONE = 13;
    protected final static int UNLOCK_SSO_TASK_DONE = 14;
    protected final static int LOCK_SSO_TASK_UNAUTH = 15;
    protected final static int IDLE_SESSION_DID_LOCKED = 16;
    protected final static int GENERAL_ERROR_PROMPT = 17;
    protected final static int BACKEND_ERROR_PROMPT = 18;
    protected final static int LOGIN_TASK_DONE = 19;
    protected final static int TITAN_CREATE_SPEC_TASK_DONE = 20;
    protected final static int TITAN_LOGOUT_TASK_DONE = 21;
    protected final static int TITAN_ERROR_PROMPT = 22;
    protected final static int TITAN_REVERSE_CONN_SERVICE_ERROR_PROMPT = 23;
    protected final static int TITAN_REVERSE_CONN_SERVICE_TOKEN = 24;
    protected final static int GENERAL_WARNING_PROMPT = 25;

    // Time in second: 10 minutes
    protected final static int EMPTY_BACKEND_SESSION_TIMEOUT = 10 * 60;

    protected static final String TAG = "Client";

// listeners

    /**
     * An interface for reporting authentication info.
     */
    public interface OnAuthInfoPromptListener {
        /**
         * Called when getAuthStatus request task done.
         *
         * <p>The user of this listener should call
         * {@link Client#getAuthStatus()}
         * on the the <code>client</code> to retrieve the status.
         *
         * @param client the client object reporting the authentication status.
         */
        void onGetAuthStatusTaskDone(Client client);

        void onIdleSessionLocked();

        /**
         * Called when login task done.
         *
         * <p>The user of this listener should <code>submitAuthInfo</code> or <code>logout</code>
         *
         * @param client
         */
        void onLoginTaskDone(Client client);

        /**
         * Called when reauth task done.
         *
         * <p>The user of this listener should call <code>getAuthStatus</code> again to check whether successful.
         *
         * @param client
         */
        void onReAuthTaskDone(Client client);

        /**
         * Called when lock SSO unauth done.
         *
         * <p>The user of this listener should call <code>login</code> again to retrieve the failure.
         */
        void onLockSSOUnAuth();

        /**
         * Returns authentication info.
         *
         * <p>The user of this listener should call
         * {@link Client#submitAuthInfo(AuthInfo)}
         * on the the <code>client</code> to return authentication info.
         *
         * @param client   the client object requesting the authentication info.
         * @param authInfo the authentication info data required by the client.
         */
        void onAuthInfoPrompt(Client client, Task task, AuthInfo authInfo);
    }

    /**
     * An object for receiving authentication info prompts.
     */
    public void setOnAuthInfoPromptListener(
            OnAuthInfoPromptListener onAuthInfoPromptListener) {
        // A null listener is allowed. The matching handler cases log the message and skip the
        // callback.
        this.onAuthInfoPromptListener = onAuthInfoPromptListener;
    }

    /**
     * An interface for reporting authentication info.
     */
    public interface OnBackendAuthInfoPromptListener {
        /**
         * Returns authentication info.
         *
         * <p>The user of this listener should call
         * {@link Client#submitAuthInfo(AuthInfo)}
         * on the the <code>client</code> to return authentication info.
         *
         * @param client   the client object requesting the authentication info.
         * @param authInfo the authentication info data required by the client.
         */
        void onBackendAuthInfoPrompt(Client client, Task task, AuthInfo authInfo);
    }

    /**
     * An object for receiving authentication info prompts.
     */
    public void setOnBackendAuthInfoPromptListener(
            OnBackendAuthInfoPromptListener onBackendAuthInfoPromptListener) {
        this.onBackendAuthInfoPromptListener = onBackendAuthInfoPromptListener;
    }

    /**
     * An interface for reporting errors.
     */
    public interface OnErrorInfoListener {
        /**
         * Returns error info.
         *
         * @param client    the client object reporting the error.
         * @param errorInfo the error data.
         */
        void onErrorInfo(Client client, Task task,
                         ErrorInfo errorInfo,
                         X509Certificate[] chain);

        void onGeneralErrorInfo(Client client, ErrorInfo errorInfo);
    }

    /**
     * An object for receiving error prompts.
     */
    public void setOnErrorInfoListener(
            OnErrorInfoListener onErrorInfoListener) {
        this.onErrorInfoListener = onErrorInfoListener;
    }

    /**
     * An interface for reporting errors.
     */
    public interface OnTitanServiceErrorListener {
        /**
         * Returns titan service error info.
         *
         * @param client    the client object reporting the error.
         * @param errorInfo the error data.
         */
        void onTitanServiceError(Client client, Task task,
                                 ErrorInfo errorInfo,
                                 X509Certificate[] chain);
    }

    /**
     * An object for receiving titan service error prompts.
     */
    public void setOnTitanServiceErrorListener(
            OnTitanServiceErrorListener onTitanServiceErrorListener) {
        this.onTitanServiceErrorListener = onTitanServiceErrorListener;
    }

    /**
     * An interface for receiving titan service launch item requests.
     */
    public interface OnTitanServiceLaunchItemListener {
        /**
         * Returns the connection details of a titan service launch item.
         *
         * @param client         the client object reporting the launch item.
         * @param connectionInfo the connection data.
         */
        void onTitanServiceLaunchItem(Client client,
                                      Task task,
                                      LaunchItemConnection connectionInfo,
                                      LaunchItemConnectionInfo launchItemInfo);
    }

    /**
     * An object for receiving launch item prompts.
     */
    public void setOnTitanServiceLaunchItemListener(
            OnTitanServiceLaunchItemListener onTitanServiceLaunchItemListener) {
        this.onTitanServiceLaunchItemListener =
                onTitanServiceLaunchItemListener;
    }

    /**
     * An interface for receiving backend error prompts.
     */
    public interface OnBackendErrorListener {
        /**
         * Returns error info.
         *
         * @param client    the client object reporting the error.
         * @param errorInfo the error data.
         */
        void onBackendError(Client client, Task task,
                            ErrorInfo errorInfo,
                            X509Certificate[] chain);
    }

    /**
     * An object for receiving backend error prompts.
     */
    public void setOnBackendErrorListener(
            OnBackendErrorListener onBackendErrorListener) {
        this.onBackendErrorListener = onBackendErrorListener;
    }

    /**
     * An interface for receiving backend launch item requests.
     */
    public interface OnBackendLaunchItemListener {
        /**
         * Returns the connection details of a backend launch item.
         *
         * @param client         the client object reporting the launch item.
         * @param connectionInfo the connection data.
         */
        void onBackendLaunchItem(Client client,
                                 Task task,
                                 LaunchItemConnection connectionInfo,
                                 LaunchItemConnectionInfo launchItemInfo);
    }

    /**
     * An object for receiving launch item prompts.
     */
    public void setOnBackendLaunchItemListener(
            OnBackendLaunchItemListener onBackendLaunchItemListener) {
        this.onBackendLaunchItemListener = onBackendLaunchItemListener;
    }

    /**
     * An interface for receiving general warning message.
     */
    public interface OnWarningMessageListener {
        /**
         * Returns warning message.
         *
         * @param client  the client object which is reporting the warning.
         * @param message the warning text.
         */
        void onGeneralWarning(Client client,
                              String message);
    }

    /**
     * An object for receiving warning messages.
     */
    public void setOnWarningMessageListener(
            OnWarningMessageListener onWarningMessageListener) {
        this.onWarningMessageListener = onWarningMessageListener;
    }

    /**
     * An interface for reporting RSA signing requests to a client.
     */
    public interface OnRSASignListener {
        /**
         * Returns the length of the RSA key.
         *
         * @return the length of the RSA key.
         */
        int getRSAKeyLength();

        /**
         * Returns the result of the RSA signing request to a client.
         *
         * @param hashAlgorithm the hash algorithm to use.
         * @param hashData      the data to hash.
         * @return the results of the request.
         */
        byte[] onRSASign(int hashAlgorithm, byte[] hashData);
    }

    /**
     * An object for receiving RSA signing request data.
     *
     * @param onRSASignListener the listener containing the RSA signing request
     *                          data.
     */
    public void setOnRSASignListener(OnRSASignListener onRSASignListener) {
        this.onRSASignListener = onRSASignListener;
    }

    /**
     * An interface for reporting Smartcart certificate information to a client.
     */
    public interface OnScCertsReadyListener {
        /**
         * Invoked when Smartcart certificates are ready.
         *
         * @param certs the list of certificates.
         */
        void onScCertsReady(X509Certificate[] certs);
    }

    /**
     * An object for receiving Smartcart certificate data.
     *
     * @param onScCertsReadyListener the listener containing the Smartcart
     *                               certificate data.
     */
    public void setOnScCertsReadyListener(
            OnScCertsReadyListener onScCertsReadyListener) {
        this.onScCertsReadyListener = onScCertsReadyListener;
    }

    /**
     * An interface for reporting launch item prompts.
     */
    public interface OnLaunchItemPromptListener {
        /**
         * Returns launch/logoff desktop and application request.
         *
         * <p>The user of this listener should call
         * {@link Client#connectToLaunchItem(LaunchItemConnection)},
         * {@link Client#redirectToBackendLaunchItem},
         * or variants of
         * {@link Client#logOffLaunchItem(LaunchItemConnection)}
         * to launch an application or desktop.
         *
         * @param client              the client object reporting the available launch items.
         * @param availableDesktops   the available desktops.
         * @param availableAppNames   the names of available applications.
         * @param availableAppDetails the details of the available applications.
         */
        void onLaunchItemPrompt(Client client,
                                Task task,
                                LaunchItemConnection[] availableDesktops,
                                LaunchItemConnection[] availableAppNames,
                                LaunchItemConnection[] availableAppDetails);

        /**
         * Returns recent launch/logoff desktop and application request.
         *
         * <p>The user of this listener should call
         * {@link Client#connectToLaunchItem(LaunchItemConnection)},
         * {@link Client#redirectToBackendLaunchItem},
         * or variants of
         * {@link Client#logOffLaunchItem(LaunchItemConnection)}
         * to launch an application or desktop.
         *
         * @param client               the client object reporting the available launch items.
         * @param availableLaunchItems the list of available recent launch/logoff desktop
         *                             and application.
         */
        void onRecentLaunchItemPrompt(Client client,
                                      Task task,
                                      LaunchItemConnection[] availableLaunchItems);

        /**
         * Returns icon finished callback.
         *
         * @param client the client object reporting the available launch items.
         */
        void onLaunchItemIconReady(Client client, IconInfo iconInfo);

        void onTitanCreateSpecTaskDone(Client client, String spec, String sessionID, String version, String gatewayURL, String uiMode);
    }

    /**
     * An object for receiving launch item prompts.
     */
    public void setOnLaunchItemPromptListener(
            OnLaunchItemPromptListener onLaunchItemPromptListener) {
        this.onLaunchItemPromptListener = onLaunchItemPromptListener;
    }

    /**
     * An interface for receiving logout done event.
     */
    public interface OnLogoutDoneListener {
        /**
         * An object for receiving logout done event.
         */
        void onLogoutDone(Client client);

        void onTitanLogoutURL(Client client, String url);
    }

    /**
     * An object for receiving logout done events.
     */
    public void setOnLogoutDoneListener(
            OnLogoutDoneListener onLogoutDoneListener) {
        this.onLogoutDoneListener = onLogoutDoneListener;
    }

    /**
     * An interface for reporting connection details of a launch item.
     */
    public interface OnLaunchItemListener {
        /**
         * Returns the connection details of a launch item.
         *
         * @param client         the client object reporting the launch item.
         * @param connectionInfo the connection data.
         */
        void onLaunchItem(Client client,
                          Task task,
                          LaunchItemConnection connectionInfo,
                          LaunchItemConnectionInfo launchItemInfo);
    }

    /**
     * An object for receiving launch item prompts.
     */
    public void setOnLaunchItemListener(
            OnLaunchItemListener onLaunchItemListener) {
        this.onLaunchItemListener = onLaunchItemListener;
    }

    /**
     * An interface for reporting authentication cache requests.
     */
    public interface OnAuthInfoCacheListener {
        /**
         * Invoked when the user should save their authentication information.
         *
         * @param client   the client requesting the authentication info.
         * @param authInfo the authentication data.
         */
        void onAuthInfoCacheSave(Client client, Task task,
                                 AuthInfo authInfo);

        /**
         * Invoked when the user should load their authentication information.
         *
         * @param client   the client requesting the authentication info.
         * @param authInfo the saved authentication data.
         * @return whether any data was retrieved.
         */
        boolean onAuthInfoCacheLoad(Client client, Task task,
                                    AuthInfo authInfo);

        /**
         * Invoked when the user should clear their authentication information.
         *
         * @param client the client requesting the authentication info.
         * @param url    the server address.
         */
        void onAuthInfoCacheClear(Client client, String url);
    }

    /**
     * An object for receiving authentication cache requests.
     */
    public void setOnAuthInfoCacheListener(
            OnAuthInfoCacheListener onAuthInfoCacheListener) {
        this.onAuthInfoCacheListener = onAuthInfoCacheListener;
    }

    /**
     * The listener for reporting TITAN reverse connection service token request.
     */
    public interface OnTitanReverseConnServiceTokenListener {

        void onTitanReverseConnServiceToken(Client client,
                                            String connUrlHost, String connUrlPort, String dsFqdn, String sessionID);
    }

    /**
     * An object for receiving TITAN reverse connection service token request.
     *
     * @param onTitanReverseConnServiceTokenListener the listener containing token request data.
     */
    public void setOnTitanReverseConnServiceTokenListener(
            OnTitanReverseConnServiceTokenListener onTitanReverseConnServiceTokenListener) {
        this.onTitanReverseConnServiceTokenListener = onTitanReverseConnServiceTokenListener;
    }

// native methods

    public static void init() {
        initFields();
    }

    protected static native void initFields();

    protected static native String getDefaultProtocolName();

    protected static native String getDefaultProtocolVersion();

    protected static native long getCascadiaMinBrokerVersion();

    protected static native int cdkSsoLocked();

    protected static native int cdkSsoUnlocked();

    protected static native int cdkSsoNotAuthenticated();

    public static native void setServerInfo(String url, int serverType);

    public static native String getSignedInUser(long peer);

    public static native String getSignedInUserName(long peer);

    public static native void setClientInfo(ClientInfo cInfo);

    public static native void setDataSharingAllowed(boolean isAllowed);

    public static native void setIconCachePath(String thumbnailIconCachePath);

    public static native boolean updateClientDisplayInfo(int totalDiscreteDisplays,
                                                         int totalResolution);

    public static native void setNameResolution(long peer, boolean nameResolution);

    public static native String createWs1WebUrl(AccessPolicyController.Ws1Info ws1Info);

    public static native String createWs1AppUrl(AccessPolicyController.Ws1Info ws1Info);

    public static native void setLicenseData(long peer, String licenseData);

    public static native String getLicenseData(long peer);

    public static native void cleanPreferredServerIP(long peer);

    // global preferred protocol
    public static native void setGlobalPreferredProtocol(long peer, String protocol);

    public static native String getGlobalPreferredProtocol(long peer);

    public static native void updatePreferredProtocol(LaunchItemConnection item[]);

    protected native boolean closeScSession(long peer);

    protected native long connectToLaunchItem(long peer,
                                              LaunchItemConnection connectionInfo);

    protected native long createBackendClient(String protocolName,
                                              String protocolVersion);

    protected native long createClient(String protocolName,
                                       String protocolVersion);

    protected native long createTitanServiceClient(String protocolName,
                                                   String protocolVersion, String serverAddress);

    protected native long createTitanReverseConnServiceClient(String protocolName,
                                                              String protocolVersion, String serverAddress);

    protected native long disconnectLaunchItem(long peer,
                                               LaunchItemConnection appInfo);

    public static native boolean isTitanMode(long peer);

    protected native long getTitanReverseConnectionToken(long peer,
                                                         String brokerUsername,
                                                         String brokerDomain, String brokerToken, String tenantCode);

    protected native long getCdkConnectionPeer(long peer);

    protected native long getBrokerVersion(long peer);

    protected native void getIcon(long peer, String iconId);

    protected native long getLaunchItems(long peer, LaunchItemInfo info);

    protected native long getRecentLaunchItems(long peer);

    protected native long getRecentLaunchItemsListener(long peer);

    protected native void getScCerts(long peer, AuthInfo scAuthInfo);

    protected native long logOffLaunchItem(long peer,
                                           LaunchItemConnection connectionInfo);

    protected native long loginServer(long peer, String serverAddress);

    protected native long logout(long peer, boolean invalidateSession);

    protected native long redirectToBackendLaunchItem(long peer,
                                                      LaunchItemConnection connectionInfo,
                                                      LaunchItemConnectionInfo launchItemInfo);

    protected native void removeLaunchItemConnection(long peer,
                                                     LaunchItemConnection appInfo);

    public static native boolean isLoggedIn(long peer);

    // broker info
    protected static native String getWS1ServerHostname(long peer);

    // ipv4 and ipv6
    public static native void setPreferredServerIP(long peer, String ip);

    public native void setIpProtocolUsage(String ipProtocolUsage);

    public static native int getServerIpProtocolUsage(long peer);

    protected static native boolean resolveIPv4IPv6CompatibilityIssue(long peer);

    protected native void addSupportedProtocol(long peer, String protocol);

    protected native void disconnect(long peer);

    protected native void free(long peer);

    protected native int getAuthStatus(long peer);

    protected static native boolean isReauthAvailable(long peer);

    protected native long requestGetAuthStatus(long peer);

    protected native void reset(long peer);

    protected native void setHaveAuthTypes(long peer, int haveAuthTypes);

    protected native void submitAuthInfo(long peer, AuthInfo authInfo);

    protected native void lockSSO(long peer);

    protected native void unLockSSO(long peer);

    protected native void keepSessionAlive(long peer);

    protected native long resetDesktop(long peer, LaunchItemConnection appInfo);

    protected native long rollBackDesktop(long peer, LaunchItemConnection appInfo);

    protected native long restartDesktop(long peer, LaunchItemConnection appInfo);

    protected native long titanConnectToLaunchItem(long peer, LaunchItemConnection connectionInfo, String spec, String sessionID, String version);

    protected native String getBiometricsTimeout(long peer);

    protected native String getCredentialCacheTimeout(long peer);

    protected static native boolean isHideDomainListEnabled(long peer);

    protected static native boolean isHideServerInformationEnabled(long peer);

    protected native int getUserIdleTimeOutInSeconds(long peer);

    public native IconInfo getPreferredIcon(IconInfo[] iconObjs, int desiredWidth, int desiredHeight, int bitDepth, boolean isFavorite);

    protected native String[] getFavoriteList(long peer);

    protected native void setFavoriteList(long peer, int size, String document[]);

    public native String login(int smartCardTimeOut, byte[] smartCardInfo);

    public static native String getRefreshToken(long peer);

    protected native String getSHA256Fingerprint(long peer);

    protected static native boolean isSmartcardUsernameHintEnabled(long peer);

    /**
     * The native handle for this client. It is set by the create* methods and set to 0 by
     * freePeer, and every instance method passes it to the native side.
     */
    protected long peer;

    /**
     * -1 means the broker version is not known yet.
     */
    protected long brokerVersion;

    /**
     * Created by the create* method for the client type. Every sender method reads it, so a
     * create* method must have run before any message is posted.
     */
    protected Handler handler;

    protected OnAuthInfoPromptListener onAuthInfoPromptListener;

    protected OnBackendAuthInfoPromptListener onBackendAuthInfoPromptListener;

    protected OnBackendErrorListener onBackendErrorListener;

    protected OnErrorInfoListener onErrorInfoListener;

    protected OnTitanServiceLaunchItemListener onTitanServiceLaunchItemListener;

    protected OnTitanServiceErrorListener onTitanServiceErrorListener;

    protected OnBackendLaunchItemListener onBackendLaunchItemListener;

    protected OnWarningMessageListener onWarningMessageListener;

    protected OnRSASignListener onRSASignListener;

    protected OnScCertsReadyListener onScCertsReadyListener;

    protected OnLaunchItemPromptListener onLaunchItemPromptListener;

    protected OnLogoutDoneListener onLogoutDoneListener;

    protected OnLaunchItemListener onLaunchItemListener;

    protected OnTitanReverseConnServiceTokenListener onTitanReverseConnServiceTokenListener;

    protected OnAuthInfoCacheListener onAuthInfoCacheListener;
    // A client that connected to a backend server. It may be null and only be set to the backend client.
    protected Client backendClient;
    /**
     * Set to this only on the titan service path; otherwise null.
     */
    protected Client titanServiceClient;
    protected Client titanReverseConnServiceClient;
    // Timer for deleting session with empty launch item.
    protected OnEmptyBackendSessionListener onEmptyBackendSessionListener = null;
    protected DelayedAlarm emptyBackendSessionAlarm = null;

    /**
     * Adds to the list of protocols supported by the client. This is called to
     * inform the client of any protocols it when contacting a server.
     *
     * @param protocolSpec the textual description of the protocol specification
     *                     to be added.
     */
    public void addSupportedProtocol(String protocolSpec) {
        addSupportedProtocol(peer, protocolSpec);
    }

    /**
     * Stop the empty backend client session timer.
     */
    public void cancelEmptyBackendClientSessionTimer() {
        // Non-backend clients have no alarm, and neither does a backend client after
        // removeEmptyBackendSessionTimer, so this is a no-op for them.
        if (emptyBackendSessionAlarm != null) {
            Logger.debug(TAG, "Stop timer of backend client: " + peer + " for session exists.");
            emptyBackendSessionAlarm.cancel();
        }
    }

    public void cleanPreferredServerIP() {
        cleanPreferredServerIP(peer);
    }

    protected void clearAuthInfoCache(String address) {
        // Posts asynchronously with no task. Only the main client's handler has a case for
        // AUTH_INFO_CACHE_CLEAR.
        Handler h = handler;

        h.sendMessage(h.obtainMessage(AUTH_INFO_CACHE_CLEAR,
                new HandlerData(0, address, null)));
    }

    // user action to close current sc session
    public boolean closeScSession() {
        return closeScSession(peer);
    }

    /**
     * Connects, and, if necessary, launches a launch item.
     *
     * @param connectionInfo The connection information needed to connect the item.
     */

    public Task connectToLaunchItem(LaunchItemConnection connectionInfo) {
        return new Task(connectToLaunchItem(peer, connectionInfo));
    }

    /**
     * Constructs a backend <code>Client</code>.
     */
    public void createBackendClient() {
        this.peer = createBackendClient(DEFAULT_PROTOCOL_NAME,
                DEFAULT_PROTOCOL_VERSION);
        this.brokerVersion = -1;

        // The no-argument Handler binds to the Looper of the thread running this method. A backend
        // client must therefore be created on a thread that has a Looper, or the Handler
        // constructor throws, and every backend listener is called on that thread. This switch
        // handles only four codes. Any other code sent to a backend client is dropped without a
        // callback.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case AUTH_INFO_PROMPT: {
                        // A backend client delivers AUTH_INFO_PROMPT to the backend listener, not
                        // to onAuthInfoPromptListener, even though the main client uses the same
                        // code.
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Requesting backend authInfo.");

                        if (onBackendAuthInfoPromptListener != null) {
                            onBackendAuthInfoPromptListener.onBackendAuthInfoPrompt(
                                    Client.this, data.task, (AuthInfo) data.obj);
                            // The broker version is fetched once, after the first auth prompt that
                            // a listener actually received. It is then cached until disconnect or
                            // reset sets it back to -1. If no listener is registered, the version
                            // stays -1.
                            if (brokerVersion == -1)
                                brokerVersion = getBrokerVersion(peer);
                        }
                    }
                    break;
                    // LAUNCH_ITEM is shared by all three client types. The listener it reaches
                    // depends on which handler this client created.
                    case LAUNCH_ITEM: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Requesting backend launch item.");

                        if (onBackendLaunchItemListener != null) {
                            onBackendLaunchItemListener.onBackendLaunchItem(
                                    Client.this,
                                    data.task,
                                    (LaunchItemConnection) data.obj,
                                    (LaunchItemConnectionInfo) data.secondaryObj);
                        }
                    }
                    break;
                    case BACKEND_ERROR_PROMPT: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Reporting backend error.");

                        if (onBackendErrorListener != null) {
                            onBackendErrorListener.onBackendError(Client.this,
                                    data.task,
                                    (ErrorInfo) data.obj,
                                    (X509Certificate[]) data.secondaryObj);
                        }
                    }
                    break;
                    case TITAN_REVERSE_CONN_SERVICE_TOKEN: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Titan reverse connection service token done.");

                        if (onTitanReverseConnServiceTokenListener != null) {
                            onTitanReverseConnServiceTokenListener.onTitanReverseConnServiceToken(Client.this,
                                    (String) data.obj,
                                    (String) data.secondaryObj,
                                    (String) data.tertiaryObj,
                                    (String) data.fourthObj);
                        }
                    }
                    break;
                }
            }
        };
    }

    protected boolean loadAuthInfoCache(long peer, AuthInfo authInfo) {
        HandlerData data = new HandlerData(peer, authInfo, null,
                new ConditionVariable());
        Handler h = handler;

        h.sendMessage(h.obtainMessage(AUTH_INFO_CACHE_LOAD, data));

        // Blocks the calling thread until the handler opens the condition. This must not run on
        // the thread that owns the handler's Looper, because the posted message would sit in the
        // queue behind this call and the wait would never end. Only the main client's handler has
        // a case for AUTH_INFO_CACHE_LOAD.
        data.cond.block();

        return data.retval;
    }

    /**
     * Constructs a main <code>Client</code>.
     *
     * @param protocolName   the name of a protocol.
     * @param protocolVersion the version of a protocol.
     */
    public void createMainClient(String protocolName,
                                 String protocolVersion) {
        this.brokerVersion = -1;

        this.peer = createClient(protocolName, protocolVersion);

        // The same binding rule as for the backend handler applies: listener callbacks for a main
        // client run on the Looper thread that created it. Codes with no case here are ignored by
        // this handler, including BACKEND_ERROR_PROMPT, TITAN_ERROR_PROMPT and
        // TITAN_REVERSE_CONN_SERVICE_TOKEN.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LAUNCH_ITEM_PROMPT: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Requesting launch item prompt.");

                        if (onLaunchItemPromptListener != null) {
                            onLaunchItemPromptListener.onLaunchItemPrompt(
                                    Client.this,
                                    data.task,
                                    (LaunchItemConnection[]) data.obj,
                                    (LaunchItemConnection[]) data.secondaryObj,
                                    (LaunchItemConnection[]) data.tertiaryObj);

                            // Same lazy fetch as for auth prompts: it runs only when a launch item
                            // prompt listener exists, and only while the version is still unknown.
                            if (brokerVersion == -1)
                                brokerVersion = getBrokerVersion(peer);
                        }
                    }
                    break;
                    case RECENT_LAUNCH_ITEM_PROMPT: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Requesting recent launch item prompt.");

                        if (onLaunchItemPromptListener != null) {
                            onLaunchItemPromptListener.onRecentLaunchItemPrompt(
                                    Client.this,
                                    data.task,
                                    (LaunchItemConnection[]) data.obj);
                        }
                    }
                    break;
                    case LAUNCH_ITEM: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Requesting launch item.");

                        if (onLaunchItemListener != null) {
                            onLaunchItemListener.onLaunchItem(
                                    Client.this,
                                    data.task,
                                    (LaunchItemConnection) data.obj,
                                    (LaunchItemConnectionInfo) data.secondaryObj);
                        }
                    }
                    break;
                    case AUTH_INFO_PROMPT: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Requesting authInfo.");

                        if (onAuthInfoPromptListener != null) {
                            onAuthInfoPromptListener.onAuthInfoPrompt(
                                    Client.this, data.task, (AuthInfo) data.obj);

                            // Fetched after the listener has run, so the listener itself still
                            // sees -1 from getBrokerVersion() on the first prompt.
                            if (brokerVersion == -1)
                                brokerVersion = getBrokerVersion(peer);
                        }
                    }
                    break;
                    case LOCK_SSO_TASK_UNAUTH: {
                        Logger.debug(TAG, "lock sso task unauth.");

                        if (onAuthInfoPromptListener != null) {
                            onAuthInfoPromptListener.onLockSSOUnAuth();
                        }
                    }
                    break;
                    case GET_AUTH_STATUS_TASK_DONE: {
                        Logger.debug(TAG, "get auth status task done.");

                        if (onAuthInfoPromptListener != null) {
                            onAuthInfoPromptListener.onGetAuthStatusTaskDone(Client.this);
                        }
                    }
                    break;
                    case IDLE_SESSION_DID_LOCKED: {
                        Logger.debug(TAG, "Idle session did locked.");

                        if (onAuthInfoPromptListener != null) {
                            onAuthInfoPromptListener.onIdleSessionLocked();
                        }
                    }
                    break;
                    case UNLOCK_SSO_TASK_DONE: {
                        Logger.debug(TAG, "unlock sso task done.");

                        if (onAuthInfoPromptListener != null) {
                            onAuthInfoPromptListener.onReAuthTaskDone(Client.this);
                        }
                    }
                    break;
                    case LOGIN_TASK_DONE: {
                        Logger.debug(TAG, "Login task done.");

                        if (onAuthInfoPromptListener != null) {
                            onAuthInfoPromptListener.onLoginTaskDone(Client.this);
                        }
                    }
                    break;
                    case AUTH_INFO_CACHE_SAVE: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Saving auth info cache.");

                        if (onAuthInfoCacheListener != null) {
                            onAuthInfoCacheListener.onAuthInfoCacheSave(
                                    Client.this, data.task,
                                    (AuthInfo) data.obj);
                        }
                    }
                    break;
                    case AUTH_INFO_CACHE_LOAD: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Loading auth info cache.");

                        // With no cache listener the result is false. The && on the next line
                        // short-circuits, so a null listener is never dereferenced.
                        data.retval = (onAuthInfoCacheListener != null);
                        data.retval = data.retval && onAuthInfoCacheListener
                                .onAuthInfoCacheLoad(Client.this, data.task,
                                        (AuthInfo) data.obj);

                        // Reached on every path through this case, including when no cache
                        // listener is set, so the thread waiting in loadAuthInfoCache always
                        // resumes. retval is assigned before this, so the woken thread reads the
                        // final answer.
                        data.cond.open();
                    }
                    break;
                    case AUTH_INFO_CACHE_CLEAR: {
                        Logger.debug(TAG, "Clearing auth info cache.");

                        if (onAuthInfoCacheListener != null) {
                            // The server address travels in obj; this message carries no task.
                            onAuthInfoCacheListener.onAuthInfoCacheClear(
                                    Client.this, (String) ((HandlerData) msg.obj).obj);
                        }
                    }
                    break;
                    case ERROR_PROMPT: {
                        HandlerData data = (HandlerData) msg.obj;

                        Logger.debug(TAG, "Reporting error.");

                        if (onErrorInfoListener != null) {
                            onErrorInfoListener.onErrorInfo(
                                    Client.this,
                                    data.task,
                                    (ErrorInfo) data.obj,
                                    (X509Certificate[]) data.secondaryObj);
                        }
                    }
                    break;
                    case GENERAL_ERROR_PROMPT: {
                        Logger.debug(TAG, "Report general error.");

                        if (onErrorInfoListener != null) {
                            // General errors carry neither a task nor a certificate chain.
                            onErrorInfoListener.onGeneralErrorInfo(
                                    Client.this, (ErrorInfo) ((HandlerData) msg.obj).obj);
                        }
                    }
                    break;
                    case GENERAL_WARNING_PROMPT: {
                        Logger.debug(TAG, "Report general warning.");

                        if (onWarningMessageListener != null) {
                            onWarningMessageListener.onGeneralWarning(
                                    Client.this, (String) ((HandlerData) msg.obj).obj);
                        }
                    }
                    break;
                    case LAUNCH_ITEM_ACTION_RESULT: {
                        // The message is consumed here with no callback.
                        break;
                    }
                    case LOGOUT_DONE: {
                        Logger.debug(TAG, "Logout done.");

                        if (onLogoutDoneListener != null) {
                            onLogoutDoneListener.onLogoutDone(Client.this);
                        }
                        // Reset after the listener runs, so onLogoutDone can still read the old
                        // version through getBrokerVersion(). The next prompt fetches it again.
                        brokerVersion = -1;
                    }
                    break;
                    case SC_CERTS_READY: {
                        Logger.debug(TAG, "Smartcard certs ready.");
                        HandlerData data = (HandlerData) msg.obj;

                        if (onScCertsReadyListener != null) {
                            onScCertsReadyListener.onScCertsReady(
                                    (X509Certificate[]) data.obj);
                        }
                    }
                    break;
                    case LAUNCH_ITEM_ICON_READY: {
                        Logger.debug(TAG, "Launch item icon is ready.");

                        if (onLaunchItemPromptListener != null) {
                            onLaunchItemPromptListener.onLaunchItemIconReady(Client.this,
                                    (IconInfo) ((HandlerData) msg.obj).obj);
                        }
                    }
                    break;
                    case TITAN_CREATE_SPEC_TASK_DONE: {
                        Logger.debug(TAG, "Titan create spec task done.");

                        HandlerData data = (HandlerData) msg.obj;
                        if (onLaunchItemPromptListener != null) {
                            onLaunchItemPromptListener.onTitanCreateSpecTaskDone(Client.this,
                                    (String) data.obj,
                                    (String) data.secondaryObj,
                                    (String) data.tertiaryObj,
                                    (String) data.fourthObj,
                                    (String) data.fifthObj);
                        }
                    }
                    break;
                    case TITAN_LOGOUT_TASK_DONE: {
                        Logger.debug(TAG, "Present titan logout url.");

                        HandlerData data = (HandlerData) msg.obj;
                        if (onLogoutDoneListener != null) {
                            onLogoutDoneListener.onTitanLogoutURL(Client.this, (String) data.obj);
                        }
                    }
                    break;
                }
            }
        };
    }

    /**
     * Constructs a titan service <code>Client</code>.
     *
     * @param serverAddress the server address the requests are sent to.
     */
    public void createTitanServiceClient(String serverAddress) {
        this.peer = createTitanServiceClient(DEFAULT_PROTOCOL_NAME,
                DEFAULT_PROTOCOL_VERSION, serverAddress);
        this.brokerVersion = -1;

        // On a titan service client only LAUNCH_ITEM and TITAN_ERROR_PROMPT reach a listener.
        // Every other code is dropped.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LAUNCH_ITEM: {
                        Logger.debug(TAG, "Requesting titan launch item.");

                        if (onTitanServiceLaunchItemListener != null) {
                            // In the titan handler, the message data is cast only when a listener
                            // exists.
                            HandlerData data = (HandlerData) msg.obj;
                            onTitanServiceLaunchItemListener.onTitanServiceLaunchItem(
                                    Client.this,
                                    data.task,
                                    (LaunchItemConnection) data.obj,
                                    (LaunchItemConnectionInfo) data.secondaryObj);
                        }
                    }
                    break;
                    case TITAN_ERROR_PROMPT: {
                        Logger.debug(TAG, "Reporting titan error.");

                        if (onTitanServiceErrorListener != null) {
                            HandlerData data = (HandlerData) msg.obj;
                            onTitanServiceErrorListener.onTitanServiceError(Client.this,
                                    data.task,
                                    (ErrorInfo) data.obj,
                                    (X509Certificate[]) data.secondaryObj);
                        }
                    }
                    break;
                }
            }
        };
    }

    protected void getAuthStatusTaskDone() {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(GET_AUTH_STATUS_TASK_DONE));
    }

    /**
     * Gets the native CDK connection peer.
     */
    public long getCdkConnectionPeer() {
        return getCdkConnectionPeer(peer);
    }

    /**
     * Gets the version of the broker to which clients are connecting.
     *
     * @return the version of the broker, or -1 if not yet known.
     */
    public long getBrokerVersion() {
        // Returns the cached value and never queries the native side itself. It stays -1 until a
        // listener has received an auth or launch item prompt, and again after logout, disconnect
        // or reset.
        return brokerVersion;
    }

    /**
     * Get this peer.
     */
    public long getClientPeer() {
        return peer;
    }

    /**
     * Releases the native peer.
     */
    public void freePeer() {
        // After free, peer is set to 0, so this object no longer holds the released native handle.
        // Later calls pass 0 to the native side.
        free(peer);
        peer = 0;
    }

    /**
     * Get the hint which show how long will the credentials cache continue before the request for credentials is made.
     */
    public String getCredentialCacheTimeout() {
        return getCredentialCacheTimeout(peer);
    }

    /**
     * Get the authenticated user status.
     */
    public int getAuthStatus() {
        return getAuthStatus(peer);
    }

    /**
     * Get user selected/saved favourite item
     */
    public String[] getFavoriteList() {
        return getFavoriteList(peer);
    }

    /**
     * Get the default protocol for this tenant
     */
    public String getGlobalPreferredProtocol() {
        return getGlobalPreferredProtocol(peer);
    }

    /**
     * Gets the icon identified by the specified id.
     *
     * <p>The user of this method should implement
     * {@link OnLaunchItemPromptListener#onLaunchItemIconReady(Client, IconInfo)}
     * to retrieve the icon data.
     *
     * @param iconId the id of the icon to get.
     */
    public void getIcon(String iconId) {
        getIcon(peer, iconId);
    }

    /**
     * Get the License data that has been set for this tenant
     *
     * @return license data
     */
    public String getLicenseData() {
        return getLicenseData(peer);
    }

    public String getRefreshToken() {
        return getRefreshToken(peer);
    }

    public String getSHA256Fingerprint() {
        return getSHA256Fingerprint(peer);
    }

    public int getServerIpProtocolUsage() {
        return getServerIpProtocolUsage(peer);
    }

    public String getSignedInUser() {
        return getSignedInUser(peer);
    }

    public String getSignedInUserName() {
        return getSignedInUserName(peer);
    }

    /**
     * Determines whether the client may require reauthentication.
     *
     * @return whether the client may require reauthentication.
     */
    public boolean isReauthAvailable() {
        return isReauthAvailable(peer);
    }

    /**
     * Gets the list of available application or desktops from the broker.
     *
     * @param info the list of launch item types to retrieve from the broker.
     * @return the id of the resulting task.
     */
    public Task getLaunchItems(LaunchItemInfo info) {
        return new Task(getLaunchItems(peer, info));
    }

    protected int getRSAKeyLength() {
        // With no RSA sign listener, the key length is reported as 0.
        if (onRSASignListener != null) {
            return onRSASignListener.getRSAKeyLength();
        }

        return 0;
    }

    protected byte[] rsaSign(int hashAlgorithm, byte[] hashData) {
        // With no RSA sign listener, no signature is produced and null is returned.
        if (onRSASignListener != null) {
            return onRSASignListener.onRSASign(hashAlgorithm, hashData);
        }

        return null;
    }

    /**
     * Gets the list of a user's recently used application or desktops from the broker.
     *
     * @return the id of the resulting task.
     */
    public Task getRecentLaunchItems() {
        return new Task(getRecentLaunchItems(peer));
    }

    /**
     * Gets recent launch items listener.
     *
     * @return An instance of <code>RecentLaunchItemsListener</code>.
     */
    public RecentLaunchItemsListener getRecentLaunchItemsListener() {
        return new RecentLaunchItemsListener(getRecentLaunchItemsListener(peer));
    }

    /**
     * Gets user idle timeout from the cdkServer.
     *
     * @return idle time out in seconds.
     */
    public int getUserIdleTimeOutInSeconds() {
        return getUserIdleTimeOutInSeconds(peer);
    }

    public boolean isHideDomainListEnabled() {
        return isHideDomainListEnabled(peer);
    }

    /**
     * Get hide server info mode flag that has been set for this tenant
     *
     * @return hide server info mode
     */
    public boolean isHideServerInformationEnabled() {
        return isHideServerInformationEnabled(peer);
    }

    public boolean isSmartcardUsernameHintEnabled() {
        return isSmartcardUsernameHintEnabled(peer);
    }

    /**
     * Get the hint which show how long will the user biometrics data has been stored for the credentials cache.
     */
    public String getBiometricsTimeout() {
        return getBiometricsTimeout(peer);
    }

    /**
     * Requests the smart card certificates. The result is reported through
     * {@link OnScCertsReadyListener}.
     */
    public void getScCerts(AuthInfo authInfo) {
        getScCerts(peer, authInfo);
    }

    /**
     * Get the authenticated user async get auth status request.
     */
    public Task requestGetAuthStatus() {
        long taskID = requestGetAuthStatus(peer);

        // The native call returns 0 when no request was started. That becomes null rather than a
        // Task, so callers must check for null. Most other Task-returning methods wrap whatever id
        // they get, including 0.
        return (taskID == 0) ? null : new Task(taskID);
    }

    /**
     * Generate the TITAN reverse connection service auth token from the TITAN broker.
     */
    public Task getTitanReverseConnectionToken(final String brokerUsername,
                                               final String brokerDomain,
                                               final String brokerToken,
                                               final String tenantCode) {
        return new Task(getTitanReverseConnectionToken(peer,
                brokerUsername, brokerDomain, brokerToken, tenantCode));
    }

    public boolean isTitanMode() {
        return isTitanMode(peer);
    }

    /**
     * Acknowledges that the user is present during an idle session and prevents
     * the session from locking.
     */
    public void keepSessionAlive() {
        keepSessionAlive(peer);
    }

    /**
     * Locks the shared single sign-on (SSO) credentials for a user in an idle
     * session.
     */
    public void lockSSO() {
        lockSSO(peer);
    }

    public Task loginServer(String serverAddress) {
        return new Task(loginServer(peer, serverAddress));
    }

    /**
     * Logs off the current desktop or application.
     *
     * @return the id of the resulting task.
     */
    public Task logOffLaunchItem(LaunchItemConnection connectionInfo) {
        return new Task(logOffLaunchItem(peer, connectionInfo));
    }

    /**
     * Logs the user off.
     *
     * @param shouldRetainSession whether to keep the session; its negation is passed to the native logout.
     * @return the id of the resulting task, or null if no task was started.
     */
    public Task logout(boolean shouldRetainSession) {
        long taskId = logout(peer, !shouldRetainSession);

        // A task id of 0 from the native logout becomes null, so callers must be ready for no
        // Task.
        return (taskId == 0) ? null : new Task(taskId);
    }

    /**
     * Resets an application or desktop.
     *
     * @param appInfo the application or desktop to reset.
     * @return the task id of the resulting task.
     */
    public Task resetDesktop(LaunchItemConnection appInfo) {
        return new Task(resetDesktop(peer, appInfo));
    }

    /**
     * rollback an application or desktop.
     *
     * @param appInfo the application or desktop to rollback.
     * @return the task id of the resulting task.
     */
    public Task rollBackDesktop(LaunchItemConnection appInfo) {
        return new Task(rollBackDesktop(peer, appInfo));
    }

    /**
     * Restarts an application or desktop.
     *
     * @param appInfo the application or desktop to restart.
     * @return the task id of the resulting task.
     */
    public Task restartDesktop(LaunchItemConnection appInfo) {
        return new Task(restartDesktop(peer, appInfo));
    }

    /**
     * Redirect to backend server to connect to launch item.
     *
     * @return the id of the resulting task.
     */
    public Task redirectToBackendLaunchItem(LaunchItemConnection connectionInfo,
                                            LaunchItemConnectionInfo launchItemInfo) {
        return new Task(redirectToBackendLaunchItem(peer,
                connectionInfo, launchItemInfo));
    }

    /**
     * Removes all locally cached data related to a launch item connection.
     *
     * @param connectionInfo the launch item connection data.
     */
    public void removeLaunchItemConnection(LaunchItemConnection connectionInfo) {
        removeLaunchItemConnection(peer, connectionInfo);
    }

    /**
     * Delete the timer for backend client.
     */
    public void removeEmptyBackendSessionTimer() {
        if (emptyBackendSessionAlarm != null) {
            // The pending alarm is cancelled and the reference is cleared. Afterwards,
            // startEmptyBackendSessionTimer and cancelEmptyBackendClientSessionTimer do nothing
            // for this client.
            emptyBackendSessionAlarm.cancel();
            emptyBackendSessionAlarm = null;
        }
    }

    // IPv4 and IPv6 compatibility
    public boolean resolveIPv4IPv6CompatibilityIssue() {
        return resolveIPv4IPv6CompatibilityIssue(peer);
    }

    /**
     * Disconnects the client from an launch item.
     */
    public void disconnect() {
        disconnect(peer);
        // Reset so that the next prompt re-fetches the broker version instead of reporting the old
        // one.
        this.brokerVersion = -1;
    }

    public Task disconnectLaunchItem(LaunchItemConnection appInfo) {
        // Applications are not disconnected here. The native call is skipped and null is returned,
        // so callers must handle null. A null appInfo throws NullPointerException at this check.
        if (appInfo.isApp()) {
            return null;
        }
        return new Task(disconnectLaunchItem(peer, appInfo));
    }

    public boolean isLoggedIn() {
        return isLoggedIn(peer);
    }

    public String getWS1ServerHostname() {
        return getWS1ServerHostname(peer);
    }

    public void setHaveAuthTypes(int haveAuthTypes) {
        setHaveAuthTypes(peer, haveAuthTypes);
    }

    public void setPreferredServerIP(String ip) {
        setPreferredServerIP(peer, ip);
    }

    /**
     * Sends authentication info to the client. This should be invoked as a
     * response to an onAuthInfoPrompt request.
     *
     * <p>Before continuing with a connection request for an application or
     * desktop, the user of this method should call
     * {@link Client#getAuthStatus()}
     * to determine whether the authentication was successful and whether the
     * authentication credentials have been updated by the client.</p>
     *
     * @param authInfo      the authentication info to be passed to the client.
     */
    public void submitAuthInfo(AuthInfo authInfo) {
        submitAuthInfo(peer, authInfo);
    }

    /**
     * Start the empty backend client session timer.
     */
    public void startEmptyBackendSessionTimer() {
        // Only backend clients have an alarm, so on main and titan clients this does nothing. The
        // timeout constant is in seconds and is scaled by 1000 here: 600 * 1000 = 600000.
        if (emptyBackendSessionAlarm != null) {
            Logger.debug(TAG, "Start timer to clean backend client: " + peer);
            // If no session exists now, delete this backend client in 10 minutes.
            emptyBackendSessionAlarm.setAlarm(
                    EMPTY_BACKEND_SESSION_TIMEOUT * 1000);
        }
    }

    public Task titanConnectToLaunchItem(LaunchItemConnection connectionInfo, String spec,
                                         String sessionID, String version) {
        return new Task(titanConnectToLaunchItem(peer, connectionInfo, spec, sessionID, version));
    }

    /**
     * Unlocks the shared single sign-on (SSO) credentials for a user in an idle
     * session.
     */
    public void unLockSSO() {
        unLockSSO(peer);
    }

    protected void unLockSSOTaskDone() {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(UNLOCK_SSO_TASK_DONE));
    }

    protected void lockSSOTaskUnAuth() {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(LOCK_SSO_TASK_UNAUTH));
    }

    protected void idleSessionDidlocked() {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(IDLE_SESSION_DID_LOCKED));
    }

    protected void launchItemIconReady(IconInfo iconInfo) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(LAUNCH_ITEM_ICON_READY,
                new HandlerData(0, iconInfo, null)));
    }

    protected void loginTaskDone() {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(LOGIN_TASK_DONE));
    }

    protected void logoutDone() {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(LOGOUT_DONE));
    }

    /**
     * Presents warning of client/agent version mismatch.
     *
     * @param message the launch item connection error data.
     */
    protected void onClientVersionWarningMessage(String message) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(GENERAL_WARNING_PROMPT,
                new HandlerData(0, message, null)));
    }

    /**
     * Presents authentication details to a user.
     *
     * @param authInfos    the authentication data.
     */
    protected void presentAuthInfoPrompt(long task,
                                         AuthInfo authInfos) {
        Handler h = handler;

        // The listener is expected to reply later through submitAuthInfo. This method returns
        // before the prompt has been handled.
        h.sendMessage(h.obtainMessage(AUTH_INFO_PROMPT,
                new HandlerData(task, authInfos, null)));
    }

    /**
     * Presents launch/logoff desktop and application request details to the
     * user.
     *
     * @param availableDesktops   the available desktops.
     * @param availableAppNames   the names of available applications.
     * @param availableAppDetails the details of the available applications.
     */
    protected void presentLaunchItemPrompt(long task,
                                           LaunchItemConnection[] availableDesktops,
                                           LaunchItemConnection[] availableAppNames,
                                           LaunchItemConnection[] availableAppDetails) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(
                LAUNCH_ITEM_PROMPT, new HandlerData(task,
                        availableDesktops, availableAppNames,
                        availableAppDetails)));
    }

    /**
     * Presents recent launch/logoff desktop and application request details to
     * the user.
     *
     * @param availableLaunchItems the available launch items.
     */
    protected void presentRecentLaunchItemPrompt(long task,
                                                 LaunchItemConnection[] availableLaunchItems) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(
                RECENT_LAUNCH_ITEM_PROMPT,
                new HandlerData(task, availableLaunchItems, null)));
    }

    /**
     * Presents launch/logoff desktop request details to the user.
     *
     * @param availableDesktops the details of the available desktops.
     */
    protected void presentLaunchItem(long task,
                                     LaunchItemConnection availableDesktops,
                                     LaunchItemConnectionInfo launchItemInfo) {
        Handler h = handler;

        // Depending on the client type, this reaches onLaunchItemListener,
        // onBackendLaunchItemListener or onTitanServiceLaunchItemListener.
        h.sendMessage(h.obtainMessage(LAUNCH_ITEM,
                new HandlerData(task, availableDesktops, launchItemInfo)));
    }

    protected void presentLaunchItemActionResult(long task) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(LAUNCH_ITEM_ACTION_RESULT,
                new HandlerData(task, null, null)));
    }

    /**
     * Presents an error message to the user.
     *
     * @param errorInfo the error data.
     */
    protected void presentErrorInfo(long task,
                                    ErrorInfo errorInfo,
                                    X509Certificate[] chain) {
        Handler h = handler;

        // ERROR_PROMPT is handled only by the main client's handler. Backend and titan errors are
        // posted through presentBackendError and presentTitanServiceError.
        h.sendMessage(h.obtainMessage(ERROR_PROMPT,
                new HandlerData(task, errorInfo, chain)));
    }

    /**
     * Presents an general error message to the user
     * This API will be triggered for when an error occurs but client does not have the
     * context.
     * example taskID is not of valid type.
     *
     * @param errorInfo the error data.
     */
    protected void presentGeneralErrorInfo(ErrorInfo errorInfo) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(GENERAL_ERROR_PROMPT,
                new HandlerData(0, errorInfo, null)));
    }

    protected void presentTitanServiceError(long task,
                                            ErrorInfo errorInfo,
                                            X509Certificate[] chain) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(TITAN_ERROR_PROMPT,
                new HandlerData(task, errorInfo, chain)));
    }

    protected void presentTitanDspecToken(String spec, String sessionID, String version,
                                          String gatewayURL, String uiMode) {
        Handler h = handler;

        // The five strings are cast back in the main handler in this order: spec, session ID,
        // version, gateway URL, UI mode.
        h.sendMessage(h.obtainMessage(TITAN_CREATE_SPEC_TASK_DONE,
                new HandlerData(0, spec, sessionID, version, gatewayURL, uiMode)));
    }

    protected void presentTitanLogoutURL(String url) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(TITAN_LOGOUT_TASK_DONE,
                new HandlerData(0, url, null)));
    }

    protected void presentTitanReverseConnToken(String connUrlHost, String connUrlPort,
                                                String dsFqdn, String sessionID) {
        Handler h = handler;

        // The four strings are cast back in the backend handler's TITAN_REVERSE_CONN_SERVICE_TOKEN
        // case in this order: host, port, FQDN, session ID.
        h.sendMessage(h.obtainMessage(TITAN_REVERSE_CONN_SERVICE_TOKEN,
                new HandlerData(0, connUrlHost, connUrlPort, dsFqdn, sessionID)));
    }

    /**
     * Reports an error from the backend server.
     *
     * @param errorInfo the error data.
     */
    protected void presentBackendError(long task,
                                       ErrorInfo errorInfo,
                                       X509Certificate[] chain) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(BACKEND_ERROR_PROMPT,
                new HandlerData(task, errorInfo, chain)));
    }

    /**
     * Presents an error message to the user.
     *
     * @param errorInfo the error data.
     */
    protected void presentTitanReverseConnServiceError(long task,
                                                       ErrorInfo errorInfo,
                                                       X509Certificate[] chain) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(TITAN_REVERSE_CONN_SERVICE_ERROR_PROMPT,
                new HandlerData(task, errorInfo, chain)));
    }

    /**
     * Saves the authentication info for a user.
     *
     * @param authInfo the authentication info desired to be saved.
     */
    protected void saveAuthInfoCache(long task, AuthInfo authInfo) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(AUTH_INFO_CACHE_SAVE,
                new HandlerData(task, authInfo, null)));
    }

    protected void scCertsReady(X509Certificate[] certs) {
        Handler h = handler;

        h.sendMessage(h.obtainMessage(SC_CERTS_READY,
                new HandlerData(0, certs, null)));
    }

    /**
     * Sets the list of favorite application and desktop.
     */
    public void setFavoriteList(int size, String document[]) {
        setFavoriteList(peer, size, document);
    }

    /**
     * Sets the global preferred protocol.
     *
     * @param protocol the protocol to be set as the preferred.
     */
    public void setGlobalPreferredProtocol(String protocol) {
        setGlobalPreferredProtocol(peer, protocol);
    }

    /**
     * Sets whether we want to use name instead of IP address.
     */
    public void setNameResolution(boolean nameResolution) {
        setNameResolution(peer, nameResolution);
    }

    /**
     * Set the tenant's license information.
     *
     * @param licenseData Server's license information.
     */
    public void setLicenseData(String licenseData) {
        setLicenseData(peer, licenseData);
    }

    public void reset() {
        reset(peer);
        // As with disconnect, the cached broker version is cleared so that it is fetched again.
        this.brokerVersion = -1;
    }

    /**
     * Destroys the backend client when its timer fires and it has no session left.
     */
    private class OnEmptyBackendSessionListener implements DelayedAlarm.AlarmListener {
        @Override
        public void onAlarm(DelayedAlarm alarm) {
            ClientRegistry registry = ClientRegistry.getInstance();
            // The backend client is destroyed only when the registry still holds it and it has no
            // launch item session left. If either condition fails, the alarm is cancelled and the
            // client stays alive.
            if (registry.hasBackendClient(backendClient)
                    && !registry.hasSessionClient(backendClient)) {
                // peer is this backend client's own handle, because the constructor set
                // backendClient to this.
                Logger.debug(TAG, "Destroy the backend client: " + peer + " for empty session in timer.");
                registry.removeBackendClient(backendClient);
                // Returns straight after destruction; the cancel below is only for the branch that
                // keeps the client.
                return;
            }
            if (emptyBackendSessionAlarm != null) {
                cancelEmptyBackendClientSessionTimer();
            }
        }
    }

    /**
     * Data passed from the native callbacks to the handler.
     */
    protected static class HandlerData {
        /**
         * The handler casts obj through fifthObj back to the types the sender stored. Sender and
         * handler case must agree on both position and type, or the cast throws ClassCastException
         * on the handler thread. retval and cond are used only by the blocking cache load.
         */
        boolean retval;
        Task task;
        Object obj;
        Object secondaryObj;
        Object tertiaryObj;
        Object fourthObj;
        Object fifthObj;
        ConditionVariable cond;

        /**
         * The full constructor. Every other constructor delegates here and passes null for the
         * slots it does not use.
         */
        HandlerData(long taskId, Object obj, Object secondaryObj, Object tertiaryObj,
                    Object fourthObj, Object fifthObj, ConditionVariable cond) {
            // A task id of 0 means the message carries no task, and the listener receives a null
            // Task. Senders pass 0 for messages that have no task, such as general errors,
            // warnings, icons, certificates and the titan spec, logout and token results.
            this.task = (taskId != 0) ? new Task(taskId) : null;
            this.obj = obj;
            this.secondaryObj = secondaryObj;
            this.tertiaryObj = tertiaryObj;
            this.fourthObj = fourthObj;
            this.fifthObj = fifthObj;
            this.cond = cond;
        }

        /**
         * Used only by the blocking cache load; it is the one path that supplies a
         * ConditionVariable.
         */
        HandlerData(long taskId, Object obj, Object secondaryObj, ConditionVariable cond) {
            this(taskId, obj, secondaryObj, null, null, null, cond);
        }

        HandlerData(long taskId, Object obj, Object secondaryObj) {
            this(taskId, obj, secondaryObj, null, null, null, null);
        }

        HandlerData(long taskId, Object obj, Object secondaryObj, Object tertiaryObj) {
            this(taskId, obj, secondaryObj, tertiaryObj, null, null, null);
        }

        HandlerData(long taskId, Object obj, Object secondaryObj, Object tertiaryObj,
                    Object fourthObj) {
            this(taskId, obj, secondaryObj, tertiaryObj, fourthObj, null, null);
        }

        HandlerData(long taskId, Object obj, Object secondaryObj, Object tertiaryObj,
                    Object fourthObj, Object fifthObj) {
            this(taskId, obj, secondaryObj, tertiaryObj, fourthObj, fifthObj, null);
        }
    }

}
