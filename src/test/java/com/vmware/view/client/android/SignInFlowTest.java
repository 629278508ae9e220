package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in job through the launcher, the host of the flow: a saved server picked on the dashboard is signed in to
 * through the client library (the stand-in server of stubs/server-users.txt), the password prompt
 * asks for the user, and the user's desktops and apps come back.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    @Before
    public void freshDatabase() {
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        // a device lists its features; Robolectric's package manager lists none until one is set
        FeatureInfo touchscreen = new FeatureInfo();
        touchscreen.name = PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addSystemAvailableFeature(touchscreen);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Starts the screen the host asked for, as Android would: on a copy of the host's intent. */
    static <T extends Activity> T next(Activity host, Class<T> expected) {
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, new Intent(started.intent)).setup().get();
        idle();
        return screen;
    }

    /** Waits for the screen the host asks for once the client library's own thread has answered. */
    static <T extends Activity> T awaitNext(Activity host, Class<T> expected) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(host).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return next(host, expected);
    }

    /** Hands the screen's result back to the host. */
    static void back(Activity host, Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    static WindowsPasswordPrompt signIn(VMwareViewPcoipActivity host, String user, String password) {
        WindowsPasswordPrompt prompt = next(host, WindowsPasswordPrompt.class);
        ((EditText) prompt.findViewById(R.id.user_account)).setText(user);
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        prompt.findViewById(R.id.button_connect).performClick();
        back(host, prompt);
        return prompt;
    }

    /** The launcher last started by pickSavedServer, for the changes Android makes to it. */
    static ActivityController<VMwareViewPcoipActivity> launcher;

    static VMwareViewPcoipActivity pickSavedServer() {
        return pickSavedServer("https://localhost");
    }

    static VMwareViewPcoipActivity pickSavedServer(String url) {
        DatabaseAdapter.addServer(RuntimeEnvironment.getApplication(), url, "Here", false);
        launcher = Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup();
        VMwareViewPcoipActivity host = launcher.get();
        idle();
        pickServer(host);
        return host;
    }

    /** Picks the first saved server on the dashboard the host shows. */
    static void pickServer(VMwareViewPcoipActivity host) {
        DashboardPrompt dashboard = next(host, DashboardPrompt.class);
        ((RadioButton) dashboard.findViewById(android.R.id.button2)).performClick();
        idle();
        DashboardTest.items(dashboard).get(0).performClick();
        back(host, dashboard);
    }

    @Test
    public void aUserSignsInAndGetsTheirDesktopsAndApps() {
        VMwareViewPcoipActivity host = pickSavedServer();
        signIn(host, "alice", "alice-pw");

        LaunchItemConnection[] items =
                ((VMwareViewApplication) host.getApplication()).launchItemConnections;
        List<String> names = new ArrayList<>();
        for (LaunchItemConnection item : items) {
            names.add(item.name);
        }
        assertEquals(List.of("Office Desktop", "Lab Desktop", "Calculator"), names);
        assertEquals("https://localhost", host.brokerUrl);
        assertNull(CredentialStore.getInstance().getBytes(0));
    }

    @Test
    public void aWrongPasswordGetsThePromptAgainWithTheServersError() {
        VMwareViewPcoipActivity host = pickSavedServer();
        signIn(host, "alice", "wrong");

        WindowsPasswordPrompt again = next(host, WindowsPasswordPrompt.class);
        assertEquals("Unknown user name or bad password.",
                ((TextView) again.findViewById(R.id.error_text)).getText().toString());
        assertNull(((VMwareViewApplication) host.getApplication()).launchItemConnections);
    }

    @Test
    public void aServerThatCannotBeReachedIsReportedAndTheDashboardShowsAgain() {
        VMwareViewPcoipActivity host = pickSavedServer("https://unreachable.example.test");

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Couldn't connect to the server https://unreachable.example.test.",
                shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        next(host, DashboardPrompt.class);
    }

    @Test
    public void aPickedDesktopOpensInTheLauncherAndIsConnected() throws InterruptedException {
        VMwareViewPcoipActivity host = openDesktop();
        assertTrue(host.findViewById(R.id.desktop_view).isShown());
    }

    /** Signs alice in and opens her first desktop in the launcher's own session. */
    static VMwareViewPcoipActivity openDesktop() throws InterruptedException {
        return openDesktop("alice", "alice-pw");
    }

    /** Signs the user in and opens the user's first desktop in the launcher's own session. */
    static VMwareViewPcoipActivity openDesktop(String user, String password) throws InterruptedException {
        return openDesktop(pickSavedServer(), user, password);
    }

    /** Signs the user in at the host's password prompt and opens the user's first desktop. */
    static VMwareViewPcoipActivity openDesktop(VMwareViewPcoipActivity host, String user, String password)
            throws InterruptedException {
        signIn(host, user, password);

        LaunchItemSelectorPrompt selector = next(host, LaunchItemSelectorPrompt.class);
        DashboardTest.items(selector).get(0).performClick();
        back(host, selector);
        awaitConnection(host);
        return host;
    }

    @Test
    public void aRecentDesktopIsLaunchedOnceItsServerHasSignedIn() throws InterruptedException {
        VMwareViewApplication app = (VMwareViewApplication) RuntimeEnvironment.getApplication();
        DatabaseAdapter.addServer(app, "https://localhost", "Here", false);
        LaunchItemConnection recent = new LaunchItemConnection();
        recent.id = "dt-office";
        recent.name = "Office Desktop";
        recent.type = LaunchItemConnection.LaunchItemConnType.LaunchItemConnDesktop.ordinal();
        recent.authInfo = new AuthInfo();
        recent.authInfo.brokerUrl = "https://localhost";
        app.launchItemConnections = new LaunchItemConnection[] {recent};
        VMwareViewPcoipActivity host = Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup().get();
        idle();
        DashboardPrompt dashboard = next(host, DashboardPrompt.class);
        DashboardTest.items(dashboard).get(0).performClick();
        back(host, dashboard);
        signIn(host, "alice", "alice-pw");

        awaitConnection(host);
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            assertNotEquals(LaunchItemSelectorPrompt.class.getName(),
                    started.intent.getComponent() == null ? null : started.intent.getComponent().getClassName());
        }
    }

    @Test
    public void onChromeOsAPickedDesktopOpensInASessionSlotOnceTheListIsShownAgain()
            throws InterruptedException {
        Intent slot = openInSlot(0, SessionActivity1.class);
        assertEquals("dt-office", slot.getStringExtra("LAUNCH_ITEM_ID"));
        assertEquals(22443, slot.getIntExtra("AGENT_PORT", 0));
    }

    @Test
    public void onChromeOsAPickedAppOpensInASessionSlotKeyedByItsOrigin() throws InterruptedException {
        Intent slot = openInSlot(2, SessionActivity1.class);
        assertTrue(slot.getBooleanExtra("IS_APP_SESSION", false));
        assertEquals("localhost:22444", slot.getStringExtra("LAUNCH_ITEM_ID"));
        assertTrue(SessionManager.getInstance().hasSession("localhost:22444"));
    }

    /**
     * On Chrome OS, signs alice in and picks her item at the index; the list is shown again for
     * more sessions, and its next refresh starts the queued slot, whose intent is returned.
     */
    static Intent openInSlot(int index, Class<?> slotClass) throws InterruptedException {
        onChromeOs();
        VMwareViewPcoipActivity host = pickSavedServer();
        signIn(host, "alice", "alice-pw");
        LaunchItemSelectorPrompt selector = next(host, LaunchItemSelectorPrompt.class);
        DashboardTest.items(selector).get(index).performClick();
        back(host, selector);
        return awaitSlot(host, slotClass);
    }

    /** Chrome OS, with notifications granted: the launcher's request would stand in for the list shown again. */
    static void onChromeOs() {
        listChromeOsFeature();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Waits for the list shown again and for the slot the launcher starts next; returns the slot's intent. */
    static Intent awaitSlot(Activity host, Class<?> slotClass) throws InterruptedException {
        // the list comes again once the server has handed the item out, from its own thread
        awaitNext(host, LaunchItemSelectorPrompt.class);
        Intent slot = null;
        for (int i = 0; i < 100 && (slot == null || slot.getComponent() == null
                || !slot.getComponent().getClassName().equals(slotClass.getName())); i++) {
            Thread.sleep(20);
            idle();
            slot = shadowOf(host).peekNextStartedActivity();
        }
        assertEquals(slotClass.getName(), slot.getComponent().getClassName());
        return slot;
    }

    /** The device lists the ARC feature, by which the code detects Chrome OS. */
    static void listChromeOsFeature() {
        FeatureInfo arc = new FeatureInfo();
        arc.name = "org.chromium.arc";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(arc);
    }

    /** The display-protocol stand-in reports the connection from the session's own thread. */
    static void awaitConnection(Activity host) throws InterruptedException {
        for (int i = 0; i < 100 && !screenKeptOn(host); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(screenKeptOn(host));
    }

    private static boolean screenKeptOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
