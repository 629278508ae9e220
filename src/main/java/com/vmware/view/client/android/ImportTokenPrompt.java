/*
 * Collects a token description, a token source and a password or activation code, validates them,
 * and imports a token through RSAHelper on a worker thread. The token type is 0 for a CT/F URL, 1
 * for a CT-KIP URL and 2 for a file path. It is picked with radio buttons and kept in shared
 * preferences, and it decides the hints, the visible controls, the validation rules and which
 * helper import method runs. validateUrl fills queryParams and copies them into tokenParams, which
 * buildToken then reads; the URL text watcher reuses queryParams to prefill the activation code.
 * Results go back on the launching intent with result code OK, 6 or 0, and a receiver for an
 * internal broadcast closes the progress dialog and shows import errors.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.vmware.view.client.android.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * Dialog prompt to import new RSA SecurID token either from CT-KIP URL
 * or CTF file or CT-F url.
 */
public class ImportTokenPrompt extends BaseActivity implements View.OnClickListener {

   public static final String CLASS_NAME = ImportTokenPrompt.class.getName();

   /**
    * Log tag passed to every Logger call in this class.
    */
   private final String tag = "ImportTokenPrompt";
   private Button importButton = null;
   private EditText descEditText = null;
   private EditText urlEditText = null;
   private EditText passwordEditText = null;
   private Button browseButton = null;
   private RadioButton ctkipRadio = null;
   private RadioButton ctfRadio = null;
   private RadioButton fileRadio = null;
   private CheckBox allowUntrustedCheck = null;
   /**
    * Assigned in initViews; holds the last chosen token type and the last imported serial number.
    */
   private SharedPreferences prefs;

