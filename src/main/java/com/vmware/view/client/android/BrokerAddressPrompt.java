/*
 * Collects a server URL and an optional nickname from a form and validates them. On success it
 * stores the server through DatabaseAdapter and returns both values to the calling activity as
 * result extras. onCreate and onConfigurationChanged build the form through initViews. The Connect
 * button and the Enter key in the nickname field both lead to submitForm, which runs its checks in
 * order and stops at the first failure with a message in errorText. onPauseHook and onResumeHook
 * keep the typed text in the activity's own intent extras. The options menu can leave with result
 * code 2 or open a help page.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.UrlLabel;

import java.net.URI;

/*
 * This Activity class retrieves/collects the servers URL from/by a form, validates the Broker URL,
 * and returns it to the caller
 *
 */

public class BrokerAddressPrompt
        extends BaseActivity
        implements OnClickListener
{


   /*
    * UI layout elements
    */
   protected EditText               brokerUrlField;
   protected EditText               nicknameField;
   protected TextView               errorText;
   protected Button                 connectButton;
   protected Button                 cancelButton;

   // Soft Keyboard
   private InputMethodManager       inputManager;

   /**
    * Label parsed from the most recently submitted URL; submitForm reads the broker URL and a
    * fallback nickname from it.
    */
   protected UrlLabel urlLabel;

   /*
    * Preset label returned instead of parsing the user input
    */
   private UrlLabel cachedUrlLabel;

   /**
    *
    * Process the data captured from the form and pass it to the next step
    *
    */
   private void submitForm()
   {
      // Checks run in this order: empty URL, label without a broker URL, URI syntax, nickname,
      // then database uniqueness of URL and nickname. Each failure shows one message and leaves
      // the activity open.
      String nickname = nicknameField.getText().toString();
      String url = brokerUrlField.getText().toString();
      if (url == null || url.length() <= 0) {
         errorText.setText(R.string.broker_invalid_url_empty);
         return;
      }
      urlLabel = createUrlLabel(url);
      String brokerUrl = urlLabel.getBrokerUrl();
      if (brokerUrl == null) {
         errorText.setText(R.string.broker_invalid_url_common);
         return;
      }

      // URI.create throws IllegalArgumentException for a string that breaks URI syntax, for
      // example one containing a space, which is reported as the common invalid URL error.
      try {
         URI.create(brokerUrl);
      } catch (IllegalArgumentException ex) {
         errorText.setText(R.string.broker_invalid_url_common);
         return;
      }
      // A nickname of only spaces counts as empty after trim, so the label's own name is used;
      // only if that is null too does the form fail.
      if (nickname == null || nickname.trim().length() == 0) {
         nickname = urlLabel.getLabel();
         if (nickname == null) {
            errorText.setText(R.string.broker_invalid_nickname_common);
            return;
         }
      }
      // The URL is checked before the nickname, so when both already exist only the duplicate URL
      // message is shown.
      if (!isValueUnique("com_vmware_view_client_android_db_server_url", brokerUrl)){
         errorText.setText(R.string.broker_invalid_url_duplicate);
         return;
      }
      if (!isValueUnique("com_vmware_view_client_android_db_server_nickname", nickname)){
         errorText.setText(R.string.broker_invalid_nickname_duplicate);
         return;
      }
      // The result intent carries the checked URL and nickname; the server row is also written
      // here, so the caller receives a server that is already saved.
      Intent intent = new Intent();
      intent.putExtra("com.vmware.view.client.android.brokerAddressPrompt.BrokerUrl", brokerUrl);
      intent.putExtra("com.vmware.view.client.android.brokerAddressPrompt.BrokerNickname", nickname);
      setResult(Activity.RESULT_OK, intent);
      DatabaseAdapter.addServer(this, brokerUrl, nickname, false);
      // Focus goes to the URL field so its window token can be used to close the soft keyboard
      // before the activity ends.
      brokerUrlField.requestFocus();
      inputManager.hideSoftInputFromWindow(brokerUrlField.getWindowToken(), 0);
      finish();
   }


   /**
    * (re)initialize activity's subviews. Sets resource ID, identifies
    * elements of interest in the view, and attaches listeners to selected
    * elements. It also set the focus to the server address edit box and
    * corresponding status of the soft keyboard
    */
   private void initViews()
   {

      // Inflating the layout replaces all previous views, so every field is looked up again and
      // listeners are reattached; callers must restore any typed text themselves.
      setContentView(R.layout.broker_address_prompt);

      // Add Toolbar Activity
      getToolbar();
      brokerUrlField = (EditText) findViewById(R.id.broker_url);
      nicknameField = (EditText) findViewById(R.id.broker_nickname);
      errorText = (TextView) findViewById(R.id.error_text);
      connectButton = (Button) findViewById(R.id.button_connect);
      cancelButton = (Button) findViewById(R.id.button_cancel);
      connectButton.setOnClickListener(this);
      cancelButton.setOnClickListener(this);
      inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      brokerUrlField.requestFocus();
      // The keyboard is first hidden and then requested for the URL field, which now has focus.
      inputManager.hideSoftInputFromWindow(brokerUrlField.getWindowToken(), 0);
      inputManager.showSoftInput(brokerUrlField, 0);
      nicknameField.setOnKeyListener(new OnKeyListener() {

         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event)
         {
            // Only the key-down of Enter submits, so one press gives one submission; other keys
            // return false and are handled as usual.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
               submitForm();
               return true;
            }
            return false;
         }
      });

   }

   @Override
   protected void onResumeHook()
   {
      // Restores text that onPauseHook saved into this activity's intent; absent extras leave the
      // fields as the layout set them.
      Intent intent = getIntent();
      String savedValue = intent.getStringExtra("com.vmware.view.client.android.brokerAddressPrompt.SavedBrokerUrl");
      if (savedValue != null) {
         brokerUrlField.setText(savedValue);
      }
      // Todo: Do we really need to restore the nickname?
      savedValue = intent.getStringExtra("com.vmware.view.client.android.brokerAddressPrompt.SavedBrokerNickname");
      if (savedValue != null) {
         nicknameField.setText(savedValue);
      }
   }

   @Override
   protected void onPauseHook()
   {
      // The text is written into the activity's own intent, which onResumeHook reads back, so
      // input survives a pause and resume of this instance.
      Intent intent = getIntent();
      // Persist the url and nickname
      intent.putExtra("com.vmware.view.client.android.brokerAddressPrompt.SavedBrokerUrl", brokerUrlField.getText().toString());
      intent
      .putExtra("com.vmware.view.client.android.brokerAddressPrompt.SavedBrokerNickname", nicknameField.getText().toString());
   }

   /**
    *
    * Create a label from the user input, or return the preset label if one is set.
    *
    */
   public UrlLabel createUrlLabel(String url)
   {
      if (cachedUrlLabel != null) {
         return cachedUrlLabel;
      }
      return new UrlLabel(url);
   }


   /**
    * Returns true when no row of the servers table has this value in column key. A null cursor or
    * at least one matching row gives false. An SQLException is logged and leaves the result true.
    * The cursor and database are closed in finally on every path.
    */
   protected boolean isValueUnique(String key, String value)
   {
      Cursor cursor = null;
      boolean ret = true;
      DatabaseAdapter db = DatabaseAdapter.getInstance(this);
      try {
         db.open();
         cursor = db.queryByColumn("com_vmware_view_client_android_connection_servers_table", key, value);
         if (cursor == null || cursor.getCount() > 0) {
            // found duplicated value, or the query failed
            ret = false;
         }

      } catch (SQLException e) {
         Logger.errorWithThrowable("BrokerAddressPrompt", "Failed to access database", e);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         db.close();
      }
      return ret;
   }

   /**
    * Process button clicks received by the activity. It currently recognizes
    * button clicks for: Connect, Cancel.
    */

   @Override
   public void onClick(View v)
   {
      // Cancel ends without calling setResult here; Connect runs the full validation in
      // submitForm.
      switch (v.getId()) {
         case R.id.button_cancel:
            finish();
            brokerUrlField.requestFocus();
            inputManager.hideSoftInputFromWindow(brokerUrlField.getWindowToken(), 0);
            break;
         case R.id.button_connect:
            submitForm();
            break;
         default:
            break;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      String savedNickname = null;
      String savedServerAddress = null;

      // initViews rebuilds the layout with empty fields, so the text is read first and written
      // back afterwards.
      savedNickname = nicknameField.getText().toString();
      savedServerAddress = brokerUrlField.getText().toString();
      initViews();
      nicknameField.setText(savedNickname);
      brokerUrlField.setText(savedServerAddress);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      initViews();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.broker_address_menu, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      super.onOptionsItemSelected(item);
      // menu_option ends the activity with result code 2 and an empty intent; help_url opens the
      // HelpUrls address through a browser chooser and stays here. true is returned for every
      // item.
      int i = item.getItemId();
      if (i == R.id.menu_option) {
         setResult(2, new Intent());
         finish();
      } else if (i == R.id.help_url) {
         Intent provideIntent = new Intent(Intent.ACTION_VIEW);
         Uri uri = Uri.parse(HelpUrls.getUrl());
         provideIntent.setData(uri);
         Intent chooser = Intent.createChooser(
                                    provideIntent, getResources().getString(R.string.choose_browser));
         startActivity(chooser);
      }
      return true;

   }

}
