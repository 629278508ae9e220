/*
 * Shows MultiLaunchDialog over a plain activity with two ordinary apps and one enforced app, and
 * checks that choices confirmed with the positive button persist for the server. show builds fresh
 * item lists each time, so the states seen on the second showing come from what the dialog saved.
 * DatabaseAdapter's static instance is cleared before each test so the adapter is created anew.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The multi-session choice of the launch-item screen: toggled rows are saved for the server and
 * shown again the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiLaunchDialogTest {
    private static final String SERVER = "https://view.example.com";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Reflection clears the cached singleton so the adapter is created again for this test's
        // application.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private MultiLaunchDialog show() {
        // The last constructor argument is each item's default state: Editor starts off and Mail
        // starts on.
        ArrayList<MultiLaunchItem> primary = new ArrayList<>(Arrays.asList(
                new MultiLaunchItem("app1", SERVER, null, "Editor", false),
                new MultiLaunchItem("app2", SERVER, null, "Mail", true)));
        // The enforced items come after the primary ones, so Portal sits at position 2.
        ArrayList<MultiLaunchItem> enforced = new ArrayList<>(Arrays.asList(
                new MultiLaunchItem("app3", SERVER, null, "Portal", true)));
        MultiLaunchDialog dialog = new MultiLaunchDialog(activity, primary, enforced);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static CheckBox option(ListView list, int position) {
        // A fresh row view from the adapter shows the adapter's current state for that position.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.multi_launch_option);
    }

    @Test
    public void toggledAppsAreSavedForTheServer() {
        MultiLaunchDialog dialog = show();
        ListView list = dialog.findViewById(R.id.mult_launch_list_view);
        assertFalse(option(list, 0).isChecked());
        assertTrue(option(list, 1).isChecked());
        // an enforced app stays on
        assertFalse(option(list, 2).isEnabled());

        // Clicking rows 0 and 1 turns Editor on and Mail off; the positive button saves the
        // choices and closes the dialog.
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // The new dialog gets the same defaults yet shows the flipped states, read back from what
        // was saved for the server, and it still has all three rows.
        ListView again = show().findViewById(R.id.mult_launch_list_view);
        assertTrue(option(again, 0).isChecked());
        assertFalse(option(again, 1).isChecked());
        assertEquals(3, again.getAdapter().getCount());
    }
}
