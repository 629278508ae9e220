package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.ErrorInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in job through the flow host: a saved server picked on the dashboard is signed in to
 * through the client library (the stand-in server of stubs/server-users.txt), the password prompt
 * asks for the user, and the user's desktops and apps come back.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    /** The host as the launcher extends it: it starts with the first screen of the flow. */
    public static class Host extends VMwareViewBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            checkPreconditions();
        }

        @Override
        public void onIdleSessionLocked() {
        }

        @Override
        public void onLockSSOUnAuth() {
        }

        @Override
        public void onGeneralErrorInfo(Client client, ErrorInfo errorInfo) {
        }

        @Override
        public void onTitanCreateSpecTaskDone(Client client, String spec, String sessionID,
                String version, String gatewayURL, String uiMode) {
        }
    }

    @Before
    public void freshDatabase() {
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Starts the screen the host asked for, as Android would. */
    private static <T extends Activity> T next(Activity host, Class<T> expected) {
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, started.intent).setup().get();
        idle();
        return screen;
    }

    /** Hands the screen's result back to the host. */
    private static void back(Activity host, Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    private static WindowsPasswordPrompt signIn(Host host, String user, String password) {
        WindowsPasswordPrompt prompt = next(host, WindowsPasswordPrompt.class);
        ((EditText) prompt.findViewById(R.id.user_account)).setText(user);
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        prompt.findViewById(R.id.button_connect).performClick();
        back(host, prompt);
        return prompt;
    }

    private static Host pickSavedServer() {
        return pickSavedServer("https://localhost");
    }

    private static Host pickSavedServer(String url) {
        DatabaseAdapter.addServer(RuntimeEnvironment.getApplication(), url, "Here", false);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        DashboardPrompt dashboard = next(host, DashboardPrompt.class);
        ((RadioButton) dashboard.findViewById(android.R.id.button2)).performClick();
        idle();
        DashboardTest.items(dashboard).get(0).performClick();
        back(host, dashboard);
        return host;
    }

    @Test
    public void aUserSignsInAndGetsTheirDesktopsAndApps() {
        Host host = pickSavedServer();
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
        Host host = pickSavedServer();
        signIn(host, "alice", "wrong");

        WindowsPasswordPrompt again = next(host, WindowsPasswordPrompt.class);
        assertEquals("Unknown user name or bad password.",
                ((TextView) again.findViewById(R.id.error_text)).getText().toString());
        assertNull(((VMwareViewApplication) host.getApplication()).launchItemConnections);
    }

    @Test
    public void aServerThatCannotBeReachedIsReportedAndTheDashboardShowsAgain() {
        Host host = pickSavedServer("https://unreachable.example.test");

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Couldn't connect to the server https://unreachable.example.test.",
                shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        next(host, DashboardPrompt.class);
    }
}
