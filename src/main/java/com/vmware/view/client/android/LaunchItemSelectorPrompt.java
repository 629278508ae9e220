/*
 * Shows the launch items of a signed-in connection as a paged icon grid with an all tab and a
 * favorites tab, and finishes with a result code and extras that tell the calling activity what
 * the user chose: launch, run an item action, log out, sign out, resume sessions, or end on
 * timeout or inactivity. The activity reads its starting data from its own intent and from the
 * application object's launchItemConnections array, and keeps one LaunchItemGridFragment in the
 * container at a time. The grid talks to the activity through LaunchItemListener, and
 * PromptDialogFragment reports dialog choices through ActionListener. Favorite ids live in the
 * activity's favoriteIds set and are copied into results and dialog arguments, while the two
 * static multi-session lists are cleared and refilled by each grid fragment as it attaches. A
 * receiver registered in onCreate handles internal broadcasts for icons, locking, timeout and URI
 * handling, and the exit paths shown here go through unregisterAndFinish.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnGenericMotionListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.settings.DisplaySettingsDialog;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Implements OnCheckedChangeListener itself so that both RadioTabToggle instances can pass tab
 * changes to onCheckedChanged, which swaps the grid fragment shown in the container.
 */
public class LaunchItemSelectorPrompt extends BaseActivity implements OnCheckedChangeListener
{
   private final static String DEBUG_TAG = "LaunchItemSelectorPrompt";

   /**
    * Ids passed to PromptDialogFragment under INTERNAL_INTENT_EXTRA_DIALOG_ID. onCreateDialog
    * switches on them, and an id it does not know only logs an error and returns a null dialog.
    */
   private final static int DIALOG_DISPLAY_ERROR = 1;
   private final static int DIALOG_LAUNCH_UNAVAILABLE = 2;
   private final static int DIALOG_LOGOUT_CONFIRMATION = 3;
   private final static int DIALOG_ACTIONS = 4;
   private final static int DIALOG_CREATE_SHORTCUT = 5;
   private final static int DIALOG_SESSION_TIMEOUT = 6;
   private final static int DIALOG_APP_SETTINGS = 7;
   private final static int DIALOG_MULTILAUNCH_SETTINGS = 8;
   private final static int DIALOG_ACCOUNT = 9;

   /**
    * Keys read from the starting intent. EXTRA_FAV_LAUNCH_ITEM_IDS,
    * EXTRA_GLOBAL_PREFERRED_PROTOCOL and EXTRA_SESSION_LOCKED are also written back into result
    * intents, so these strings must match what the receiving side reads.
    */
   public static final String EXTRA_TASK_TYPE = "EXTRA_TASK_TYPE";
   public static final String EXTRA_PERFORM_ACTION_TYPE = "EXTRA_PERFORM_ACTION_TYPE";
   public static final String EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE";
   public static final String EXTRA_BROKER_NICKNAME = "EXTRA_BROKER_NICKNAME";
   public static final String EXTRA_APP_SESSION_CONNECTION_LIST = "EXTRA_APP_SESSION_CONNECTION_LIST";
   public static final String EXTRA_FAV_LAUNCH_ITEM_IDS = "EXTRA_FAV_LAUNCH_ITEM_IDS";
   public static final String EXTRA_GLOBAL_PREFERRED_PROTOCOL = "EXTRA_GLOBAL_PREFERRED_PROTOCOL"; // BLAST or PCOIP
   public static final String EXTRA_HIGHLIGHT_LAUNCH_ITEM = "EXTRA_HIGHLIGHT_LAUNCH_ITEM";
   public static final String EXTRA_SESSION_LOCKED = "EXTRA_SESSION_LOCKED";
   public static final String EXTRA_PRIVATE_MODE = "EXTRA_PRIVATE_MODE";
   public static final String EXTRA_APPS_CAN_RESET = "EXTRA_APPS_CAN_RESET";
   public static final String EXTRA_USING_ANONYMOUS = "EXTRA_USING_ANONYMOUS";

   /**
    * Values held in preferredProtocol. The menu compares them ignoring case, and initUi falls back
    * to BLAST when the intent carries no protocol or an empty one.
    */
   public static final String BLAST = "BLAST";
   public static final String PCOIP = "PCOIP";
   
   // Action was confirmed by the user.
   public static final int RESULT_ACTION_SUCCESS = RESULT_FIRST_USER;

   // User logged out.
   public static final int RESULT_USER_LOGGED_OUT = RESULT_FIRST_USER + 1;

   // User launched an item while the session is locked.
   public static final int RESULT_WANT_UNLOCK = RESULT_FIRST_USER + 2;

   // Session is locked due to user's inactivity.
   public static final int RESULT_USER_INACTIVITY = RESULT_FIRST_USER + 3;

   // User chose session resumption in the session resumption prompt.
   public static final int RESULT_CANCEL_SESSION_RESUMPTION = RESULT_FIRST_USER + 4;

   // User signed out in account dialog.
   public static final int RESULT_USER_SIGNED_OUT = RESULT_FIRST_USER + 5;

   // Internal intent names and extras.
   static final String INTERNAL_INTENT_SEND_PERMISSION = "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST";
   static final String INTERNAL_INTENT_EXTRA_DIALOG_ID = "com.vmware.view.client.android.DIALOG_ID";
   static final String INTERNAL_INTENT_EXTRA_DIALOG_TITLE = "com.vmware.view.client.android.DIALOG_TITLE";
   static final String INTERNAL_INTENT_EXTRA_DIALOG_MESSAGE = "com.vmware.view.client.android.DIALOG_MESSAGE";
   static final String INTERNAL_INTENT_EXTRA_ACTION_TITLE = "com.vmware.view.client.android.ACTION_TITLE";
   static final String INTERNAL_INTENT_EXTRA_ACTION_ITEMS = "com.vmware.view.client.android.ACTION_ITEMS";
   static final String INTERNAL_INTENT_EXTRA_PENDING_CONNECTION = "com.vmware.view.client.android.PENDING_CONNECTION";
   /**
    * Bundle keys for dialog arguments. INTERNAL_INTENT_EXTRA_ACTION_TARGET_ACTION equals
    * INTERNAL_INTENT_EXTRA_TARGET_ACTION, and INTERNAL_INTENT_EXTRA_FAV_LAUNCH_ITEM_IDS equals
    * EXTRA_FAV_LAUNCH_ITEM_IDS. That is why onLaunchResult can read the arguments written by
    * showActionDialog under the other names.
    */
   static final String INTERNAL_INTENT_EXTRA_TARGET_ACTION = "com.vmware.view.client.android.TARGET_ACTION";
   static final String INTERNAL_INTENT_EXTRA_TITLE_TEXT = "EXTRA_TITLE_TEXT";
   static final String INTERNAL_INTENT_EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
   static final String INTERNAL_INTENT_EXTRA_LAUNCH_ITEM_CONNECTION = "EXTRA_LAUNCH_ITEM_CONNECTION";
   static final String INTERNAL_INTENT_EXTRA_FAV_LAUNCH_ITEM_IDS = "EXTRA_FAV_LAUNCH_ITEM_IDS";
   final static String INTERNAL_INTENT_EXTRA_EXTRA_LAUNCH_ITEM_ICON_MAP = "EXTRA_EXTRA_LAUNCH_ITEM_ICON_MAP";
   public static final String INTERNAL_INTENT_FIRST_TIME_SHOW_LAUNCH_ITEM_SEL =
      "com.vmware.view.client.android.FIRST_TIME_SHOW_SELECTOR";

   /**
    * Internal broadcast actions. The receiver registered in onCreate listens for the icon path,
    * icon refresh, lock, unlock, timeout and URI actions. RECEIVER_READY and SELECTOR_SHOWN are
    * only sent from this class.
    */
   public static final String INTERNAL_INTENT_UPDATE_LAUNCH_ITEM_SEL_PAGE_ICON_PATH =
      "com.vmware.view.client.android.launchItemsPrompt.updateSelectorPageIconPath";
   public static final String INTERNAL_INTENT_REFRESH_LAUNCH_ITEM_SEL_PAGE_ICON =
      "com.vmware.view.client.android.launchItemsPrompt.refreshSelectorPageIcon";
   public static final String INTERNAL_INTENT_RECEIVER_READY =
      "com.vmware.view.client.android.launchItemsPrompt.receiverReady";
   public static final String INTERNAL_INTENT_SELECTOR_SHOWN =
      "com.vmware.view.client.android.launchItemsPrompt.selectorShown";
   public static final String INTERNAL_INTENT_SESSION_TIMEOUT =
      "com.vmware.view.client.android.launchItemsPrompt.sessionTimeout";

   /**
    * Keys stored in Action.actionKey. The DIALOG_ACTIONS click handler dispatches on them. For the
    * desktop and application actions, onLaunchResult later sets the key as the action of the
    * result intent.
    */
   public static final String ACTION_MARK_FAVORITE = "ACTION_MARK_FAVORITE";
   public static final String ACTION_UNMARK_FAVORITE = "ACTION_UNMARK_FAVORITE";
   public static final String ACTION_ADD_HOME_SHORTCUT = "ACTION_ADD_HOME_SHORTCUT";
   public static final String DESKTOP_ACTION_LOGOFF = "DESKTOP_ACTION_LOGOFF";
   public static final String DESKTOP_ACTION_RESET = "DESKTOP_ACTION_RESET";
   public static final String DESKTOP_ACTION_RESTART = "DESKTOP_ACTION_RESTART";
   public static final String APPLICATION_ACTION_RESET = "APPLICATION_ACTION_RESET";
   public static final String INTERNAL_INTENT_EXTRA_ACTION_TARGET_ACTION = "com.vmware.view.client.android.TARGET_ACTION";
   private static final String INTERNAL_INTENT_UNLOCK_SESSION = "com.vmware.view.client.android.ACTION_UNLOCK_SESSION";
   private static final String INTERNAL_INTENT_LOCK_SESSION_UNAUTH = "com.vmware.view.client.android.ACTION_LOCK_SESSION_UNAUTH";
   private static final String INTERNAL_INTENT_LOCK_SESSION = "com.vmware.view.client.android.ACTION_LOCK_SESSION";

   private static final String ACTION_HANDLE_URI = "ACTION_HANDLE_URI";

   /**
    * Boolean argument that makes a LaunchItemGridFragment keep only favorite items. A bundle
    * without it gives the all-items grid, because onAttach reads it with a default of false.
    */
   private static final String APPLICATION_CATEGORY_FAVORITES_ONLY =
      "com.vmware.view.client.android.FAVORITE_ONLY";

   /**
    * Fragment tags. The two grid tags are also the names returned by currentTabName, so the grid
    * of the selected tab can be found by tag. The receiver looks up "all" by its literal string,
    * and the logout dialog is shown with the literal tag "logout"; both equal these constants.
    */
   private static final String FRAGMENT_ALL_APPS_CATEGORY = "all";
   private static final String FRAGMENT_FAVORITE_ONLY_CATEGORY = "favorite";
   private static final String FRAGMENT_LOGOUT = "logout";

   /**
    * Shared-preferences key that onPauseHook writes and onResumeHook reads and then removes. It
    * holds TAB_INDEX_ALL or TAB_INDEX_FAVORITE.
    */
   private static final String PREF_SELECTED_TAB_INDEX = "SELECTED_TAB_INDEX";
   
   static final int TAB_INDEX_ALL = 0;
   static final int TAB_INDEX_FAVORITE = 1;

   /**
    * Message ids. The 100x values are handled by the grid fragment's handler and the 200x values
    * by the activity's handler.
    */
   private static final int HANDLER_LOAD_EXISTING_PAGES = 1001;
   private static final int HANDLER_SCHEDULED_COUNT_UPDATE = 1002;
   private static final int HANDLER_REFRESH_LAYOUT = 1003;
   private static final int HANDLER_TAB_ALL = 2001;
   private static final int HANDLER_TAB_FAVORITE = 2002;
   private static final int HANDLER_REPLACE_TAB_FRAGMENT = 2003;

