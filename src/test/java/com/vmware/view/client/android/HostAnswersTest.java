/*
 * Drives the launcher activity through Robolectric to check how it reacts when its child screens
 * return results or when the client library calls back late. Each test starts from the database
 * reset by SignInFlowTest's freshDatabase. It then uses that class's helpers (pickSavedServer,
 * signIn, next, back, idle) to reach a screen and act on it. The asserts check what the host does
 * next: the actions gathered in ShadowClient.actions, the prompt it starts, whether an activity is
 * finishing, or the connection it keeps pending. The main looper is idled after each step so that
 * posted work runs before anything is checked.
 */
package com.vmware.view.client.android;

import static com.vmware.view.client.android.SignInFlowTest.back;
import static com.vmware.view.client.android.SignInFlowTest.idle;
import static com.vmware.view.client.android.SignInFlowTest.next;
import static com.vmware.view.client.android.SignInFlowTest.pickSavedServer;
import static com.vmware.view.client.android.SignInFlowTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.stubs.ShadowClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The launcher's answers to the results of its screens and to late callbacks: a desktop action
 * confirmed in the list, a recent item removed on the dashboard, saved recent rows with no items,
 * a late agent address, a sign-in locked for inactivity, and a second start.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAnswersTest {

    @Before
    public void freshDatabase() {
        // Reuses SignInFlowTest's reset, so every test here starts from the same saved-server
        // database as the sign-in tests; the instance is created only to call that method.
        new SignInFlowTest().freshDatabase();
    }

    private static AlertDialog dialog(LaunchItemSelectorPrompt selector, String tag) {
        // Idling first lets a DialogFragment shown by the last click be committed before it is
        // looked up by tag; an unknown tag yields null, and the getDialog call on it then throws.
        idle();
        return (AlertDialog) ((DialogFragment) selector.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void aDesktopResetConfirmedInTheListIsRunByTheServerAndTheListShownAgain() {
        VMwareViewPcoipActivity host = pickSavedServer();
        signIn(host, "alice", "alice-pw");
        LaunchItemSelectorPrompt selector = next(host, LaunchItemSelectorPrompt.class);
        // The host must have told the list, through an intent extra, that apps may be reset; the
        // menu checked below depends on this.
        assertTrue(selector.getIntent().getBooleanExtra(LaunchItemSelectorPrompt.EXTRA_APPS_CAN_RESET, false));

        // A long click on the first item opens the action menu fragment tagged show_menu.
        DashboardTest.items(selector).get(0).performLongClick();
        ListView menu = dialog(selector, "show_menu").getListView();
        // the second action, reset, is offered
        assertFalse(menu.getAdapter().getView(1, null, menu).findViewById(R.id.title).isClickable());
        // Choosing position 1 opens the confirmation dialog tagged launch_item_actions, whose
        // positive button confirms the reset.
        menu.performItemClick(null, 1, 1);
        dialog(selector, "launch_item_actions").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // the list answers with the intent it was started with, changed (its action is the
        // action's), which Robolectric no longer matches to the request: handed back directly
        host.onActivityResult(VMwareViewBaseActivity.REQUEST_LAUNCH_ITEMS,
                shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        idle();

        // The library is asked to run exactly one action, the verb followed by the item id, and
        // the list opened again by next shows the host returned to it.
        assertEquals(List.of("reset dt-office"), ShadowClient.actions);
        next(host, LaunchItemSelectorPrompt.class);
    }

    @Test
    public void aRecentItemDroppedOnRemoveIsGoneFromTheDashboardShownAgain() {
        // A recent desktop is saved before the activity is built, so the new host starts the
        // dashboard.
        DashboardTest.recentDesktop();
        VMwareViewPcoipActivity host = Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup().get();
        idle();
        DashboardPrompt dashboard = next(host, DashboardPrompt.class);
        // Dragging the first item onto the remove area, at offset 0,0 in that area, drops it from
        // the recent items.
        DashboardTest.dragTo(DashboardTest.items(dashboard).get(0), dashboard.findViewById(R.id.remove_area), 0, 0);
        // Closing the dashboard must not end the host; it shows the dashboard again, now with no
        // items.
        back(host, dashboard);

        assertFalse(host.isFinishing());
        assertTrue(DashboardTest.items(next(host, DashboardPrompt.class)).isEmpty());
    }

    @Test
    public void savedRecentRowsWithNoItemsShowAnEmptyDashboard() {
        // A recent row saved straight to the database, with only its id and its place on screen 0
        // at cell 0,0 of a 4 by 4 grid and no launch item behind it; the dashboard built from it
        // must show nothing.
        ShortcutItem row = new ShortcutItem();
        row.itemId = "https://localhost/dt-office";
        row.screen = 0;
        row.cellX = 0;
        row.cellY = 0;
        row.maxX = 4;
        row.maxY = 4;
        DatabaseAdapter.saveRecentLaunchItem(RuntimeEnvironment.getApplication(), row);
        VMwareViewPcoipActivity host = Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup().get();
        idle();

        assertTrue(DashboardTest.items(next(host, DashboardPrompt.class)).isEmpty());
    }

    @Test
    public void aSignInLockedForInactivityClosesTheList() {
        VMwareViewPcoipActivity host = pickSavedServer();
        signIn(host, "alice", "alice-pw");
        LaunchItemSelectorPrompt selector = next(host, LaunchItemSelectorPrompt.class);

        // the client library reports the sign-in locked, the user being away
        host.onLockSSOUnAuth();
        idle();

        // The host ends the list with RESULT_USER_INACTIVITY, so it is that code, not a user's
        // choice, that comes back to the host.
        assertTrue(selector.isFinishing());
        assertEquals(LaunchItemSelectorPrompt.RESULT_USER_INACTIVITY, shadowOf(selector).getResultCode());
    }

    @Test
    public void anAppPickedWhileTheDesktopsAgentAddressIsResolvedIgnoresThatLateAddress()
            throws InterruptedException {
        VMwareViewPcoipActivity host = pickSavedServer();
        signIn(host, "alice", "alice-pw");
        LaunchItemSelectorPrompt selector = next(host, LaunchItemSelectorPrompt.class);
        // Clicking the first item, a desktop, sets the list's result intent; the host's request is
        // fetched so results can be delivered under it.
        DashboardTest.items(selector).get(0).performClick();
        ShadowActivity.IntentForResult shown = shadowOf(host).getNextStartedActivityForResult();
        // Delivers the list's own result to the host as if the list had closed with it.
        shadowOf(host).receiveResult(shown.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // the desktop's connection comes back and its agent address is looked up on a thread
        while (host.pendingConnection.address == null) {
            // Runs main-looper tasks one at a time, stopping as soon as the pending connection has
            // an address.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The sleep gives the address lookup's thread time to run before the second result is
        // delivered.
        Thread.sleep(200);
        // The application's launch item connection at index 2 is sent as a second result under the
        // same request, standing for an app picked meanwhile.
        LaunchItemConnection app = ((VMwareViewApplication) host.getApplication()).launchItemConnections[2];
        shadowOf(host).receiveResult(shown.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_LAUNCH_ITEM_CONNECTION", app));
        idle();

        // The pending connection must be the app, so the desktop's late address did not take its
        // place.
        assertEquals("app-calc", host.pendingConnection.id);
    }

    @Test
    public void aSecondStartHandsOverToTheRunningLauncherAndEnds() {
        // The first launcher is left running; the second is taken through its whole lifecycle and
        // must have finished itself.
        Robolectric.buildActivity(VMwareViewPcoipActivity.class).setup();
        VMwareViewPcoipActivity second = Robolectric.buildActivity(VMwareViewPcoipActivity.class)
                .setup().pause().stop().destroy().get();

        assertTrue(second.isFinishing());
    }
}
