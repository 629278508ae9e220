package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.ErrorInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.LaunchItemConnectionInfo;
import com.vmware.view.client.android.cdk.LaunchItemInfo;
import com.vmware.view.client.android.cdk.UrlLabel;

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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the native client library behind the native methods of cdk/Client, and for the
 * server that library speaks to (a Robolectric shadow; registered in robolectric.properties).
 * The server lives on this machine: it answers addresses whose host is localhost or a loopback
 * address, asks for a password, checks user, password and domain against stubs/server-users.txt,
 * hands out the desktops and apps listed there for the signed-in user, and for a launched item a
 * connection to an agent on this machine (localhost, the item's port, a fresh token, its
 * protocol; for a desktop marked usb also the agent's framework channel, which carries USB, with a
 * fresh channel ticket). Like the native library it answers by calling Client's present* methods, which post
 * to the Client's Handler; the listeners run when the Looper runs.
 */
@Implements(Client.class)
public class ShadowClient {

    static final File USERS_FILE = new File("stubs/server-users.txt");

    static final int SSO_NOT_AUTHENTICATED = 0;
    static final int SSO_LOCKED = 1;
    static final int SSO_UNLOCKED = 2;

    private static final Pattern IPV4 = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");

    private static final Map<Long, ShadowClient> clients = new HashMap<>();
    private static long lastId = 0;
    private static final SecureRandom random = new SecureRandom();

    @RealObject
    private Client client;

    private String brokerUrl;
    private long loginTask;
    private Account account;

    /** A user of the server and what the user may launch. */
    static class Account {
        String name;
        String password;
        String domain;
        List<String[]> items = new ArrayList<>();
    }

    @Resetter
    public static void resetServer() {
        clients.clear();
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
        call("loginTaskDone");
        promptForPassword(null, null);
        return task;
    }

    @Implementation
    protected void submitAuthInfo(long peer, AuthInfo authInfo) {
        String password = (authInfo.secret == null) ? null
                : new String(authInfo.secret, StandardCharsets.UTF_8);
        for (Account a : readAccounts()) {
            if (a.name.equalsIgnoreCase(authInfo.username)
                    && a.domain.equalsIgnoreCase(String.valueOf(authInfo.domain))
                    && a.password.equals(password)) {
                account = a;
                presentLaunchItems(loginTask);
                return;
            }
        }
        promptForPassword(authInfo.username, "Unknown user name or bad password.");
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
        String[] entitlement = null;
        if (account != null) {
            for (String[] i : account.items) {
                if (i[1].equals(item.id)) {
                    entitlement = i;
                }
            }
        }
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
    protected long logout(long peer, boolean invalidateSession) {
        account = null;
        call("logoutDone");
        return nextId();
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

    private void promptForPassword(String username, String error) {
        Set<String> domains = new LinkedHashSet<>();
        for (Account a : readAccounts()) {
            domains.add(a.domain);
        }
        AuthInfo prompt = new AuthInfo();
        prompt.authInfoType = AuthInfo.TYPE_WINDOWS_PASSWORD;
        prompt.brokerUrl = brokerUrl;
        prompt.domains = domains.toArray(new String[0]);
        prompt.domain = prompt.domains.length > 0 ? prompt.domains[0] : null;
        prompt.username = username;
        prompt.error = error;
        ReflectionHelpers.callInstanceMethod(client, "presentAuthInfoPrompt",
                ClassParameter.from(long.class, loginTask),
                ClassParameter.from(AuthInfo.class, prompt));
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
                accounts.add(current);
            } else if (current != null) {
                current.items.add(f);
            }
        }
        return accounts;
    }
}
