package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.LaunchItemConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app switcher: in a remote app's session the launcher's side bar lists the user's apps and
 * desktops, and a tap on one launches it through the client library.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSwitcherTest {

    @Before
    public void freshDatabase() {
        new SignInFlowTest().freshDatabase();
    }

    /** Signs alice in and opens her remote app; the side bar then lists what she may launch. */
    private static VMwareViewPcoipActivity appSession() throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.pickSavedServer();
        SignInFlowTest.signIn(host, "alice", "alice-pw");
        LaunchItemSelectorPrompt selector = SignInFlowTest.next(host, LaunchItemSelectorPrompt.class);
        DashboardTest.items(selector).get(2).performClick();
        SignInFlowTest.back(host, selector);
        SignInFlowTest.awaitConnection(host);
        return host;
    }

    /** The side bar's rows as the list binds them. */
    private static List<View> rows(VMwareViewPcoipActivity host) {
        ListView list = host.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theSideBarOfAnAppSessionListsTheUsersItemsAndATapLaunchesOne() throws InterruptedException {
        VMwareViewPcoipActivity host = appSession();
        List<View> rows = rows(host);
        assertEquals(List.of("Apps", "Calculator", "Desktops", "Lab Desktop", "Office Desktop"), texts(rows));

        rows.get(4).performClick();
        SignInFlowTest.idle();
        // the server hands out a connection to the desktop's agent, which the launcher takes up
        LaunchItemConnection desktop = host.pendingConnection;
        assertEquals("dt-office", desktop.id);
        assertEquals(22443, desktop.port);
        assertNotNull(desktop.token);
    }

    @Test
    public void theSideBarsSearchKeepsTheItemsWhoseNameHoldsTheTextInAnyCase() throws InterruptedException {
        VMwareViewPcoipActivity host = appSession();
        ((EditText) host.findViewById(android.R.id.edit)).setText("LAB");
        assertEquals(List.of("Apps (0)", "Desktops (1)", "Lab Desktop"), texts(rows(host)));
    }
}