   /**
    * Before resuming, broadcasts the action named by the ActionDismiss extra, limited to receivers
    * that hold the internal-broadcast permission.
    */
   @Override
   public void onResume() {
      // Hide the desktop and show our dialog
      sendBroadcast(new Intent(getIntent().getStringExtra("com.vmware.view.client.android.ActionDismiss")),
                    "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      super.onResume();
   }

   @Override
   public void onPause() {
      // The show action is sent only when the caller reported a desktop on screen and the activity
      // is not leaving on purpose; back, a successful import and file browsing all set finished
      // first.
      super.onPause();

      // Restore the desktop if there is a session and we're not going back to it
      Intent i = getIntent();
      if (i.getBooleanExtra("com.vmware.view.client.android.DesktopShowing", false) && !finished) {
         sendBroadcast(new Intent(i.getStringExtra("com.vmware.view.client.android.ActionShow")),
                       "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      }
   }

   /**
    * Dialog ids passed to showDialog and matched in onCreateDialog; they resolve to 0, 1 and 2.
    */
   private static final int ERROR_DIALOG = 0;
   private static final int DESC_ERROR_DIALOG = ERROR_DIALOG + 1;
   private static final int PASSWORD_ERROR_DIALOG = ERROR_DIALOG + 2;

   /// VIEW token type
   private int tokenType = 0;
   /**
    * Copy of the query parameters from the last URL that passed validation; buildToken reads its
    * ctfData, scheme and url keys.
    */
   private Map<String, String> tokenParams = new HashMap<String, String>();
   /**
    * These hints are loaded once in onCreate and swapped into the URL and password fields whenever
    * the token type changes.
    */
   private String urlHint;
   private String filePathHint;
   private String passwordHint;
   private String activationCodeHint;

   /**
    * Scratch map that parseQuery fills, shared by validateUrl and the URL text watcher; each
    * clears it before parsing. Keys written without '=' map to null.
    */
   private Map<String, String> queryParams = new HashMap<String, String>();
   private Toast successToast;
   private ProgressDialog progressDialog;
   private RSAHelper securIdHelper;

   /**
    * Marks a deliberate exit so that onPause does not bring the desktop back.
    */
   private boolean finished = false;

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Must stay paired with the registerReceiver call in onCreate; unregistering a receiver that
      // was never registered throws IllegalArgumentException.
      unregisterReceiver(dismissReceiver);
   }

   /** (1) initialize and set up view
    *   by parsing the incoming intent data
    *  (2) register receiver to dismiss the progress dialog box
    *      on token import completion
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      try {
         // If the helper cannot be created, the activity is asked to finish.
         securIdHelper = RSAHelper.getInstance(this);
      } catch (SecurIDLibException e1) {
         Logger.errorWithThrowable(tag, "Exception in creating RSAHelper", e1);
         //  close the import token screen
         finish();
      }
      //  the broadcast receiver to handle the import token exceptions
      IntentFilter importTokenExceptionFilter =
         new IntentFilter("com.vmware.view.client.android.DismissProgressdialog");
      // The receiver is not exported and requires the internal-broadcast permission, so only
      // matching broadcasts from inside the app reach dismissReceiver.
      registerReceiver(dismissReceiver, importTokenExceptionFilter,
                       "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);

      // Cached here because both initViews and setTokenType swap these strings into the fields.
      urlHint      = getString(R.string.rsa_token_url_hint);
      filePathHint = getString(R.string.rsa_token_file_path_hint);
      passwordHint = getString(R.string.rsa_token_password_hint);
      activationCodeHint = getString(R.string.rsa_token_activation_code_hint);
      initViews();
   }

   @Override
   protected Dialog onCreateDialog(int id, Bundle args) {

      String title;
      String msg;

      switch(id) {
      case ERROR_DIALOG:
         // Type 2 gets the file error text; both URL types share the URL error text.
         if (2 == tokenType) {
            title = getString(R.string.rsa_token_file_error_title);
            msg = getString(R.string.rsa_token_file_error_msg);
         } else {
            title = getString(R.string.rsa_token_url_error_title);
            msg = getString(R.string.rsa_token_url_error_msg);
         }

         return new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
               // The empty handler is enough because an AlertDialog button dismisses the dialog by
               // itself.
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  //  no action required to be handled
                  //  close the import token error dialog screen
               }
            })
            .create();
      case DESC_ERROR_DIALOG:

         return new AlertDialog.Builder(this)
            .setTitle(getString(R.string.rsa_token_desc_error_title))
            .setMessage(getString(R.string.rsa_token_desc_error_msg))
            .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  //  no action required to be handled
                  //  close the import token error dialog screen
               }
            })
            .create();
      case PASSWORD_ERROR_DIALOG:

         return new AlertDialog.Builder(this)
            .setTitle(getString(R.string.rsa_token_password_error_title))
            .setMessage(getString(R.string.rsa_token_password_error_msg))
            .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  //  no action required to be handled
                  //  close the import token error dialog screen
               }
            })
            .create();
      }

      // Ids not handled above fall through to the base implementation.
      return super.onCreateDialog(id, args);
   }

   /**
    * Fires on the DismissProgressdialog broadcast and acts only while the progress dialog is
    * showing, so a broadcast arriving when no import is running does nothing.
    */
   private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if ("com.vmware.view.client.android.DismissProgressdialog".equals(intent.getAction())) {
            //  dismiss the progress dialog box on error
            if (progressDialog != null && progressDialog.isShowing()) {
               progressDialog.dismiss();
               //  in case of import token exception show
               //  the error message
               String TokenException = intent.getStringExtra("com.vmware.view.client.android.ImportTokenException");
               // The ImportTokenException extra is null when the sender did not set it; the helper
               // receives it unchanged.
               securIdHelper.showErrorMessage(TokenException);
            }
         }
      }
   };

   /*
    * Validates the imported token password
    */
   private boolean isPasswordValid() {
      // Only CT-KIP needs a non-empty value, because there the field holds the activation code;
      // the other types accept an empty password.
      if (tokenType == 1) {
         if (passwordEditText == null || passwordEditText.getText() == null) {
            return false;
         }
         int passwordEditTextLength = passwordEditText.getText().length();
         if (passwordEditTextLength <= 0) {
            return false;
         }
      }
      return true;
   }

   /*
    * Validates the imported token description
    */
   private boolean isDescriptionValid() {
      if (descEditText == null || descEditText.getText() == null) {
         return false;
      }
      int descEditTextLength = descEditText.getText().length();
      // Up to 32 characters pass and an empty description also passes; for example, 33 characters
      // fail.
      if (descEditTextLength > 32) {
         return false;
      }
      return true;
   }

