package com.vmware.view.client.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;

import com.vmware.view.client.android.util.Utility;

import java.util.UUID;

/**
 *
 * Warn users if they don't have the OPSWAT Mobile SDK app,
 * allow users to open the app if they've had the app installed.
 *
 */

public class OpswatManager {

   private static final String LOG_TAG = "OpswatController";

   /**
    * Spaces are already percent-encoded because this value is appended to the URL query as is.
    */
   private static final String DEFAULT_NAME = "Sample%20Viewer%20App";

   private static final String PREF_DEVICE_ID = "deviceId";

   private static final String OPSWAT_APP_WARN_KEY = "opswat_warning_hide_key";

   private static final String OPSWAT_APP_SHARED_DEVICE_ID = "opswat_shared_device_id_key";

   /**
    * Compared character for character with Signature.toCharsString() of each signature on the
    * installed package, so any difference in case or length counts as no match.
    */
   private static final String SIGNATURE = "3082035d30820245a00302010202045470e4b0300d06092a864886f70d01010b0500305f310b3009060355040613023031311330110603550408130a43616c69666f726e6961311730150603550407130e53616e73204672616e636973636f310f300d060355040a13064f70737761743111300f0603550403130856696e6820427569301e170d3135303630323031333131385a170d3430303532363031333131385a305f310b3009060355040613023031311330110603550408130a43616c69666f726e6961311730150603550407130e53616e73204672616e636973636f310f300d060355040a13064f70737761743111300f0603550403130856696e682042756930820122300d06092a864886f70d01010105000382010f003082010a028201010085c89fefc48b648c72f8b136586952ee1c2cc0fd16ea2ba3fa6b94ea4e5e14b01c0ae8987457b96c8bb13f97335f80343ff4f98e5092222dbb432407a42e8f0be8591787a2d9b2e774c59d03d6fc26da5ed5c4d9c83f23f17f7f59694e2ed72c4502ccf3b4b0f1217c82f3516fbf111d40dddad5a4aa81564d650eeb2b38d4927714599f38012c31874d095d7f54d2ed42a6ba4b2de6280d3efab7357c99b8464d70d569c5434970f1113d08eef1c34cb9791b6332dc872c246cd0bf361a6548b37eaf206e310c44229e404ca3404e76ce495831aa7472ae8f32b6dabf10e1c2e012792555be54bf9b4a84c7450616432bb17d45f710f4f6fc36d673ce58837d0203010001a321301f301d0603551d0e04160414e5f27e8c2d4b9bfd6706b8e7b7e532281bf72a5e300d06092a864886f70d01010b050003820101006f9c7c8be7b019ed8c971134ea35f18a81aff7bf0c42a6ab0552df5bfa2914be5ee1f2299d903a5139391aed3c8efd7a4bf5cf933642b4b5399644ca100327787b71efde28fe19a29126c5ec26f340a93ca217a16c7789881e768705175f2aed9d4aff64a78cca49a045915ab79f4d58c1525cbfaed8d2c67280cd4e68d7201d7fb0c3da2125d0f12056e611c9eabe317f2065c1fd0886d81b1308124de27e530e50725188a8daf7438ede626bbfb977f80d6b958e911da07bb1df6d689ef264a5be364190cfc42754834ec478ed78cc13d65276f50a33f9f04892992db6b266314cf6a4ac29f6ce7826fb2135ec7785cc93b31a5538ca36db5c3e4fde403a44";

   /**
    * Null until getOrCreateInstance runs; getInstance can therefore return null.
    */
   private static OpswatManager instance = null;
   private VMwareViewBaseActivity activity;

   public static OpswatManager getInstance() {
      return instance;
   }

   /**
    * The activity passed on later calls is ignored; the instance keeps the first activity for
    * preferences, package lookups and startActivity.
    */
   public static OpswatManager getOrCreateInstance(VMwareViewBaseActivity activity) {

      if (instance == null) {
         instance = new OpswatManager(activity);
      }

      return instance;
   }

   private OpswatManager(VMwareViewBaseActivity activity) {
      this.activity = activity;
   }

