/*
 * Exercises the token list, import, passcode, PIN change and wait screens, some started straight
 * from hand-built intents and some reached through the launcher host the way a sign-in or a link
 * reaches them. Tokens come from helper imports or from ctf links built by the base class, and a
 * picked or imported token travels back as the TokenSerialNumber extra, which the host passes to
 * the reopened passcode prompt. Imports finish on a worker thread, so importAndWait polls and
 * idles the main looper until the prompt finishes. The database is reset before each test, and PIN
 * and passcode answers are checked in CredentialStore's numbered slots.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The token screens, driven through their views, on tokens made with TokenTestBase; token links
 * and the import screen's file browser as the launcher reaches them.
 */
@Config(shadows = ShadowManagedDialogActivity.class)
public class TokenScreensTest extends TokenTestBase {
    /**
     * The serial most tests import and expect back; 000123456790 serves as a second, distinct
     * token.
     */
    private static final String SERIAL = "000123456789";
    /**
     * Preference key under which the passcode prompt keeps the serial of the selected token.
     */
    private static final String PREF_SERIAL = "com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM";

    @Before
    public void freshDatabase() {
        new SignInFlowTest().freshDatabase();
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass points the caller's intent at the screen, so callers pass intents that carry
        // only extras; setup runs create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(app, screen));
        return controller.setup().get();
    }

    private TokenListPrompt startList() {
        TokenListPrompt list = start(TokenListPrompt.class, new Intent());
        // populateItems lays out the rows so that getChildAt returns views; before it the list
        // holds no child views.
        shadowOf((ListView) list.findViewById(android.R.id.list)).populateItems();
        return list;
    }

    private void chooseInMenu(TokenListPrompt list, int row, int item) {
        ListView rows = list.findViewById(android.R.id.list);
        // The long-click listener is called directly to open the row's menu, the entry is picked
        // by position, and idling lets the chosen action run.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(row), row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The import runs on a worker thread, which finishes the prompt. */
    private void importAndWait(ImportTokenPrompt prompt) throws InterruptedException {
        prompt.findViewById(R.id.import_token_button).performClick();
        // Polls at most 500 times 10 ms, about 5 s, idling the looper each time so the finish
        // posted by the worker runs; on timeout it returns quietly and leaves the outcome to the
        // caller's asserts.
        for (int i = 0; i < 500 && !prompt.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void importedCtfTokenShowsInTheListAndIsPicked() throws Exception {
        ImportTokenPrompt prompt = start(ImportTokenPrompt.class, new Intent());
        ((EditText) prompt.findViewById(R.id.token_desc)).setText("Work");
        ((EditText) prompt.findViewById(R.id.token_url)).setText(
                "viewclient-securid://ctf?ctfData=" + ctf(SERIAL, SEED, "pass", DAY_2041, false));
        ((EditText) prompt.findViewById(R.id.token_password)).setText("pass");
        // The password typed matches the one the link was built with, so the import succeeds.
        importAndWait(prompt);
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertEquals(SERIAL, shadowOf(prompt).getResultIntent()
                .getStringExtra("com.vmware.view.client.android.TokenSerialNumber"));

        TokenListPrompt list = startList();
        ListView rows = list.findViewById(android.R.id.list);
        // Two rows show, and the imported token is at position 1.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Work", ((TextView) rows.getChildAt(1).findViewById(R.id.token_name)).getText().toString());
        // The serial view shows more than the serial, so only its end is compared.
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.token_serial_num)).getText().toString()
                .endsWith(SERIAL));

        // Picking a row ends the list with result code 0 and the serial in the extra.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        assertEquals(0, shadowOf(list).getResultCode());
        assertEquals(SERIAL, shadowOf(list).getResultIntent()
                .getStringExtra("com.vmware.view.client.android.TokenSerialNumber"));
    }

    @Test
    public void aRetryAfterAFailedImportImportsTheNewlyEnteredLink() throws Exception {
        ImportTokenPrompt prompt = start(ImportTokenPrompt.class, new Intent());
        EditText url = prompt.findViewById(R.id.token_url);
        // This link's token was built with the password "pass" but none is typed, so the import
        // fails and the prompt stays open.
        url.setText("viewclient-securid://ctf?ctfData=" + ctf("000123456790", SEED, "pass", DAY_2041, false));
        importAndWait(prompt);
        assertFalse(prompt.isFinishing());
        // The retry uses the url= form with no password; getting SERIAL back shows that the newly
        // typed link was read, not the first one.
        url.setText("viewclient-securid://ctf?url=" + ctf(SERIAL, SEED, "", DAY_2041, false));
        importAndWait(prompt);
        assertEquals(SERIAL, shadowOf(prompt).getResultIntent()
                .getStringExtra("com.vmware.view.client.android.TokenSerialNumber"));
    }