   // Used for multi-session enable
   static private ArrayList<MultiLaunchItem> defaultMultiSessionApps    = new ArrayList<>();
   /**
    * Both lists are static, so one pair serves every grid fragment and the activity.
    * LaunchItemGridFragment.onAttach clears and refills them, applyIconOverrides updates their
    * icon paths, onCreateOptionsMenu shows the multi-launch item only when either list has
    * entries, and DIALOG_MULTILAUNCH_SETTINGS passes the lists themselves to MultiLaunchDialog.
    */
   static private ArrayList<MultiLaunchItem> enforcedMultiSessionApps   = new ArrayList<>();

   /**
    * Decides in onLaunch whether a click asks for unlock with RESULT_WANT_UNLOCK or launches with
    * RESULT_OK. It is read from the intent, set to true by the unlock and timeout broadcasts, and
    * copied into the result built by onLaunchResult.
    */
   private boolean sessionLocked = false;
   /**
    * Together with isTitanMode2, this hides the account menu item, retitles logout as sign-out,
    * and makes logout open the account dialog.
    */
   private boolean privateMode = false;

   /**
    * A copy made with new Configuration. onConfigurationChanged diffs each new configuration
    * against it and then replaces it.
    */
   private Configuration lastConfiguration;
   /**
    * Seeded from the intent and changed by the mark and unmark actions. Results and dialog
    * arguments receive a new ArrayList copy of it.
    */
   private HashSet<String> favoriteIds = new HashSet<>();
   
   /**
    * Each toggle pairs the action-bar radio button with the in-layout radio button of the same
    * tab.
    */
   private RadioTabToggle allTab;
   private RadioTabToggle favoriteTab;
   private ActionBar actionBar;
   /**
    * tabContainerView is the activity content. tabView is the tab strip inside it, and
    * actionBarTabView becomes the action bar's custom view.
    */
   private View tabContainerView;
   private View tabView;
   private View actionBarTabView;
   private View sessionResumptionPrompt;
   /**
    * When set, both tab strips stay hidden, including after rotation, and onShowMenu returns at
    * once, so item menus never open.
    */
   private boolean usingAnonymous = false;
   private String preferredProtocol = null;

   /**
    * Radio button replacement.
    */
   class RadioTabToggle
   {
      /**
       * Button used for the current orientation. It carries the checked listener.
       */
      public RadioButton primaryButton;

      /**
       * Button of the other orientation, kept in sync with {@link #primaryButton}.
       */
      public RadioButton secondaryButton;

      /**
       * Used only for resource lookups in setLabel and setLabelColor.
       */
      private Context context;
      /**
       * Null until setCheckedListener runs. swapButtons moves a listener only once this is set.
       */
      private CheckedChangeForwarder checkedListener;

      /**
       * The first button starts as primary. initUi passes the action-bar button first, and
       * selectButton later swaps the pair in portrait.
       */
      public RadioTabToggle(Context ctx, RadioButton horizontalButton, RadioButton verticalButton)
      {
         context = ctx;
         primaryButton = horizontalButton;
         secondaryButton = verticalButton;
      }

      /**
       * Makes the given button primary by swapping when it is not already primary. Any other
       * button causes a swap, even one from neither pair, so callers must pass one of the two
       * buttons.
       */
      public void selectButton(RadioButton button)
      {
         if (button.equals(primaryButton)) {
            return;
         }
         swapButtons();
      }

      /**
       * Reads only the primary button, which relies on the forwarder keeping the secondary button
       * in the same state.
       */
      public boolean isSelected()
      {
         return primaryButton.isChecked();
      }

      /**
       * Sets both buttons directly. Checking the primary triggers the forwarder and, through it,
       * onCheckedChanged, which swaps the grid fragment. The secondary button has no listener, so
       * setting it adds no callback.
       */
      public void setChecked2(boolean state)
      {
         primaryButton.setChecked(state);
         secondaryButton.setChecked(state);
      }

      public void setCheckedListener(OnCheckedChangeListener listener)
      {
         // NOTE: listeners are only attached to primary button.

         // The forwarder also keeps the secondary button in sync; it is moved to the new
         // primary button in swapButtons.
         checkedListener = new CheckedChangeForwarder(listener);
         if (primaryButton != null) {
            primaryButton.setOnCheckedChangeListener(checkedListener);
         }
      }

      public void setLabel(int labelId)
      {
         CharSequence label = context.getResources().getText(labelId);
         primaryButton.setText(label);
         secondaryButton.setText(label);
      }

      /**
       * Both buttons get the same color state list. onConfigurationChanged calls this after a UI
       * mode change.
       */
      public void setLabelColor(int colorId)
      {
         ColorStateList color = context.getResources().getColorStateList(colorId);
         primaryButton.setTextColor(color);
         secondaryButton.setTextColor(color);
      }

      /**
       * Called on each orientation change so that the button visible afterwards carries the
       * listener. If the old primary kept the forwarder, the forwarder's setChecked on the
       * secondary would reach the activity's listener a second time.
       */
      public void swapButtons()
      {
         RadioButton tmp = primaryButton;
         primaryButton = secondaryButton;
         secondaryButton = tmp;

         if (checkedListener != null) {
            primaryButton.setOnCheckedChangeListener(checkedListener);
            secondaryButton.setOnCheckedChangeListener(null);
         }
      }

      /**
       * Wraps the activity's listener and mirrors each change onto whichever button is secondary
       * at call time, then passes the primary's event on. Because it reads secondaryButton when it
       * runs, it stays correct after swaps.
       */
      private class CheckedChangeForwarder implements OnCheckedChangeListener
      {
         private OnCheckedChangeListener listener;

         public CheckedChangeForwarder(OnCheckedChangeListener l) {
            listener = l;
         }

