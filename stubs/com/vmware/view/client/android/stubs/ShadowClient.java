package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.ErrorInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.LaunchItemConnectionInfo;
import com.vmware.view.client.android.cdk.LaunchItemInfo;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.cdk.UrlLabel;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Stand-in for the native client library behind the native methods of cdk/Client, and for the
 * server that library speaks to (a Robolectric shadow; registered in robolectric.properties).
 * The server lives on this machine: it answers addresses whose host is localhost or a loopback
 * address, asks each user of stubs/server-users.txt what the file lists for the user (a password
 * when it lists nothing), checks each answer, hands out the desktops and apps listed there for the
 * signed-in user, for a launched item a connection to an agent on this machine (localhost, the
 * item's port, a fresh token, its protocol; an app's origin is that agent, whose remote session
 * its apps share; for a desktop marked usb also the agent's framework channel, which carries USB,
 * with a fresh channel ticket), and logs off, resets and restarts a desktop (kept in
 * {@link #actions}). A password the server lets be cached is asked of the app's cache first (used
 * while no older than the server's cache time), and saved there once accepted; the browser
 * sign-in's endpoint is {@link #signInAtEndpoint}, and its refresh token signs the same account
 * in again without a code. Like the native library it answers by calling Client's present*
 * methods, which post to the Client's Handler; the listeners run when the Looper runs.
 */
@Implements(Client.class)
public class ShadowClient {

    static final File USERS_FILE = new File("stubs/server-users.txt");

    static final int SSO_NOT_AUTHENTICATED = 0;
    static final int SSO_LOCKED = 1;
    static final int SSO_UNLOCKED = 2;

    private static final Pattern IPV4 = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");

    /** The desktop actions the server ran, oldest first ("logoff dt-office", ...). */
    public static final List<String> actions = new ArrayList<>();

    private static final Map<Long, ShadowClient> clients = new HashMap<>();
    /** The browser sign-in's codes not yet redeemed: the user's name and the code challenge of each. */
    private static final Map<String, String[]> oauthCodes = new HashMap<>();
    /** The refresh tokens the browser sign-in issued: the user's name of each. */
    private static final Map<String, String> refreshTokens = new HashMap<>();
    private static long lastId = 0;
    private static final SecureRandom random = new SecureRandom();

    @RealObject
    private Client client;

    private String brokerUrl;
    private long loginTask;
    private Account account;
    /** The refresh token of the last browser sign-in, which the library holds. */
    private String refreshToken;

    // the sign-in under way: the server's users, the user its answers name so far, the step asked
    private List<Account> users;
    private Account user;
    private int step;
    private String[] asked;
    private String codeVerifier;

    /** A user of the server, what the user may launch, and what the server asks the user. */
    static class Account {
        String name;
        String password;
        String domain;
        String server;
        List<String[]> items = new ArrayList<>();
        List<String[]> asks = new ArrayList<>();
    }

    @Resetter
    public static void resetServer() {
        clients.clear();
        oauthCodes.clear();
        refreshTokens.clear();
        actions.clear();
    }

    private static synchronized long nextId() {
        return ++lastId;
    }

    // values the library reports when Client loads

    @Implementation
    protected static void initFields() {
    }

    @Implementation
    protected static String getDefaultProtocolName() {
        return "broker";
    }

    @Implementation
    protected static String getDefaultProtocolVersion() {
        return "1.0";
    }

    @Implementation
    protected static int cdkSsoNotAuthenticated() {
        return SSO_NOT_AUTHENTICATED;
    }

    @Implementation
    protected static int cdkSsoLocked() {
        return SSO_LOCKED;
    }

    @Implementation
    protected static int cdkSsoUnlocked() {
        return SSO_UNLOCKED;
    }

    // the client's native peer

    @Implementation
    protected long createClient(String protocolName, String protocolVersion) {
        long peer = nextId();
        clients.put(peer, this);
        return peer;
    }

    @Implementation
    protected long createBackendClient(String protocolName, String protocolVersion) {
        return createClient(protocolName, protocolVersion);
    }

    @Implementation
    protected void free(long peer) {
        clients.remove(peer);
    }

    // requests to the server

    @Implementation
    protected long loginServer(long peer, String serverAddress) {
        long task = nextId();
        UrlLabel label = new UrlLabel(serverAddress);
        if (label.getBrokerUrl() == null || !isThisMachine(label.getHostname())) {
            present("presentErrorInfo", task, new ErrorInfo(ErrorInfo.BROKER_ERROR,
                    ErrorInfo.BROKER_ERROR_UNKNOWN_ERROR,
                    "Couldn't connect to the server " + serverAddress + "."));
            return task;
        }
        brokerUrl = label.getBrokerUrl();
        loginTask = task;
        account = null;
        users = usersAt(label.getLabel());
        user = null;
        step = 0;
        call("loginTaskDone");
        ask(null, null);
        return task;
    }

    @Implementation
    protected void submitAuthInfo(long peer, AuthInfo authInfo) {
        answer(authInfo, true);
    }

    @Implementation
    protected long getLaunchItems(long peer, LaunchItemInfo info) {
        long task = nextId();
        if (account == null) {
            present("presentErrorInfo", task, new ErrorInfo(ErrorInfo.GENERAL_ERROR,
                    ErrorInfo.GENERAL_ERROR_BROKER_SESSION_TIMEOUT, "You are not signed in."));
        } else {
            presentLaunchItems(task);
        }
        return task;
    }

    @Implementation
    protected long connectToLaunchItem(long peer, LaunchItemConnection item) {
        long task = nextId();
        String[] entitlement = findEntitlement(item);
        if (entitlement == null) {
            present("presentErrorInfo", task, new ErrorInfo(ErrorInfo.BROKER_ERROR,
                    item.isApp() ? ErrorInfo.BROKER_ERROR_APPLICATION_LAUNCH_ERROR
                            : ErrorInfo.BROKER_ERROR_DESKTOP_LAUNCH_ERROR,
                    "You are not entitled to " + item.name + "."));
            return task;
        }
        LaunchItemConnection connection = toConnection(entitlement);
        connection.newConnNeeded = true;
        connection.address = "localhost";
        connection.port = Integer.parseInt(entitlement[4]);
        connection.token = new BigInteger(128, random).toString(16);
        if (connection.isApp()) {
            // the remote session an app runs in: the apps of one agent share it
            connection.originID = connection.address + ":" + connection.port;
        }
        if (entitlement.length > 5 && "usb".equals(entitlement[5])) {
            connection.usbEnabled = true;
            connection.usbVirtualChannelEnabled = true;
            connection.frameworkChannel = connection.address + ":" + connection.port;
            connection.channelTicket = new BigInteger(128, random).toString(16);
        }
        ReflectionHelpers.callInstanceMethod(client, "presentLaunchItem",
                ClassParameter.from(long.class, task),
                ClassParameter.from(LaunchItemConnection.class, connection),
                ClassParameter.from(LaunchItemConnectionInfo.class, new LaunchItemConnectionInfo()));
        return task;
    }

    @Implementation
    protected long logOffLaunchItem(long peer, LaunchItemConnection item) {
        return runAction("logoff", item);
    }

    @Implementation
    protected long resetDesktop(long peer, LaunchItemConnection item) {
        return runAction("reset", item);
    }

    @Implementation
    protected long restartDesktop(long peer, LaunchItemConnection item) {
        return runAction("restart", item);
    }

    @Implementation
    protected long logout(long peer, boolean invalidateSession) {
        account = null;
        call("logoutDone");
        return nextId();
    }

    private String[] findEntitlement(LaunchItemConnection item) {
        String[] entitlement = null;
        if (account != null) {
            for (String[] i : account.items) {
                if (i[1].equals(item.id)) {
                    entitlement = i;
                }
            }
        }
        return entitlement;
    }

    // what the server says about the session

    @Implementation
    protected int getAuthStatus(long peer) {
        return (account != null) ? SSO_UNLOCKED : SSO_NOT_AUTHENTICATED;
    }

    @Implementation
    protected static boolean isLoggedIn(long peer) {
        ShadowClient c = clients.get(peer);
        return c != null && c.account != null;
    }

    @Implementation
    protected static String getSignedInUser(long peer) {
        ShadowClient c = clients.get(peer);
        return (c == null || c.account == null) ? null : c.account.domain + "\\" + c.account.name;
    }

    @Implementation
    protected static String getSignedInUserName(long peer) {
        ShadowClient c = clients.get(peer);
        return (c == null || c.account == null) ? null : c.account.name;
    }

    @Implementation
    protected static String getRefreshToken(long peer) {
        ShadowClient c = clients.get(peer);
        return (c == null) ? null : c.refreshToken;
    }

    // the server's side

    /**
     * The server runs on this machine only, so only local names reach it; no name is looked up.
     */
    private static boolean isThisMachine(String host) {
        if ("localhost".equalsIgnoreCase(host)) {
            return true;
        }
        if (!IPV4.matcher(host).matches() && !host.contains(":")) {
            return false;
        }
        try {
            return java.net.InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** The users of the server at the given address: those the file puts there, else the others. */
    private static List<Account> usersAt(String address) {
        List<Account> here = new ArrayList<>();
        List<Account> elsewhere = new ArrayList<>();
        for (Account a : readAccounts()) {
            if (a.server == null) {
                elsewhere.add(a);
            } else if (a.server.equalsIgnoreCase(address)) {
                here.add(a);
            }
        }
        return here.isEmpty() ? elsewhere : here;
    }

    /**
     * Asks the next step of the user (before the user is known, of the server's first user: its
     * users share the steps asked before that); once all are answered the user is signed in.
     */
    private void ask(String username, String error) {
        List<String[]> steps = (user != null ? user : users.get(0)).asks;
        if (step == steps.size()) {
            account = user;
            presentLaunchItems(loginTask);
            return;
        }
        asked = steps.get(step);
        AuthInfo prompt = new AuthInfo();
        prompt.authInfoType = typeOf(asked[1]);
        prompt.brokerUrl = brokerUrl;
        prompt.error = error;
        prompt.username = (user != null) ? user.name : username;
        prompt.readOnly = user != null;
        switch (asked[1]) {
            case "certificate":
                prompt.peerCertificatesErrorCode = Ssl.ERROR_CONFIRM;
                break;
            case "disclaimer":
                prompt.label = asked[2];
                break;
            case "anonymous":
                List<String> accounts = new ArrayList<>();
                for (Account a : users) {
                    accounts.add(a.name);
                }
                prompt.anonymousAccounts = accounts.toArray(new String[0]);
                prompt.anonymousDefaultAccount = prompt.anonymousAccounts[0];
                break;
            case "securid":
                prompt.passcodeAuthType = AuthInfo.PASSCODE_AUTH_TYPE_RSA_SECURID;
                prompt.label = "Enter your RSA SecurID user name and passcode.";
                break;
            case "nextcode":
                prompt.passcodeAuthType = AuthInfo.PASSCODE_AUTH_TYPE_RSA_SECURID;
                prompt.label = "Wait for the token code to change, then enter the new token code.";
                break;
            case "newpin":
                prompt.label = "Enter a new PIN of 4 to 8 digits.";
                break;
            case "password":
            case "expired":
                Set<String> domains = new LinkedHashSet<>();
                for (Account a : users) {
                    domains.add(a.domain);
                }
                prompt.domains = domains.toArray(new String[0]);
                prompt.domain = (user != null) ? user.domain : prompt.domains[0];
                if (asked.length > 2) {
                    prompt.clientCredentialCacheTimeout = Integer.parseInt(asked[2]);
                }
                break;
            case "oauth":
                codeVerifier = new BigInteger(256, random).toString(16);
                prompt.codeChallenge = challenge(codeVerifier);
                prompt.codeChallengeMethod = "S256";
                break;
            default:
                throw new IllegalStateException("No such step in " + USERS_FILE + ": " + asked[1]);
        }
        if (error == null && (prompt.clientCredentialCacheTimeout > 0 || asked[1].equals("oauth"))) {
            askCacheFirst(prompt);
        } else {
            present(prompt);
        }
    }

    private static int typeOf(String step) {
        switch (step) {
            case "certificate":
                return AuthInfo.TYPE_PEER_CERTIFICATE;
            case "disclaimer":
                return AuthInfo.TYPE_DISCLAIMER;
            case "anonymous":
                return AuthInfo.TYPE_ANONYMOUS;
            case "securid":
                return AuthInfo.TYPE_SECURID_PASSCODE;
            case "nextcode":
                return AuthInfo.TYPE_SECURID_NEXT_TOKENCODE;
            case "newpin":
                return AuthInfo.TYPE_SECURID_PIN_CHANGE;
            case "expired":
                return AuthInfo.TYPE_WINDOWS_PASSWORD_EXPIRED;
            case "oauth":
                return AuthInfo.TYPE_SAML;
            default:
                return AuthInfo.TYPE_WINDOWS_PASSWORD;
        }
    }

    /** Checks the answer to the step asked; null when it is right, else the server's error. */
    private String check(AuthInfo answer, String secret) {
        if (answer.authInfoType != typeOf(asked[1])) {
            return "The server did not ask for this.";
        }
        switch (asked[1]) {
            case "certificate":
                return (answer.peerCertificatesErrorCode == Ssl.ERROR_USER_CONFIRMED) ? null
                        : "The server's certificate is not trusted.";
            case "anonymous":
                return identify(a -> a.name.equals(answer.anonymousAccount)) ? null
                        : "Unknown account.";
            case "securid":
                return identify(a -> a.name.equalsIgnoreCase(answer.username)
                        && asked[2].equals(secret)) ? null : "Access denied.";
            case "nextcode":
                return asked[2].equals(secret) ? null : "Access denied.";
            case "newpin":
                return (secret != null && secret.matches("\\d{4,8}")) ? null
                        : "The PIN must be 4 to 8 digits.";
            case "password":
                return identify(a -> a.name.equalsIgnoreCase(answer.username)
                        && a.domain.equalsIgnoreCase(String.valueOf(answer.domain))
                        && a.password.equals(secret)) ? null
                        : "Unknown user name or bad password.";
            case "expired":
                return (secret != null && !secret.isEmpty() && !secret.equals(user.password)) ? null
                        : "The new password must differ from the old one.";
            case "oauth":
                if (secret == null) {
                    // a public client without a code: the account of the refresh token held
                    String remembered = answer.publicClient ? refreshTokens.get(refreshToken)
                            : null;
                    return (remembered != null && identify(a -> a.name.equals(remembered))) ? null
                            : "The sign-in was not accepted.";
                }
                String[] code = oauthCodes.remove(secret);
                return (code != null && code[1].equals(challenge(codeVerifier))
                        && identify(a -> a.name.equals(code[0]))) ? null : "The sign-in was not accepted.";
            default:
                return null;
        }
    }

    /**
     * A right answer moves on to the next step (a password the server lets be cached, and the
     * user of a browser sign-in, saved in the app's cache when the user gave them; a browser
     * sign-in leaves the library a refresh token); a wrong one gets the step again with the
     * server's error.
     */
    private void answer(AuthInfo authInfo, boolean fromUser) {
        if (asked == null) {
            // no sign-in under way: nothing was asked
            return;
        }
        String secret = (authInfo.secret == null) ? null
                : new String(authInfo.secret, StandardCharsets.UTF_8);
        String error = check(authInfo, secret);
        if (error != null) {
            ask(authInfo.username, error);
            return;
        }
        if (asked[1].equals("oauth")) {
            refreshToken = new BigInteger(128, random).toString(16);
            refreshTokens.put(refreshToken, user.name);
        }
        if (fromUser && (asked[1].equals("password") && asked.length > 2 || asked[1].equals("oauth"))) {
            saveCache(authInfo);
        }
        step++;
        ask(null, null);
    }

    /** Whether the answer fits the user known so far, or, before that, names one of the users. */
    private boolean identify(Predicate<Account> fits) {
        if (user != null) {
            return fits.test(user);
        }
        for (Account a : users) {
            if (fits.test(a)) {
                user = a;
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the app for what it saved for the server (the library's blocking cache load, which
     * waits on its own thread for the app's Looper); a saved secret no older than the server's
     * cache time is answered with, else the prompt is presented as the cache filled it.
     */
    private void askCacheFirst(AuthInfo prompt) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean saved = (Boolean) ReflectionHelpers.callInstanceMethod(client,
                    "loadAuthInfoCache", ClassParameter.from(long.class, loginTask),
                    ClassParameter.from(AuthInfo.class, prompt));
            main.post(() -> {
                if (saved && prompt.secret != null && System.currentTimeMillis() / 1000
                        - prompt.clientCredentialTimestamp <= prompt.clientCredentialCacheTimeout) {
                    answer(prompt, false);
                } else {
                    prompt.secret = null;
                    present(prompt);
                }
            });
        }).start();
    }

    /** Saves the accepted answer in the app's cache: the password (with the time) or the user. */
    private void saveCache(AuthInfo answer) {
        AuthInfo cache = new AuthInfo(answer);
        if (answer.secret != null) {
            cache.secret = answer.secret.clone();
        }
        if (answer.authInfoType == AuthInfo.TYPE_SAML) {
            cache.secret = null;
            cache.username = user.name + "@" + user.domain;
        }
        cache.clientCredentialTimestamp = System.currentTimeMillis() / 1000;
        ReflectionHelpers.callInstanceMethod(client, "saveAuthInfoCache",
                ClassParameter.from(long.class, loginTask),
                ClassParameter.from(AuthInfo.class, cache));
    }

    private void present(AuthInfo prompt) {
        ReflectionHelpers.callInstanceMethod(client, "presentAuthInfoPrompt",
                ClassParameter.from(long.class, loginTask),
                ClassParameter.from(AuthInfo.class, prompt));
    }

    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The browser sign-in's endpoint (/appblast/endpoint on the server): signs the user in with
     * name and password and answers with the redirect the browser follows: an authorization code
     * tied to the request's code challenge and its state, wrapped with the user's domain; a wrong
     * name or password gets the redirect with an error.
     */
    public static String signInAtEndpoint(String endpoint, String name, String password)
            throws JSONException {
        Uri request = Uri.parse(endpoint);
        Uri.Builder redirect = Uri.parse(request.getQueryParameter("redirect_url")).buildUpon();
        for (Account a : usersAt(new UrlLabel(endpoint).getLabel())) {
            if (a.name.equalsIgnoreCase(name) && a.password.equals(password)) {
                String code = new BigInteger(128, random).toString(16);
                oauthCodes.put(code, new String[] {a.name, request.getQueryParameter("code_challenge")});
                JSONObject state = new JSONObject()
                        .put("state", request.getQueryParameter("state"))
                        .put("domain", a.domain)
                        .put("v", 1);
                return redirect.appendQueryParameter("code", code)
                        .appendQueryParameter("state", Base64.getEncoder().encodeToString(
                                state.toString().getBytes(StandardCharsets.UTF_8)))
                        .build().toString();
            }
        }
        return redirect.appendQueryParameter("error", "access_denied").build().toString();
    }

    /** Runs a desktop action the signed-in user asks for an item the user may launch. */
    private long runAction(String action, LaunchItemConnection item) {
        long task = nextId();
        if (findEntitlement(item) == null) {
            present("presentErrorInfo", task, new ErrorInfo(ErrorInfo.BROKER_ERROR,
                    ErrorInfo.BROKER_ERROR_UNKNOWN_ERROR,
                    "You are not entitled to " + item.name + "."));
            return task;
        }
        actions.add(action + " " + item.id);
        ReflectionHelpers.callInstanceMethod(client, "presentLaunchItemActionResult",
                ClassParameter.from(long.class, task));
        return task;
    }

    private void presentLaunchItems(long task) {
        List<LaunchItemConnection> desktops = new ArrayList<>();
        List<LaunchItemConnection> apps = new ArrayList<>();
        for (String[] item : account.items) {
            LaunchItemConnection c = toConnection(item);
            (c.isDesktop() ? desktops : apps).add(c);
        }
        ReflectionHelpers.callInstanceMethod(client, "presentLaunchItemPrompt",
                ClassParameter.from(long.class, task),
                ClassParameter.from(LaunchItemConnection[].class,
                        desktops.toArray(new LaunchItemConnection[0])),
                ClassParameter.from(LaunchItemConnection[].class,
                        apps.toArray(new LaunchItemConnection[0])),
                ClassParameter.from(LaunchItemConnection[].class, new LaunchItemConnection[0]));
    }

    private LaunchItemConnection toConnection(String[] item) {
        LaunchItemConnection c = new LaunchItemConnection();
        c.type = ("desktop".equals(item[0]) ? LaunchItemConnection.LaunchItemConnType.LaunchItemConnDesktop
                : LaunchItemConnection.LaunchItemConnType.LaunchItemConnApp).ordinal();
        c.source = LaunchItemConnection.LaunchItemSource.LaunchItemSourceBroker.value();
        c.id = item[1];
        c.name = item[2];
        c.protocols = new String[] {item[3]};
        c.preferredProtocol = item[3];
        c.canLogoff = c.isDesktop();
        c.canReset = true;
        c.canRestart = c.isDesktop();
        c.authInfo = new AuthInfo();
        c.authInfo.authInfoType = AuthInfo.TYPE_WINDOWS_PASSWORD;
        c.authInfo.brokerUrl = brokerUrl;
        c.authInfo.username = account.name;
        c.authInfo.domain = account.domain;
        return c;
    }

    private void present(String method, long task, ErrorInfo error) {
        ReflectionHelpers.callInstanceMethod(client, method,
                ClassParameter.from(long.class, task),
                ClassParameter.from(ErrorInfo.class, error),
                ClassParameter.from(java.security.cert.X509Certificate[].class, null));
    }

    private void call(String method) {
        ReflectionHelpers.callInstanceMethod(client, method);
    }

    static List<Account> readAccounts() {
        List<Account> accounts = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(USERS_FILE.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + USERS_FILE, e);
        }
        Account current = null;
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            if (f[0].equals("user")) {
                current = new Account();
                current.name = f[1];
                current.password = f[2];
                current.domain = f[3];
                current.server = (f.length > 4) ? f[4] : null;
                accounts.add(current);
            } else if (current != null && f[0].equals("ask")) {
                current.asks.add(f);
            } else if (current != null) {
                current.items.add(f);
            }
        }
        for (Account a : accounts) {
            if (a.asks.isEmpty()) {
                a.asks.add(new String[] {"ask", "password"});
            }
        }
        return accounts;
    }
}
