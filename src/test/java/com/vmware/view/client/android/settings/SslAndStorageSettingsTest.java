/*
 * Opens SettingsActivity on one screen at a time and works its preferences as a user would. open
 * names the screen in DefaultFragment's "default" argument and returns that fragment,
 * clickPreference taps a dialog preference's row and returns its dialog, and folderBox finds a
 * folder check box in a view tree. The tests check what lands in the app's shared preferences, the
 * protocol library's settings file, ShadowNative's folder commands and the activity's result.
 * Singletons set in the @Before method or by tests are reset in @After.
 */
package com.vmware.view.client.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vmware.view.client.android.OpswatManager;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.stubs.ShadowNative;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.cytanor.FolderRedirectionManager;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Properties;

/**
 * The security, storage redirection and About screens of SettingsActivity, opened from their
 * headers, and the dialogs of their preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SslAndStorageSettingsTest {

    /**
     * What the launcher does before settings can open: the screen size for the resolution list,
     * and the device-posture manager that the headers ask (with no launcher here, so the posture
     * app counts as absent).
     */
    @Before
    public void asTheLauncherLeavesIt() {
        ResolutionSettings.getInstance().updateResolution(RuntimeEnvironment.getApplication(),
                new ResolutionSettings.Resolution(1920, 1080));
        OpswatManager.getOrCreateInstance(null);
        ShadowNative.reset();
    }

    @After
    public void dropSingletons() {
        // Clears the static field named instance, so the manager made in @Before is not carried
        // into the next test.
        ReflectionHelpers.setStaticField(OpswatManager.class, "instance", null);
        // Statics can outlive a test, so the folder-redirection manager and the mouse-mode and
        // redirection flags that the storage tests set are put back.
        FolderRedirectionManager.getInstance(RuntimeEnvironment.getApplication()).reset();
        ResolutionSettings.getInstance().setMouseMode(false);
        ResolutionSettings.getInstance().setFolderRedirectionEnabled(false);
    }

    public static PreferenceFragment open(String screen) {
        Bundle args = new Bundle();
        // EXTRA_SHOW_FRAGMENT below makes the activity show DefaultFragment directly, and this
        // argument tells it which screen.
        args.putString("default", screen);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.DefaultFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        PreferenceActivity activity =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs pending main-looper work so the fragment is attached before the fragment manager is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsActivity.DefaultFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no " + screen + " screen");
    }

    /** Clicks the row of the preference with this key, as a person does, and returns its dialog. */
    public static Dialog clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only a DialogPreference matches, since its dialog is what is returned; a plain
            // preference with the same key ends in the error below.
            if (item instanceof DialogPreference && key.equals(((DialogPreference) item).getKey())) {
                // Clicking through the list, not calling the preference, takes the same path as a
                // tap on the row.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Runs pending main-looper work so the dialog is up before getDialog is read.
                shadowOf(Looper.getMainLooper()).idle();
                return ((DialogPreference) item).getDialog();
            }
        }
        throw new AssertionError(key + " is not on the screen");
    }

    @Test
    public void tlsOptionsAreStoredWhereTheSessionSettingsReadThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Dialog dialog = clickPreference(open("security"), "option_ssl_advanced_key");

        // "use default" is on when nothing is stored: every option is locked at its default
        CheckBox useDefault = dialog.findViewById(R.id.cipher_options_set_to_default);
        CheckBox tlsv13 = dialog.findViewById(R.id.enable_tlsv13);
        assertTrue(useDefault.isChecked());
        assertFalse(tlsv13.isEnabled());

        // Unchecking use-default unlocks the option boxes so the clicks below take effect.
        useDefault.performClick();
        CheckBox tlsv11 = dialog.findViewById(R.id.enable_tlsv11);
        // TLS 1.1 starts off, so this click turns it on.
        tlsv11.performClick();
        // 1.1 and 1.3 without 1.2 is refused: 1.2 stays on
        ((CheckBox) dialog.findViewById(R.id.enable_tlsv12)).performClick();
        assertTrue(((CheckBox) dialog.findViewById(R.id.enable_tlsv12)).isChecked());
        // TLS 1.3 starts on, so this click turns it off, leaving 1.1 and 1.2, the pair later
        // written as TLS1.1:TLS1.2.
        tlsv13.performClick();
        // This box is what makes the stored revocation check mode 2 below.
        dialog.findViewById(R.id.strict_certificate_revocation_check).performClick();
        ((EditText) dialog.findViewById(R.id.cipher_options)).setText("ECDHE+AESGCM");
        ((EditText) dialog.findViewById(R.id.signature_algorithms_options)).setText(" RSA+SHA256 ");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, SharedPreferencesUtil.getCertificateRevocationCheckMode());
        assertEquals("RSA+SHA256", SharedPreferencesUtil.getSignatureAlgorithms());
        // The read default is true, so only a saved false passes: the unchecked use-default box
        // was kept.
        assertFalse(Utility.getAppSharedPreferences(context)
                .getBoolean("Ssl.UseDefaultCipherOption", true));
        // the protocol library's settings file gets the chosen versions and cipher string
        SharedPreferencesUtil.applySslProtocolSettings();
        Properties written = new Properties();
        // The file is in java.util.Properties format, so load reads its keys back.
        try (FileInputStream in = new FileInputStream(PcoipSettingsWriter.getConfigFilePath(context))) {
            written.load(in);
        }
        assertEquals("TLS1.1:TLS1.2", written.getProperty("pcoip.ssl_protocol"));
        // The cipher string reaches the file exactly as typed.
        assertEquals("ECDHE+AESGCM", written.getProperty("pcoip.ssl_cipher_list"));
    }

    @Test
    public void fipsModeLocksOutTls11AndNoRevocationCheckAndAsksForARestart() {
        Context context = RuntimeEnvironment.getApplication();
        Dialog dialog = clickPreference(open("security"), "option_ssl_advanced_key");
        ((CheckBox) dialog.findViewById(R.id.cipher_options_set_to_default)).performClick();
        ((CheckBox) dialog.findViewById(R.id.enable_tlsv11)).performClick();

        ((CheckBox) dialog.findViewById(R.id.enable_fips_mode)).performClick();
        assertFalse(((CheckBox) dialog.findViewById(R.id.enable_tlsv11)).isChecked());
        assertEquals("!aNULL:ECDHE+AES",
                ((EditText) dialog.findViewById(R.id.cipher_options)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SharedPreferencesUtil.isFipsModeEnabled());
        // With FIPS the stored revocation mode is 1, not the 2 the strict box gives in the test
        // above.
        assertEquals(1, SharedPreferencesUtil.getCertificateRevocationCheckMode());
        SharedPreferences prefs = Utility.getAppSharedPreferences(context);
        assertFalse(prefs.getBoolean("Ssl.EnableTLSv11", true));
        // The -1 default makes a missing key fail rather than pass.
        assertEquals(Ssl.VERIFICATION_MODE_FULL, prefs.getInt("Ssl.SecurityMode", -1));
        // the change takes effect at the next start: the client says so before it closes
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals(context.getString(R.string.dialog_change_fips_mode_on_message),
                shadowOf(restart).getMessage().toString());
    }

    /** The check box that shows this folder in the dialog, or null. */
    private static CheckBox folderBox(View view, String path) {
        // contentEquals compares characters, so the box's CharSequence text matches the path
        // whether or not it is a String.
        if (view instanceof CheckBox && path.contentEquals(((CheckBox) view).getText())) {
            return (CheckBox) view;
        }
        // Depth-first over children: the first match in child order wins, and null comes only
        // after the whole tree is searched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = folderBox(((ViewGroup) view).getChildAt(i), path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void storageDialogRedirectsTheCheckedFolderAndShowsTheAnswer() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Utility.getAppSharedPreferences(context);
        // Automatic storage redirection is stored as off before the screen opens; the folder box
        // below is then changed only by the click.
        prefs.edit().putBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", false).apply();
        // a session in mouse mode has started folder redirection
        ResolutionSettings.getInstance().setMouseMode(true);
        FolderRedirectionManager manager = FolderRedirectionManager.getInstance(context);
        manager.setEnabled(true);
        // The box is found by this absolute path, the text it shows.
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();

        Dialog dialog = clickPreference(open("cdr"), "option_storage_options_key");
        View content = dialog.getWindow().getDecorView();
        CheckBox box = folderBox(content, storage);
        assertFalse(box.isChecked());
        box.performClick();
        // the box waits until the manager reports the session library's answer to the command
        assertFalse(box.isEnabled());
        // Exactly one command: ADD, a comma, the path, a bar and the primary storage name.
        assertEquals(Collections.singletonList("ADD," + storage + "|" + Utility.getPrimaryStorageName()),
                ShadowNative.folderCommands);
        // Running the looper delivers the manager's report of the answer, after which the box is
        // enabled and checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Looked up again from the decor view so the checks read the box the dialog shows after
        // the answer.
        box = folderBox(content, storage);
        assertTrue(box.isChecked());
        assertTrue(box.isEnabled());
    }

    @Test
    public void inMouseModeTheStorageScreenLetsAutomaticRedirectionBeTurnedOff() {
        ResolutionSettings.getInstance().setMouseMode(true);
        ListView list = open("cdr").getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Any Preference with this key matches, not only dialog preferences, and each match is
            // clicked.
            if (item instanceof Preference && "auto_storage_redirection_key".equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        // The read default is true, so this passes only when the click stored false.
        assertFalse(Utility.getAppSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true));
    }

    @Test
    public void anUnauthenticatedSessionLockClosesTheSettingsWithItsResult() {
        Activity settings = open("security").getActivity();
        // The second argument is the permission a receiver must hold to get this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.vmware.view.client.android.ACTION_LOCK_SESSION_UNAUTH"),
                "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
        // The broadcast is delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        // The lock reaches the caller as result code 5001 when the activity finishes.
        assertEquals(5001, shadowOf(settings).getResultCode());
    }

    @Test
    public void aboutShowsTheVersionAndBuildOfTheManifest() {
        PreferenceFragment about = open("about");
        // Both summaries carry the same version, the build number adding the product id in
        // parentheses.
        assertEquals("8.12.0", about.findPreference("option_version_number").getSummary());
        assertEquals("8.12.0 (" + Utility.getProductId() + ")",
                about.findPreference("option_build_number").getSummary());
    }
}
