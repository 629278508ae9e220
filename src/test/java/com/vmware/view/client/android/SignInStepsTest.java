/*
 * Drives the launcher host through each step a test server asks for before sign-in, answering
 * every prompt through its own views. Each test picks a saved server by its localhost port and
 * then takes turns between next or awaitNext, which hand back the prompt of the given type that
 * the host opened, and answer or back, which return that prompt's result to the host. The order of
 * these calls therefore asserts the order of the steps. State is shared through the database,
 * reset before each test, and through the application's launchItemConnections, which
 * launchItemNames reads once the selector shows. Signing out and picking the server again tests
 * what was remembered from the first sign-in.
 */
package com.vmware.view.client.android;

import static com.vmware.view.client.android.SignInFlowTest.awaitNext;
import static com.vmware.view.client.android.SignInFlowTest.back;
import static com.vmware.view.client.android.SignInFlowTest.idle;
import static com.vmware.view.client.android.SignInFlowTest.next;
import static com.vmware.view.client.android.SignInFlowTest.pickSavedServer;
import static com.vmware.view.client.android.SignInFlowTest.pickServer;
import static com.vmware.view.client.android.SignInFlowTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.stubs.ShadowClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the server asks before it signs a user in, each step with its prompt through the launcher:
 * the users of stubs/server-users.txt that sign in at their own address.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInStepsTest {

    /**
     * Reuses SignInFlowTest's setup, so each test here starts from the same database state as the
     * sign-in flow tests.
     */
    @Before
    public void freshDatabase() {
        new SignInFlowTest().freshDatabase();
        // granted before: the session screen's request would come between the prompts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Requires the host's next screen to be the LaunchItemSelectorPrompt, then reads the names
     * from the application's launchItemConnections in list order, so callers can compare ordered
     * lists with List.of; the selector is left open.
     */
    private static List<String> launchItemNames(VMwareViewPcoipActivity host) {
        next(host, LaunchItemSelectorPrompt.class);
        List<String> names = new ArrayList<>();
        for (LaunchItemConnection item : ((VMwareViewApplication) host.getApplication()).launchItemConnections) {
            names.add(item.name);
        }
        return names;
    }

    /** Types each text into the field before it, clicks the button and hands the answer back. */
    static void answer(Activity host, Activity screen, int button, Object... fieldsAndTexts) {
        // Arguments come in pairs of view id then text, stepping by 2: with (R.id.password,
        // "dave-pw") i takes 0 only; a button-only call such as the anonymous one passes no pairs
        // and skips the loop.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
        // The click comes after every text is set, so the prompt builds its result from the typed
        // values.
        screen.findViewById(button).performClick();
        // Handing the prompt's result back is what moves the host on to the next step; without it
        // the following next call would find nothing new.
        back(host, screen);
    }

    @Test
    public void theCertificateTheDisclaimerAndAnExpiredPasswordAreAskedInTurn() {
        // Port 8443 asks for the certificate first: the latest dialog after the pick is accepted
        // through its positive button, and idle lets the host carry on.
        VMwareViewPcoipActivity host = pickSavedServer("https://localhost:8443");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The disclaimer comes before any user is named, and Done answers it with no fields.
        DisclaimerPrompt disclaimer = next(host, DisclaimerPrompt.class);
        assertEquals("Authorized use only.",
                ((TextView) disclaimer.findViewById(R.id.text_disclaimer)).getText().toString());
        answer(host, disclaimer, R.id.button_done);
        // After carol's password, the expired-password step wants the old password, a new one and
        // the same new one again.
        signIn(host, "carol", "carol-pw");
        answer(host, next(host, ChangeWindowsPasswordPrompt.class), R.id.button_confirm,
                R.id.old_password, "carol-pw", R.id.new_password, "carol-pw2",
                R.id.new_password_confirm, "carol-pw2");

        // The list shows only once every step has been answered, and it holds only carol's
        // desktop.
        assertEquals(List.of("Office Desktop"), launchItemNames(host));
    }

    @Test
    public void aSecurIdUserGivesPasscodeNextCodeANewPinAndThePassword() {
        VMwareViewPcoipActivity host = pickSavedServer("https://localhost:8444");
        // The first passcode prompt takes both the user name and the passcode.
        answer(host, next(host, SecurIDCodePrompt.class), R.id.button_confirm,
                R.id.securid_username, "dave", R.id.securid_passcode, "246810");

        // the user is known now: the next code and the password are asked of dave only
        SecurIDCodePrompt nextCode = next(host, SecurIDCodePrompt.class);
        assertFalse(nextCode.findViewById(R.id.securid_username).isEnabled());
        answer(host, nextCode, R.id.button_confirm, R.id.securid_passcode, "135791");
        // After the second code, a new PIN is asked for, typed twice and equal.
        answer(host, next(host, SecurIDChangePinPrompt.class), R.id.button_confirm,
                R.id.securid_pin, "4321", R.id.securid_confirm_pin, "4321");
        WindowsPasswordPrompt password = next(host, WindowsPasswordPrompt.class);
        // The user name on the password prompt is carried over from the first step; nothing is
        // typed into user_account here.
        assertEquals("dave", ((TextView) password.findViewById(R.id.user_account)).getText().toString());
        answer(host, password, R.id.button_connect, R.id.password, "dave-pw");

        assertEquals(List.of("Lab Desktop"), launchItemNames(host));
    }

    @Test
    public void anAnonymousUserPicksTheAccount() {
        VMwareViewPcoipActivity host = pickSavedServer("https://localhost:8445");
        // Anonymous sign-in needs no text, and Connect alone answers it.
        answer(host, next(host, AnonymousLoginPrompt.class), R.id.button_connect);

        // The anonymous account reaches only the Calculator item.
        assertEquals(List.of("Calculator"), launchItemNames(host));
    }

    @Test
    public void aPasswordTheServerLetsBeCachedIsRememberedForItsTimeAfterTheDeviceAdminIsAskedFor()
            throws InterruptedException {
        VMwareViewPcoipActivity host = pickSavedServer("https://localhost:8447");
        // awaitNext is used where the prompt follows server traffic; the test declares
        // InterruptedException for it.
        WindowsPasswordPrompt prompt = awaitNext(host, WindowsPasswordPrompt.class);
        CheckBox remember = prompt.findViewById(R.id.save_password);
        assertEquals(View.VISIBLE, remember.getVisibility());
        // Ticking the box starts the device admin screen for a result; the test checks only which
        // class it is, never answers it, and sign-in still goes on.
        remember.performClick();
        assertEquals(DeviceAdminPrompt.class.getName(),
                shadowOf(prompt).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Here the user name is typed as well, since no earlier step named the user.
        answer(host, prompt, R.id.button_connect, R.id.user_account, "frank", R.id.password, "frank-pw");

        // signed out and in again: the remembered password is used, nothing is asked
        signOutAndPickAgain(host);
        // Reaching the selector straight after the pick shows that no password prompt came in
        // between.
        awaitNext(host, LaunchItemSelectorPrompt.class);

        // saved 700 s ago, the server letting it be cached 600 s: it is asked for again
        DatabaseAdapter db = DatabaseAdapter.getInstance(host);
        db.open();
        ContentValues saved = new ContentValues();
        // The column holds seconds, so currentTimeMillis is divided by 1000 before 700 is
        // subtracted.
        saved.put("com_vmware_view_client_android_db_server_client_credential_timestamp",
                System.currentTimeMillis() / 1000 - 700);
        // A null where clause updates every row of the servers table, the picked server's
        // included.
        db.update("com_vmware_view_client_android_connection_servers_table", saved, null, null);
        db.close();
        signOutAndPickAgain(host);
        awaitNext(host, WindowsPasswordPrompt.class);
    }

    /** Signs out in the list the host shows and picks the server again. */
    private static void signOutAndPickAgain(VMwareViewPcoipActivity host) {
        // The selector is finished with RESULT_USER_LOGGED_OUT set first, so the host sees a
        // sign-out rather than a launch.
        LaunchItemSelectorPrompt selector = next(host, LaunchItemSelectorPrompt.class);
        selector.setResult(LaunchItemSelectorPrompt.RESULT_USER_LOGGED_OUT);
        selector.finish();
        // back delivers that result to the host, which must return to where pickServer can choose
        // the same server again.
        back(host, selector);
        pickServer(host);
    }

    @Test
    public void aPasswordSavedWithTheFingerprintIsUnlockedByItNextTime() throws InterruptedException {
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Detected hardware plus one enrolled fingerprint make the save box offer the fingerprint
        // option checked below instead of plain saving.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        VMwareViewPcoipActivity host = pickSavedServer("https://localhost:8447");
        WindowsPasswordPrompt prompt = awaitNext(host, WindowsPasswordPrompt.class);
        CheckBox remember = prompt.findViewById(R.id.save_password);
        assertEquals(prompt.getString(R.string.enable_fingerprint), remember.getText().toString());
        remember.performClick();
        // the fingerprint it asks for and the device admin
        shadowOf(prompt).getNextStartedActivityForResult();
        // Both started activities are only drawn off the queue and left unanswered; the password
        // is still sent when Connect is clicked.
        shadowOf(prompt).getNextStartedActivityForResult();
        answer(host, prompt, R.id.button_connect, R.id.user_account, "frank", R.id.password, "frank-pw");

        signOutAndPickAgain(host);
        FingerprintPrompt fingerprint = awaitNext(host, FingerprintPrompt.class);
        // A reported match alone does not end the prompt: the main looper is run 1300 ms ahead so
        // the delayed work posted after the success runs before back hands on the result.
        sensor.authenticationSucceeds();
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        back(host, fingerprint);
        next(host, LaunchItemSelectorPrompt.class);

        // "use password" instead brings the password prompt for the same request
        signOutAndPickAgain(host);
        fingerprint = awaitNext(host, FingerprintPrompt.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        back(host, fingerprint);
        // The password prompt is for the same request the fingerprint was asked for.
        awaitNext(host, WindowsPasswordPrompt.class);
    }

    @Test
    public void aFingerprintPromptTurnedBeforeItsSuccessShowsAsksForTheFingerprintAgain() {
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // The prompt is started on its own, not through the host, with a password AuthInfo under
        // the extra key the prompts read.
        AuthInfo authInfo = new AuthInfo();
        authInfo.authInfoType = AuthInfo.TYPE_WINDOWS_PASSWORD;
        ActivityController<FingerprintPrompt> prompt = Robolectric.buildActivity(FingerprintPrompt.class,
                new Intent(RuntimeEnvironment.getApplication(), FingerprintPrompt.class)
                        .putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", authInfo))
                .setup();

        sensor.authenticationSucceeds();
        // the screen turns while the success is shown
        prompt.recreate();
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        // After the recreation there must be exactly one FingerprintDialog: neither lost nor added
        // twice.
        assertEquals(1, prompt.get().getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof FingerprintPrompt.FingerprintDialog).count());

        // The success shown before the turn did not finish the prompt; only this second success
        // ends it with RESULT_OK.
        sensor.authenticationSucceeds();
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertTrue(prompt.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt.get()).getResultCode());
    }

    /**
     * Signs in at the server's endpoint the host opened; Android starts the launcher for the
     * redirect, which hands it to the one running.
     */
    private static void signInAtEndpoint(VMwareViewPcoipActivity host, String name, String password)
            throws Exception {
        // The host must have started the browser for a result, and that intent's data string is
        // the endpoint URL.
        String endpoint = shadowOf(host).getNextStartedActivityForResult().intent.getDataString();
        assertTrue(endpoint.startsWith("https://localhost:8446/appblast/endpoint?"));
        // The returned redirect is the URI the browser would open after signing in with these
        // credentials.
        String redirect = ShadowClient.signInAtEndpoint(endpoint, name, password);
        // The second activity is not kept: only its setup and the idle that follows matter, as
        // they pass the redirect to the running host.
        Robolectric.buildActivity(VMwareViewPcoipActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        idle();
    }

    @Test
    public void theBrowserSignInsRedirectSignsTheUserInAndNextTimeContinueSignsTheAccountIn()
            throws Exception {
        VMwareViewPcoipActivity host = pickSavedServer("https://localhost:8446");
        OAuthLoginPrompt prompt = awaitNext(host, OAuthLoginPrompt.class);
        // broker_url shows only the host name of the server address, without scheme or port.
        assertEquals("localhost", ((TextView) prompt.findViewById(R.id.broker_url)).getText().toString());
        answer(host, prompt, R.id.button_connect);
        signInAtEndpoint(host, "erin", "erin-pw");

        // signed in; the next time the prompt offers the account, and Continue needs no browser
        signOutAndPickAgain(host);
        OAuthLoginPrompt again = awaitNext(host, OAuthLoginPrompt.class);
        // The account, user and domain, is remembered from the browser sign-in before the
        // sign-out.
        assertEquals("erin@CORP", ((TextView) again.findViewById(R.id.text_account_name)).getText().toString());
        // Continue leads straight to the selector, with no endpoint started and no
        // signInAtEndpoint call.
        answer(host, again, R.id.button_connect);
        next(host, LaunchItemSelectorPrompt.class);
    }

    @Test
    public void aFailedBrowserSignInBringsItsPromptBackWithTheErrorToSignInAgain() throws Exception {
        VMwareViewPcoipActivity host = pickSavedServer("https://localhost:8446");
        answer(host, awaitNext(host, OAuthLoginPrompt.class), R.id.button_connect);
        // A wrong password still ends in a redirect, which carries the failure back to the host.
        signInAtEndpoint(host, "erin", "wrong");

        OAuthLoginPrompt again = next(host, OAuthLoginPrompt.class);
        // The error code of the failed redirect is shown in error_text of the reopened prompt.
        assertEquals("access_denied", ((TextView) again.findViewById(R.id.error_text)).getText().toString());
        answer(host, again, R.id.button_connect);
        // The retry goes through the same endpoint path and this time reaches the selector.
        signInAtEndpoint(host, "erin", "erin-pw");
        next(host, LaunchItemSelectorPrompt.class);
    }
}
