/*
 * Tests the two older dashboard activities, BrokerListPrompt and RecentLaunchItems. Each one is
 * opened through a full Robolectric setup with the SetParentActivity extra set to false. The test
 * then reads its item grid and acts on it with clicks, long presses and simulated drags. Data is
 * seeded through DatabaseAdapter, and through DashboardTest.recentDesktop for a recent desktop,
 * before the activity opens. A pick finishes the activity with a result intent that carries either
 * the server URL or the launch item connection. Drags onto the remove and add-shortcut areas are
 * driven by touch events sent to the DragLayer. The database singleton is cleared before every
 * test.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.KillSessionTask;
import com.vmware.view.client.android.cdk.LaunchItemConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The older dashboard screens: the server list (BrokerListPrompt) and the recent items
 * (RecentLaunchItems), each an activity of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
public class OldDashboardTest {
   private final Context context = RuntimeEnvironment.getApplication();

   @Before
   public void freshDatabase() {
      // the adapter is a process-wide singleton; each test has a new application context
      ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
   }

   private static void idle() {
      // Advances the main looper clock by 300 ms and runs whatever is due, so posted and briefly
      // delayed work in the activities finishes before the asserts.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
   }

   private static <T extends Activity> T open(Class<T> cls) {
      // Runs the activity through create, start and resume, then idles the looper so its posted
      // work has run before the caller reads the grid.
      T activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
            .putExtra("com.vmware.view.client.android.SetParentActivity", false)).setup().get();
      idle();
      return activity;
   }

   private static List<String> names(Activity activity) {
      // Collects each item's desktop_name text in the order DashboardTest.items returns the items,
      // so whole lists can be compared with List.of.
      List<String> names = new ArrayList<>();
      for (ItemLayout item : DashboardTest.items(activity)) {
         names.add(((TextView) item.findViewById(R.id.desktop_name)).getText().toString());
      }
      return names;
   }

   @Test
   public void serverListShowsTheSavedServersAndAPickReturnsItsUrl() {
      DatabaseAdapter.addServer(context, "https://one.example.test", "One", false);
      DatabaseAdapter.addServer(context, "https://two.example.test", "Two", false);
      BrokerListPrompt prompt = open(BrokerListPrompt.class);
      // Servers are listed in the order they were added.
      assertEquals(List.of("One", "Two"), names(prompt));

      // Clicking the second item finishes the prompt with RESULT_OK and that server's URL in the
      // BrokerUrl extra.
      DashboardTest.items(prompt).get(1).performClick();
      assertTrue(prompt.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
      assertEquals("https://two.example.test", shadowOf(prompt).getResultIntent()
            .getStringExtra("com.vmware.view.client.android.brokerListPrompt.BrokerUrl"));
   }

   @Test
   public void serverListWithNoSavedServersIsEmpty() {
      BrokerListPrompt prompt = open(BrokerListPrompt.class);
      // An empty list does not close the prompt by itself; it stays open with no items.
      assertFalse(prompt.isFinishing());
      assertEquals(List.of(), names(prompt));
   }

   @Test
   public void serverDeletedFromTheLongPressMenuLeavesTheList() {
      DatabaseAdapter.addServer(context, "https://keep.example.test", "Keep", false);
      DatabaseAdapter.addServer(context, "https://gone.example.test", "Gone", false);
      BrokerListPrompt prompt = open(BrokerListPrompt.class);
      // The long press opens a menu; its first item leads to a confirmation whose positive button
      // removes the server.
      DashboardTest.items(prompt).get(1).performLongClick();
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();

      assertEquals(List.of("Keep"), names(prompt));
      // The removal is checked in the database as well as on screen.
      assertEquals(1, DatabaseAdapter.getBrokerInfoList(context).size());
      assertEquals("https://keep.example.test", DatabaseAdapter.getBrokerInfoList(context).get(0).serverUrl);
   }

   @Test
   public void recentItemsAreListedWithTheirServerAndAPickReturnsTheConnection() {
      // recentDesktop seeds one recent desktop named Team Desktop, with id desktop-1, on the
      // server shown as Office.
      DashboardTest.recentDesktop();
      RecentLaunchItems recent = open(RecentLaunchItems.class);
      assertEquals(List.of("Team Desktop"), names(recent));
      ItemLayout item = DashboardTest.items(recent).get(0);
      assertEquals("Office", ((TextView) item.findViewById(R.id.server_name)).getText().toString());
      assertEquals(1, DatabaseAdapter.getRecentLaunchItems(recent).size());

      item.performClick();
      assertTrue(recent.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(recent).getResultCode());
      // The chosen connection comes back as a parcelable under EXTRA_LAUNCH_ITEM_CONNECTION.
      LaunchItemConnection picked = shadowOf(recent).getResultIntent()
            .getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
      assertEquals("desktop-1", picked.id);
   }

   @Test
   public void recentItemDraggedToTheRemoveAreaIsRemoved() {
      DashboardTest.recentDesktop();
      RecentLaunchItems recent = open(RecentLaunchItems.class);
      dragTo(recent, DashboardTest.items(recent).get(0), recent.findViewById(R.id.remove_area));

      assertTrue(recent.isFinishing());
      // Result code 2 is distinct from RESULT_OK (-1) and marks the removal; the same extra names
      // the removed item, and the database's recent list is now empty.
      assertEquals(2, shadowOf(recent).getResultCode());
      LaunchItemConnection removed = shadowOf(recent).getResultIntent()
            .getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
      assertEquals("desktop-1", removed.id);
      assertEquals(0, DatabaseAdapter.getRecentLaunchItems(recent).size());
   }

   /** Long-presses the item where a finger is down and lifts the finger over the target. */
   private static void dragTo(RecentLaunchItems recent, ItemLayout item, View target) {
      DragLayer dragLayer = recent.findViewById(R.id.draglayer);
      Rect rect = new Rect();
      // getViewRect gives the item's bounds in DragLayer coordinates, so the centre of the
      // rectangle is where the finger goes down.
      dragLayer.getViewRect(item, rect);
      long now = SystemClock.uptimeMillis();
      // The DOWN is sent before the long press so the layer already knows the finger's position
      // when the drag begins; all three events share one timestamp.
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            rect.centerX(), rect.centerY(), 0));
      item.performLongClick();
      idle();
      // operation_target becomes visible only once the drag is under way, which shows the long
      // press started it.
      assertEquals(View.VISIBLE, recent.findViewById(R.id.operation_target).getVisibility());
      dragLayer.getViewRect(target, rect);
      // A MOVE to the target's centre comes before the UP at the same point, so the drop happens
      // over that target.
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
            rect.centerX(), rect.centerY(), 0));
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
            rect.centerX(), rect.centerY(), 0));
      // Idling lets the work posted by the drop run before the caller asserts.
      idle();
   }

   @Test
   public void recentItemDroppedOnAddShortcutAreaBecomesANamedShortcutWithTheSavedUser() {
      LaunchItemConnection connection = DashboardTest.recentDesktop();
      // A saved Windows-password user for the same broker supplies the user name and domain that
      // end up in the shortcut.
      AuthInfo user = new AuthInfo();
      user.authInfoType = AuthInfo.TYPE_WINDOWS_PASSWORD;
      user.brokerUrl = connection.authInfo.brokerUrl;
      user.username = "alice";
      user.domain = "CORP";
      DatabaseAdapter.updateAuthInfo(context, user, false);
      RecentLaunchItems recent = open(RecentLaunchItems.class);
      dragTo(recent, DashboardTest.items(recent).get(0), recent.findViewById(R.id.add_shortcut_area));

      // the item is back on the grid and the shortcut name is asked for
      assertEquals(List.of("Team Desktop"), names(recent));
      // The naming prompt is the latest alert dialog; DashboardTest.nameShortcut fills it in as My
      // Desktop and confirms it.
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      DashboardTest.nameShortcut(dialog);

      assertFalse(dialog.isShowing());
      List<ShortcutInfo> shortcuts = recent.getSystemService(ShortcutManager.class).getPinnedShortcuts();
      assertEquals(1, shortcuts.size());
      assertEquals("My Desktop", shortcuts.get(0).getShortLabel().toString());
      Uri uri = shortcuts.get(0).getIntent().getData();
      assertEquals("alice@recent.example.test", uri.getEncodedAuthority());
      assertEquals("/desktop-1", uri.getPath());
      assertEquals("CORP", uri.getQueryParameter("domainname"));
   }

   @Test
   public void desktopActionResultIsShownUntilConfirmed() {
      DashboardTest.recentDesktop();
      // Setting EXTRA_TASK_TYPE to KillSessionTask.TYPE makes the screen open showing the outcome
      // of that desktop action.
      Intent intent = new Intent(context, RecentLaunchItems.class)
            .putExtra("com.vmware.view.client.android.SetParentActivity", false)
            .putExtra("EXTRA_TASK_TYPE", KillSessionTask.TYPE);
      RecentLaunchItems recent = Robolectric.buildActivity(RecentLaunchItems.class, intent).setup().get();
      // shown in onCreate, before the upgrade notice of onResume
      AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
      // The message is the log-off success string.
      assertEquals(recent.getString(R.string.desktops_logoff_result_ok),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      assertFalse(dialog.isShowing());
      // Confirming the dialog resets taskType to -1, so the outcome is not shown again.
      assertEquals(-1, recent.taskType);
   }
}
