/*
 * Drives Client through connecting, signing in, listing and launching items and logging out. One
 * Host object is registered as each listener and records what the callbacks deliver. Tests idle
 * the main looper after each Client call before reading Host's fields. signIn chains the two steps
 * of a sign-in: loginServer to get a password prompt, then submitAuthInfo with an answer built
 * from that prompt.
 */
package com.vmware.view.client.android.cdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in flow through Client and its listeners, against the stand-in library and server
 * (stubs/ShadowClient, stubs/server-users.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /**
     * JUnit makes a new test object for each test, so each test starts with an empty Host.
     */
    private final Host host = new Host();
    private Client client;

    /** Takes the library's callbacks as the sign-in host does. */
    static class Host implements Client.OnAuthInfoPromptListener, Client.OnErrorInfoListener,
            Client.OnLaunchItemPromptListener, Client.OnLaunchItemListener,
            Client.OnLogoutDoneListener {
        /**
         * Prompts in the order they arrive; signIn answers the latest one.
         */
        final List<AuthInfo> prompts = new ArrayList<>();
        final List<ErrorInfo> errors = new ArrayList<>();
        /**
         * Replaced on each launch item prompt and null until one arrives; tests set it back to
         * null to tell a new list from an old one.
         */
        LaunchItemConnection[] desktops;
        LaunchItemConnection[] apps;
        LaunchItemConnection launched;
        Task loginTask;
        Task launchTask;
        boolean loginTaskDone;
        boolean loggedOut;

        /**
         * Keeps the prompt's task, so tests can compare it with the task loginServer returned.
         */
        @Override public void onAuthInfoPrompt(Client client, Task task, AuthInfo authInfo) {
            loginTask = task;
            prompts.add(authInfo);
        }
        @Override public void onLoginTaskDone(Client client) { loginTaskDone = true; }
        @Override public void onErrorInfo(Client client, Task task, ErrorInfo errorInfo,
                X509Certificate[] chain) { errors.add(errorInfo); }
        /**
         * The app details array is not kept; only desktops and app names are checked.
         */
        @Override public void onLaunchItemPrompt(Client client, Task task,
                LaunchItemConnection[] availableDesktops, LaunchItemConnection[] availableAppNames,
                LaunchItemConnection[] availableAppDetails) {
            desktops = availableDesktops;
            apps = availableAppNames;
        }
        @Override public void onLaunchItem(Client client, Task task,
                LaunchItemConnection connectionInfo, LaunchItemConnectionInfo launchItemInfo) {
            launchTask = task;
            launched = connectionInfo;
        }
        @Override public void onLogoutDone(Client client) { loggedOut = true; }

        /**
         * The remaining callbacks are left empty; no test here checks them.
         */
        @Override public void onGetAuthStatusTaskDone(Client client) { }
        @Override public void onIdleSessionLocked() { }
        @Override public void onReAuthTaskDone(Client client) { }
        @Override public void onLockSSOUnAuth() { }
        @Override public void onGeneralErrorInfo(Client client, ErrorInfo errorInfo) { }
        @Override public void onRecentLaunchItemPrompt(Client client, Task task,
                LaunchItemConnection[] availableLaunchItems) { }
        @Override public void onLaunchItemIconReady(Client client, IconInfo iconInfo) { }
        @Override public void onTitanCreateSpecTaskDone(Client client, String spec,
                String sessionID, String version, String gatewayURL, String uiMode) { }
        @Override public void onTitanLogoutURL(Client client, String url) { }
    }

    /**
     * Listeners are set before any call, so no callback from the first request goes unrecorded.
     */
    @Before
    public void setUp() {
        client = new Client();
        client.setOnAuthInfoPromptListener(host);
        client.setOnErrorInfoListener(host);
        client.setOnLaunchItemPromptListener(host);
        client.setOnLaunchItemListener(host);
        client.setOnLogoutDoneListener(host);
    }

    /**
     * Runs everything queued on the main looper until it is empty.
     */
    private static void runLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no prompt after loginServer, get(-1) throws; the answer is a new AuthInfo built from
     * the latest prompt and given the user, the domain and the password as UTF-8 bytes.
     */
    private void signIn(String user, String password, String domain) {
        client.loginServer("localhost");
        runLooper();
        AuthInfo answer = new AuthInfo(host.prompts.get(host.prompts.size() - 1));
        answer.username = user;
        answer.domain = domain;
        answer.secret = password.getBytes(StandardCharsets.UTF_8);
        client.submitAuthInfo(answer);
        runLooper();
    }

    private static String[] names(LaunchItemConnection[] items) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].name;
        }
        return names;
    }

    @Test
    public void connectingToTheServerAsksForAPassword() {
        Task task = client.loginServer("https://localhost");
        runLooper();

        assertTrue(host.loginTaskDone);
        assertEquals(1, host.prompts.size());
        AuthInfo prompt = host.prompts.get(0);
        assertEquals(AuthInfo.TYPE_WINDOWS_PASSWORD, prompt.authInfoType);
        assertEquals("https://localhost", prompt.brokerUrl);
        assertArrayEquals(new String[] {"CORP", "LAB"}, prompt.domains);
        assertEquals(task, host.loginTask);
        assertTrue(host.errors.isEmpty());
    }

    @Test
    public void aServerThatCannotBeReachedReportsAnError() {
        // A name that cannot be reached gives one broker error and no prompt.
        client.loginServer("server.invalid");
        runLooper();

        assertTrue(host.prompts.isEmpty());
        assertEquals(1, host.errors.size());
        assertEquals(ErrorInfo.BROKER_ERROR, host.errors.get(0).domain);
    }

    @Test
    public void signingInWithTheRightPasswordListsTheUsersItems() {
        signIn("alice", "alice-pw", "CORP");

        // A single prompt means the password was taken without asking again.
        assertEquals(1, host.prompts.size());
        assertTrue(client.isLoggedIn());
        assertEquals(Client.AUTH_STATUS_SSO_UNLOCKED, client.getAuthStatus());
        assertEquals("alice", client.getSignedInUserName());
        assertNotNull(host.desktops);
    }

    @Test
    public void aWrongPasswordGetsTheServersErrorAndANewPrompt() {
        // A refused password brings a second prompt that keeps the username and carries an error,
        // and no item list.
        signIn("alice", "wrong", "CORP");

        assertEquals(2, host.prompts.size());
        AuthInfo again = host.prompts.get(1);
        assertEquals("alice", again.username);
        assertNotNull(again.error);
        assertFalse(client.isLoggedIn());
        assertEquals(Client.AUTH_STATUS_SSO_NOT_AUTHENTICATED, client.getAuthStatus());
        assertNull(host.desktops);
    }

    @Test
    public void theListHoldsTheSignedInUsersDesktopsAndApps() {
        signIn("alice", "alice-pw", "CORP");
        // Cleared so the check below sees the list from getLaunchItems, not the one that came with
        // sign-in.
        host.desktops = null;

        client.getLaunchItems(new LaunchItemInfo("https://localhost"));
        runLooper();

        assertArrayEquals(new String[] {"Office Desktop", "Lab Desktop"}, names(host.desktops));
        assertArrayEquals(new String[] {"Calculator"}, names(host.apps));
        assertTrue(host.apps[0].isApp());
        assertEquals("https://localhost", host.desktops[0].authInfo.brokerUrl);
    }

    @Test
    public void launchingAnItemGivesItsConnectionOnThisMachine() {
        signIn("alice", "alice-pw", "CORP");
        // Index 0 relies on the server listing Office Desktop first, as the listing test shows.
        LaunchItemConnection office = host.desktops[0];

        Task task = client.connectToLaunchItem(office);
        runLooper();

        LaunchItemConnection connection = host.launched;
        assertEquals(task, host.launchTask);
        assertEquals("dt-office", connection.id);
        assertEquals("localhost", connection.address);
        assertEquals(22443, connection.port);
        assertEquals("BLAST", connection.preferredProtocol);
        assertTrue(connection.newConnNeeded);
        assertFalse(connection.token.isEmpty());
    }

    @Test
    public void loggingOutEndsTheSession() {
        signIn("alice", "alice-pw", "CORP");

        // After logout a listing request must fail: no error was recorded during sign-in, so the
        // one error counted comes from getLaunchItems.
        assertNotNull(client.logout(false));
        runLooper();

        assertTrue(host.loggedOut);
        assertFalse(client.isLoggedIn());
        client.getLaunchItems(new LaunchItemInfo("https://localhost"));
        runLooper();
        assertEquals(1, host.errors.size());
    }
}
