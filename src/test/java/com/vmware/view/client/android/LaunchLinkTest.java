/*
 * Starts the launcher activity with a view intent for the app's link scheme and checks the sign-in
 * and launch that follow. link resolves the intent through the package manager and asserts that
 * the manifest routes it to the launcher activity. coldStart builds that activity with the intent
 * and idles, so the first prompt is up when it returns. The tests read the user, the domain and
 * the item back from the prompts, the saved connection and the database, using SignInFlowTest's
 * helpers and its database reset.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A vmware-view link as Android delivers it: resolved through the manifest to the launcher,
 * which signs in to the link's server and opens the item it names.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchLinkTest {

    @Before
    public void freshDatabase() {
        new SignInFlowTest().freshDatabase();
    }

    /** The activity the manifest gives the link to, with the link as its intent. */
    static Intent link(String uri) {
        // The BROWSABLE category is added because a link opened from a browser carries it, so
        // resolution only succeeds if the manifest's filter accepts such links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull(target);
        assertEquals(VMwareViewPcoipActivity.class.getName(), target.activityInfo.name);
        // Setting the resolved component on the intent makes the activity built from it the one
        // the manifest chose.
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** A cold start: the app starts with the link. */
    static VMwareViewPcoipActivity coldStart(String uri) {
        VMwareViewPcoipActivity host =
                Robolectric.buildActivity(VMwareViewPcoipActivity.class, link(uri)).setup().get();
        // Idling lets the launcher act on the link and show its first prompt before the test looks
        // for it.
        SignInFlowTest.idle();
        return host;
    }

    @Test
    public void aLinkSignsInToItsServerWithItsUserAndOpensItsItem() throws InterruptedException {
        VMwareViewPcoipActivity host =
                coldStart("vmware-view://alice@localhost/dt-office?action=start-session");

        // The user part of the link fills the user field, so only the password is typed; back then
        // closes the prompt so the host goes on to connect.
        WindowsPasswordPrompt prompt = SignInFlowTest.next(host, WindowsPasswordPrompt.class);
        assertEquals("alice", ((EditText) prompt.findViewById(R.id.user_account)).getText().toString());
        ((EditText) prompt.findViewById(R.id.password)).setText("alice-pw");
        prompt.findViewById(R.id.button_connect).performClick();
        SignInFlowTest.back(host, prompt);

        // The item in the link's path becomes the saved connection, and the link's host is stored
        // as a broker entry under its https address.
        SignInFlowTest.awaitConnection(host);
        assertEquals("dt-office", host.savedConnection.id);
        assertNotNull(DatabaseAdapter.getBrokerInfo(host,
                "com_vmware_view_client_android_db_server_url", "https://localhost"));
    }

    @Test
    public void aLinksDomainIsSelectedInThePasswordPrompt() {
        VMwareViewPcoipActivity host =
                coldStart("vmware-view://bob@localhost/dt-lab?action=start-session&domainName=LAB");

        WindowsPasswordPrompt prompt = SignInFlowTest.next(host, WindowsPasswordPrompt.class);
        // The domainName query parameter selects that domain in the prompt's spinner.
        assertEquals("LAB", ((Spinner) prompt.findViewById(R.id.domain)).getSelectedItem());
    }

    @Test
    public void onChromeOsALinkOpensItsDesktopInASessionSlot() throws InterruptedException {
        // With the environment switched this way, the desktop opens in a session slot; awaitSlot
        // returns the intent that started SessionActivity1, which carries the item id.
        SignInFlowTest.onChromeOs();
        VMwareViewPcoipActivity host =
                coldStart("vmware-view://alice@localhost/dt-office?action=start-session");
        SignInFlowTest.signIn(host, "alice", "alice-pw");

        Intent slot = SignInFlowTest.awaitSlot(host, SessionActivity1.class);
        assertEquals("dt-office", slot.getStringExtra("LAUNCH_ITEM_ID"));
    }

    @Test
    public void aLinkThatNamesNoItemShowsItsErrorAndTheDashboard() {
        // The link's path is empty, so it names no item: an error toast is shown and the host
        // falls back to the dashboard.
        VMwareViewPcoipActivity host = coldStart("vmware-view://localhost/?action=start-session");

        assertEquals(host.getString(R.string.connection_url_error_no_launch_item),
                ShadowToast.getTextOfLatestToast());
        SignInFlowTest.next(host, DashboardPrompt.class);
    }
}
