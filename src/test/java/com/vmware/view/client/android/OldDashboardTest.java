package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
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
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
   }

   private static <T extends Activity> T open(Class<T> cls) {
      T activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
            .putExtra("com.vmware.view.client.android.SetParentActivity", false)).setup().get();
      idle();
      return activity;
   }

   private static List<String> names(Activity activity) {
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
      assertEquals(List.of("One", "Two"), names(prompt));

      DashboardTest.items(prompt).get(1).performClick();
      assertTrue(prompt.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
      assertEquals("https://two.example.test", shadowOf(prompt).getResultIntent()
            .getStringExtra("com.vmware.view.client.android.brokerListPrompt.BrokerUrl"));
   }

   @Test
   public void serverDeletedFromTheLongPressMenuLeavesTheList() {
      DatabaseAdapter.addServer(context, "https://keep.example.test", "Keep", false);
      DatabaseAdapter.addServer(context, "https://gone.example.test", "Gone", false);
      BrokerListPrompt prompt = open(BrokerListPrompt.class);
      DashboardTest.items(prompt).get(1).performLongClick();
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();

      assertEquals(List.of("Keep"), names(prompt));
      assertEquals(1, DatabaseAdapter.getBrokerInfoList(context).size());
      assertEquals("https://keep.example.test", DatabaseAdapter.getBrokerInfoList(context).get(0).serverUrl);
   }

   private LaunchItemConnection recentDesktop() {
      DatabaseAdapter.addServer(context, "https://recent.example.test", "Office", false);
      LaunchItemConnection connection = new LaunchItemConnection();
      connection.id = "desktop-1";
      connection.name = "Team Desktop";
      connection.type = LaunchItemConnection.LaunchItemConnType.LaunchItemConnDesktop.ordinal();
      connection.authInfo = new AuthInfo();
      connection.authInfo.brokerUrl = "https://recent.example.test";
      ((VMwareViewApplication) context).launchItemConnections = new LaunchItemConnection[] {connection};
      return connection;
   }

   @Test
   public void recentItemsAreListedWithTheirServerAndAPickReturnsTheConnection() {
      recentDesktop();
      RecentLaunchItems recent = open(RecentLaunchItems.class);
      assertEquals(List.of("Team Desktop"), names(recent));
      ItemLayout item = DashboardTest.items(recent).get(0);
      assertEquals("Office", ((TextView) item.findViewById(R.id.server_name)).getText().toString());
      assertEquals(1, DatabaseAdapter.getRecentLaunchItems(recent).size());

      item.performClick();
      assertTrue(recent.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(recent).getResultCode());
      LaunchItemConnection picked = shadowOf(recent).getResultIntent()
            .getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
      assertEquals("desktop-1", picked.id);
   }

   @Test
   public void recentItemDraggedToTheRemoveAreaIsRemoved() {
      recentDesktop();
      RecentLaunchItems recent = open(RecentLaunchItems.class);
      ItemLayout item = DashboardTest.items(recent).get(0);
      DragLayer dragLayer = recent.findViewById(R.id.draglayer);
      Rect rect = new Rect();
      dragLayer.getViewRect(item, rect);
      long now = SystemClock.uptimeMillis();
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            rect.centerX(), rect.centerY(), 0));
      item.performLongClick();
      idle();
      View removeArea = recent.findViewById(R.id.remove_area);
      assertEquals(View.VISIBLE, recent.findViewById(R.id.operation_target).getVisibility());
      dragLayer.getViewRect(removeArea, rect);
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
            rect.centerX(), rect.centerY(), 0));
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
            rect.centerX(), rect.centerY(), 0));
      idle();

      assertTrue(recent.isFinishing());
      assertEquals(2, shadowOf(recent).getResultCode());
      LaunchItemConnection removed = shadowOf(recent).getResultIntent()
            .getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
      assertEquals("desktop-1", removed.id);
      assertEquals(0, DatabaseAdapter.getRecentLaunchItems(recent).size());
   }
}