   private void initViews() {

      // Created once here and reused for every import attempt.
      progressDialog = new ProgressDialog(this);
      successToast = Toast.makeText(this, getString(R.string.token_import_successful), Toast.LENGTH_LONG);

      // prefs must be set before the stored token type is read below.
      prefs = Utility.getAppSharedPreferences(this);
      setContentView(R.layout.import_token_prompt);
      getToolbar();

      importButton = (Button) findViewById(R.id.import_token_button);
      descEditText = (EditText) findViewById(R.id.token_desc);
      urlEditText = (EditText) findViewById(R.id.token_url);
      passwordEditText = (EditText) findViewById(R.id.token_password);
      browseButton = (Button) findViewById(R.id.browse_file_button);

      ctkipRadio = (RadioButton) findViewById(R.id.ctkip_import);
      ctfRadio   = (RadioButton) findViewById(R.id.ctf_import);
      fileRadio  = (RadioButton) findViewById(R.id.file_import);

      allowUntrustedCheck = (CheckBox) findViewById(R.id.allow_untrusted);

      urlEditText.addTextChangedListener(urlTextWatcher);
      ctkipRadio.setOnClickListener(radioClickListener);
      ctfRadio.setOnClickListener(radioClickListener);
      fileRadio.setOnClickListener(radioClickListener);

      importButton.setOnClickListener(this);
      browseButton.setOnClickListener(this);

      // Default token type to CT/F URL
      tokenType = prefs.getInt("com.vmware.view.client.android.PREF_KEY_TOKEN_TYPE", 0);
      // Mirrors the cases in setTokenType. A stored value other than 0, 1 or 2 leaves no radio
      // button checked and keeps the layout's defaults.
      if (0 == tokenType) {
         ctfRadio.setChecked(true);
         urlEditText.setHint(urlHint);
         passwordEditText.setHint(passwordHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
      } else if (1 == tokenType) {
         ctkipRadio.setChecked(true);
         urlEditText.setHint(urlHint);
         passwordEditText.setHint(activationCodeHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.VISIBLE);
      } else if (2 == tokenType) {
         fileRadio.setChecked(true);
         urlEditText.setHint(filePathHint);
         passwordEditText.setHint(passwordHint);
         browseButton.setVisibility(View.VISIBLE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
      }

      // Extract intent parameters
      Intent i = getIntent();
      Uri data = i.getData();
      if (data != null) {
         if (tokenType == 2) /* TOKEN_TYPE_FILE */ {
            urlEditText.setText(data.getPath());
         } else {
            urlEditText.setText(data.toString());
         }
         // Start cursor in description field
         descEditText.requestFocus();
      } else {
         // These extras are set on the way out to file browsing; they restore the description and
         // the chosen path, and focus moves on to the next field to fill.
         String desc = i.getStringExtra("com.vmware.view.client.android.TokenDesc");
         if (desc != null) {
            descEditText.setText(desc);
            urlEditText.requestFocus();
         }

         String path = i.getStringExtra("EXTRA_FILE_PATH");
         if (path != null) {
            urlEditText.setText(path);
            passwordEditText.requestFocus();
         }
      }
   }

   private void setTokenType(int type) {
      // Clears all three fields and drops the intent's data and path extra, so nothing entered for
      // the old type carries over into the new one.
      tokenType = type;

      Intent i = getIntent();
      descEditText.setText("");
      urlEditText.setText("");
      passwordEditText.setText("");
      i.setData(null);
      i.removeExtra("EXTRA_FILE_PATH");

      switch(type) {
      case 0: // TOKEN_TYPE_CTF_URL
         urlEditText.setHint(urlHint);
         passwordEditText.setHint(passwordHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
         break;
      case 1: // TOKEN_TYPE_CTKIP_URL
         urlEditText.setHint(urlHint);
         passwordEditText.setHint(activationCodeHint);
         browseButton.setVisibility(View.GONE);
         allowUntrustedCheck.setVisibility(View.VISIBLE);
         break;
      case 2: // TOKEN_TYPE_FILE
         urlEditText.setHint(filePathHint);
         passwordEditText.setHint(passwordHint);
         browseButton.setVisibility(View.VISIBLE);
         allowUntrustedCheck.setVisibility(View.INVISIBLE);
         break;
      default:
         break;
      }
   }

   /*
    * return the URL decoded string according to the encoding name
    */
   private String urlDecode(String s, String enc) {
      // Turns the checked exception into an unchecked one; its callers catch Exception, so an
      // unknown encoding simply ends as a failed parse.
      String res;
      try {
         res = URLDecoder.decode(s, enc);
      } catch (UnsupportedEncodingException uee) {
         throw new IllegalArgumentException(uee);
      }

      return res;
   }

   /*
    * Validate the URL entered by user. If invalid, report it.
    * If valid, parse the query parameters, and stash them for later reference
    */
   private boolean validateUrl() {
      // Returns true only when the source matches the current token type and at least one query
      // parameter was stored in tokenParams.
      if (null == urlEditText || null == urlEditText.getText()) {
         return false;
      }

      String url = urlEditText.getText().toString();
      Logger.debug(tag, "url length: " + url.length());

      URI uri;

      try {
         String uriText = url;
         // For files the whole path is percent-encoded, so spaces do not make new URI throw.
         // Because '?' is encoded too, the resulting URI has no query.
         if (2 == tokenType) {
            uriText = URLEncoder.encode(url, "UTF-8"); // used in file import
         }
         uri = new URI(uriText);
      } catch (Exception e) {
         Logger.error(tag, "URI Error: " + e);
         return false;
      }

      String query = uri.getRawQuery();
      String host = uri.getHost();
      String path = uri.getPath();
      String scheme = uri.getScheme();

      boolean isTokenUrl = false;

      switch(tokenType) {
      case 0: // TOKEN_TYPE_CTF_URL
         if (scheme == null || host == null )  return false;
         if (scheme.equals("viewclient-securid") && host.equals("ctf")) {
            isTokenUrl = true;
         } else if (scheme.equals("http") && host.equals("127.0.0.1"))  {
            if (path == null) return false;
            if (path.equals("/securid/ctf")) {
               isTokenUrl = true;
            }
         }
         break;
      case 1: // TOKEN_TYPE_CTKIP_URL
         if (scheme == null || host == null) return false;
         if (scheme.equals("viewclient-securid") && host.equals("ctkip")) {
            isTokenUrl = true;
         } else if (scheme.equals("http") && host.equals("127.0.0.1")) {
            if (path == null) return false;
            if (path.equals("/securid/ctkip")) {
               isTokenUrl = true;
            }
         }
         break;
      case 2: // TOKEN_TYPE_FILE
         String extension = null;
         // The do-while(false) lets each break skip the extension lookup and leave extension null.
         do {
            if (url == null) {
               break;
            }
            File file = new File(url);
            if (null == file || !file.exists()) {
               break;
            }
            extension = getFileExtension(file.getName());
         } while (false);
         if (extension != null && extension.equals("sdtid")) {
            isTokenUrl = true;
         }
         break;
      default:
         break;
      }

      if (!isTokenUrl) {
         return false;
      }

      // The raw query is put back on a fixed scheme and host, so parseQuery reads the same
      // parameters whichever accepted form supplied them. For files the query is null, so the
      // concatenation yields the query text "null", which parses to one key with a null value and
      // passes the size checks.
      try {
         String text = "com.rsa.securid://ctf?" + query;
         // Both maps are cleared so parameters from an earlier attempt are not reused.
         queryParams.clear();
         tokenParams.clear();
         parseQuery(new URI(text), "UTF-8");

         if (queryParams.size() == 0) {
            return false;
         }

         Iterator<String> entries = queryParams.keySet().iterator();

         while (entries.hasNext()) {
            String key = entries.next();
            tokenParams.put(key, queryParams.get(key));
         }
      } catch (Exception e) {
         Logger.error(tag, "Parse url error: " + e);
         return false;
      }

      return (tokenParams.size() > 0 ? true : false);
   }

   /*
    * Validate input data
    */
   private boolean validateInput() {

      // Validate description
      if (!isDescriptionValid()) {
         // onClick shows the progress dialog before validating, so it is closed here before the
         // error dialog appears.
         if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
         }
         // The checks run in order: description, then URL, then password. The first failure shows
         // its dialog and stops.
         showDialog(DESC_ERROR_DIALOG);
         return false;
      }

      // Validate URL
      if (!validateUrl()) {
         if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
         }
         showDialog(ERROR_DIALOG);
         return false;
      }
      // Validate Password
      if (!isPasswordValid()) {
         // Not dismissed here; onClick dismisses the progress dialog whenever this method returns
         // false.
         showDialog(PASSWORD_ERROR_DIALOG);
         return false;
      }

      return true;
   }

   @Override
   public void onBackPressed() {
      // Set first so that onPause does not re-show the desktop.
      finished = true;

      // Send back data with the result and finish
      Intent i = getIntent();
      // 0 has the same value as Activity.RESULT_CANCELED; the launching intent goes back unchanged
      // as the result data.
      int resultCode = 0; // RESULT_CANCELED
      setResult(resultCode, i);

      finish();
   }

   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      if (v.getId() == R.id.import_token_button) {
         // Shown before validation; every failure path dismisses it before returning.
         progressDialog.show();
         if (!validateInput()) {
            progressDialog.dismiss();
            return;
         }
         // buildToken and this callback both run on the new thread, so the callback sees the token
         // that run() just assigned.
         TokenFetchTask task = new TokenFetchTask(new TokenCallback() {
            @Override
            public void onTokenReady(TokenFetchTask task) {
               String token = task.token;
               Intent intent = getIntent();
               // On a null token the activity stays open with no result set, and the progress
               // dialog is left for dismissReceiver to close.
               if (null == token) {
                  return;
               }
               progressDialog.dismiss();
               successToast.show();
               //  Set out param TokenDesc and TokenSerialNumber
               String tokenDescription = descEditText.getText().toString();
               //  get the token serial number and set to ImportTokenPrompt
               //  intent by remove and add to set the new serial number
               //  if TokenDesc already exists replace with descEditText data
               intent.removeExtra("com.vmware.view.client.android.TokenDesc");

               // The nickname is set only for a non-empty description.
               if (!TextUtils.isEmpty(tokenDescription)) {
                  securIdHelper.setTokenNickname(token, tokenDescription);
               }

               // The serial number is returned to the caller and also saved in preferences.
               intent.putExtra("com.vmware.view.client.android.TokenSerialNumber", token);

               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                  editor.putString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM", token).apply();
               }

               intent.putExtra("com.vmware.view.client.android.ClearUserName", true);

               // RESULT_OK comes with the serial number and the ClearUserName flag.
               setResult(Activity.RESULT_OK, intent);
               intent.removeExtra("EXTRA_FILE_PATH");
               finished = true;
               finish();
            }
         });
         new Thread(task).start();
      } else if (v.getId() == R.id.browse_file_button) {
      // launch the file explorer
         Intent intent = getIntent();
         //  check whether tokenDescription has proper data and set
         //  it to browse file intent
         if (isDescriptionValid()) {
            //  the TokenDesc parameter will be passed out during
            //  token import operation and need to fill the token
            //  description test box
            intent.putExtra("com.vmware.view.client.android.TokenDesc", descEditText.getText().toString());
         }
         intent.putExtra("com.vmware.view.client.android.FileBrowse", true);
         // Result code 6 together with the FileBrowse flag separates this exit from success (OK)
         // and cancel (0). The current path text rides along as EXTRA_FILE_PATH, which initViews
         // reads back.
         setResult(6, intent);
         intent.putExtra("EXTRA_FILE_PATH", urlEditText.getText().toString());
         finished = true;
         finish();
      }
   }

   /**
    * Runs on the worker thread started by onClick and relies on validateUrl having already filled
    * tokenParams.
    */
   private String buildToken() {

      String url = null;
      String filePath = null;

      if (tokenType == 2 /* TOKEN_TYPE_FILE */) {
         // For files the field text is trimmed and used directly as the path; tokenParams is not
         // consulted.
         if (null != urlEditText && null != urlEditText.getText()) {
            String path = urlEditText.getText().toString();
            if (path != null) {
               path = path.trim();
            }
            filePath = path;
         }
      } else {
         if (tokenParams.containsKey("ctfData")) {
            url = tokenParams.get("ctfData");
         } else if (tokenParams.containsKey("scheme") &&
                    tokenParams.containsKey("url")) {
            url = tokenParams.get("scheme") + "://" +
                  tokenParams.get("url");
         } else if (tokenParams.containsKey("url")) {
            url = tokenParams.get("url");
         }
      }

      // The password is read from the same field for every type; for CT-KIP it holds the
      // activation code.
      String password = passwordEditText.getText().toString();
      String token = null;
      if (tokenType == 0 /* TOKEN_TYPE_CTF_URL */) {
         token = securIdHelper.importCtfToken(url, password);
      } else if (tokenType == 1 /* TOKEN_TYPE_CTKIP_URL */) {
         // The untrusted-server checkbox is shown and read only for CT-KIP.
         boolean isUntrustedServer = allowUntrustedCheck.isChecked();
         token = securIdHelper.importCtkipToken(url, password, isUntrustedServer);
      } else if (tokenType == 2 /* TOKEN_TYPE_FILE */) {
         File fileToImport = new File(filePath);
         token = securIdHelper.importFileToken(filePath, password);
      }
      return token;
   }

   /*
    * Method to retrieve the extension name of the file to be picked.
    */
   private String getFileExtension(String filename) {
      // Takes the text after the last dot. "token.sdtid" gives "sdtid", "a.tar.gz" gives "gz", and
      // "token." or a name with no dot gives null.
      if ((filename == null) || (filename.length() <= 0)) {
          return null;
      }
      int dot = filename.lastIndexOf('.');
      if ((dot > -1) && (dot < (filename.length() - 1))) {
         return filename.substring(dot + 1);
      } else {
         return null;
      }
   }

   /*
    * Parse the URL query parameters into the query map
    */
   private void parseQuery(URI uri, String enc) {

      // Splits on '&' and then on '='. "a=1&b" stores a=1 and b=null, and "a=" also gives null
      // because String.split drops trailing empty parts. "a=1=2" has three parts and throws. A
      // repeated key keeps its last value, and the map is not cleared here, so callers clear it
      // first.
      String query = uri.getRawQuery();

      if (query != null && query.length() > 0) {
         Scanner scanner = new Scanner(query);
         scanner.useDelimiter("&");
         while (scanner.hasNext()) {
            String[] nameValue = scanner.next().split("=");
            if (nameValue.length == 0 || nameValue.length > 2)
               throw new IllegalArgumentException("bad parameter");
            String key = urlDecode(nameValue[0], enc);
            String value = null;
            if (nameValue.length == 2)
               value = urlDecode(nameValue[1], enc);
            queryParams.put(key, value);
         }
      }
   }

   private TextWatcher urlTextWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
            int count) {

         // Logs only counts, never the typed URL, which may carry an activation code.
         Logger.debug(tag, "before: " + before + ", count: " + count);
         // Bail unless ctkip token
         if (1 != tokenType || null == s) {
            return;
         }

         /*
          * On insertion or deletion of text, fill the password field
          * with the activation code of the URL, or empty it.
          */
         if ((0 == before) || ((before > 0) && (count == 0))) {
            URI uri;

            try {
               // Text that is not a valid URI clears any activation code copied earlier.
               uri = new URI(s.toString());
            } catch (Exception e) {
               passwordEditText.setText("");
               Logger.error(tag, "URI parse error");
               return;
            }

            String query = uri.getRawQuery();
            // A URI without a query leaves the password field as it is.
            if (query == null) {
               return;
            }

            try {
               // Same fixed-host trick as in validateUrl, so parseQuery can read the raw query.
               String text = "com.rsa.securid://ctf?" + query;
               queryParams.clear();

               // parse query parameters with UTF-8 decoding
               parseQuery(new URI(text), "UTF-8");

               if (queryParams.size() == 0) {
                  return;
               }

               boolean found = false;
               Iterator<String> entries = queryParams.keySet().iterator();
               while (entries.hasNext()) {
                  String key = entries.next();
                  // The activationCode parameter is copied into the password field.
                  if (key.equals("activationCode")) {
                     passwordEditText.setText(queryParams.get(key));
                     found = true;
                  }
               }

               if (!found) {
                  // URL is valid but OTP missing
                  passwordEditText.setText("");
               }
            } catch (Exception e) {
               Logger.error(tag, "CT-KIP URI error: " + e);
            }
         }
      }
   };

   private View.OnClickListener radioClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         getIntent();

         // Switch to the checked token type if it changed
         if (ctfRadio.isChecked() && tokenType != 0) {
            setTokenType(0);
         } else if (ctkipRadio.isChecked() && tokenType != 1) {
            setTokenType(1);
         } else if (fileRadio.isChecked() && tokenType != 2) {
            setTokenType(2);
         }

         // Update shared prefs preferences
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putInt("com.vmware.view.client.android.PREF_KEY_TOKEN_TYPE", tokenType).apply();
         }
      }
   };

   /**
    * Called on the worker thread once buildToken returns.
    */
   private interface TokenCallback {
      public void onTokenReady(TokenFetchTask task);
   }

   /**
    * Runnable that calls buildToken and hands itself to the callback, which reads its public token
    * field.
    */
   private class TokenFetchTask implements Runnable {

      public String token;
      public TokenCallback callback;

      public TokenFetchTask(TokenCallback callback) {
         this.callback = callback;
      }

      public void run() {
         token = buildToken();
         callback.onTokenReady(this);
      }
   }
}
