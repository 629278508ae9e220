package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.view.client.android.stubs.ShadowNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app switcher: in a remote app's session the launcher's side bar lists the user's apps and
 * desktops, and a tap on one launches it through the client library in place of the running one.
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

        ShadowNative.reset();
        rows.get(4).performClick();
        // the server hands out a connection to the desktop's agent, which replaces the app's session
        for (int i = 0; i < 100 && ShadowNative.agentPorts.isEmpty(); i++) {
            Thread.sleep(20);
            SignInFlowTest.idle();
        }
        assertEquals("dt-office", host.pendingConnection.id);
        assertEquals(List.of(22443), ShadowNative.agentPorts);
    }

    @Test
    public void theSideBarsSearchKeepsTheItemsWhoseNameHoldsTheTextInAnyCase() throws InterruptedException {
        VMwareViewPcoipActivity host = appSession();
        ((EditText) host.findViewById(android.R.id.edit)).setText("LAB");
        assertEquals(List.of("Apps (0)", "Desktops (1)", "Lab Desktop"), texts(rows(host)));
    }
}
