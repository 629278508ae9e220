package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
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

    @Test
    public void theSideBarOfAnAppSessionListsTheUsersItemsAndATapLaunchesOne() throws InterruptedException {
        VMwareViewPcoipActivity host = SignInFlowTest.pickSavedServer();
        SignInFlowTest.signIn(host, "alice", "alice-pw");
        LaunchItemSelectorPrompt selector = SignInFlowTest.next(host, LaunchItemSelectorPrompt.class);
        DashboardTest.items(selector).get(2).performClick();
        SignInFlowTest.back(host, selector);
        SignInFlowTest.awaitConnection(host);

        ListView list = host.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        View office = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String text = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            rows.add(text);
            if (text.equals("Office Desktop")) {
                office = row;
            }
        }
        assertEquals(List.of("Apps", "Calculator", "Desktops", "Lab Desktop", "Office Desktop"), rows);

        office.performClick();
        SignInFlowTest.idle();
        // the server hands out a connection to the desktop's agent, which the launcher takes up
        LaunchItemConnection desktop = host.pendingConnection;
        assertEquals("dt-office", desktop.id);
        assertEquals(22443, desktop.port);
        assertNotNull(desktop.token);
    }
}