         @Override public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked)
         {
            // Forward state to secondary button.
            secondaryButton.setChecked(isChecked);

            // Call registered listener.
            listener.onCheckedChanged(buttonView, isChecked);
         }
      }
   }
   
   /**
    * Keeps only the protocols found in getSupportedProtocols and writes the result back to
    * conn.protocols, which is the application's shared connection object. An empty array is left
    * untouched, and a connection with no supported protocol ends with an empty array.
    */
   private void filterProtocols(LaunchItemConnection conn)
   {
      if (conn.protocols.length > 0) {
         List<String> list = new ArrayList<>();
         for (int j = 0; j < conn.protocols.length; ++j) {
            if (VMwareViewPcoipActivity.getSupportedProtocols()
                  .contains(conn.protocols[j])) {
               list.add(conn.protocols[j]);
            }
         }
         conn.protocols = listToArray(list);
      }
   }

   /**
    * The array is sized to the list, so toArray fills it and returns that same array.
    */
   private static String[] listToArray(List<String> sourceList) {
      String[] returnArray = new String[sourceList.size()];
      return sourceList.toArray(returnArray);
   }
   
   /**
    * Anything other than a selected all tab counts as the favorites tab, including a moment when
    * neither button is checked.
    */
   private String currentTabName()
   {
      if (allTab.isSelected()) {
         return FRAGMENT_ALL_APPS_CATEGORY;
      } else {
         return FRAGMENT_FAVORITE_ONLY_CATEGORY;
      }
   }

   private int currentTabIndex()
   {
      if (allTab.isSelected()) {
         return TAB_INDEX_ALL;
      } else {
         return TAB_INDEX_FAVORITE;
      }
   }

   /**
    * Filters each connection's protocols before counting them, so building the menu also trims
    * unsupported protocols from every connection it visits. It stops at the first connection left
    * with two or more protocols; for example, a list where only the third item keeps two protocols
    * returns true after filtering three.
    */
   private boolean hasMultiProtocolConnection()
   {
      VMwareViewApplication app =
            (VMwareViewApplication) getApplication();
      int totalConnections = app.launchItemConnections.length;
      for (int i = 0; i < totalConnections; ++i) {
         LaunchItemConnection conn = app.launchItemConnections[i];
         filterProtocols(conn);
         if (conn.protocols.length > 1) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Assumes an active client is registered with ClientRegistry, because the result of
    * getActiveClient is dereferenced directly.
    */
   private boolean isTitanMode2()
   {
      Client client = ClientRegistry.getInstance().getActiveClient();
      return client.isTitanMode();
   }
   
   /**
    * Builds the whole screen from the starting intent. It runs from onCreate and again on a
    * density change, where it inflates fresh views and replaces both tab toggles. favoriteIds is a
    * set, so adding the intent's ids again does not duplicate them.
    */
   private void initUi()
   {
      Intent intent = getIntent();

      setTitle(intent.getStringExtra(EXTRA_BROKER_NICKNAME));

      // Recover favorite list
      final String[] favoriteIdList = intent
            .getStringArrayExtra(EXTRA_FAV_LAUNCH_ITEM_IDS);
      if (favoriteIdList != null) {
         Collections.addAll(favoriteIds, favoriteIdList);
      }
      sessionLocked = intent.getBooleanExtra(EXTRA_SESSION_LOCKED, false);
      privateMode = intent.getBooleanExtra(EXTRA_PRIVATE_MODE, false);
      LayoutInflater inflater = getLayoutInflater();
      // Both tab views are inflated without a parent. One becomes the action bar's custom view
      // below, and the other sits inside the content view set a few lines later.
      actionBarTabView = inflater.inflate(R.layout.actionbar_tab, null);
      tabContainerView = inflater.inflate(R.layout.tab_container, null);
      tabView = tabContainerView.findViewById(R.id.tab);

      // View objects may differ in portrait and landscape orientation.
      // So we need to initialize both sets.
      RadioButton actionBarAllButton = (RadioButton) actionBarTabView.findViewById(android.R.id.button1);
      RadioButton actionBarFavoriteButton = (RadioButton) actionBarTabView.findViewById(android.R.id.button2);
      RadioButton tabFragmentAllButton = (RadioButton) tabView.findViewById(android.R.id.button1);
      RadioButton tabFragmentFavoriteButton = (RadioButton) tabView.findViewById(android.R.id.button2);
      // The action-bar buttons start as primary, and the orientation check below swaps to the
      // in-layout buttons in portrait.
      allTab = new RadioTabToggle(this, actionBarAllButton, tabFragmentAllButton);
      favoriteTab = new RadioTabToggle(this, actionBarFavoriteButton, tabFragmentFavoriteButton);
      allTab.setCheckedListener(this);
      favoriteTab.setCheckedListener(this);
      allTab.setLabel(R.string.all);
      favoriteTab.setLabel(R.string.favorite);

      setContentView(tabContainerView);
      Toolbar toolbar = initToolbar(true);
      // The custom overflow icon is applied under the same two conditions that keep the app
      // settings menu item visible.
      if (SharedPreferencesUtil
            .isAppSettingsEnabled(this)) {
         if (hasAppConnections()) {
            toolbar.setOverflowIcon(getDrawable(R.drawable.menu_option));
         }
      }
      sessionResumptionPrompt = findViewById(R.id.session_resumption_prompt);

      // The loop below dereferences this array directly, so the starting intent must carry
      // EXTRA_APP_SESSION_CONNECTION_LIST.
      final Parcelable[] sessions = intent
            .getParcelableArrayExtra(EXTRA_APP_SESSION_CONNECTION_LIST);

      final boolean firtTimeShow = intent
            .getBooleanExtra(INTERNAL_INTENT_FIRST_TIME_SHOW_LAUNCH_ITEM_SEL, false);
      boolean sessionWithRemotableAssetsExists = false;
      for (Parcelable session : sessions) {
         LaunchItemConnection conn = (LaunchItemConnection) session;
         if (conn.hasRemotableAssets) {
            sessionWithRemotableAssetsExists = true;
            break;
         }
      }

      // The resumption banner appears only on the first display of the selector, with resumption
      // enabled, with the user not having opted out, and when at least one session has remotable
      // assets.
      if (firtTimeShow &&  Utility
            .isSessionResumptionEnabled(this) &&
              SharedPreferencesUtil
                  .shouldPromptResumption(this) &&
          sessionWithRemotableAssetsExists) {
         sessionResumptionPrompt.setVisibility(View.VISIBLE);
         OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v)
            {
               // The opt-out box is read for either button, so choosing not now with the box
               // checked also stops future prompts.
               CheckBox checkBox = (CheckBox) findViewById(R.id.donot_show_again);
               if (checkBox.isChecked()) {
                  SharedPreferencesUtil
                     .setShouldPromptResumption(LaunchItemSelectorPrompt.this, false);
               }

               switch (v.getId()) {
                  case R.id.not_now:
                     sessionResumptionPrompt.setVisibility(View.GONE);
                     break;

                  case R.id.resumption:
                     // Returns the current favorites and protocol on the starting intent with
                     // RESULT_CANCEL_SESSION_RESUMPTION, then finishes.
                     Intent intent = getIntent();
                     intent.putExtra(EXTRA_FAV_LAUNCH_ITEM_IDS, new ArrayList<String>(favoriteIds));
                     intent.putExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL, preferredProtocol);
                     setResult(RESULT_CANCEL_SESSION_RESUMPTION, intent);
                     unregisterAndFinish();
                     break;
               }
            }

         };

         findViewById(R.id.resumption).setOnClickListener(clickListener);
         findViewById(R.id.not_now).setOnClickListener(clickListener);
      }

      actionBar = getSupportActionBar();
      actionBar.setCustomView(actionBarTabView);
      Configuration lastConfig = getResources().getConfiguration();
      // Landscape shows the tabs in the action bar and hides the in-layout strip, and portrait
      // does the reverse. selectButton makes the visible pair primary so that it carries the
      // listener.
      if (lastConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         actionBar.setDisplayShowCustomEnabled(true);
         tabView.setVisibility(View.GONE);
         allTab.selectButton(actionBarAllButton);
         favoriteTab.selectButton(actionBarFavoriteButton);
      } else {
         actionBar.setDisplayShowCustomEnabled(false);
         tabView.setVisibility(View.VISIBLE);
         allTab.selectButton(tabFragmentAllButton);
         favoriteTab.selectButton(tabFragmentFavoriteButton);
      }
      lastConfiguration = new Configuration(lastConfig);
      // Starts on the all tab. Checking it fires onCheckedChanged, which adds the all-items grid
      // fragment.
      allTab.setChecked2(true);

      final boolean usrAnonymous = intent
            .getBooleanExtra(EXTRA_USING_ANONYMOUS, false);
      usingAnonymous = usrAnonymous;
      // Anonymous use hides both tab strips, so only the all grid checked above is reachable.
      if (usrAnonymous) {
         actionBarTabView.setVisibility(View.GONE);
         tabView.setVisibility(View.GONE);
      }

      // Get user preferred protocol (BLAST or PCOIP)
      String protocol = intent.getStringExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL);
      if (TextUtils.isEmpty(protocol)) {
         preferredProtocol = BLAST;
      } else {
         preferredProtocol = protocol;
      }

      // Pending operation in new intent
      long pendingOperation = intent.getLongExtra(EXTRA_TASK_TYPE, -1);
      int performActionType = intent.getIntExtra(EXTRA_PERFORM_ACTION_TYPE, -1);
      String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
      // An error passed in the intent is shown once in a DIALOG_DISPLAY_ERROR prompt with a
      // generic unknown-error title.
      if (errorMessage != null) {
         PromptDialogFragment dialog = new PromptDialogFragment();
         Bundle args = new Bundle();
         args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_DISPLAY_ERROR);
         args.putString(INTERNAL_INTENT_EXTRA_DIALOG_TITLE, getString(R.string.error_prompt_title_unknown_error));
         args.putString(INTERNAL_INTENT_EXTRA_DIALOG_MESSAGE, errorMessage);
         dialog.setArguments(args);
         dialog.show(getSupportFragmentManager(), "action_result");
      }

      // Removing the error here keeps a later initUi, such as the one run on a density change,
      // from showing the same dialog again.
      intent.removeExtra(EXTRA_TASK_TYPE);
      intent.removeExtra(EXTRA_ERROR_MESSAGE);
   }

   /**
    * Recreates the grid of the category currently in the container so that cell counts and pages
    * are rebuilt for a new configuration. HANDLER_REPLACE_TAB_FRAGMENT runs it 500 ms after a
    * configuration change. It expects a tagged fragment in the container, because getTag is called
    * on the result without a null check.
    */
   private void replaceTabFragment()
   {
      Intent intent = getIntent();
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment currentFragment = fm.findFragmentById(R.id.container);
      String currentTab = currentFragment.getTag();
      String nextTab;
      Bundle args;
      if (currentTab.equals(FRAGMENT_ALL_APPS_CATEGORY)) {
         // The all grid receives the whole intent's extras as its arguments. They carry no
         // favorites flag, so the new grid lists every item.
         args = intent.getExtras();
         nextTab = FRAGMENT_ALL_APPS_CATEGORY;
      } else {
         args = new Bundle();
         args.putBoolean(APPLICATION_CATEGORY_FAVORITES_ONLY, true);
         nextTab = FRAGMENT_FAVORITE_ONLY_CATEGORY;
      }
      // Replace the current fragment with a new one of the same category.
      ft.remove(currentFragment);
      Fragment newFragment = Fragment.instantiate(this,
            LaunchItemGridFragment.class.getName(), args);
      ((LaunchItemGridFragment) newFragment).setListener(selectorListener);
      ft.add(R.id.container, newFragment, nextTab);
      ft.commitAllowingStateLoss();
   }

   private void showAccountDialog()
   {
      androidx.fragment.app.DialogFragment accountDialog = new PromptDialogFragment();
      Bundle dialogArgs = new Bundle();
      dialogArgs.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_ACCOUNT);
      accountDialog.setArguments(dialogArgs);
      accountDialog.show(getSupportFragmentManager(), "account");
   }

   /**
    * Adds the dialog with commitAllowingStateLoss instead of show. This lets it go through from a
    * broadcast that arrives after the activity state is saved, where a plain commit throws.
    */
   private void showSessionTimeoutDialog()
   {
      androidx.fragment.app.DialogFragment sessionTimeoutDialog = new PromptDialogFragment();
      Bundle dialogArgs = new Bundle();
      dialogArgs.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_SESSION_TIMEOUT);
      sessionTimeoutDialog.setArguments(dialogArgs);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(sessionTimeoutDialog, "session_timeout");
      ft.commitAllowingStateLoss();
   }

   private void showAppSettingsDialog()
   {
      androidx.fragment.app.DialogFragment dialog = new PromptDialogFragment();
      Bundle args = new Bundle();
      args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, LaunchItemSelectorPrompt.DIALOG_APP_SETTINGS);
      dialog.setArguments(args);
      dialog.show(getSupportFragmentManager(), "app_settings");
   }

   private void showMultiLaunchDialog()
   {
      androidx.fragment.app.DialogFragment dialog = new PromptDialogFragment();
      Bundle args = new Bundle();
      args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, LaunchItemSelectorPrompt.DIALOG_MULTILAUNCH_SETTINGS);
      dialog.setArguments(args);
      dialog.show(getSupportFragmentManager(), "multilaunch_settings");
   }

   /**
    * True as soon as one connection is an application. It decides the app settings menu item and
    * the overflow icon.
    */
   private boolean hasAppConnections() {
      VMwareViewApplication app =
            (VMwareViewApplication) getApplication();
      int totalConnections = app.launchItemConnections.length;
      for (int i = 0; i < totalConnections; i++) {
         LaunchItemConnection conn = app.launchItemConnections[i];
         if (conn.isApp()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Exits straight to logout without the confirmation that onBackPressed shows. It dismisses a
    * visible logout dialog, then returns the favorites and protocol with RESULT_USER_LOGGED_OUT.
    * Any exception from the dismissal is swallowed so the exit still happens.
    */
   @Override
   public void onBackRequested()
   {
      try {
         // Dismiss logout modal dialog if present.
         androidx.fragment.app.DialogFragment accountDialog = (androidx.fragment.app.DialogFragment) getSupportFragmentManager()
             .findFragmentByTag(FRAGMENT_LOGOUT);
         if (accountDialog != null) {
            accountDialog.dismiss();
         }
      } catch (Exception e) {
         // do nothing.
      }

      Intent intent = getIntent();
      intent.putExtra(EXTRA_FAV_LAUNCH_ITEM_IDS, new ArrayList<String>(favoriteIds));
      intent.putExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL, preferredProtocol);
      setResult(RESULT_USER_LOGGED_OUT, intent);
      unregisterAndFinish();
   }

   /**
    * Restores the tab saved by onPauseHook through the handler 100 ms later, then deletes the key.
    * For example, a saved 1 sends HANDLER_TAB_FAVORITE, which checks favoriteTab. A missing key,
    * or any value other than 0 or 1, sends nothing and keeps the all tab that initUi checked.
    */
   @Override
   public void onResumeHook() {
      super.onResumeHook();

      // Restore the tab that was selected when the activity was paused.
      final SharedPreferences globalPreferences = Utility.getAppSharedPreferences(getApplicationContext());
      final int tabIndex = globalPreferences.getInt(PREF_SELECTED_TAB_INDEX, -1 /*default*/);
      if (tabIndex > -1) {
         Message msg = null;
         switch (tabIndex) {
            case TAB_INDEX_ALL:
               msg = handler.obtainMessage(HANDLER_TAB_ALL);
               break;
            case TAB_INDEX_FAVORITE:
               msg = handler.obtainMessage(HANDLER_TAB_FAVORITE);
               break;
         }
         if (msg != null) {
            handler.sendMessageDelayed(msg, 100 /*delay*/);
         }
      }

      // clear when its done.
      Editor editor = globalPreferences.edit();
      if (editor != null) {
         editor.remove(PREF_SELECTED_TAB_INDEX).apply();
      }
   }

   /**
    * Saves the selected tab before the base class pauses, so the next onResumeHook can reselect
    * it.
    */
   @Override protected void onPauseHook() {
      final int currentTabIndex = currentTabIndex();
      // store current tab index on pause.
      final SharedPreferences globalPreferences = Utility.getAppSharedPreferences(getApplicationContext());
      Editor editor = globalPreferences.edit();
      if (editor != null) {
         editor.putInt(PREF_SELECTED_TAB_INDEX, currentTabIndex).apply();
      }
      super.onPauseHook();
   }

   /**
    * Asks for confirmation instead of leaving. The dialog takes a snapshot of the favorites now,
    * and that snapshot is what it returns if logout is confirmed.
    */
   @Override
   public void onBackPressed()
   {
      PromptDialogFragment dialog = new PromptDialogFragment();
      Bundle args = new Bundle();
      args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_LOGOUT_CONFIRMATION);
      args.putStringArrayList(INTERNAL_INTENT_EXTRA_FAV_LAUNCH_ITEM_IDS, new ArrayList<String>(favoriteIds));
      dialog.setArguments(args);
      dialog.show(getSupportFragmentManager(), "logout");
   }

   /**
    * Fires for both the newly checked and the unchecked primary button, and only the checked one
    * acts. button1 is the all tab in both views, so the button id picks the category. For example,
    * checking the favorites button removes the fragment tagged "all" and adds a favorites-only
    * grid tagged "favorite".
    */
   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
      // In multi-window mode, pending delayed tab restores are dropped so they cannot check a tab
      // again after this change.
      if(Utility.isMultiWindowAvailable() && isInMultiWindowMode()) {
         handler.removeMessages(HANDLER_TAB_ALL);
         handler.removeMessages(HANDLER_TAB_FAVORITE);
      }

      Intent intent = getIntent();
      Bundle args;
      String currentTag, newTag;
      if (buttonView.getId() == android.R.id.button1) {
         args = intent.getExtras();
         currentTag = FRAGMENT_FAVORITE_ONLY_CATEGORY;
         newTag = FRAGMENT_ALL_APPS_CATEGORY;
      } else {
         args = new Bundle();
         args.putBoolean(APPLICATION_CATEGORY_FAVORITES_ONLY, true);
         currentTag = FRAGMENT_ALL_APPS_CATEGORY;
         newTag = FRAGMENT_FAVORITE_ONLY_CATEGORY;
      }
      if (isChecked) {
         FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
         Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentTag);
         if (currentFragment != null) {
            ft.remove(currentFragment);
         }
         Fragment newFragment = Fragment.instantiate(this,
               LaunchItemGridFragment.class.getName(), args);
         ((LaunchItemGridFragment) newFragment).setListener(selectorListener);
         ft.add(R.id.container, newFragment, newTag);
         ft.commitAllowingStateLoss();
      }
   }

   /**
    * Handles configuration changes in place. A density change dismisses every dialog fragment and
    * rebuilds the whole UI through initUi. An orientation change moves the tabs between the action
    * bar and the layout. Every path except density ends by scheduling replaceTabFragment.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      if(Utility.isApi29OrLater() && Utility.isUiModeChanged(lastConfiguration, newConfig)) {
         allTab.setLabelColor(R.drawable.tab_text_color);
         favoriteTab.setLabelColor(R.drawable.tab_text_color);
      }

      // diff marks the fields that changed since the previous call. lastConfiguration is replaced
      // right after, so the next change is compared against this one.
      int diff = newConfig.diff(lastConfiguration);
      lastConfiguration = new Configuration(newConfig);

      if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
         closeOptionsMenu();
         List<Fragment> frags = getSupportFragmentManager().getFragments();
         for (Fragment f : frags) {
            if (f instanceof androidx.fragment.app.DialogFragment) {
               ((androidx.fragment.app.DialogFragment) f).dismissAllowingStateLoss();
            }
         }
         initUi();
         return;
      }
      
      if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
         // The XOR flips only the custom-view flag, and the mask limits setDisplayOptions to that
         // flag. For example, a landscape start with the custom view shown turns it off when
         // rotating to portrait.
         int navMode = actionBar.getDisplayOptions();
         navMode ^= ActionBar.DISPLAY_SHOW_CUSTOM;
         actionBar.setDisplayOptions(navMode, ActionBar.DISPLAY_SHOW_CUSTOM);

         allTab.swapButtons();
         favoriteTab.swapButtons();

         switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
               tabView.setVisibility(View.GONE);
               break;
            case Configuration.ORIENTATION_PORTRAIT:
               // Anonymous use keeps the strip hidden in portrait as well.
               if (!usingAnonymous) {
                  tabView.setVisibility(View.VISIBLE);
               }
               break;
         }
      }

      // Replace the tab fragment after a short delay.
      handler.removeMessages(HANDLER_REPLACE_TAB_FRAGMENT);
      handler.sendEmptyMessageDelayed(HANDLER_REPLACE_TAB_FRAGMENT,500);
   }

   /**
    * Registers the receiver only after initUi. It is not exported, and senders need the internal
    * send permission. The receiver-ready broadcast then tells senders that icon and lock
    * broadcasts can now be delivered.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initUi();
      IntentFilter filter = new IntentFilter(INTERNAL_INTENT_UPDATE_LAUNCH_ITEM_SEL_PAGE_ICON_PATH);
      filter.addAction(INTERNAL_INTENT_REFRESH_LAUNCH_ITEM_SEL_PAGE_ICON);
      filter.addAction(INTERNAL_INTENT_LOCK_SESSION);
      filter.addAction(INTERNAL_INTENT_LOCK_SESSION_UNAUTH);
      filter.addAction(INTERNAL_INTENT_UNLOCK_SESSION);
      filter.addAction(INTERNAL_INTENT_SESSION_TIMEOUT);
      filter.addAction(ACTION_HANDLE_URI);
      registerReceiver(receiver, filter, INTERNAL_INTENT_SEND_PERMISSION, null, RECEIVER_NOT_EXPORTED);

      Intent intent = new Intent(INTERNAL_INTENT_RECEIVER_READY);
      sendBroadcast(intent, INTERNAL_INTENT_SEND_PERMISSION);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.launch_item_selector_menu, menu);

      // The protocol submenu appears only when some connection supports more than one protocol.
      // The entry that matches preferredProtocol is checked, and a value matching neither constant
      // leaves both unchecked.
      MenuItem item = menu.findItem(R.id.protocol);
      if (hasMultiProtocolConnection()) {
         item.setVisible(true);
         if (BLAST.equalsIgnoreCase(preferredProtocol)) {
            menu.findItem(R.id.Blast).setChecked(true);
         } else if (PCOIP.equalsIgnoreCase(preferredProtocol)) {
            menu.findItem(R.id.PCoIP).setChecked(true);
         }
      } else {
         item.setVisible(false);
      }

      item = menu.findItem(R.id.app_settings);
      if (!SharedPreferencesUtil
            .isAppSettingsEnabled(this) ||
              !hasAppConnections()) {
         item.setVisible(false);
      }

      item = menu.findItem(R.id.multi_launch);
      item.setVisible(!defaultMultiSessionApps.isEmpty() || !enforcedMultiSessionApps.isEmpty());
      item = menu.findItem(R.id.menu_account);
      // isTitanMode2 is called twice, so the account item and the logout title both follow the
      // client's current mode.
      item.setVisible(isTitanMode2() && !privateMode);
      if (isTitanMode2() && privateMode) {
         item = menu.findItem(R.id.menu_logout);
         item.setTitle(getString(R.string.action_signout));
      } else {
         item = menu.findItem(R.id.menu_logout);
         item.setTitle(getString(R.string.action_logout));
      }
      return true;
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Key events and onUserInteraction all refresh Util's last user activity timestamp before
      // the normal handling runs.
      Util.updateLastUserActivityTimestampInSeconds();
      return super.onKeyDown(keyCode, event);
   }
   
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event)
   {
      Util.updateLastUserActivityTimestampInSeconds();
      return super.onKeyUp(keyCode, event);
   }

   /**
    * Calls super first and returns its value whichever item was handled here. The protocol entries
    * update both preferredProtocol and the starting intent, so results later built from getIntent
    * carry the choice.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean ret = super.onOptionsItemSelected(item);
      switch (item.getItemId()) {
      case R.id.multi_launch:
         showMultiLaunchDialog();
         break;
         
      case R.id.app_settings:
         showAppSettingsDialog();
         break;         

      case R.id.PCoIP:
         preferredProtocol = PCOIP;
         Intent intent = getIntent();
         intent.putExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL, preferredProtocol);         
         item.setChecked(true);
         break;

      case R.id.Blast:
         preferredProtocol = BLAST;
         intent = getIntent();
         intent.putExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL, preferredProtocol);         
         item.setChecked(true);
         break;

      case R.id.help_url:
         intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(HelpUrls.getUrl()));
         startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_browser)));
         break;

      case R.id.menu_account:
         showAccountDialog();
         break;

      case R.id.menu_logout:
         // In isTitanMode2 private mode, logout means signing out, so the account dialog opens
         // instead of the logout confirmation.
         if (isTitanMode2() && privateMode) {
            showAccountDialog();
         } else {
            PromptDialogFragment dialog = new PromptDialogFragment();
            Bundle args = new Bundle();
            args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_LOGOUT_CONFIRMATION);
            args.putStringArrayList(INTERNAL_INTENT_EXTRA_FAV_LAUNCH_ITEM_IDS, new ArrayList<String>(favoriteIds));
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "logout");
         }
         break;
      }

      return ret;
   }

   /**
    * Announces that the selector is visible, but only while session resumption is enabled.
    */
   @Override
   public void onStart() {
      super.onStart();
      if (Utility
            .isSessionResumptionEnabled(this)) {
         Intent intent = new Intent(INTERNAL_INTENT_SELECTOR_SHOWN);
         sendBroadcast(intent, INTERNAL_INTENT_SEND_PERMISSION);
      }
   }

   @Override
   public void onUserInteraction()
   {
      Util.updateLastUserActivityTimestampInSeconds();
      super.onUserInteraction();
   }

   /**
    * Icon broadcasts reach only the grid tagged "all", so they are dropped while the favorites
    * grid is showing. The lock broadcast only closes a logout dialog. The unauthenticated lock
    * finishes with RESULT_USER_INACTIVITY, and a URI request finishes with RESULT_CANCELED.
    */
   private BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (INTERNAL_INTENT_UPDATE_LAUNCH_ITEM_SEL_PAGE_ICON_PATH.equals(action)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("all");
            if (fragment == null){
               return;
            }
            ((LaunchItemGridFragment)fragment).applyIconUpdate(intent);
         }
         else if (INTERNAL_INTENT_REFRESH_LAUNCH_ITEM_SEL_PAGE_ICON.equals(action)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("all");
            if (fragment == null){
               return;
            }
            ((LaunchItemGridFragment)fragment).scheduleRefresh(0);
         }
         else if (INTERNAL_INTENT_LOCK_SESSION.equals(action)) {
            try {
               // Dismiss logout modal dialog if present.
               androidx.fragment.app.DialogFragment logoutDialog = (androidx.fragment.app.DialogFragment) getSupportFragmentManager()
                       .findFragmentByTag(FRAGMENT_LOGOUT);
               if (logoutDialog != null) {
                  logoutDialog.dismiss();
               }
            } catch (Exception e) {
               // do nothing
            }
         }
         else if (INTERNAL_INTENT_UNLOCK_SESSION.equals(action)) {
            sessionLocked = true;
         }
         else if (INTERNAL_INTENT_LOCK_SESSION_UNAUTH.equals(action)) {
            LaunchItemSelectorPrompt.this.setResult(RESULT_USER_INACTIVITY);
            unregisterAndFinish();
         }
         else if (INTERNAL_INTENT_SESSION_TIMEOUT.equals(action)) {
            // Session has been locked. Display the timeout dialog.
            sessionLocked = true;
            showSessionTimeoutDialog();
         }
         else if (ACTION_HANDLE_URI.equals(action)) {
            // Handling of URI has been requested.
            // Simply finish this activity.
            LaunchItemSelectorPrompt.this.setResult(RESULT_CANCELED);
            unregisterAndFinish();
         }
      }
   };

   /**
    * finish sits inside the try. If the receiver is already unregistered, the
    * IllegalArgumentException also skips finish, so a second call after a first successful one
    * does nothing.
    */
   public void unregisterAndFinish() {
     try {
        unregisterReceiver(receiver);
        finish();
     }catch (IllegalArgumentException ignored){
     }
   }

   /**
    * The no-argument Handler binds to the looper of the thread that creates the activity. It
    * serves the delayed tab restores from onResumeHook and the delayed fragment rebuild from
    * onConfigurationChanged.
    */
   private Handler handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case HANDLER_TAB_ALL:
               allTab.setChecked2(true);
               break;
            case HANDLER_TAB_FAVORITE:
               favoriteTab.setChecked2(true);
               break;
            case HANDLER_REPLACE_TAB_FRAGMENT:
               replaceTabFragment();
               break;
         }
      }

   };

   /**
    * Receives the user's choices from the PromptDialogFragment dialogs that this activity opens.
    */
   private ActionListener actionListener = new ActionListener() {

      @Override
      public void onLaunchResult(Bundle data) {
         Intent intent = getIntent();
         intent.setAction(data.getString(INTERNAL_INTENT_EXTRA_TARGET_ACTION));
         intent.putExtra(INTERNAL_INTENT_EXTRA_LAUNCH_ITEM_CONNECTION, (LaunchItemConnection)data.
            getParcelable(INTERNAL_INTENT_EXTRA_LAUNCH_ITEM_CONNECTION));
         intent.putStringArrayListExtra(EXTRA_FAV_LAUNCH_ITEM_IDS, 
            data.getStringArrayList(EXTRA_FAV_LAUNCH_ITEM_IDS));
         intent.putExtra(EXTRA_SESSION_LOCKED, sessionLocked);
         setResult(RESULT_ACTION_SUCCESS, intent);
         unregisterAndFinish();
      }

      @Override
      public void onUnmarkFavorite(Action action,
            LaunchItemConnection pendingConn) {
         // Finds the grid of the selected tab. On the all tab it only restyles backgrounds. On the
         // favorites tab it removes the item and reloads the pages. It then pushes the updated set
         // to the active client.
         favoriteIds.remove(pendingConn.id);
         int selectedTabIndex = currentTabIndex();
         String fragmentName = currentTabName();
         Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
         switch (selectedTabIndex) {
            case TAB_INDEX_ALL:
               ((LaunchItemGridFragment) fragment).
                       updateItems(true);
               break;
            case TAB_INDEX_FAVORITE:
               ((LaunchItemGridFragment) fragment).removeConnection(pendingConn);
               break;
         }
         ((LaunchItemGridFragment) fragment).syncFavorites(favoriteIds);
      }

      @Override
      public void onRunAction(Action action, LaunchItemConnection conn) {
         showActionDialog(action, conn);
      }

      @Override
      public void onAddShortcut(LaunchItemConnection pendingConn) {
         // Without authInfo, no broker URL is available for the shortcut URI, so the request is
         // ignored.
         if (pendingConn.authInfo == null) {
            return;
         }
         PromptDialogFragment dialog = new PromptDialogFragment();
         Bundle args = new Bundle();
         args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_CREATE_SHORTCUT);
         args.putParcelable(INTERNAL_INTENT_EXTRA_LAUNCH_ITEM_CONNECTION, pendingConn);
         dialog.setArguments(args);
         dialog.setActionListener(this);
         dialog.show(getSupportFragmentManager(), "create_shortcut");
      }

      @Override
      public void onMarkFavorite(Action action,
            LaunchItemConnection pendingConn) {
         // The item gets the favorite background on the all grid, and the new set goes to the
         // active client. This assumes the fragment of the selected tab is attached.
         favoriteIds.add(pendingConn.id);
         String fragmentName = currentTabName();
         LaunchItemGridFragment fragment =
                 (LaunchItemGridFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);
         fragment.updateItems(true);
         fragment.syncFavorites(favoriteIds);
      }

      // Opens the confirmation for a desktop or application action. The message comes from
      // action.messageId, the positive button is labeled with the action title, and a confirmed
      // choice reaches onLaunchResult with these same arguments.
      private void showActionDialog(Action action, LaunchItemConnection conn) {
         PromptDialogFragment dialog = new PromptDialogFragment();
         Bundle args = new Bundle();
         args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_LAUNCH_UNAVAILABLE);
         args.putInt(INTERNAL_INTENT_EXTRA_MESSAGE_ID, action.messageId);
         args.putString(INTERNAL_INTENT_EXTRA_ACTION_TARGET_ACTION, action.actionKey);
         args.putParcelable(INTERNAL_INTENT_EXTRA_LAUNCH_ITEM_CONNECTION, conn);
         args.putStringArrayList(INTERNAL_INTENT_EXTRA_FAV_LAUNCH_ITEM_IDS, 
               new ArrayList<String>(favoriteIds));
         args.putString(INTERNAL_INTENT_EXTRA_TITLE_TEXT, action.title);
         dialog.setArguments(args);
         dialog.setActionListener(this);
         dialog.show(getSupportFragmentManager(), "launch_item_actions");
      }
   };

   /**
    * The activity side of LaunchItemListener, attached to each grid before it is added.
    */
   private LaunchItemListener selectorListener = new LaunchItemListener() {

      @Override
      public void onShowMenu(LaunchItemConnection conn) {
         if (usingAnonymous) {
            return;
         }
         final ArrayList<Action> actions = new ArrayList<>();
         Resources r = getResources();
         SessionManager sessionMgr = SessionManager.getInstance();
         if (conn.isApp()) {
            Intent fromIntent =  getIntent();
            boolean canReset = fromIntent.getBooleanExtra(EXTRA_APPS_CAN_RESET,false)
                  || sessionMgr.hasActiveApp();
            actions.add(new Action(r.getString(R.string.application_sessions_reset),
                    R.string.warn_reset_application_sessions, canReset, APPLICATION_ACTION_RESET));
         } else {
            actions.add(new Action(r.getString(R.string.desktops_logoff),
               R.string.warn_logoff_from_desktop, true, DESKTOP_ACTION_LOGOFF));
            actions.add(new Action(r.getString(R.string.desktops_reset),
               R.string.warn_reset_from_desktop, conn.canReset, DESKTOP_ACTION_RESET));
            actions.add(new Action(r.getString(R.string.desktops_restart),
               R.string.warn_restart_from_desktop, conn.canRestart, DESKTOP_ACTION_RESTART));
         }

         // Exactly one of mark or unmark is offered, chosen from the current favorites set.
         if (favoriteIds.contains(conn.id)) {
            actions.add(new Action(r.getString(R.string.unmark_favorite),
                  R.string.unmark_favorite, true, ACTION_UNMARK_FAVORITE));
         } else {
            actions.add(new Action(r.getString(R.string.mark_as_favorite),
                  R.string.mark_as_favorite, true, ACTION_MARK_FAVORITE));
         }

         // The home shortcut entry is left out when the device model or manufacturer matches the
         // values tested here.
         if(!("Kindle Fire".equals(Build.MODEL)
              || "Amazon".equals(Build.MANUFACTURER))){
            actions.add(new Action(r.getString(R.string.recent_add_shortcut),
                  0, true, ACTION_ADD_HOME_SHORTCUT));
         }

         PromptDialogFragment dialog = new PromptDialogFragment();
         Bundle args = new Bundle();
         args.putInt(INTERNAL_INTENT_EXTRA_DIALOG_ID, DIALOG_ACTIONS);
         args.putString(INTERNAL_INTENT_EXTRA_ACTION_TITLE, conn.name);
         args.putParcelableArrayList(INTERNAL_INTENT_EXTRA_ACTION_ITEMS, actions);
         args.putParcelable(INTERNAL_INTENT_EXTRA_PENDING_CONNECTION, conn);
         dialog.setArguments(args);
         dialog.setActionListener(actionListener);
         dialog.show(getSupportFragmentManager(), "show_menu");
      }

      @Override
      public void onSaveFavorites() {
         notifyParent(LaunchItemSelectorPrompt.EXTRA_FAV_LAUNCH_ITEM_IDS,
                      new ArrayList<String>(favoriteIds));
      }

      @Override
      public void onLaunch(LaunchItemConnection pendingConn) {
         Intent data = new Intent();
         data.putExtra(INTERNAL_INTENT_EXTRA_LAUNCH_ITEM_CONNECTION, pendingConn);
         data.putExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL, preferredProtocol);
         if (sessionLocked) {
            setResult(RESULT_WANT_UNLOCK, data);
         } else {
            data.putExtra(EXTRA_FAV_LAUNCH_ITEM_IDS, 
               new ArrayList<String>(favoriteIds));
            setResult(RESULT_OK, data);
         }
         unregisterAndFinish();
      }

      @Override
      public boolean isFavorite(LaunchItemConnection conn) {
         return favoriteIds.contains(conn.id);
      }
   };

   /**
    * Grid of launch items laid out on pages of cellCountX by cellCountY cells. createContentView
    * builds the views, the HANDLER_LOAD_EXISTING_PAGES message places the items 100 ms later, and
    * updateItems refreshes icons, backgrounds and the highlight.
    */
   public static class LaunchItemGridFragment extends Fragment
           implements OnClickListener, OnLongClickListener,
              OnGenericMotionListener, ViewTreeObserver.OnGlobalLayoutListener {

      /**
       * Must be set before the fragment attaches, because onAttach calls isFavorite for a
       * favorites-only grid.
       */
      private LaunchItemListener listener;
      /**
       * The items this grid shows, taken from the application's shared connection objects.
       * connectionsById maps the same items by id so that a view's ShortcutItem tag can be turned
       * back into a connection.
       */
      private List<LaunchItemConnection> connections;
      private androidx.fragment.app.FragmentActivity hostActivity;
      private Map<String, LaunchItemConnection> connectionsById = new HashMap<String, LaunchItemConnection>();
      /**
       * Latest icon map from applyIconUpdate. createItem consults it for connections that still
       * have no icon path.
       */
      private Map<String, String> iconPaths = new HashMap<String, String>();

      /**
       * Fallback bitmaps decoded in createContentView. updateItems compares an item's bitmap to
       * standinAppIcon by reference to find items still waiting for a real icon.
       */
      private Bitmap recentDesktopIcon;
      private Bitmap standinAppIcon;
      private Bitmap w365Icon;
      private boolean iconsLoaded = false; // Used to prevent the memory thrashing of reloading icons

      private PageControl pageControl;
      private PagedView pagedView;
      private DragController dragController;
      private DragLayer dragLayer;
      private int cellCountX;
      private int cellCountY;

      private boolean favoritesOnly;
      /**
       * Id of the item to show as selected, taken from the host intent. It is cleared on the first
       * click or long press.
       */
      private String highlightId = null;
      private View highlightView = null;
      /**
       * Starts at one page. updatePageCount sets it from the connection count and the cell counts.
       */
      private int pageCount = 1;
      private int currentPage = 0; // Set 0 to the first page for launch item selection
      /**
       * A single preferences key shared by the all and favorites grids, so both restore the same
       * page index.
       */
      private static final String LAUNCH_ITEM_SELECTOR_PROMPT_EXTRA_CURRENT_PAGE_INDEX = "LAUNCH_ITEM_SELECTOR_PROMPT_EXTRA_CURRENT_PAGE_INDEX";

      @Override
      public void onAttach(Activity activity) {
         super.onAttach(activity);
         hostActivity = (androidx.fragment.app.FragmentActivity) activity;
         Intent intent = activity.getIntent();
         Bundle args = getArguments();
         if (args != null) {
            favoritesOnly = args.getBoolean(APPLICATION_CATEGORY_FAVORITES_ONLY, false);
         }

         highlightId = intent.getStringExtra(EXTRA_HIGHLIGHT_LAUNCH_ITEM);
         
         VMwareViewApplication app =
               (VMwareViewApplication) activity.getApplication();
         connections = new ArrayList<LaunchItemConnection>();
         int totalConnections = app.launchItemConnections.length;

         defaultMultiSessionApps.clear();
         enforcedMultiSessionApps.clear();
         for (int i = 0; i < totalConnections; i++) {
            LaunchItemConnection conn = app.launchItemConnections[i];
            // For the all grid, isFavorite is never called. For a favorites grid, only items the
            // listener reports as favorites are kept.
            if (!favoritesOnly
                  || favoritesOnly && listener.isFavorite(conn)) {
               connections.add(conn);
            }

            if (conn.isApp()) {
               // The label is the broker host, with the port appended when the URL has one. For
               // example, a URL with host h and port 8443 gives h:8443. getPort returns -1 when no
               // port is given, so only the host is used then.
               URI uri = URI.create(conn.authInfo.brokerUrl);
               String host = uri.getHost();
               if (uri.getPort() > 0) {
                  host += ":" + uri.getPort();
               }

               MultiLaunchItem item = new MultiLaunchItem(conn.id,
                     host,
                     conn.iconPath,
                     conn.name,
                     true);

               // Applications in either default multi-session mode go to the default list, with
               // the flag set only for the default-on mode. The enforced mode goes to the enforced
               // list, and any other mode goes to neither.
               if (conn.appMultiSessionMode ==
                     LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOff.value() ||
                     conn.appMultiSessionMode ==
                     LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOn.value()) {

                  item.setMultiLaunch(conn.appMultiSessionMode ==
                        LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOn.value() ? true : false);
                  defaultMultiSessionApps.add(item);
               } else if (conn.appMultiSessionMode ==
                     LaunchItemConnection.AppMultiSessionMode.EnabledEnforced.value()){
                  enforcedMultiSessionApps.add(item);
               }
            }
         }

         // Built after filtering, so only this grid's items can be found from a view tag.
         int allConnections = connections.size();
         connectionsById.clear();
         for (int i = 0; i < allConnections; ++i) {
            LaunchItemConnection conn = connections.get(i);
            connectionsById.put(conn.id, conn);
         }
      }

      private void setListener(LaunchItemListener listener) {
         this.listener = listener;
      }

      /**
       * Cell counts are computed before inflating, so pages are sized correctly from the start.
       */
      @Override public View onCreateView(
         LayoutInflater inflater,ViewGroup container,
         Bundle savedInstanceState)
      {
         computeCellCounts();

         return createContentView(inflater, container, savedInstanceState);
      }

      @Override
      public void onPause()
      {
         // Hands the favorites to the parent and saves the current page for onResume to restore. The key
         // is shared by the "all" and favorites grids, so they restore the same index.
         listener.onSaveFavorites();

         // Save current page index to restore it on resume
         currentPage = pagedView.getCurrentPage();
         // The page is written under the key shared by both grids.
         SharedPreferences globalPreferences = Utility.getAppSharedPreferences(hostActivity);
         Editor editor = globalPreferences.edit();
         if (editor != null) {
            editor.putInt(LAUNCH_ITEM_SELECTOR_PROMPT_EXTRA_CURRENT_PAGE_INDEX, currentPage).apply();
         }

         super.onPause();
      }

      /**
       * Reads the shared page index with a default of 0. currentPage always takes the value, but
       * the paged view moves only for an index from 0 to pageCount minus 1. For example, 3, saved
       * by a four-page grid and read by a two-page one, leaves the view where it is, although the
       * later load message still passes currentPage to setCurrentPage.
       */
      @Override
      public void onResume() {
         super.onResume();

         SharedPreferences globalPreferences = Utility.getAppSharedPreferences(hostActivity);
         final int pageIndex = globalPreferences.getInt(LAUNCH_ITEM_SELECTOR_PROMPT_EXTRA_CURRENT_PAGE_INDEX, 0 /*default*/);
         currentPage = pageIndex;
         if (pageIndex >= 0 && pageIndex < pageCount) {
            pagedView.setCurrentPage(pageIndex);
         }
      }

      /**
       * With a fixed layout, the content view is inflated again with fresh cell counts. With a
       * dynamic layout, onGlobalLayout picks up the new size instead.
       */
      @Override public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);

         // Save current page index to restore it after recreating views
         currentPage = pagedView.getCurrentPage();

         if (Utility.isDynamicLayout()) {
            // Cell counts are computed in onGlobalLayout()
            return;
         }

         ViewGroup view = (ViewGroup) getView();
         view.removeAllViews();

         LayoutInflater inflater = LayoutInflater.from(hostActivity);

         computeCellCounts();
         View contentView = createContentView(inflater, view, null);
         view.addView(contentView);
      }

      /**
       * Inflates the paged view and wires the drag layer, drag controller and paged view to one
       * another. It decodes the fallback icons, sizes the page control, and schedules the item
       * load 100 ms later. In a dynamic layout, the new drag layer registers this fragment for
       * global layout callbacks.
       */
      private View createContentView(LayoutInflater inflater,
                                    ViewGroup container,
                                    Bundle savedInstanceState) {
         View content = inflater.inflate(R.layout.launch_selector_paged_view,
                                         container, false);
         dragLayer = (DragLayer) content.findViewById(R.id.draglayer);
         if (Utility.isDynamicLayout()) {
            dragLayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
         }
         pagedView = (PagedView) dragLayer.findViewById(R.id.pageview);
         dragController = new DragController(hostActivity, pagedView);
         pagedView.attachController(dragController, null, null);
         dragLayer.setControllers(pagedView, dragController);
         dragController.setDragLayer(dragLayer);
         dragController.setPagedView(pagedView);
         dragController.addDropTarget(pagedView);

         Resources resources = hostActivity.getResources();
         recentDesktopIcon   = BitmapFactory.decodeResource(resources, R.drawable.recent_desktop);
         standinAppIcon      = BitmapFactory.decodeResource(resources, R.drawable.standin_application);
         w365Icon            = Utility.getBitmapFromResource(hostActivity, R.drawable.w365_desktop_icon);

         updatePageCount();

         pageControl = (PageControl) content.findViewById(R.id.control);
         pageControl.setPageCount(pageCount);

         pagedView.setPageChangeListener(pageChangeListener);
         iconsLoaded = false;
         // Any pending load is dropped so that one fill runs for this content view.
         handler.removeMessages(HANDLER_LOAD_EXISTING_PAGES);
         Message msg = handler.obtainMessage(HANDLER_LOAD_EXISTING_PAGES);
         handler.sendMessageDelayed(msg, 100);

         return content;
      }

      /**
       * Places one item view in the cell given by the item. A screen index equal to the page count
       * passes the first check, but getChildAt then returns null, which the second check catches.
       */
      private void addItemView(ShortcutItem item) {
         if (item == null || item.screen > pagedView.getChildCount()) {
            return; /*Something is wrong*/
         }

         CellLayout cellLayout = (CellLayout) pagedView.getChildAt(item.screen);
         if (cellLayout == null) {
            return; /*Something is wrong*/
         }
         // Inflated without attaching, so addViewToCellLayout adds it with the cell layout params
         // built below.
         ItemLayout itemView = (ItemLayout) hostActivity.getLayoutInflater().inflate(
            R.layout.launch_selector_item_view, cellLayout, false);
         View iconView = itemView.findViewById(R.id.image);
         itemView.setOnClickListener(this);
         itemView.setOnLongClickListener(this);
         // Mouse button handling is attached only when Utility.isSupportedOs allows it.
         if (Utility.isSupportedOs()) {
            itemView.setOnGenericMotionListener(this);
         }
         itemView.bind(iconView, item);

         CellLayout.LayoutParams clp = new CellLayout.LayoutParams(item.cellX, item.cellY);
         clp.cellX = item.cellX;
         clp.cellY = item.cellY;
         cellLayout.addViewToCellLayout(itemView, -1 /*index*/, -1 /*childId*/, clp);
      }

      private ShortcutItem createItem(LaunchItemConnection conn, int nn) {
         int maxElements = cellCountX * cellCountY;
         ShortcutItem res = new ShortcutItem();
         res.screen = nn / maxElements; /*Page number*/
         int slot = nn - maxElements * res.screen; /*Slot number within page*/
         int row = slot / cellCountX; /*Row number*/
         res.cellX = slot - row * cellCountX; /*Item position within row*/
         res.cellY = row;
         res.itemId = conn.id;
         res.maxX = cellCountX;
         res.maxY = cellCountY;
         final String iconPath = conn.iconPath != null ? conn.iconPath : (iconPaths.get(conn.id) != null ?
               iconPaths.get(conn.id) : null);
         Bitmap bmp = (iconPath != null) ? BitmapFactory.decodeFile(conn.iconPath) : null;
         res.icon = (bmp != null) ? bmp :
            (conn.isDesktop() ?
               ((conn.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value()) ? w365Icon : recentDesktopIcon) :
               standinAppIcon);
         res.desktopName = conn.name;
         return res;
      }

      /**
       * Rounds up, and zero or fewer connections still give one page. For example, with 4 by 3
       * cells, 25 connections give 25 / 12 = 2 with a remainder of 1, so 3 pages.
       */
      public int pageCountFor(int connectionCount) {
         if (connectionCount <= 0) {
            return 1;
         }

         int maxElements = cellCountX * cellCountY;
         int res = connectionCount / maxElements;
         if (connectionCount % maxElements != 0) {
            ++res;
         }
         return res;
      }

      /**
       * Treats 4 as the base page count. If more pages are needed and the paged view has fewer
       * children, it adds pageCount minus 4 pages. Otherwise it removes children from index 3 down
       * to pageCount. For example, pageCount 2 removes the children at indices 3 and 2 when they
       * exist.
       */
      private void updatePageCount() {
         pageCount = pageCountFor(connections.size());
         if (pageCount > 4) {
            if (pagedView.getChildCount() < pageCount) {
               // Reserve screens
               pagedView.addPages(pageCount - 4);
            }
            return;
         }
         for (int ii = 4 - 1; ii >= pageCount; --ii) {
            if (pagedView.getChildCount() > ii) {
               pagedView.removeViewAt(ii);
            }
         }
      }

      /**
       * Returns null for a view without a ShortcutItem tag, or whose id is not in this grid's map.
       */
      private LaunchItemConnection connectionForView(View view) {
         ShortcutItem shortcutItem = (ShortcutItem) view.getTag();
         LaunchItemConnection conn = (shortcutItem != null) ?
            connectionsById.get(shortcutItem.itemId) : null;
         return conn;
      }

      /**
       * Clears the highlight before handing the item to the listener, which finishes the activity
       * with a launch or unlock result.
       */
      @Override public void onClick(View v) {
         LaunchItemConnection pendingConn = connectionForView(v);
         if (pendingConn == null) {
            return;
         }
         highlightId = null;
         if (highlightView != null) {
            highlightView.setSelected(false);
         }
         listener.onLaunch(pendingConn);
      }

      @Override
      public boolean onLongClick(View v) {
         onItemLongPress(v);
         return true;
      }

      // Show the item menu on release of the secondary mouse button.
      @Override
      public boolean onGenericMotion(View v, MotionEvent event) {
         if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
            if (event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
               onItemLongPress(v);
               return true;
            }
         }
         return false;
      }

      /**
       * Long press and secondary mouse release both end here. They clear the highlight like a
       * click does, then ask the listener for the item menu.
       */
      private void onItemLongPress(View v) {
         LaunchItemConnection conn = connectionForView(v);
         highlightId = null;
         if (highlightView != null) {
            highlightView.setSelected(false);
         }
         if (conn != null) {
            showItemMenu(conn);
         }
      }

      private void showItemMenu(LaunchItemConnection conn) {
         if (conn == null) {
            return;
         }
         listener.onShowMenu(conn);
      }

      /**
       * Copies the set into an array and passes the array, with its length, to the active client.
       */
      public void syncFavorites(HashSet<String> favorites) {
         Client client = ClientRegistry.getInstance().getActiveClient();
         ArrayList<String> ids = new ArrayList<>(favorites);
         String[] idList = new String[ids.size()];
         ids.toArray(idList);
         client.setFavoriteList(ids.size(), idList);
      }

      /**
       * Keeps at most one pending refresh. A new call replaces the earlier one and starts the
       * delay again.
       */
      public void scheduleRefresh(int millis) {
         handler.removeMessages(HANDLER_SCHEDULED_COUNT_UPDATE);
         Message msg = handler.obtainMessage(HANDLER_SCHEDULED_COUNT_UPDATE);
         handler.sendMessageDelayed(msg, millis);

      }

      /**
       * Empties every page and removes the item from the list. The reload 100 ms later places the
       * remaining items from slot 0 again, so later items move forward one cell. connectionsById
       * still holds the removed item.
       */
      public void removeConnection(LaunchItemConnection connection) {
         int count = pagedView.getChildCount();
         for (int ii = 0; ii < count; ++ii) {
            CellLayout cellLayout = (CellLayout) pagedView.getChildAt(ii);
            cellLayout.removeAllViews();
         }
         connections.remove(connection);
         Message m = handler.obtainMessage(HANDLER_LOAD_EXISTING_PAGES);
         handler.sendMessageDelayed(m, 100);
      }

      /**
       * Runs on each layout pass of the drag layer in a dynamic layout. Only a change in cell
       * counts schedules a rebuild, 100 ms later and replacing any pending one, so passes at the
       * same size cost only the computation.
       */
      @Override
      public void onGlobalLayout() {
         if (!isAdded()) {
            return;
         }

         final int oldCellCountX = cellCountX;
         final int oldCellCountY = cellCountY;
         computeCellCounts();
         if (oldCellCountX != cellCountX || oldCellCountY != cellCountY) {
            handler.removeMessages(HANDLER_REFRESH_LAYOUT);
            handler.sendEmptyMessageDelayed(HANDLER_REFRESH_LAYOUT, 100);
         }
      }

      /**
       * Starts from the resource counts and, in a dynamic layout, shrinks each count to what fits
       * in the drag layer. Nothing shrinks while the drag layer is missing or has zero size. For
       * example, an item_bg_width of 100 px gives a cell width of 110. Five columns need 550 px,
       * so a 500 px width gives floor(500 / 110) = 4.
       */
      private void computeCellCounts() {
         Resources resources = hostActivity.getResources();
         cellCountX = resources.getInteger(R.integer.cell_countx);
         cellCountY = resources.getInteger(R.integer.cell_county);

         if (!Utility.isDynamicLayout()) {
            // Fixed cell counts from resources
            return;
         }

         View content = dragLayer;
         if (content == null) {
            // Cannot compute cell counts yet.
            return;
         }

         int contentWidth = content.getWidth();
         int contentHeight = content.getHeight();
         if (contentWidth == 0 || contentHeight == 0) {
            return;
         }
         // Each cell is padded beyond the item background, by 10 percent in width and 50 percent
         // in height.
         float childWidth = resources.getDimensionPixelSize(R.dimen.item_bg_width) * 1.1f;
         float childHeight = resources.getDimensionPixelSize(R.dimen.item_bg_height) * 1.5f;

         float maxWidth = cellCountX * childWidth;
         float maxHeight = cellCountY * childHeight;

         if (maxWidth > contentWidth) {
            cellCountX = (int) Math.floor(contentWidth / childWidth);
         }

         if (maxHeight > contentHeight) {
            cellCountY = (int) Math.floor(contentHeight / childHeight);
         }

         // At least one cell in each direction, so pageCountFor and createItem never divide by
         // zero.
         if (cellCountX == 0) {
            cellCountX = 1;
         }

         if (cellCountY == 0) {
            cellCountY = 1;
         }
      }

      private Handler handler = new Handler() {

         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
               // Places every connection in order, then reserves or trims pages, restyles
               // backgrounds and the highlight, and returns to currentPage. iconsLoaded is reset
               // so that the next HANDLER_SCHEDULED_COUNT_UPDATE retries icon decoding.
               case HANDLER_LOAD_EXISTING_PAGES:
                  iconsLoaded = false;
                  for (int nn = 0; nn < connections.size(); ++nn) {
                     LaunchItemConnection conn = connections.get(nn);
                     ShortcutItem item = createItem(conn, nn);
                     addItemView(item);
                  }
                  updatePageCount();
                  updateItems(true /*updateBackgrounds*/);
                  pagedView.setCurrentPage(currentPage);
                  break;
               case HANDLER_SCHEDULED_COUNT_UPDATE:
                  updateItems(false);
                  break;
               // Removes this listener from the old drag layer before inflating a new one, which
               // registers its own. setCellCount runs after createContentView has assigned the new
               // paged view.
               case HANDLER_REFRESH_LAYOUT:
                  // Refresh view layout after the cell counts changed
                  ViewGroup view = (ViewGroup) getView();
                  if (view == null) {
                     return;
                  }
                  dragLayer.getViewTreeObserver().removeOnGlobalLayoutListener(LaunchItemGridFragment.this);
                  view.removeAllViews();

                  LayoutInflater inflater = LayoutInflater.from(hostActivity);
                  View contentView = createContentView(inflater, view, null);
                  // We've changed cellCountX and cellCountY. Need to update the paged view
                  pagedView.setCellCount(cellCountX, cellCountY);
                  view.addView(contentView);
             }
         }
      };

      private PagedView.PageChangeListener pageChangeListener = new PagedView.PageChangeListener() {

         // Keeps the page indicator on the page the paged view settled on.
         @Override
         public void onPageChanged(View page, int index) {
            pageControl.setCurrentPage(index);
         }

         @Override
         public void onScrollChanged(int offset) {
            // Scales the paged view's scroll to the indicator's width. For example, 3 pages 1000
            // px wide and a 300 px indicator give a scale of 10, so an offset of 1500 becomes 150.
            float scale = (float)(pagedView.getPageWidth() *
               pagedView.getChildCount()) / pageControl.getWidth();
            pageControl.setScrollOffset((int)(offset / scale));
         }
      };

      public void updateItems(boolean updateBackgrounds) {
         if (!updateBackgrounds && iconsLoaded) {
            return;
         }

         boolean reloadIcons = false;
         int count = pagedView.getChildCount();
         for (int ii = 0; ii < count; ++ii) {
            CellLayout cellLayout = (CellLayout) pagedView.getChildAt(ii);
            // Each page's first child is expected to be the container that holds the item views.
            ViewContainer items = (ViewContainer) cellLayout.getChildAt(0);
            int itemViewCount = items.getChildCount();
            for (int jj = 0; jj < itemViewCount; ++jj) {
               ItemLayout itemLayout = (ItemLayout) items.getChildAt(jj);
               ShortcutItem item = (ShortcutItem) itemLayout.getTag();
               LaunchItemConnection conn = connectionsById.get(item.itemId);
               if (!updateBackgrounds) {
                  Bitmap icon = itemLayout.getBitmap();
                  if (conn != null && conn.iconPath != null &&
                      icon == standinAppIcon) {
                     Bitmap iconBitmap = BitmapFactory.decodeFile(conn.iconPath);
                     if (iconBitmap != null) {
                        itemLayout.setBitmap(iconBitmap);
                     } else {
                        reloadIcons = true;
                     }
                  }
               } else if (conn != null) {
                  LinearLayout bg = (LinearLayout) itemLayout.findViewById(R.id.launch_item);
                  final boolean favorite = listener.isFavorite(conn);
                  // The favorite background appears only in the all grid, because a favorites grid
                  // shows nothing but favorites.
                  bg.setBackgroundResource(favorite && !favoritesOnly ?
                     R.drawable.launch_item_fav_bg : R.drawable.launch_item_bg);
               }

               View selectableContent = itemLayout.findViewById(R.id.launch_item);
               // The matching item's view is remembered so that a click or long press can clear
               // its selection.
               if (item.itemId.equals(highlightId)) {
                  highlightView = selectableContent;
                  selectableContent.setSelected(true);
               } else {
                  selectableContent.setSelected(false);
               }
            }
         }

         // An incomplete pass tries again 500 ms later. A complete one sets iconsLoaded, so
         // further false refreshes return at once.
         if (!updateBackgrounds) {
            if (reloadIcons) {
               // Schedule the update to pickup icons fetched by now.
               scheduleRefresh(500);
            } else {
               iconsLoaded = true;
            }
         }
      }

      /**
       * Replaces the icon map with the one from the broadcast, and writes the matching paths into
       * this grid's connections and into both static multi-session lists. It does not redraw; the
       * refresh broadcast runs updateItems for that.
       */
      public void applyIconUpdate(Intent data) {

         iconPaths = (HashMap<String, String>)
             data.getSerializableExtra(INTERNAL_INTENT_EXTRA_EXTRA_LAUNCH_ITEM_ICON_MAP);

         for (int ii = 0; ii < connections.size(); ++ii) {
            LaunchItemConnection conn = connections.get(ii);
            if (iconPaths.containsKey(conn.id)) {
               conn.iconPath = iconPaths.get(conn.id);
               connectionsById.put(conn.id, conn);
            }
         }

         applyIconOverrides(defaultMultiSessionApps, iconPaths);
         applyIconOverrides(enforcedMultiSessionApps, iconPaths);

      }

      /**
       * Updates the icon path of each multi-session item whose id appears in the map. Other items
       * keep their path.
       */
      private void applyIconOverrides(ArrayList<MultiLaunchItem> multiSessionIcons,
                                      Map<String,String> iconUpdate) {

         for (MultiLaunchItem item : multiSessionIcons) {
            if (iconUpdate.containsKey(item.id)) {
               item.iconPath = iconUpdate.get(item.id);
            }
         }
      }
   }

   /**
    * Callbacks from a grid to its host. The activity implements them in selectorListener.
    */
   public interface LaunchItemListener {

      /**
       * Called on item long click.
       *
       * @param pendingConn Launch item connection.
       */
      void onShowMenu(LaunchItemConnection pendingConn);

      /**
       * Called when item is clicked.
       *
       * @param pendingConn Launch item connection.
       */
      void onLaunch(LaunchItemConnection pendingConn);

      /**
       * Called to check for favorite state of items.
       *
       * @param conn The connection to check for favorite state.
       * @return true if conn is favorite item.
       */
      boolean isFavorite(LaunchItemConnection conn);

      /**
       * Called when favorites should be handed to the parent.
       */
      void onSaveFavorites();

   }

   /**
    * One dialog class for every prompt, chosen by the id in its arguments. The ActionListener is a
    * plain field set by setActionListener, not part of the arguments.
    */
   public static class PromptDialogFragment extends androidx.fragment.app.DialogFragment
   {
      private ActionListener actionListener;

      /**
       * Feeds Action entries to the DIALOG_ACTIONS list. The item position doubles as the id, and
       * a single row type is used.
       */
      private class ActionAdapter extends BaseAdapter {

         private Context context;
         private List<Action> actions = new ArrayList<>();

         public ActionAdapter(Context context, List<Action> actions) {
            this.context = context;
            this.actions = actions;
         }

         private void setEnabledStyle(TextView textView) {
            if (textView == null) {
               return;
            }
            textView.setTextColor(
               context.getResources().
               getColor(R.color.action_disable_gray));
            textView.setClickable(true);
         }

         private void setDisabledStyle(TextView textView) {
            if (textView == null) {
               return;
            }
            textView.setTextColor(
               context.getResources().
               getColor(android.R.color.black));
            textView.setClickable(false);
         }

         @Override
         public int getCount() {
            return actions.size();
         }

         @Override
         public Object getItem(int position) {
            return actions.get(position);
         }

         @Override
         public long getItemId(int position) {
            return position;
         }

         @Override
         public int getItemViewType(int position) {
            return 0;
         }

         /**
          * Reuses convertView when one is given. The style is picked from action.enabled on every
          * call, because a reused row may still carry another row's style.
          */
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            Action action = actions.get(position);
            if (convertView == null) {
               convertView = LayoutInflater.from(context).
                  inflate(R.layout.action_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.title);
            tv.setText(action.title);
            if (action.enabled) {
               setDisabledStyle(tv);
            } else {
               setEnabledStyle(tv);
            }
            return convertView;
         }

         @Override
         public int getViewTypeCount() {
            return 1;
         }

      }

      /**
       * Decodes the item's own icon or a desktop fallback chosen by source, then scales it to the
       * shortcut size. It returns null when decoding fails, and the caller reports that with a
       * toast.
       */
      final Bitmap loadShortcutIcon(Context context, LaunchItemConnection pendingConn) {
         final String iconPath = pendingConn.iconPath;
         Bitmap iconBitmap = (iconPath != null) ? BitmapFactory.decodeFile(iconPath) :
            ((pendingConn.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value()) ?
               Utility.getBitmapFromResource(context, R.drawable.w365_desktop_icon) :
               BitmapFactory.decodeResource(getResources(), R.drawable.recent_desktop));
         if (iconBitmap == null) {
            return null;
         }
         Bitmap icon = Bitmap.createScaledBitmap(iconBitmap,
            (int) getResources().getDimension(R.dimen.shortcut_width),
            (int) getResources().getDimension(R.dimen.shortcut_height), true);
         return icon;
      }

      /**
       * Builds the dialog for the id in the arguments. Results are sent through actionListener or
       * directly to the hosting LaunchItemSelectorPrompt, which the logout, timeout and account
       * handlers cast getActivity to.
       */
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState)
      {
         androidx.fragment.app.FragmentActivity activity = getActivity();
         final Bundle args = getArguments();
         final int id = args.getInt(INTERNAL_INTENT_EXTRA_DIALOG_ID);

         Dialog dialog = null;
         switch (id) {
         case DIALOG_DISPLAY_ERROR:
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(args.getString(INTERNAL_INTENT_EXTRA_DIALOG_TITLE));
            builder.setMessage(args.getString(INTERNAL_INTENT_EXTRA_DIALOG_MESSAGE));
            builder.setPositiveButton(R.string.action_ok, null);
            dialog = builder.create();
            break;

         case DIALOG_LAUNCH_UNAVAILABLE:
            builder = new AlertDialog.Builder(activity);
            // The positive button carries the action's title and passes the whole argument bundle
            // to onLaunchResult. Cancel and back only close the dialog.
            builder.setMessage(args.getInt(INTERNAL_INTENT_EXTRA_MESSAGE_ID));
            builder.setCancelable(true);
            builder.setPositiveButton(args.getString(INTERNAL_INTENT_EXTRA_TITLE_TEXT),
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        actionListener.onLaunchResult(args);
                     }
                  });
            builder.setNegativeButton(R.string.action_cancel, null);
            dialog = builder.create();
            break;

         // Not cancelable, so only the buttons close it. Logout returns the favorites snapshot
         // taken when the dialog was opened, not the current set.
         case DIALOG_LOGOUT_CONFIRMATION:
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.log_out_dialog_title);
            builder.setMessage(R.string.log_out_msg);
            builder.setCancelable(false);
            final ArrayList<String> favs =
               args.getStringArrayList(INTERNAL_INTENT_EXTRA_FAV_LAUNCH_ITEM_IDS);
            builder.setPositiveButton(R.string.action_logout,
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        LaunchItemSelectorPrompt prompt = (LaunchItemSelectorPrompt) getActivity();
                        Intent data = prompt.getIntent();
                        data.putExtra(EXTRA_FAV_LAUNCH_ITEM_IDS, favs);
                        prompt.setResult(RESULT_USER_LOGGED_OUT, data);
                        prompt.unregisterAndFinish();
                     }
                  });
            builder.setNegativeButton(R.string.action_cancel, null);
            dialog = builder.create();
            break;

         case DIALOG_ACTIONS:
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(args.getString(INTERNAL_INTENT_EXTRA_ACTION_TITLE));
            final ArrayList<Action> items =
            args.getParcelableArrayList(INTERNAL_INTENT_EXTRA_ACTION_ITEMS);
            final LaunchItemConnection conn =
               (LaunchItemConnection) args.getParcelable(INTERNAL_INTENT_EXTRA_PENDING_CONNECTION);
            builder.setAdapter(new ActionAdapter(activity, items),
                  new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                  Action action = items.get(item);

                  // Choosing an entry counts as user activity before it is dispatched by action
                  // key.
                  Util.updateLastUserActivityTimestampInSeconds();
                  if (action.actionKey.equals(ACTION_MARK_FAVORITE)) {
                     actionListener.onMarkFavorite(action, conn);
                  } else if (action.actionKey.equals(ACTION_UNMARK_FAVORITE)) {
                     actionListener.onUnmarkFavorite(action, conn);
                  } else if (action.actionKey.equals(DESKTOP_ACTION_LOGOFF) ||
                             action.actionKey.equals(DESKTOP_ACTION_RESET)  ||
                             action.actionKey.equals(DESKTOP_ACTION_RESTART) ||
                             action.actionKey.equals(APPLICATION_ACTION_RESET)) {
                     actionListener.onRunAction(action, conn);
                  } else if (action.actionKey.equals(ACTION_ADD_HOME_SHORTCUT)) {
                     actionListener.onAddShortcut(conn);
                  }
               }
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            break;

         // Asks for a shortcut name, filled in with the item's name. The positive button's handler
         // is replaced in onShow, so an empty name shows an error and keeps the dialog open; a
         // builder-set button would dismiss the dialog on any click.
         case DIALOG_CREATE_SHORTCUT:
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.prompt_for_the_name_of_shortcut);
            View view = LayoutInflater.from(activity)
               .inflate(R.layout.create_shortcut, null);
            final TextView msgText = (TextView) view.findViewById(R.id.prompt_text);
            msgText.setVisibility(View.GONE);
            msgText.setText("");
            final EditText et = (EditText) view.findViewById(R.id.shortcut_name_edit);
            final LaunchItemConnection pendingConn =
               (LaunchItemConnection) args.getParcelable(INTERNAL_INTENT_EXTRA_LAUNCH_ITEM_CONNECTION);
            et.setText(pendingConn.name);
            builder.setView(view);
            builder.setPositiveButton(R.string.action_ok, null);
            builder.setNegativeButton(R.string.action_cancel, null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
               @Override
               public void onShow(DialogInterface dialog) {
                  Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                  positiveButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                        String shortcutName = et.getText().toString();
                        if (TextUtils.isEmpty(shortcutName)) {
                           msgText.setText(getString(R.string.error_shortcut_name_should_not_be_empty));
                           msgText.setVisibility(View.VISIBLE);
                        } else {
                           Bitmap icon = loadShortcutIcon(activity, pendingConn);
                           if (icon == null) {
                              Toast.makeText(activity, getString(R.string.error_shortcut_picture_is_unavailable), Toast.LENGTH_SHORT).show();
                           } else {
                              // The server string is host, or host:port when the URL has a port,
                              // the same form onAttach builds.
                              URI uri = URI.create(pendingConn.authInfo.brokerUrl);
                              String server = uri.getHost();
                              if (uri.getPort() > 0) {
                                 server += ":" + uri.getPort();
                              }
                              // Looks up the saved broker by its URL for the user name and domain.
                              // info is dereferenced directly, so a matching broker record must
                              // exist.
                              BrokerInfo info = DatabaseAdapter.getBrokerInfo(activity,
                                      "com_vmware_view_client_android_db_server_url",
                                      pendingConn.authInfo.brokerUrl);
                              createShortcut(server, pendingConn.id, info.windowsUsername, info.domain, shortcutName, icon, activity);
                           }
                           // The dialog also closes when the icon fails to load, after the toast
                           // is shown.
                           alertDialog.dismiss();
                        }
                     }
                  });
               }
            });
            dialog = alertDialog;
            break;
         // OK finishes with RESULT_USER_INACTIVITY, and cancel only closes the dialog.
         case DIALOG_SESSION_TIMEOUT:
            builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.session_idle_msg);
            builder.setPositiveButton(R.string.action_ok,
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                     LaunchItemSelectorPrompt prompt = (LaunchItemSelectorPrompt)getActivity();
                     prompt.setResult(RESULT_USER_INACTIVITY, prompt.getIntent());
                     prompt.unregisterAndFinish();
                  }
               });
            builder.setNegativeButton(R.string.action_cancel, null);
            dialog = builder.create();
            break;
         case DIALOG_APP_SETTINGS:
            dialog = new DisplaySettingsDialog(activity);
            break;
         case DIALOG_MULTILAUNCH_SETTINGS:
            // Receives the static lists themselves, so changes made in the dialog apply to the
            // shared objects.
            dialog = new MultiLaunchDialog(activity,
                                           defaultMultiSessionApps,
                                           enforcedMultiSessionApps);
            break;
         case DIALOG_ACCOUNT:
            // The account dialog shows the signed-in user name and the masked email from the
            // active client. Its positive button finishes with RESULT_USER_SIGNED_OUT.
            Client client = ClientRegistry.getInstance().getActiveClient();

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
               @Override public void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        LaunchItemSelectorPrompt prompt = (LaunchItemSelectorPrompt)getActivity();
                        Intent data = prompt.getIntent();
                        prompt.setResult(RESULT_USER_SIGNED_OUT, data);
                        prompt.unregisterAndFinish();
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        dismiss();
                        break;
                  }
               }
            };
            String userName = client.getSignedInUserName();
            String maskedEmail = client.getSignedInUser();
            dialog = new ShowAccountDialog(activity, userName, maskedEmail, dialogClickListener);
            break;

         default:
            Logger.error(DEBUG_TAG, "Unknown dialog id " + id);
         }

         return dialog;
      }

      /**
       * Builds a view URI for the resource on the server, saves it in shared preferences, and asks
       * ShortcutHelper to add a home shortcut. The shortcut's ACTION_VIEW intent starts a new task
       * and clears activities above its target.
       */
      public void createShortcut(String serverURL, String resourceName,
                                 String userName, String domainName, String shortcutName, Bitmap icon, Context context) {
         Uri uri = ViewUriParser.buildUri(serverURL, resourceName, userName, domainName, true);

         final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

         SharedPreferencesUtil
               .saveShortcutUri(context, uri.toString());
         Logger.debug(DEBUG_TAG, "create short cut of " + uri);
         ShortcutHelper.getInstance().addShortcut(context, shortcutName, icon, intent);
      }

      public void setActionListener(ActionListener actionListener) {
         this.actionListener = actionListener;
      }

   }

   /**
    * Dialog callbacks that the activity's actionListener implements. PromptDialogFragment calls
    * them from its button and list handlers.
    */
   public interface ActionListener {

      void onRunAction(Action action, LaunchItemConnection conn);
      void onUnmarkFavorite(Action action, LaunchItemConnection pendingConn);
      void onMarkFavorite(Action action, LaunchItemConnection pendingConn);
      void onLaunchResult(Bundle data);
      void onAddShortcut(LaunchItemConnection pendingConn);

   }

   /**
    * Parcelable so that action lists can travel in a dialog's argument bundle. writeToParcel and
    * the Parcel constructor must keep the same field order: title, messageId, enabled, actionKey.
    */
   private static class Action implements Parcelable {

      public String title;
      public int messageId;
      public boolean enabled;
      public String actionKey;

      public Action(String title, int messageId, boolean enabled, String key) {
         this.title = title;
         this.messageId = messageId;
         this.enabled = enabled;
         this.actionKey = key;
      }

      private Action(Parcel in) {
         title = in.readString();
         messageId = in.readInt();
         // The boolean travels as one byte; 0 means false and any other value means true.
         enabled = in.readByte() != 0;
         actionKey = in.readString();
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(title);
         dest.writeInt(messageId);
         dest.writeByte((byte) (enabled ? 1 : 0));
         dest.writeString(actionKey);
      }

      /**
       * The CREATOR field lets Android rebuild Action lists from the arguments, for example after
       * a dialog fragment is recreated.
       */
      public static final Parcelable.Creator<Action> CREATOR
                     = new Parcelable.Creator<Action>() {
             public Action createFromParcel(Parcel in) {
                 return new Action(in);
             }

             public Action[] newArray(int size) {
                 return new Action[size];
             }
         };
   }
}