    @Test
    public void aTokenLinkWhileTheDashboardShowsOpensTheImportScreenWithItsData() throws Exception {
        // A host started with no intent opens the dashboard; the intent it started is kept to
        // return the dashboard's result by hand.
        VMwareViewPcoipActivity host = Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup().get();
        SignInFlowTest.idle();
        DashboardPrompt dashboard = SignInFlowTest.next(host, DashboardPrompt.class);
        Intent shown = shadowOf(host).getNextStartedActivityForResult().intent;
        String uri = "viewclient-securid://ctf?ctfData=" + ctf(SERIAL, SEED, "", DAY_2041, false);
        // Android starts a new launcher for the link, which hands it to the running one
        Robolectric.buildActivity(VMwareViewPcoipActivity.class, LaunchLinkTest.link(uri)).create();
        SignInFlowTest.idle();

        // The link finishes the dashboard, and receiveResult hands its code to the host as Android
        // would on return.
        assertTrue(dashboard.isFinishing());
        shadowOf(host).receiveResult(shown, shadowOf(dashboard).getResultCode(), null);
        // The host itself stays running and opens the import screen with the link filled in.
        assertFalse(host.isFinishing());
        ImportTokenPrompt prompt = SignInFlowTest.next(host, ImportTokenPrompt.class);
        assertEquals(uri, ((EditText) prompt.findViewById(R.id.token_url)).getText().toString());
        importAndWait(prompt);
        // After the import the token is stored and the host shows the dashboard again.
        SignInFlowTest.back(host, prompt);
        assertEquals(1, helper.getTokenCount());
        SignInFlowTest.next(host, DashboardPrompt.class);
    }

    @Test
    public void browseOnTheImportScreenOpensTheFileBrowserAndThePickedFileIsImported() throws Exception {
        // The token file is moved into external storage, where the file browser then lists it.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File file = new File(dir, "seed.sdtid");
        assertTrue(sdtid("seed.sdtid", "000987654321", "").renameTo(file));
        // The ctkip link opens the host at the import screen.
        VMwareViewPcoipActivity host = LaunchLinkTest.coldStart("viewclient-securid://ctkip");

        ImportTokenPrompt prompt = SignInFlowTest.next(host, ImportTokenPrompt.class);
        prompt.findViewById(R.id.file_import).performClick();
        // The file option is chosen first and then Browse; back lets the host open FileExplorer
        // for the prompt.
        prompt.findViewById(R.id.browse_file_button).performClick();
        SignInFlowTest.back(host, prompt);
        FileExplorer explorer = SignInFlowTest.next(host, FileExplorer.class);
        ListView files = explorer.findViewById(android.R.id.list);
        shadowOf(files).populateItems();
        // The row is found by its text, since the listing order is not fixed by this test.
        int row = shadowOf(files).findIndexOfItemContainingText("seed.sdtid");
        files.performItemClick(files.getChildAt(row), row, 0);
        SignInFlowTest.back(host, explorer);

        // The import screen opens anew with the picked file's absolute path in the url field.
        prompt = SignInFlowTest.next(host, ImportTokenPrompt.class);
        assertEquals(file.getAbsolutePath(), ((EditText) prompt.findViewById(R.id.token_url)).getText().toString());
        importAndWait(prompt);
        assertEquals("000987654321", shadowOf(prompt).getResultIntent()
                .getStringExtra("com.vmware.view.client.android.TokenSerialNumber"));
        assertEquals("file token", helper.getTokenMetadata("000987654321").getNickname());
    }

    /** The passcode prompt asks its host for a soft token. */
    private static void requestToken(VMwareViewPcoipActivity host, SecurIDCodePrompt prompt) {
        prompt.findViewById(R.id.button_import_token).performClick();
        // back hands the request to the host, which picks the next screen from the tokens stored.
        SignInFlowTest.back(host, prompt);
    }

