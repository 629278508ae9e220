/*
 * Shows either a tabbed screen that switches between a recent-launches list and a server list, or
 * only the server list in one container when the intent extra EXTRA_SHOW_SERVER_ONLY is true. In
 * tab mode each tab exists twice, once in the action bar header and once in a tab strip in the
 * content, and a TabToggle keeps each pair in step. Tab selection reaches onCheckedChanged, which
 * swaps fragments in R.id.container, while tab changes started in code go through messageHandler
 * after 100 ms. The chosen tab is saved to shared preferences on pause and reapplied on resume,
 * and the result extras on leaving tell the caller which tab was shown.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

/*
 * Dashboard where user can see recent app launches, and initiate app launches from all servers.
 */

public class DashboardPrompt
      extends BaseActivity
      implements OnCheckedChangeListener
{
   /**
    * Pairs two radio buttons that stand for the same tab. Only primaryButton carries the listener;
    * the secondary mirrors its checked state and label, so the visible button can change without
    * rewiring the activity.
    */
   class TabToggle
   {
      public RadioButton primaryButton;
      public RadioButton secondaryButton;
      private Context context;

      private class CheckedChangeRelay
            implements OnCheckedChangeListener
      {
         private OnCheckedChangeListener delegate;

         public CheckedChangeRelay(OnCheckedChangeListener delegate)
         {
            this.delegate = delegate;
         }

         @Override
         public void onCheckedChanged(CompoundButton buttonView,
               boolean isChecked)
         {
            // The secondary is updated before the activity is told, so both copies agree when
            // fragments change; since the secondary has no listener, this does not call back
            // again.
            secondaryButton.setChecked(isChecked);

            delegate.onCheckedChanged(buttonView, isChecked);
         }
      };

      private CheckedChangeRelay checkedRelay;

      public TabToggle(Context context, RadioButton primary, RadioButton secondary)
      {
         this.context = context;
         this.primaryButton = primary;
         this.secondaryButton = secondary;
      }

      /**
       * If the given button is not the primary, the two are swapped, so afterwards the given
       * button is primary, provided it is one of the pair.
       */
      public void selectButton(RadioButton button)
      {
         if (button.equals(primaryButton)) {
            return;
         } else {
            swapButtons();
         }
      }

      public boolean isChecked()
      {
         return primaryButton.isChecked();
      }

      public void setChecked(boolean checked)
      {
         // Setting the primary fires the relay, which sets the secondary too; the second call
         // keeps them equal when no listener is set.
         primaryButton.setChecked(checked);
         secondaryButton.setChecked(checked);
      }

      public void setCheckedListener(OnCheckedChangeListener listener)
      {
         // Wraps the listener in a new relay; swapButtons later moves this relay to whichever
         // button becomes primary.
         checkedRelay = new CheckedChangeRelay(listener);

         if (null != primaryButton) {
            primaryButton.setOnCheckedChangeListener(checkedRelay);
         }
      }

      public void setLabel(int labelId)
      {
         CharSequence label = context.getResources().getText(labelId);

         primaryButton.setText(label);
         secondaryButton.setText(label);
      }

      public void setLabelColor(int colorId)
      {
         // Reloads the color state list from resources, so after a UI mode change the labels take
         // the new colors.
         ColorStateList colors =
                  context.getResources().getColorStateList(colorId);

         primaryButton.setTextColor(colors);
         secondaryButton.setTextColor(colors);
      }

      public void swapButtons()
      {
         // After a swap the listener sits on the new primary and is removed from the old one;
         // before setCheckedListener has run, the buttons only change roles.
         RadioButton previousPrimary = primaryButton;

         primaryButton = secondaryButton;
         secondaryButton = previousPrimary;

         if (null != checkedRelay) {
            primaryButton.setOnCheckedChangeListener(checkedRelay);
            secondaryButton.setOnCheckedChangeListener(null);
         }
      }
   };

   // Handler messages
   private static final int MSG_TOGGLE_TO_SERVERS = 1;
   private static final int MSG_TOGGLE_TO_RECENT = 2;
   private static final int MSG_SHOW_SELECTED_FRAGMENT = 3;

   // Tab indexes
   private static final int TAB_RECENT_LAUNCHES = 0;
   /**
    * Tab indexes are shared by the SELECTED_TAB_INDEX intent extra and the preference of the same
    * name.
    */
   private static final int TAB_SERVERS_LIST = 1;

   private TabToggle recentTab;
   private TabToggle serversTab;
   private View tabHeaderView;
   private View tabContainerView;
   private View tabView;
   private ActionBar actionBar;
   /**
    * Copy of the configuration last handled, compared with each new one in onConfigurationChanged
    * to find what changed.
    */
   private Configuration lastConfiguration;

   /**
    * Set by setupLayout from this instance's intent. When true, no
    * tabs are built and recentTab, serversTab and actionBar stay null, which is why later code
    * tests this first.
    */
   private boolean showServerOnly = false;

   /**
    * Toggle messages check a tab, which runs onCheckedChanged and swaps the fragment. They are
    * posted only in tab mode, because recentTab and serversTab are null otherwise.
    */
   private Handler messageHandler = new Handler() {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what) {
            case MSG_TOGGLE_TO_RECENT:
               recentTab.setChecked(true);
               break;
            case MSG_TOGGLE_TO_SERVERS:
               serversTab.setChecked(true);
               break;
            case MSG_SHOW_SELECTED_FRAGMENT:
               showSelectedFragment();
               break;
            default:
               break;
         }
      }
   };

   private void setupLayout()
   {
      // setupLayout runs again after a density change, so the mode and the configuration snapshot
      // are refreshed on each call.
      Intent cmdIntent = getIntent();
      showServerOnly =
            cmdIntent.getBooleanExtra("EXTRA_SHOW_SERVER_ONLY", false);

      Configuration configuration = getResources().getConfiguration();
      lastConfiguration = new Configuration(configuration);

      if (showServerOnly) {
         setContentView(R.layout.single_fragment);
         initToolbar(true);

         // In server-only mode one BrokerListPromptFragment is added with the intent's extras, and
         // the method returns before any tab views exist.
         FragmentManager f_manager = getSupportFragmentManager();
         FragmentTransaction transaction = f_manager.beginTransaction();
         Fragment fragment =
                  Fragment.instantiate(this, BrokerListPromptFragment.class.getName(),
                           cmdIntent.getExtras());
         transaction.add(R.id.container, fragment, "ALL_SERVERS");
         transaction.commit();
         return;
      }

      LayoutInflater inflater = getLayoutInflater();
      tabHeaderView = inflater.inflate(R.layout.actionbar_tab, null);
      tabContainerView = inflater.inflate(R.layout.tab_container, null);
      tabView = tabContainerView.findViewById(R.id.tab);

      // button1 is the recent tab and button2 the servers tab in both layouts; onCheckedChanged
      // relies on the same ids.
      RadioButton portraitRecentButton = tabHeaderView.findViewById(android.R.id.button1);
      RadioButton portraitServersButton = tabHeaderView.findViewById(android.R.id.button2);
      RadioButton landscapeRecentButton = tabView.findViewById(android.R.id.button1);
      RadioButton landscapeServersButton = tabView.findViewById(android.R.id.button2);

      recentTab = new TabToggle(this, portraitRecentButton, landscapeRecentButton);
      serversTab = new TabToggle(this, portraitServersButton, landscapeServersButton);
      recentTab.setCheckedListener(this);
      serversTab.setCheckedListener(this);

      recentTab.setLabel(R.string.recent);
      serversTab.setLabel(R.string.servers);

      setContentView(tabContainerView);
      initToolbar(true);
      actionBar = getSupportActionBar();
      actionBar.setCustomView(tabHeaderView);

      // In landscape the action bar shows the header view, its buttons become primary and the
      // strip is hidden. In portrait the strip is shown and its buttons become primary.
      if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {
         actionBar.setDisplayShowCustomEnabled(true);
         tabView.setVisibility(View.GONE);
         recentTab.selectButton(portraitRecentButton);
         serversTab.selectButton(portraitServersButton);
      } else {
         actionBar.setDisplayShowCustomEnabled(false);
         tabView.setVisibility(View.VISIBLE);
         recentTab.selectButton(landscapeRecentButton);
         serversTab.selectButton(landscapeServersButton);
      }
      // The intent's tab index takes precedence, and an unknown index posts nothing. Without it,
      // the stored default launch view choice selects servers when set, otherwise recent. The 100
      // ms delay lets the layout settle before the tab is checked.
      if (cmdIntent.hasExtra("SELECTED_TAB_INDEX")) {
         int index =
               cmdIntent.getIntExtra("SELECTED_TAB_INDEX",
                     TAB_SERVERS_LIST);
         switch (index) {
            case TAB_RECENT_LAUNCHES:
               messageHandler.sendEmptyMessageDelayed(MSG_TOGGLE_TO_RECENT, 100L);
               break;
            case TAB_SERVERS_LIST:
               messageHandler.sendEmptyMessageDelayed(MSG_TOGGLE_TO_SERVERS, 100L);
               break;
            default:
               break;
         }
      } else {
         if (SharedPreferencesUtil.isDefaultLaunchViewSelected(this)) {
            messageHandler.sendEmptyMessageDelayed(MSG_TOGGLE_TO_SERVERS, 100L);
         } else {
            messageHandler.sendEmptyMessageDelayed(MSG_TOGGLE_TO_RECENT, 100L);
         }
      }
   }

   /**
    * Replaces the fragment in the container with a fresh instance of the same kind, chosen by tag:
    * RECENT_LAUNCH_ITEMS keeps the recent list and any other tag becomes the server list.
    */
   private void showSelectedFragment()
   {
      Intent cmdIntent = getIntent();
      FragmentManager f_manager = getSupportFragmentManager();
      Fragment f = f_manager.findFragmentById(R.id.container);

      //Sometime there may be the racing condition when this message comes so fast
      //so that the fragment is not ready yet.
      if (f == null) {
         // When no fragment is attached yet, the method reposts itself every 100 ms until one is
         // found; removeMessages keeps only one retry pending.
         messageHandler.removeMessages(MSG_SHOW_SELECTED_FRAGMENT);
         messageHandler.sendEmptyMessageDelayed(MSG_SHOW_SELECTED_FRAGMENT, 100L);
         return;
      }
      FragmentTransaction transaction = f_manager.beginTransaction();
      String tag = f.getTag();
      Class<? extends Fragment> klass = null;
      if ("RECENT_LAUNCH_ITEMS".equals(tag)) {
         klass = RecentItemsFragment.class;
      } else {
         tag = "ALL_SERVERS";
         klass = BrokerListPromptFragment.class;
      }

      transaction.remove(f);
      transaction.add(R.id.container,
            Fragment.instantiate(this, klass.getName(), cmdIntent.getExtras()), tag);
      // commitAllowingStateLoss lets the transaction run even if the activity state has already
      // been saved.
      transaction.commitAllowingStateLoss();
   }
   @Override
   protected void onResumeHook() {
      super.onResumeHook();
      if (!showServerOnly) {
         // Need to read shared data
         SharedPreferences preferences = Utility.getAppSharedPreferences(getApplicationContext());
         // -1 means no tab was saved. A pending toggle of the same kind is dropped before
         // reposting, and the saved index is removed after use so it applies once per pause.
         int tabIndex = preferences.getInt("SELECTED_TAB_INDEX", -1);
         switch (tabIndex) {
            case TAB_RECENT_LAUNCHES:
               // Map the index to a handler Msg
               messageHandler.removeMessages(MSG_TOGGLE_TO_RECENT);
               messageHandler.sendEmptyMessageDelayed(MSG_TOGGLE_TO_RECENT, 100L);
               break;
            case TAB_SERVERS_LIST:
               messageHandler.removeMessages(MSG_TOGGLE_TO_SERVERS);
               messageHandler.sendEmptyMessageDelayed(MSG_TOGGLE_TO_SERVERS, 100L);
               break;
            default:
               break;
         }
         SharedPreferences.Editor editor = preferences.edit();
         if (null != editor) {
            editor.remove("SELECTED_TAB_INDEX").apply();
         }
      }
   }

   @Override
   protected void onPauseHook() {
      int tabIndex;

      if (!showServerOnly) {
         // The servers tab counts as selected when its button is checked; any other state saves
         // the recent tab, which onResumeHook reads back.
         if (serversTab.isChecked()) {
            tabIndex = TAB_SERVERS_LIST;
         } else {
            tabIndex = TAB_RECENT_LAUNCHES;
         }
         Context context = getApplicationContext();
         SharedPreferences preferences = Utility.getAppSharedPreferences(context);
         SharedPreferences.Editor editor = preferences.edit();
         if (null != editor) {
            editor.putInt("SELECTED_TAB_INDEX", tabIndex).apply();
         }
      }
      super.onPauseHook();
   }

   @Override
   public void onBackPressed()
   {
      Intent intent = getIntent();
      // returnFrom is 0 only when the recent tab is checked and the servers tab is not; in
      // server-only mode it is always 1. The activity's intent is returned with result code 4.
      int returnFrom = 1;
      if (!showServerOnly && recentTab.isChecked() && !serversTab.isChecked()) {
         returnFrom = 0;
      }
      intent.putExtra("com.vmware.view.client.android.RETURN_FROM", returnFrom);
      setResult(4, intent);
      finish();
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
      // In multi-window mode pending delayed toggles are dropped, so none of them checks a tab
      // after this change.
      if (Utility.isMultiWindowAvailable() && isInMultiWindowMode()) {
         messageHandler.removeMessages(MSG_TOGGLE_TO_RECENT);
         messageHandler.removeMessages(MSG_TOGGLE_TO_SERVERS);
      }

      Intent cmdIntent = getIntent();
      String tag;
      String otherTag;
      Class<? extends Fragment> klass;
      int id = buttonView.getId();
      // button1 means the recent tab; any other id means the servers tab.
      if (id == android.R.id.button1) {
         klass = RecentItemsFragment.class;
         tag = "RECENT_LAUNCH_ITEMS";
         otherTag = "ALL_SERVERS";
      } else {
         klass = BrokerListPromptFragment.class;
         tag = "ALL_SERVERS";
         otherTag = "RECENT_LAUNCH_ITEMS";
      }

      // Unchecking does nothing; the switch happens for the button that becomes checked. The other
      // tab's fragment, if present, is removed and a new instance of this one is added under its
      // tag.
      if (isChecked) {
         FragmentManager f_manager = getSupportFragmentManager();
         FragmentTransaction transaction = f_manager.beginTransaction();
         Fragment f;

         // Remove the fragment of the other tab before adding this one.
         f = f_manager.findFragmentByTag(otherTag);
         if (null != f) {
            transaction.remove(f);
         }

         f = Fragment.instantiate(this, klass.getName(), cmdIntent.getExtras());
         transaction.add(R.id.container, f, tag);
         transaction.commitAllowingStateLoss();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      // On API 29 and later a UI mode change reloads the tab label colors, in tab mode only.
      if (Utility.isApi29OrLater() &&
            Utility.isUiModeChanged(lastConfiguration, newConfig)) {

         if (!showServerOnly) {
            recentTab.setLabelColor(R.drawable.tab_text_color);
            serversTab.setLabelColor(R.drawable.tab_text_color);
         }
      }

      // The diff is taken against the previous snapshot before that snapshot is replaced; for
      // example, a rotation sets CONFIG_ORIENTATION in diff.
      int diff = newConfig.diff(lastConfiguration);
      lastConfiguration = new Configuration(newConfig);

      // A density change removes both fragments and rebuilds everything through setupLayout, which
      // posts its own tab selection, so nothing else is done here.
      if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
         FragmentManager f_manager = getSupportFragmentManager();
         FragmentTransaction transaction = f_manager.beginTransaction();
         Fragment f = f_manager.findFragmentByTag("ALL_SERVERS");
         if (null != f) {
            transaction.remove(f);
         }
         f = f_manager.findFragmentByTag("RECENT_LAUNCH_ITEMS");
         if (null != f) {
            transaction.remove(f);
         }
         transaction.commitAllowingStateLoss();
         setupLayout();
         return;
      }
      if (showServerOnly) {
         return;
      }

      if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
         // need to swap the view elements lest the tab-view be lost.
         actionBar
               .setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
         recentTab.swapButtons();
         serversTab.swapButtons();

         switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
               tabView.setVisibility(View.GONE);
               break;
            case Configuration.ORIENTATION_PORTRAIT:
               tabView.setVisibility(View.VISIBLE);
               break;
         }
      }
      // Re-create the selected fragment after the layout change has been processed.
      messageHandler.removeMessages(MSG_SHOW_SELECTED_FRAGMENT);
      messageHandler.sendEmptyMessageDelayed(MSG_SHOW_SELECTED_FRAGMENT,
            100L);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setupLayout();
      // The help address is updated for the current locale when the activity is created.
      HelpUrls.updateUrl(getResources().getConfiguration().locale, this);
   }

   @Override
   protected void onDestroy()
   {
      // Pending delayed messages are dropped so none runs on a destroyed activity.
      messageHandler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.broker_list_menu, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // add_server returns result code 3 with EXTRA_ADD_SERVER_REQUEST, and menu_option returns 5.
      // help_url opens a browser chooser, replaces resultData with the view intent, and finishes
      // only if the parent already consumed the item. Whenever the item is consumed, RETURN_FROM
      // is set as in onBackPressed and the activity ends.
      boolean consumed = super.onOptionsItemSelected(item);
      // first off, can we handle any of these events ourselves?
      Intent resultData = new Intent();
      int resultCode = Activity.RESULT_OK;
      switch (item.getItemId()) {
         case R.id.add_server:
            consumed = true;
            resultCode = 3;
            resultData.putExtra("EXTRA_ADD_SERVER_REQUEST", true);
            break;
         case R.id.help_url:
            resultData = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(HelpUrls.getUrl());
            resultData.setData(uri);
            Intent chooser = Intent.createChooser(
                  resultData, getResources().getString(R.string.choose_browser));
            startActivity(chooser);
            break;
         case R.id.menu_option:
            consumed = true;
            resultCode = 5;
            break;
         default:
            break;
      }
      if (consumed) {
         int returnFrom = 1;
         if (!showServerOnly && recentTab.isChecked() && !serversTab.isChecked()) {
            returnFrom = 0;
         }
         resultData.putExtra("com.vmware.view.client.android.RETURN_FROM", returnFrom);
         setResult(resultCode, resultData);
         finish();
      }
      return consumed;
   }
}
