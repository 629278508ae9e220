/*
 * Shows the RSA soft tokens held by RSAHelper as a single-choice list, lets the user pick, rename
 * or delete one, and returns the choice to the calling activity through the launching Intent and a
 * result code. refreshTokenList fills four static parallel Vectors, where index 0 is an empty
 * placeholder row for the external token and local tokens start at index 1. The static
 * TokenAdapter renders rows from those Vectors. The chosen serial is persisted in app
 * SharedPreferences and mirrored in selectedSerialNum. Long-press or secondary-button release sets
 * dialogPosition before showDialog, so the operation, rename and too-long dialogs all act on that
 * row.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.vmware.view.client.android.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class TokenListPrompt extends BaseActivity implements View.OnClickListener {

   private static final String TAG = "TokenListPrompt";
   private static final int DIALOG_TOKEN_OPERATION   = 1;
   private static final int ID_EXTERNAL_TOKEN        = 0;
   private static final int ID_LOCAL_TOKEN_OFFSET    = 1;
   /**
    * Adapter index of the checked row. Item clicks, deletion and TokenAdapter.getView all update
    * it, and it is static so the static adapter can write it.
    */
   private static int selectedPosition = 1;
   private static String serialNumPrefix;
   private static String expiredTimePrefix;
   private static String currentTimePrefix;
   /**
    * Serial of the chosen token, loaded from preferences. While it is null, the finishing methods
    * return code 5 and row 0 is drawn as checked.
    */
   private static String selectedSerialNum;
   private RSAHelper rsaHelper = null;
   private Button backButton;
   private LinearLayout addTokenButton;
   private ListView tokenListView;
   private TokenAdapter tokenAdapter;
   /**
    * These four Vectors run in parallel and must keep equal lengths, because one position indexes
    * all four. clearLists puts a null at index 0 for the external-token row, so local token k sits
    * at index k+1.
    */
   private static Vector<String> nicknames = new Vector<String>();
   private static Vector<String> serialNums = new Vector<String>();
   private static Vector<String> expiredTimes = new Vector<String>();
   private static Vector<String> currentTimes = new Vector<String>();
   /**
    * Row the token dialogs operate on. It must be set before showDialog(DIALOG_TOKEN_OPERATION),
    * because the delete and rename handlers read it later.
    */
   private int dialogPosition;
   /**
    * Becomes true when the user switches tokens or deletes the selected one. The finishing code
    * then turns it into the ClearUserName extra and resets it.
    */
   private boolean clearUserNameFlag;
   private SharedPreferences preferences;
   public TokenListPrompt() {}

   /**
    * Reuses the launching Intent as the result. Code 5 means no serial is chosen. RESULT_CANCELED
    * carries the chosen serial in TokenSerialNumber.
    */
   private void finishWithResult() {
      Intent intent = getIntent();
      if (clearUserNameFlag) {
         intent.putExtra("com.vmware.view.client.android.ClearUserName", true);
      } else {
         intent.removeExtra("com.vmware.view.client.android.ClearUserName");
      }
      clearUserNameFlag = false;
      intent.putExtra("com.vmware.view.client.android.ImportTokenFromList", false);

      if (selectedSerialNum == null) {
         setResult(5, intent);
      } else {
         intent.putExtra("com.vmware.view.client.android.TokenSerialNumber", selectedSerialNum);
         setResult(RESULT_CANCELED, intent);
      }
      finish();
   }

   AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
         Logger.debug(TAG, "pos: " + pos);
         // The tapped row's radio button tells whether this row is already the selection.
         RadioButton checkBox = (RadioButton)v.findViewById(R.id.token_check);

         // Re-tapping the current choice just returns it without touching preferences or the
         // user-name flag.
         if (checkBox.isChecked()) {
            finishWithResult();
            return;
         }
         clearUserNameFlag = true;
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            selectedPosition = pos;
            // Unchecks the radio button of every other row that getChildAt returns. Rows with no
            // child view are skipped.
            for (int i = 0; i < parent.getCount(); i++) {
               View view = parent.getChildAt(i);
               if (i == pos || view == null) {
                  if (i == pos) {
                     // Tapping row 0 reads the placeholder, so a null serial is stored and the
                     // finish reports code 5.
                     selectedSerialNum = serialNums.get(pos);
                     editor.putString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM",
                        selectedSerialNum).apply();
                  }
                  continue;
               }
               RadioButton rBtn = (RadioButton) view.findViewById(R.id.token_check);
               rBtn.setChecked(false);
            }
            checkBox.setChecked(true);
            finishWithResult();
         }
      }
   };

   /**
    * Empties the Vectors and re-adds the null placeholder, so every later index lines up with the
    * adapter position.
    */
   private void clearLists() {
      nicknames.clear();
      serialNums.clear();
      expiredTimes.clear();
      currentTimes.clear();

      nicknames.add(null);
      serialNums.add(null);
      expiredTimes.add(null);
      currentTimes.add(null);
   }

   /**
    * Rebuilds the layout, the prefixes and the Vectors from scratch. It runs on create and on
    * every configuration change, re-reading the saved selection each time.
    */
   private void refreshTokenList() {

      preferences = Utility.getAppSharedPreferences(this);
      selectedSerialNum = preferences.getString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM", null);
      Logger.debug(TAG, "curTokenSerialNum: " + selectedSerialNum);
      setContentView(R.layout.token_list_prompt);
      getToolbar();

      // The prefixes are kept in static fields because the static TokenAdapter prepends them to
      // each row's text.
      serialNumPrefix = getString(R.string.rsa_serianum_prefix_text);
      expiredTimePrefix = getString(R.string.rsa_expired_time_prefix_text);
      currentTimePrefix = getString(R.string.rsa_current_time_prefix_text);

      addTokenButton = (LinearLayout)findViewById(R.id.button_add_token);
      backButton = (Button)findViewById(R.id.button_back);

      addTokenButton.setOnClickListener(this);
      backButton.setOnClickListener(this);

      tokenAdapter = new TokenAdapter(this);
      tokenListView = (ListView)findViewById(android.R.id.list);
      ArrayList<TokenMetadata> list = rsaHelper.getTokenList();
      // Clearing first stops a repeated refresh from appending duplicate rows after the old ones.
      clearLists();

      if (list != null) {
         for (int i = 0; i < list.size(); i++) {
            TokenMetadata entry = list.get(i);
            String nickname = entry.getNickname();
            String serialNum = entry.getSerialNumber();
            nicknames.add(nickname);
            serialNums.add(serialNum);

            Date expiredDate = new Date(entry.getExpirationDate());
            // The expiry is shown in the device's locale date format followed by its time format,
            // joined by a space.
            String expiredTime = DateFormat.getDateFormat(this).format(expiredDate)
                                    + " " + DateFormat.getTimeFormat(this).format(expiredDate);
            expiredTimes.add(expiredTime);

            // The current time is captured once, when the list is built, and does not change
            // afterwards.
            Date currentDate = new Date(System.currentTimeMillis());
            String currentTime = DateFormat.getDateFormat(this).format(currentDate)
                                    + " " + DateFormat.getTimeFormat(this).format(currentDate);
            currentTimes.add(currentTime);
         }
      }
      // When getTokenList returns null, the list gets no adapter or listeners, so the screen shows
      // only the buttons.
      if (list == null || serialNums.size() == 0) {
         return;
      }

      tokenListView.setAdapter(tokenAdapter);
      tokenListView.setOnItemClickListener(itemClickListener);

      tokenListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false for the external row leaves the long press unconsumed and opens no
            // dialog.
            if (position == ID_EXTERNAL_TOKEN) {
               return false;
            }
            dialogPosition = position;
            showDialog(DIALOG_TOKEN_OPERATION);
            return true;
         }
      });
      if (Utility.isSupportedOs()) {
         // Mouse secondary-button release acts like a long press. It is registered only when
         // Utility.isSupportedOs returns true.
         tokenListView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
               // Matches MotionEvent.BUTTON_SECONDARY.
               final int MOTION_EVENT_BUTTON_SECONDARY = 0x00000002;
               int action = event.getAction();
               if (action == MotionEvent.ACTION_BUTTON_RELEASE){
                  int actionButton = event.getActionButton();
                  if (actionButton == MOTION_EVENT_BUTTON_SECONDARY) {
                     // Too bad there's no way to find number of enabled items except for this
                     int nitems = tokenListView.getChildCount();
                     // Location of the list on screen
                     int[] position = new int[2];
                     tokenListView.getLocationOnScreen(position);
                     // Find out which item we have clicked
                     int x = (int)event.getRawX() - position[0];
                     int y = (int)event.getRawY() - position[1];
                     // No, We don't allow to delete external token
                     Rect hitRect = new Rect();
                     // Child i shows adapter position getFirstVisiblePosition()+i. For example,
                     // with first visible 2, child 1 is position 3.
                     for (int i = 0; i < nitems; i++) {
                        int pos = tokenListView.getFirstVisiblePosition() + i;
                        if (pos == ID_EXTERNAL_TOKEN) {
                           continue;
                        }
                        tokenListView.getChildAt(i).getHitRect(hitRect);
                        if (hitRect.contains(x, y)) {
                           dialogPosition = pos;
                           showDialog(DIALOG_TOKEN_OPERATION);
                           return true;
                        }
                     }
                  }
               }
               return false;
            }
         });
      }
      // The list is registered for a context menu.
      registerForContextMenu(tokenListView);
   }

   @Override
   public void onBackPressed() {
      Intent intent = getIntent();
      if (clearUserNameFlag) {
         intent.putExtra("com.vmware.view.client.android.ClearUserName", true);
      } else {
         intent.removeExtra("com.vmware.view.client.android.ClearUserName");
      }
      clearUserNameFlag = false;

      if (selectedSerialNum == null) {
         intent.putExtra("com.vmware.view.client.android.ImportTokenFromList", false);
         setResult(5, intent);
         TokenListPrompt.this.finish();
         return;
      }
      intent.putExtra("com.vmware.view.client.android.ImportTokenFromList", false);
      intent.putExtra("com.vmware.view.client.android.TokenSerialNumber", selectedSerialNum);
      setResult(RESULT_CANCELED, intent);
      TokenListPrompt.this.finish();
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      Intent intent = getIntent();

      switch (view.getId()) {
         case R.id.button_back:
            finishWithResult();
            break;
         case R.id.button_add_token:
            // The size includes the placeholder, so adding is blocked once 10 local tokens exist
            // (size 11).
            if (serialNums.size() > 10) {
               Toast.makeText(this, R.string.rsa_soft_tokens_maximum, Toast.LENGTH_SHORT).show();
               return;
            } else {
               // Result 3 asks the caller to start the add-token flow.
               setResult(3, intent);
               finish();
            }
            break;
         default:
            break;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      // The layout is rebuilt so it inflates for the new configuration. The Vectors are reloaded
      // from RSAHelper as well.
      refreshTokenList();
   }

   @Override
   public void onCreate(Bundle icicle) {
       super.onCreate(icicle);
       try {
           // Without an RSAHelper no list can be built, so the activity closes.
           rsaHelper = RSAHelper.getInstance(this);
       } catch (SecurIDLibException e) {
           Logger.errorWithThrowable(TAG, "Exception in creating RSAHelper", e);
           finish();
           return;
       }
       clearUserNameFlag = false;

       refreshTokenList();
   }

   @Override
   protected Dialog onCreateDialog(int id, Bundle args) {
      switch (id) {
         case DIALOG_TOKEN_OPERATION:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(R.array.token_menu_items, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int item) {
                  // The row index is copied before the Vectors shrink, so the index shifts below
                  // use the index before deletion.
                  final int position = dialogPosition;

                  // The first menu item deletes the token and the second opens rename dialog 2.
                  if (item == 0) {

                     final SharedPreferences.Editor editor = preferences.edit();

                     // The same index is removed from all four Vectors to keep them parallel, then
                     // the token is deleted from storage by serial.
                     nicknames.remove(position);
                     String serialNum = serialNums.remove(position);
                     expiredTimes.remove(position);
                     currentTimes.remove(position);
                     rsaHelper.deleteToken(serialNum);

                     // Deleting the chosen row falls back to row 1, the first local token.
                     // Deleting a row above it shifts it up by one, so choice 3 with row 1 deleted
                     // becomes 2.
                     if (position == selectedPosition) {
                        clearUserNameFlag = true;
                        selectedPosition = ID_LOCAL_TOKEN_OFFSET;
                     }
                     else if (position < selectedPosition) {
                        selectedPosition--;
                     }
                     Logger.debug(TAG, "tokenPosition: " + selectedPosition);

                     // Only the placeholder is left. The saved serial is cleared and result 2
                     // closes the screen with ClearUserName set.
                     if (serialNums.size() == ID_LOCAL_TOKEN_OFFSET) {
                        if (editor != null) {
                           editor.putString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM", null)
                              .apply();
                        }
                        Intent intent = getIntent();
                        intent.putExtra("com.vmware.view.client.android.ClearUserName", true);
                        intent.removeExtra("com.vmware.view.client.android.TokenSerialNumber");
                        setResult(2, intent);
                        finish();
                     } else {
                        // Setting the adapter again makes the list redraw from the shortened
                        // Vectors.
                        tokenListView.setAdapter(tokenAdapter);
                        if (editor != null) {
                           // Saves the serial now at the adjusted position, so preferences follow
                           // the fallback or the shifted selection.
                           selectedSerialNum = serialNums.get(selectedPosition);
                           editor.putString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM",
                              selectedSerialNum).apply();
                        }
                     }
                  }
                  else if (item == 1) {
                     showDialog(2);
                  }
               }
            });
            return builder.create();

         case 2:
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(R.string.rsa_token_rename_title);
            builder1.setMessage(R.string.rsa_token_rename_msg);

            final EditText nicknameEditText = new EditText(this);
            // A fixed id lets onPrepareDialog find this field again when the cached dialog is
            // reused.
            nicknameEditText.setId(android.R.id.edit);

            builder1.setView(nicknameEditText);

            final InputMethodManager inputMethodManager = (InputMethodManager)
               getSystemService(Context.INPUT_METHOD_SERVICE);

            builder1.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener () {
               @Override
               public void onClick(DialogInterface dialog, int item) {
                  // The keyboard is hidden on both buttons so it does not stay open after the
                  // dialog closes.
                  if (inputMethodManager.isActive()) {
                     inputMethodManager.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                  }
               }
            });
            builder1.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener () {
               @Override
               public void onClick(DialogInterface dialog, int item) {
                  String serialNum = serialNums.get(dialogPosition);
                  String newNickname = nicknameEditText.getText().toString();

                  // Up to 32 characters are saved through RSAHelper. The cached token object and
                  // the Vector change only after setTokenNickname returns true, and the adapter is
                  // set again to redraw.
                  if ((newNickname != null) && (newNickname.length() <= 32)) {
                     if ( rsaHelper.setTokenNickname(serialNum, newNickname)) {
                        rsaHelper.findTokenBySerial(serialNum).setNickname(newNickname);
                        nicknames.setElementAt(newNickname, dialogPosition);
                        tokenListView.setAdapter(tokenAdapter);
                     }
                  } else if ((newNickname != null) && (newNickname.length() > 32)) {
                     // A name longer than 32 characters is not saved, and dialog 0 explains why.
                     showDialog(0);
                  }
                  if (inputMethodManager.isActive()) {
                     inputMethodManager.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                  }
               }
            });
            return builder1.create();

         case 0:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(R.string.token_nickname_too_long);
            builder2.setPositiveButton(R.string.action_ok, null);
            return builder2.create();

         default:
            return super.onCreateDialog(id, args);
      }
   }

   @Override
   public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
      switch (id) {
         case 2:
            // The dialog is built once and then reused, so the field is refilled with the current
            // nickname of dialogPosition on each show.
            String curNick = nicknames.get(dialogPosition);
            EditText editNickname = (EditText)dialog.findViewById(android.R.id.edit);
            if (curNick != null) {
               editNickname.setText(curNick);
            }
            break;

         default:
            break;
      }

      return;
   }

   /**
    * Reads the activity's static Vectors and prefix fields, so it shows whatever the last refresh
    * or edit left there.
    */
   public static class TokenAdapter extends BaseAdapter {

      private LayoutInflater inflater;
      private Context context;

      public TokenAdapter(Context context) {
         this.context = context;
         this.inflater = LayoutInflater.from(context);
      }

      @Override
      public int getCount() {
         // The count includes the placeholder row 0.
         return serialNums.size();
      }

      @Override
      public Object getItem(int position) {
         return position;
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public int getItemViewType(int position) {
         // Each position is its own view type, and getViewTypeCount equals the row count. A
         // recycled view therefore only returns to the same position, so visibility set at
         // inflation stays right.
         return position;
      }

      static class ViewHolder {
         TextView externalTokenView;
         TextView tokenNameView;
         TextView serialNumView;
         TextView expiredTimeView;
         TextView currentTimeView;
         RadioButton checkBox;
      }

      @Override
      public int getViewTypeCount() {
         return serialNums.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         int type = getItemViewType(position);
         ViewHolder holder;
         String serialNum = null;
         // Holder lookups and external-row visibility are set only on first inflation, because the
         // one-type-per-position rule keeps that layout valid on reuse.
         if (convertView == null) {
            convertView = inflater.inflate(R.layout.token_list_content, null);
            holder = new ViewHolder();
            holder.externalTokenView = (TextView) convertView.findViewById(R.id.external_token);
            holder.tokenNameView = (TextView) convertView.findViewById(R.id.token_name);
            holder.serialNumView = (TextView) convertView.findViewById(R.id.token_serial_num);
            holder.expiredTimeView = (TextView) convertView.findViewById(R.id.token_expired_time);
            holder.currentTimeView = (TextView) convertView.findViewById(R.id.token_current_time);
            holder.checkBox = (RadioButton) convertView.findViewById(R.id.token_check);
            convertView.setTag(holder);

            if (type == ID_EXTERNAL_TOKEN) {
               holder.externalTokenView.setVisibility(View.VISIBLE);
               holder.tokenNameView.setVisibility(View.GONE);
               holder.serialNumView.setVisibility(View.GONE);
               holder.expiredTimeView.setVisibility(View.GONE);
               holder.currentTimeView.setVisibility(View.GONE);
            }
         } else {
            holder = (ViewHolder)convertView.getTag();
         }

         // The placeholder row keeps serialNum null, so its radio button can only be checked when
         // no serial is selected.
         if (type != ID_EXTERNAL_TOKEN) {
            String nickname = nicknames.get(type);
            serialNum = serialNums.get(type);
            String expiredTime = expiredTimes.get(type);
            String currentTime = currentTimes.get(type);

            // An empty nickname is shown as the bracketed no-name text in light gray.
            if (!nickname.isEmpty()) {
               holder.tokenNameView.setText(nickname);
               holder.tokenNameView.setTextColor(Color.BLACK);
            } else {
               String strN = context.getString(R.string.rsa_token_no_name_text);
               holder.tokenNameView.setText("[ " + strN + " ]");
               holder.tokenNameView.setTextColor(context.getResources().getColor(R.color.lightGray));
            }
            holder.serialNumView.setText(serialNumPrefix + serialNum);
            holder.expiredTimeView.setText(expiredTimePrefix + expiredTime);
            holder.currentTimeView.setText(currentTimePrefix + currentTime);
         }
         Logger.debug(TAG, "serialNum: " + serialNum + ", curTokenSerialNum: " + selectedSerialNum +
            ", position: " + type);

         // Drawing a row also records which position is checked, so selectedPosition follows the
         // saved serial after each refresh.
         if (selectedSerialNum != null) {
            if ((serialNum != null) && serialNum.equals(selectedSerialNum)) {
               selectedPosition = type;
               holder.checkBox.setChecked(true);
            } else {
               holder.checkBox.setChecked(false);
            }
         } else {
            // With no saved serial, the external row at position 0 is drawn as the choice.
            if (type == 0) {
               selectedPosition = type;
               holder.checkBox.setChecked(true);
            } else {
               holder.checkBox.setChecked(false);
            }
         }

         return convertView;
      }
   }
}