    /** The SecurID user's server asks for the passcode, and the prompt asks for a soft token. */
    private static VMwareViewPcoipActivity askForToken() {
        VMwareViewPcoipActivity host = SignInFlowTest.pickSavedServer("https://localhost:8444");
        requestToken(host, SignInFlowTest.next(host, SecurIDCodePrompt.class));
        return host;
    }

    /** The passcode prompt is back for the same server with the token, whose PIN it asks for. */
    private SecurIDCodePrompt assertPromptWithToken(VMwareViewPcoipActivity host) {
        SecurIDCodePrompt prompt = SignInFlowTest.next(host, SecurIDCodePrompt.class);
        // The serial extra and the AuthInfo's brokerUrl show that the prompt reopened for the same
        // server, now with the token.
        assertEquals(SERIAL, prompt.getIntent().getStringExtra("com.vmware.view.client.android.TokenSerialNumber"));
        assertEquals("https://localhost:8444", ((AuthInfo) prompt.getIntent()
                .getSerializableExtra(VMwareViewBaseActivity.EXTRA_AUTH_INFO)).brokerUrl);
        // With a token the passcode field asks for the PIN, shown by its hint.
        assertEquals(app.getString(R.string.rsa_pin_hint),
                ((EditText) prompt.findViewById(R.id.securid_passcode)).getHint().toString());
        return prompt;
    }

    @Test
    public void aTokenImportedFromThePasscodePromptBringsThePromptBackWithIt() throws Exception {
        VMwareViewPcoipActivity host = askForToken();
        // With no token stored, the request opens the import screen directly.
        ImportTokenPrompt importer = SignInFlowTest.next(host, ImportTokenPrompt.class);
        ((EditText) importer.findViewById(R.id.token_url)).setText(
                "viewclient-securid://ctf?ctfData=" + ctf(SERIAL, SEED, "", DAY_2041, false));
        importAndWait(importer);
        SignInFlowTest.back(host, importer);
        assertPromptWithToken(host);
    }

    @Test
    public void withTokensStoredThePasscodePromptOffersTheListToPickFromOrAddTo() throws Exception {
        // With one token stored, the same request opens the list instead.
        helper.importCtfToken(ctf(SERIAL, SEED, "", DAY_2041, false), "");
        VMwareViewPcoipActivity host = askForToken();
        TokenListPrompt list = SignInFlowTest.next(host, TokenListPrompt.class);
        ListView rows = list.findViewById(android.R.id.list);
        shadowOf(rows).populateItems();
        // Row 1 is the stored token; picking it returns its serial to the host.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        SignInFlowTest.back(host, list);

        requestToken(host, assertPromptWithToken(host));
        list = SignInFlowTest.next(host, TokenListPrompt.class);
        // The add button in the list also leads through the host to the import screen.
        list.findViewById(R.id.button_add_token).performClick();
        SignInFlowTest.back(host, list);
        SignInFlowTest.next(host, ImportTokenPrompt.class);
    }

