/*
 * Robolectric tests that start each sign-in prompt activity directly, the way its host would. Each
 * test builds an AuthInfo with a type and broker URL, puts it in an explicit intent under the AUTH
 * key, and brings the prompt up with setup. It then types into or clicks the prompt's views and
 * reads the result code and the AuthInfo returned under the same key from the activity's shadow.
 * The password tests also check which bytes CredentialStore holds at each index. The main looper
 * is idled after spinner changes and timed steps, so posted work runs before the next assertion.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The sign-in prompts as the host starts them: the AuthInfo extra in, the typed answer out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInPromptsTest {
    /**
     * The prompts read the asked AuthInfo from this extra key and return their answer under it, so
     * tests use it in both directions.
     */
    private static final String AUTH = "com.vmware.view.client.android.cdk.authInfo.AuthInfo";

    @Before
    public void setUp() throws Exception {
        // Clears the adapter singleton so each test gets a new DatabaseAdapter instead of one
        // holding servers added by an earlier test, such as the one the OAuth test adds.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
    }

    /**
     * Builds an explicit intent to the prompt class that carries the AuthInfo, as the host's start
     * intent would.
     */
    private static Intent prompt(Class<? extends Activity> cls, AuthInfo authInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        intent.putExtra(AUTH, authInfo);
        return intent;
    }

    /**
     * Sets only the type and a fixed broker URL; each test fills in the other fields its prompt
     * reads.
     */
    private static AuthInfo authInfo(int type) {
        AuthInfo authInfo = new AuthInfo();
        authInfo.authInfoType = type;
        authInfo.brokerUrl = "https://view.example.com";
        return authInfo;
    }

    /**
     * Runs pending main-looper tasks, so work posted by a widget change, such as a spinner
     * selection, is done before the next click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowsPasswordPromptReturnsTheTypedUserDomainAndPassword() {
        AuthInfo asked = authInfo(AuthInfo.TYPE_WINDOWS_PASSWORD);
        asked.domains = new String[] {"CORP", "LAB"};
        WindowsPasswordPrompt activity = Robolectric.buildActivity(WindowsPasswordPrompt.class,
                prompt(WindowsPasswordPrompt.class, asked)).setup().get();
        EditText user = activity.findViewById(R.id.user_account);
        TextView error = activity.findViewById(R.id.error_text);
        ((EditText) activity.findViewById(R.id.password)).setText("s3cret");

        // a domain typed with the name must be one of the server's
        user.setText("OTHER\\alice");
        // OTHER is not one of the server's domains, CORP or LAB, so connect shows the domain
        // error. The next name, a\b\c, has two separators and gets the input error instead.
        // Neither attempt finishes the prompt.
        activity.findViewById(R.id.button_connect).performClick();
        assertEquals(activity.getString(R.string.invalid_username_domain), error.getText().toString());
        user.setText("a\\b\\c");
        activity.findViewById(R.id.button_connect).performClick();
        assertEquals(activity.getString(R.string.invalid_username_input), error.getText().toString());
        assertFalse(activity.isFinishing());

        // A bare name takes its domain from the spinner, where index 1 is LAB.
        user.setText("alice");
        ((Spinner) activity.findViewById(R.id.domain)).setSelection(1);
        idle();
        activity.findViewById(R.id.button_connect).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        AuthInfo answer = (AuthInfo) shadow.getResultIntent().getSerializableExtra(AUTH);
        assertEquals("alice", answer.username);
        assertEquals("LAB", answer.domain);
        // The password never travels in the result: the answer's secret is null, and the typed
        // s3cret sits in CredentialStore slot 0 as UTF-8 bytes.
        assertNull(answer.secret);
        assertArrayEquals("s3cret".getBytes(StandardCharsets.UTF_8),
                CredentialStore.getInstance().getBytes(0));
    }

    @Test
    public void savingThePasswordFirstAsksForTheDeviceAdmin() {
        AuthInfo asked = authInfo(AuthInfo.TYPE_WINDOWS_PASSWORD);
        asked.domains = new String[] {"CORP"};
        // A nonzero cache timeout is set before the password can be saved; ticking the box then
        // starts the explanation screen first rather than saving at once.
        asked.clientCredentialCacheTimeout = 60;
        WindowsPasswordPrompt activity = Robolectric.buildActivity(WindowsPasswordPrompt.class,
                prompt(WindowsPasswordPrompt.class, asked)).setup().get();
        CheckBox save = activity.findViewById(R.id.save_password);

        save.performClick();
        ShadowActivity.IntentForResult explain = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceAdminPrompt.class.getName(), explain.intent.getComponent().getClassName());

        // the explanation screen's OK leads to the system's device-admin request
        DeviceAdminPrompt adminPrompt = Robolectric.buildActivity(DeviceAdminPrompt.class,
                explain.intent).setup().get();
        adminPrompt.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(adminPrompt).getResultCode());
        // Robolectric does not route one activity's result to another, so the explanation's OK is
        // handed back to the password prompt by hand.
        shadowOf(activity).receiveResult(explain.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult admin = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        // The system device-admin request uses request code 1001 and names
        // PasswordPolicy.PolicyAdmin as the admin component.
        assertEquals(1001, admin.requestCode);
        assertEquals(new ComponentName(activity, PasswordPolicy.PolicyAdmin.class),
                admin.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // refusing it leaves the password unsaved
        shadowOf(activity).receiveResult(admin.intent, Activity.RESULT_CANCELED, new Intent());
        // A cancelled admin request unticks the box, so nothing is saved.
        assertFalse(save.isChecked());
    }

    @Test
    public void changePasswordPromptChecksTheNewPasswordTwice() {
        ChangeWindowsPasswordPrompt activity = Robolectric.buildActivity(ChangeWindowsPasswordPrompt.class,
                prompt(ChangeWindowsPasswordPrompt.class,
                        authInfo(AuthInfo.TYPE_WINDOWS_PASSWORD_EXPIRED))).setup().get();
        EditText oldPassword = activity.findViewById(R.id.old_password);
        EditText newPassword = activity.findViewById(R.id.new_password);
        EditText confirm = activity.findViewById(R.id.new_password_confirm);
        oldPassword.setText("old");
        newPassword.setText("new1");
        confirm.setText("new2");
        // new1 and new2 differ, so confirming shows the mismatch error, clears the new-password
        // field and keeps the prompt open.
        activity.findViewById(R.id.button_confirm).performClick();
        assertEquals(activity.getString(R.string.mismatch_password),
                ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
        assertEquals("", newPassword.getText().toString());
        assertFalse(activity.isFinishing());

        newPassword.setText("new1");
        confirm.setText("new1");
        activity.findViewById(R.id.button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // After a matching confirm, the store holds the new password in slots 0 and 1 and the old
        // one in slot 2. With these inputs that is new1, new1 and old.
        CredentialStore store = CredentialStore.getInstance();
        assertArrayEquals("new1".getBytes(StandardCharsets.UTF_8), store.getBytes(0));
        assertArrayEquals("new1".getBytes(StandardCharsets.UTF_8), store.getBytes(1));
        assertArrayEquals("old".getBytes(StandardCharsets.UTF_8), store.getBytes(2));
    }

    @Test
    public void disclaimerPromptShowsTheLabelAndReturnsAcceptOrCancel() {
        AuthInfo asked = authInfo(AuthInfo.TYPE_DISCLAIMER);
        asked.label = "Authorized use only.";
        DisclaimerPrompt accepted = Robolectric.buildActivity(DisclaimerPrompt.class,
                prompt(DisclaimerPrompt.class, asked)).setup().get();
        // The disclaimer text comes from the AuthInfo's label field.
        assertEquals("Authorized use only.",
                ((TextView) accepted.findViewById(R.id.text_disclaimer)).getText().toString());
        accepted.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());

        // A second instance is needed because the first one has already finished with RESULT_OK.
        DisclaimerPrompt cancelled = Robolectric.buildActivity(DisclaimerPrompt.class,
                prompt(DisclaimerPrompt.class, asked)).setup().get();
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void anonymousLoginPromptReturnsThePickedAccount() {
        AuthInfo asked = authInfo(AuthInfo.TYPE_ANONYMOUS);
        asked.anonymousAccounts = new String[] {"kiosk1", "kiosk2"};
        asked.anonymousDefaultAccount = "kiosk2";
        AnonymousLoginPrompt activity = Robolectric.buildActivity(AnonymousLoginPrompt.class,
                prompt(AnonymousLoginPrompt.class, asked)).setup().get();
        Spinner accounts = activity.findViewById(R.id.user_account_list);
        idle();
        // The default account is preselected, and its text has the anonymous_login_default string
        // appended, so kiosk2 shows with that suffix.
        assertEquals("kiosk2" + activity.getString(R.string.anonymous_login_default),
                ((TextView) accounts.getSelectedView()).getText().toString());

        // Index 0 is kiosk1, and the prompt returns that picked name as anonymousAccount.
        accounts.setSelection(0);
        idle();
        activity.findViewById(R.id.button_connect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AuthInfo answer = (AuthInfo) shadowOf(activity).getResultIntent().getSerializableExtra(AUTH);
        assertEquals("kiosk1", answer.anonymousAccount);
    }

    @Test
    public void oauthLoginPromptContinuesAsTheKnownAccountUnlessSignInIsPrivate() {
        String server = "https://view.example.com";
        DatabaseAdapter.addServer(RuntimeEnvironment.getApplication(), server, "Office", false);
        Intent intent = prompt(OAuthLoginPrompt.class, authInfo(AuthInfo.TYPE_SAML));
        intent.putExtra("EXTRA_SERVER_URL", server);
        // The known user principal is what the prompt shows as the account name on which sign-in
        // continues.
        intent.putExtra("EXTRA_USER_PRINCIPAL", "alice@example.com");

        OAuthLoginPrompt known = Robolectric.buildActivity(OAuthLoginPrompt.class, intent).setup().get();
        assertEquals("alice@example.com",
                ((TextView) known.findViewById(R.id.text_account_name)).getText().toString());
        known.findViewById(R.id.button_connect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(known).getResultCode());
        AuthInfo answer = (AuthInfo) shadowOf(known).getResultIntent().getSerializableExtra(AUTH);
        // Continuing as the known account returns RESULT_OK with publicClient set in the answer.
        assertTrue(answer.publicClient);

        OAuthLoginPrompt privately = Robolectric.buildActivity(OAuthLoginPrompt.class, intent).setup().get();
        privately.findViewById(R.id.checkbox_private_sign_in).performClick();
        privately.findViewById(R.id.button_connect).performClick();
        // A private sign-in returns result code 1002 instead of RESULT_OK, so the host can tell
        // the two answers apart.
        assertEquals(1002, shadowOf(privately).getResultCode());
        // the choice is kept for the server's next browser sign-in
        assertTrue(OAuthManager.getInstance().requiresLogin(privately, server));
    }

    @Test
    public void fingerprintPromptReturnsTheAuthInfoOnceTheFingerprintMatches() {
        AuthInfo asked = authInfo(AuthInfo.TYPE_WINDOWS_PASSWORD);
        asked.username = "alice";
        FingerprintPrompt activity = Robolectric.buildActivity(FingerprintPrompt.class,
                prompt(FingerprintPrompt.class, asked)).setup().get();
        idle();
        // The prompt registers with the shadowed FingerprintManager during setup. The idle above
        // lets that registration run before the shadow reports a match.
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.authenticationSucceeds();
        // A match alone does not finish the prompt; the result comes only after the success state
        // has been shown.
        assertFalse(activity.isFinishing());
        // the success state shows for a moment before the result is reported
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("alice", ((AuthInfo) shadowOf(activity).getResultIntent()
                .getSerializableExtra(AUTH)).username);

        // The cancel path needs a fresh prompt; its dialog lives in a DialogFragment tagged
        // FingerprintDialog.
        FingerprintPrompt cancelled = Robolectric.buildActivity(FingerprintPrompt.class,
                prompt(FingerprintPrompt.class, asked)).setup().get();
        idle();
        ((AlertDialog) ((android.app.DialogFragment) cancelled.getFragmentManager()
                .findFragmentByTag("FingerprintDialog")).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled.isFinishing());
        // Cancelling the dialog finishes with result code 1 rather than RESULT_CANCELED.
        assertEquals(1, shadowOf(cancelled).getResultCode());
    }
}
