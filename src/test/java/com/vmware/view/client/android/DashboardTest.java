/*
 * Drives the dashboard and its helper screens as Robolectric activities, with each test starting
 * from an emptied database singleton. Servers are either typed into the address prompt or written
 * straight through DatabaseAdapter, and the dashboard is then opened on a chosen tab. Its grid is
 * read back through items(), and taps, long presses and drags are played on it. Results come from
 * the activity's finishing state, its result code and intent, the stored rows, the dialog
 * fragments found by tag and the pinned shortcuts.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;


import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.LaunchItemConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard jobs: servers added, refused, edited, deleted and picked; a recent item shown,
 * dragged to the remove area, and turned into a home-screen shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
   /**
    * Extra key under which the dashboard returns a picked or deleted server URL to its caller.
    */
   private static final String URL_EXTRA = "com.vmware.view.client.android.brokerListPrompt.BrokerUrl";

   @Before
   public void freshDatabase() {
      // the adapter is a process-wide singleton; each test has a new application context
      ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
   }

   /**
    * Runs the main looper for 300 ms of simulated time, so posted layout, fragment and dialog work
    * happens before the test reads the screen.
    */
   private static void idle() {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
   }

   /**
    * Every screen here is started with this extra set to false.
    */
   private static Intent intent(Class<?> cls) {
      return new Intent(RuntimeEnvironment.getApplication(), cls)
            .putExtra("com.vmware.view.client.android.SetParentActivity", false);
   }

   /**
    * Fills both fields and presses connect. A valid, new address finishes the prompt, and a
    * refused one leaves it open with its error text.
    */
   private static BrokerAddressPrompt submitAddress(String url, String nickname) {
      BrokerAddressPrompt prompt = Robolectric.buildActivity(BrokerAddressPrompt.class,
            intent(BrokerAddressPrompt.class)).setup().get();
      ((EditText) prompt.findViewById(R.id.broker_url)).setText(url);
      ((EditText) prompt.findViewById(R.id.broker_nickname)).setText(nickname);
      prompt.findViewById(R.id.button_connect).performClick();
      return prompt;
   }

   /**
    * The dashboard builds its grid after setup, so the looper is idled before the activity is
    * handed back.
    */
   private static DashboardPrompt openDashboard(int tab) {
      DashboardPrompt dashboard = Robolectric.buildActivity(DashboardPrompt.class,
            intent(DashboardPrompt.class).putExtra("SELECTED_TAB_INDEX", tab)).setup().get();
      idle();
      return dashboard;
   }

   /** The item views of the first page of the dashboard's grid. */
   static List<ItemLayout> items(Activity activity) {
      // The grid is a PagedView of CellLayout pages, each holding one ViewContainer whose children
      // are the item views.
      PagedView pagedView = activity.findViewById(R.id.pageview);
      List<ItemLayout> items = new ArrayList<>();
      // With no pages, for example no servers on the servers tab, the result is an empty list
      // rather than a failure on getChildAt(0).
      if (pagedView.getChildCount() == 0) {
         return items;
      }
      ViewContainer cells = (ViewContainer) ((CellLayout) pagedView.getChildAt(0)).getChildAt(0);
      for (int i = 0; i < cells.getChildCount(); i++) {
         items.add((ItemLayout) cells.getChildAt(i));
      }
      return items;
   }

   private static String name(ItemLayout item) {
      return ((TextView) item.findViewById(R.id.desktop_name)).getText().toString();
   }

   /**
    * Dialogs are shown as fragments on a later looper pass, so it idles first and then fails with
    * the tag as message if no fragment was added under it.
    */
   private static AlertDialog dialog(DashboardPrompt activity, String tag) {
      idle();
      DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
      assertNotNull(tag, fragment);
      return (AlertDialog) fragment.getDialog();
   }

   @Test
   public void twoAddedServersAreBothOnTheServersTab() {
      BrokerAddressPrompt first = submitAddress("server-one.example.test", "First");
      assertTrue(first.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
      assertEquals("https://server-one.example.test", shadowOf(first).getResultIntent()
            .getStringExtra("com.vmware.view.client.android.brokerAddressPrompt.BrokerUrl"));
      assertTrue(submitAddress("server-two.example.test:8443", "").isFinishing());

      DashboardPrompt dashboard = openDashboard(0);
      ((RadioButton) dashboard.findViewById(android.R.id.button2)).performClick();
      idle();
      List<String> names = new ArrayList<>();
      for (ItemLayout item : items(dashboard)) {
         names.add(name(item));
      }
      assertEquals(2, names.size());
      assertTrue(names.contains("First"));
      // no nickname given: the server's label stands in
      assertTrue(names.contains("server-two.example.test:8443"));
   }

   @Test
   public void emptyOrSavedAddressIsRefusedWithItsMessage() {
      BrokerAddressPrompt empty = submitAddress("", "Nick");
      assertFalse(empty.isFinishing());
      // An empty address is refused before anything is saved, and its message is shown in the
      // error text.
      assertEquals(empty.getString(R.string.broker_invalid_url_empty),
            ((TextView) empty.findViewById(R.id.error_text)).getText().toString());

      submitAddress("server.example.test", "One");
      BrokerAddressPrompt again = submitAddress("https://SERVER.example.test", "Two");
      assertFalse(again.isFinishing());
      assertEquals(again.getString(R.string.broker_invalid_url_duplicate),
            ((TextView) again.findViewById(R.id.error_text)).getText().toString());

      // A new address is refused too when its nickname is already used.
      BrokerAddressPrompt sameNickname = submitAddress("other.example.test", "One");
      assertFalse(sameNickname.isFinishing());
      assertEquals(sameNickname.getString(R.string.broker_invalid_nickname_duplicate),
            ((TextView) sameNickname.findViewById(R.id.error_text)).getText().toString());
      // Of all the submits in this test, only the first good one reached the table.
      assertEquals(1, DatabaseAdapter.getBrokerInfoList(sameNickname).size());
   }

   @Test
   public void editedNicknameIsSaved() {
      android.content.Context context = RuntimeEnvironment.getApplication();
      DatabaseAdapter.addServer(context, "https://edit.example.test", "Old", false);
      BrokerInfo info = DatabaseAdapter.getBrokerInfoList(context).get(0);

      // The edit screen receives the stored BrokerInfo as an extra and shows its nickname.
      ViewServerEdit edit = Robolectric.buildActivity(ViewServerEdit.class, intent(ViewServerEdit.class)
            .putExtra("com.vmware.view.client.android.BROKER_INFO", info)).setup().get();
      EditText nickname = edit.findViewById(R.id.broker_nickname);
      assertEquals("Old", nickname.getText().toString());
      nickname.setText("New");
      edit.findViewById(R.id.button_done).performClick();

      assertTrue(edit.isFinishing());
      // The server is found again by its URL column, so the new nickname was written to the same
      // row.
      assertEquals("New", DatabaseAdapter.getBrokerInfo(context,
            "com_vmware_view_client_android_db_server_url", "https://edit.example.test").nickname);
   }

   @Test
   public void longPressMenuDeletesTheServer() {
      android.content.Context context = RuntimeEnvironment.getApplication();
      DatabaseAdapter.addServer(context, "https://keep.example.test", "Keep", false);
      DatabaseAdapter.addServer(context, "https://gone.example.test", "Gone", false);
      DashboardPrompt dashboard = openDashboard(1);
      for (ItemLayout item : items(dashboard)) {
         if ("Gone".equals(name(item))) {
            item.performLongClick();
         }
      }
      // The long press shows the item menu, whose first entry leads to the delete warning, and
      // confirming that warning deletes the server.
      shadowOf(dialog(dashboard, "show_menu")).clickOnItem(0);
      dialog(dashboard, "warn_delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();

      assertTrue(dashboard.isFinishing());
      // After a delete the dashboard finishes with result code 6 and passes back the deleted
      // server's URL.
      assertEquals(6, shadowOf(dashboard).getResultCode());
      assertEquals("https://gone.example.test", shadowOf(dashboard).getResultIntent().getStringExtra(URL_EXTRA));
      ArrayList<BrokerInfo> left = DatabaseAdapter.getBrokerInfoList(context);
      assertEquals(1, left.size());
      assertEquals("https://keep.example.test", left.get(0).serverUrl);
   }

   @Test
   public void serversPastOnePageGoOnTheNextPage() {
      android.content.Context context = RuntimeEnvironment.getApplication();
      // Items per page is columns times rows. With a 4 by 3 grid, for example, perPage is 12 and
      // the loop adds 13 servers, S0 to S12.
      int perPage = context.getResources().getInteger(R.integer.cell_countx)
            * context.getResources().getInteger(R.integer.cell_county);
      for (int i = 0; i <= perPage; i++) {
         DatabaseAdapter.addServer(context, "https://s" + i + ".example.test", "S" + i, false);
      }
      PagedView pagedView = openDashboard(1).findViewById(R.id.pageview);
      // One more server than fits on a page opens a second page, which holds only that last
      // server.
      assertEquals(2, pagedView.getChildCount());
      ViewContainer second = (ViewContainer) ((CellLayout) pagedView.getChildAt(1)).getChildAt(0);
      assertEquals(1, second.getChildCount());
      assertEquals("S" + perPage, name((ItemLayout) second.getChildAt(0)));
   }

   @Test
   public void tappedServerIsReturnedToTheHost() {
      DatabaseAdapter.addServer(RuntimeEnvironment.getApplication(), "https://pick.example.test", "Pick", false);
      DashboardPrompt dashboard = openDashboard(1);
      // A single tap on a server item finishes the dashboard with RESULT_OK and the server's URL.
      items(dashboard).get(0).performClick();

      assertTrue(dashboard.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(dashboard).getResultCode());
      assertEquals("https://pick.example.test", shadowOf(dashboard).getResultIntent().getStringExtra(URL_EXTRA));
   }

   @Test
   public void menuAsksTheHostToAddAServerAndHelpOpensTheHelpPageInABrowser() {
      // no link yet: the dashboard sets it as it starts, from the app's version and locale
      ReflectionHelpers.setStaticField(HelpUrls.class, "currentUrl", "");
      ReflectionHelpers.setStaticField(HelpUrls.class, "currentLocale", "");
      // Opening the dashboard fills in the cleared help link, which the help menu item then opens
      // through a chooser wrapping an ACTION_VIEW intent.
      DashboardPrompt dashboard = openDashboard(1);
      shadowOf(dashboard).clickMenuItem(R.id.help_url);
      Intent chooser = shadowOf(dashboard).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("https://docs.vendor.example/bundle/HorizonClientAndroidGuideV8/page/HorizonClientforAndroidGuide.html",
            view.getDataString());
      assertFalse(dashboard.isFinishing());

      // Adding a server is not done here. The dashboard finishes with result code 3 and a boolean
      // extra for its caller.
      shadowOf(dashboard).clickMenuItem(R.id.add_server);
      assertTrue(dashboard.isFinishing());
      assertEquals(3, shadowOf(dashboard).getResultCode());
      assertTrue(shadowOf(dashboard).getResultIntent().getBooleanExtra("EXTRA_ADD_SERVER_REQUEST", false));
   }

   /**
    * Saves a server and puts one desktop connection for it into the application's launch item
    * list, which the recent tab shows.
    */
   static LaunchItemConnection recentDesktop() {
      android.content.Context context = RuntimeEnvironment.getApplication();
      DatabaseAdapter.addServer(context, "https://recent.example.test", "Office", false);
      LaunchItemConnection connection = new LaunchItemConnection();
      connection.id = "desktop-1";
      connection.name = "Team Desktop";
      // The connection type is kept as the ordinal of the enum value.
      connection.type = LaunchItemConnection.LaunchItemConnType.LaunchItemConnDesktop.ordinal();
      connection.authInfo = new AuthInfo();
      // Its broker URL matches the saved server, and the recent item shows that server's nickname
      // as its server name.
      connection.authInfo.brokerUrl = "https://recent.example.test";
      ((VMwareViewApplication) context).launchItemConnections = new LaunchItemConnection[] {connection};
      return connection;
   }

   /** The layer the grid lies on (a rebuilt grid lies on a new layer inside the first one). */
   private static DragLayer dragLayer(ItemLayout item) {
      return (DragLayer) item.getParent().getParent().getParent().getParent();
   }

   /**
    * Long-presses the item and moves the finger to the middle of the target (shown by the long
    * press), or to (x, y) on the drag layer when there is no target, then lifts it.
    */
   static void dragTo(ItemLayout item, View target, int x, int y) {
      // the layer the grid lies on (a rebuilt grid lies on a new layer inside the first one)
      DragLayer dragLayer = (DragLayer) item.getParent().getParent().getParent().getParent();
      // The long press starts the drag and shows the drop areas. Idling lets them lay out so that
      // their position can be measured.
      item.performLongClick();
      idle();
      if (target != null) {
         Rect rect = new Rect();
         // Gives the target's bounds in the drag layer's own coordinates, the ones its touch
         // events use, so its centre is the drop point.
         dragLayer.getViewRect(target, rect);
         x = rect.centerX();
         y = rect.centerY();
      }
      long now = SystemClock.uptimeMillis();
      // The long press has already begun the drag, so a move to the point and a lift there finish
      // it without a down event.
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
      idle();
   }

   @Test
   public void recentItemIsShownAndDraggingItToRemoveAreaRemovesIt() {
      LaunchItemConnection connection = recentDesktop();
      DashboardPrompt dashboard = openDashboard(0);
      List<ItemLayout> items = items(dashboard);
      assertEquals(1, items.size());
      assertEquals("Team Desktop", name(items.get(0)));
      assertEquals("Office", ((TextView) items.get(0).findViewById(R.id.server_name)).getText().toString());
      assertEquals(1, DatabaseAdapter.getRecentLaunchItems(dashboard).size());

      // With a target given, the 0, 0 point is not used.
      dragTo(items.get(0), dashboard.findViewById(R.id.remove_area), 0, 0);

      assertTrue(dashboard.isFinishing());
      // Dropping on the remove area finishes the dashboard with result code 2 and the removed
      // connection, and it deletes the stored recent item.
      assertEquals(2, shadowOf(dashboard).getResultCode());
      LaunchItemConnection removed = shadowOf(dashboard).getResultIntent()
            .getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION");
      assertEquals(connection.id, removed.id);
      assertEquals(0, DatabaseAdapter.getRecentLaunchItems(dashboard).size());
   }

   @Test
   public void recentItemDroppedOnAFreeCellMovesThereAndKeepsItsPlace() {
      recentDesktop();
      DashboardPrompt dashboard = openDashboard(0);
      PagedView pagedView = dashboard.findViewById(R.id.pageview);
      CellLayout page = (CellLayout) pagedView.getChildAt(0);
      int[] cell = new int[2];
      // Maps the page's bottom-right pixel to its grid cell. The assertion requires that cell to
      // lie past the first row and column.
      page.pointToCell(page.getWidth() - 1, page.getHeight() - 1, cell);
      assertTrue(cell[0] > 0 && cell[1] > 0);
      // With no target the item is dropped at that pixel, inside the page, which here shares the
      // drag layer's origin.
      dragTo(items(dashboard).get(0), null, page.getWidth() - 1, page.getHeight() - 1);

      assertFalse(dashboard.isFinishing());
      ItemLayout moved = items(dashboard).get(0);
      // The moved item is shown again after the drag, rather than left hidden.
      assertEquals(View.VISIBLE, moved.getVisibility());
      CellLayout.LayoutParams lp = (CellLayout.LayoutParams) moved.getLayoutParams();
      assertEquals(cell[0], lp.cellX);
      assertEquals(cell[1], lp.cellY);
      // The new cell is written to the stored recent item as well as to the view's layout params.
      ShortcutItem saved = DatabaseAdapter.getRecentLaunchItems(dashboard).get(0);
      assertEquals(cell[0], saved.cellX);
      assertEquals(cell[1], saved.cellY);
   }

   /** The shortcut name dialog offers the item's name, refuses an empty one and takes "My Desktop". */
   static void nameShortcut(AlertDialog dialog) {
      EditText name = dialog.findViewById(R.id.shortcut_name_edit);
      assertEquals("Team Desktop", name.getText().toString());
      // An empty name is refused. Pressing OK leaves the dialog open.
      name.setText("");
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      assertTrue(dialog.isShowing());
      name.setText("My Desktop");
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
   }

   @Test
   public void recentItemDroppedOnAddShortcutAreaAsksForANameAndRequestsTheShortcut() {
      recentDesktop();
      DashboardPrompt dashboard = openDashboard(0);
      // Dropping on the add shortcut area does not remove the item from the grid. It opens the
      // name dialog found below.
      dragTo(items(dashboard).get(0), dashboard.findViewById(R.id.add_shortcut_area), 0, 0);

      // the item is back on the grid and the shortcut name is asked for
      assertEquals(1, items(dashboard).size());
      nameShortcut(dialog(dashboard, "create_shortcut"));

      ShortcutManager manager = dashboard.getSystemService(ShortcutManager.class);
      // the shortcut is added and the launcher is asked to pin it
      List<ShortcutInfo> shortcuts = manager.getPinnedShortcuts();
      assertEquals(1, shortcuts.size());
      assertEquals("My Desktop", shortcuts.get(0).getShortLabel().toString());
      Intent launch = shortcuts.get(0).getIntent();
      // The pinned shortcut's intent is a vmware-view URI with the broker host and the item id as
      // its path.
      assertEquals("vmware-view", launch.getData().getScheme());
      assertEquals("recent.example.test", launch.getData().getHost());
      assertEquals("/desktop-1", launch.getData().getPath());
      assertFalse(dashboard.isFinishing());
   }
}