    @Test
    public void renameThenDeleteTheLastToken() throws Exception {
        helper.importCtfToken(ctf(SERIAL, SEED, "", DAY_2041, true), "");
        TokenListPrompt list = startList();

        // Menu entry 1 renames and entry 0 deletes, as the asserts after each show.
        chooseInMenu(list, 1, 1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(android.R.id.edit)).setText("Home");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", helper.getTokenMetadata(SERIAL).getNickname());

        chooseInMenu(list, 1, 0);
        // Deleting the only token finishes the list with result code 2.
        assertEquals(0, helper.getTokenCount());
        assertEquals(2, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
    }

    @Test
    public void deletingThePickedTokenThenGoingBackAsksToClearTheUserName() throws Exception {
        helper.importCtfToken(ctf(SERIAL, SEED, "", DAY_2041, true), "");
        helper.importCtfToken(ctf("000123456790", SEED, "", DAY_2041, true), "");
        TokenListPrompt list = startList();
        ListView rows = list.findViewById(android.R.id.list);
        // Row 1 is picked first, then deleted from a freshly started list.
        rows.performItemClick(rows.getChildAt(1), 1, 0);

        list = startList();
        chooseInMenu(list, 1, 0);
        // Going back then reports the remaining token's serial together with the ClearUserName
        // flag.
        list.onBackPressed();
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("000123456790", result.getStringExtra("com.vmware.view.client.android.TokenSerialNumber"));
        assertTrue(result.getBooleanExtra("com.vmware.view.client.android.ClearUserName", false));
    }

    private SecurIDCodePrompt startCodePrompt() {
        // Builds the passcode prompt with a token serial already chosen, as the host passes it
        // after a pick.
        AuthInfo info = new AuthInfo();
        info.authInfoType = AuthInfo.TYPE_SECURID_PASSCODE;
        info.passcodeAuthType = AuthInfo.PASSCODE_AUTH_TYPE_RSA_SECURID;
        info.label = "Enter your user name and passcode";
        info.brokerUrl = "https://broker.test";
        return start(SecurIDCodePrompt.class, new Intent()
                .putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", info)
                .putExtra("com.vmware.view.client.android.TokenSerialNumber", SERIAL));
    }

    @Test
    public void codePromptSendsThePasscodeOfTheSelectedToken() throws Exception {
        helper.importCtfToken(ctf(SERIAL, SEED, "", DAY_2041, false), "");
        SecurIDCodePrompt prompt = startCodePrompt();
        // Opening the prompt stores the chosen serial in the app preferences.
        assertEquals(SERIAL, Utility.getAppSharedPreferences(app).getString(PREF_SERIAL, null));
        // token_time holds a whole number of seconds, checked to lie from 0 to 60.
        int left = Integer.parseInt(((TextView) prompt.findViewById(R.id.token_time)).getText().toString());
        assertTrue(left >= 0 && left <= 60);

        ((EditText) prompt.findViewById(R.id.securid_username)).setText("alice");
        ((EditText) prompt.findViewById(R.id.securid_passcode)).setText("1234");
        // before marks the time the passcode can have been made from, and is passed to
        // assertPasscode.
        long before = System.currentTimeMillis();
        prompt.findViewById(R.id.button_confirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        AuthInfo sent = (AuthInfo) shadowOf(prompt).getResultIntent()
                .getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
        assertEquals("alice", sent.username);
        // Slot 0 holds the token's passcode made with PIN 1234, which assertPasscode checks
        // against the serial and time.
        assertPasscode(SERIAL, "1234", new String(CredentialStore.getInstance().getBytes(0)), before);
    }

    @Test
    public void codePromptStaysOpenOnARejectedPin() throws Exception {
        helper.importCtfToken(ctf(SERIAL, SEED, "", DAY_2041, false), "");
        SecurIDCodePrompt prompt = startCodePrompt();
        ((EditText) prompt.findViewById(R.id.securid_username)).setText("alice");
        ((EditText) prompt.findViewById(R.id.securid_passcode)).setText("12");
        prompt.findViewById(R.id.button_confirm).performClick();

        assertFalse(prompt.isFinishing());
        assertEquals(app.getString(R.string.rsa_invalid_pin),
                ((TextView) prompt.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void newPinIsSentOnceBothEntriesMatch() {
        AuthInfo info = new AuthInfo();
        info.authInfoType = AuthInfo.TYPE_SECURID_PIN_CHANGE;
        info.brokerUrl = "https://broker.test";
        SecurIDChangePinPrompt prompt = start(SecurIDChangePinPrompt.class, new Intent()
                .putExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo", info));
        EditText pin = prompt.findViewById(R.id.securid_pin);
        EditText confirm = prompt.findViewById(R.id.securid_confirm_pin);
        pin.setText("13579");
        confirm.setText("13570");
        // Unequal entries show mismatch_pin and keep the prompt open until they match.
        prompt.findViewById(R.id.button_confirm).performClick();
        assertEquals(app.getString(R.string.mismatch_pin),
                ((TextView) prompt.findViewById(R.id.error_text)).getText().toString());
        assertFalse(prompt.isFinishing());

        confirm.setText("13579");
        prompt.findViewById(R.id.button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        // The PIN and its confirmation go to slots 0 and 1 of CredentialStore.
        assertEquals("13579", new String(CredentialStore.getInstance().getBytes(0)));
        assertEquals("13579", new String(CredentialStore.getInstance().getBytes(1)));
    }

    @Test
    public void waitPromptReturnsOnOk() {
        SecurIDWaitPrompt prompt = start(SecurIDWaitPrompt.class, new Intent());
        // The prompt shows its wait dialog as soon as it starts, the first one among the shown
        // dialogs.
        AlertDialog wait = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.securid_wait_title), shadowOf(wait).getTitle().toString());
        wait.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, which finishes the prompt with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertTrue(prompt.isFinishing());
    }
}