   /**
    * Static, so it outlives the instance: set by launchOpswat just before startActivity and
    * cleared only by acknowledgeOpswatWarning.
    */
   private static boolean launchPending;

   /**
    * A stored ID is returned with ':' turned into '-' (for example "ab:cd" gives "ab-cd"), but the
    * stored value is not rewritten. Otherwise a new UUID is saved with apply(), which writes
    * asynchronously, and returned at once.
    */
   private String loadOrCreateDeviceId() {

      SharedPreferences prefs = Utility.getAppSharedPreferences(activity);

      String deviceId = prefs.getString(PREF_DEVICE_ID, null);

      if (!TextUtils.isEmpty(deviceId)) {

         // A stored device ID is returned with ':' delimiters replaced by '-'
         deviceId = deviceId.replace(':', '-');
         return deviceId;
      }

      deviceId = generateDeviceId();

      prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
      return deviceId;
   }

   // True if user chooses "Don't ask again" if OPSWAT launches the OPSWAT mobile app.
   public boolean shouldSkipWarning() {

      SharedPreferences prefs = Utility.getAppSharedPreferences(activity);
      boolean skipWarning = prefs.getBoolean(OPSWAT_APP_WARN_KEY, false);
      // Once the flag is true it is returned without checking whether the app is still installed.
      if (skipWarning)
         return true;

      // If OPSWAT Mobile app doesn't exist, turn the Don't ask again to false, in order to
      // prompt user every time.
      if (!isOpswatInstalled()) {
         prefs.edit().putBoolean(OPSWAT_APP_WARN_KEY, false).apply();
         // A missing app returns false, so the warning is shown.
         return false;
      }
      return false;
   }

   // Clears a pending OPSWAT launch and stores the warning and shared device ID
   // flags. Returns true if a launch was pending and the OPSWAT app is installed,
   // false otherwise.
   public boolean acknowledgeOpswatWarning() {

      // Both conditions are needed: a launch must have been started from this process and the
      // signed app must still be present.
      if (launchPending && isOpswatInstalled()) {
         launchPending = false;

         SharedPreferences prefs = Utility.getAppSharedPreferences(activity);
         prefs.edit().putBoolean(OPSWAT_APP_WARN_KEY, true).apply();
         // If OPSWAT Mobile Apps has been shared, set to true.

         prefs.edit().putBoolean(OPSWAT_APP_SHARED_DEVICE_ID, true).apply();
         return true;
      }
      return false;
   }

   /**
    * A random UUID in its 36-character hyphenated form, so a newly made ID never holds ':'
    * characters.
    */
   public String generateDeviceId() {
      return UUID.randomUUID().toString();
   }

   public boolean isOpswatInstalled() {

      Signature[] signatures = Utility.getPackageSignatures(activity, "com.opswat.gears");
      // A null or empty signature array counts as not installed; when the package has several
      // signers, one match is enough.
      if (signatures != null && signatures.length > 0) {
         for (Signature signature : signatures) {
            String sig = signature.toCharsString();
            if (sig.equals(SIGNATURE)) {
               Logger.debug(LOG_TAG , "The OPSWAT Mobile app is detected.");
               return true;
            }
         }
      }

      Logger.debug(LOG_TAG , "The OPSWAT Mobile App isn't installed properly or it's a malicious app.");

      return false;
   }

   public void launchOpswat() {

      String deviceId = loadOrCreateDeviceId();
      if (TextUtils.isEmpty(deviceId)) {
         return;
      }

      if (!isOpswatInstalled()) {
         return;
      }
      StringBuilder builder = new StringBuilder();

      builder.append("metaaccess://");
      builder.append(deviceId);
      builder.append("?app_name=");
      builder.append(DEFAULT_NAME);
      builder.append("&app_id=");
      builder.append(activity.getPackageName());

      Logger.debug(LOG_TAG , "Generated the URL redirected to OPSWAT App: " + builder.toString());
      Uri uri = Uri.parse(builder.toString());
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      // launchPending is set only when the intent is actually started, so acknowledgeOpswatWarning
      // cannot succeed without a launch.
      if (isOpswatInstalled()) {
          launchPending = true;
          activity.startActivity(intent);
      }
   }
}
