/*
 * Wraps the app's SharedPreferences behind static getters and setters, each tied to a fixed key,
 * with a default that applies when the key is absent. Most methods reach the store through
 * Utility.getAppSharedPreferences, using either a passed Context or the static appContext, so
 * setAppContext must run before any method that relies on appContext. The DeX multi-monitor values
 * live in a separate multi-process file instead. Some getters combine stored values with device
 * checks, and the two SSL methods read the TLS keys and push them into Ssl or PcoipSettingsWriter.
 * Writes use apply, so they are queued asynchronously rather than committed before the method
 * returns.
 */
package com.vmware.view.client.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.dex.DexController;
import com.vmware.view.client.android.settings.SettingsActivity;
import com.vmware.view.client.android.settings.PcoipSettingsWriter;
import com.vmware.view.client.android.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SharedPreferencesUtil {
    /**
     * Process-wide holder reached only through setCachedMap and getCachedMap; null until set.
     */
    private static HashMap cachedMap;
    /**
     * Two days, 172,800,000 ms: the gap isUpgradeCheckDue requires since the last recorded check.
     */
    private static final long upgradeCheckIntervalMillis = TimeUnit.DAYS.toMillis(2);
    /**
     * Used by every method that takes no Context; null until setAppContext runs.
     */
    private static Context appContext;

    /**
     * True only when the stored view equals the second entry of launchViewValues; with nothing
     * stored the default is the first entry, so the answer is false.
     */
    public static boolean isDefaultLaunchViewSelected(Context context) {
        SharedPreferences pref = Utility.getAppSharedPreferences(context);
        String[] launchViewEntryValues = SettingsActivity.launchViewValues;
        return pref.getString("option_default_launch_view", launchViewEntryValues[0]).equals(launchViewEntryValues[1]);
    }

    /**
     * The serial is appended to the key, so each serial has its own flag; serial ABC uses key
     * MultiLaunchTableStatusABC.
     */
    public static void setMultiLaunchTableStatus(String serial, boolean n) {
        SharedPreferences.Editor editor = Utility.getAppSharedPreferences(appContext).edit();
        editor.putBoolean("MultiLaunchTableStatus" + serial, n);
        editor.apply();
    }

    /**
     * Defaults to true until setShouldPromptResumption stores a value.
     */
    public static boolean shouldPromptResumption(Context context) {
        SharedPreferences preferences = Utility.getAppSharedPreferences(context);
        return preferences.getBoolean("ShouldPromptResumption", true);
    }

    public static void setShouldPromptResumption(Context context, boolean b) {
        Utility.getAppSharedPreferences(context).edit().putBoolean("ShouldPromptResumption", b).apply();
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Read back by isUpgradeDialogSuppressed, which defaults to false.
     */
    public static void setUpgradeDialogSuppressed(boolean b) {
        Utility.getAppSharedPreferences(appContext).edit().putBoolean("UpgradeDialogNotShow", b).apply();
    }

    public static void recordUpgradeTimestamp() {
        // Wall-clock milliseconds, compared against by isUpgradeCheckDue.
        Utility.getAppSharedPreferences(appContext).edit().putLong("UpgradeCurrentTimestamp", System.currentTimeMillis()).apply();
    }

    public static void setCachedMap(HashMap map) {
      cachedMap = map;
    }

    public static HashMap getCachedMap() {
      return cachedMap;
    }

    public static boolean isMultiLaunchTableEnabled(String serial) {
        // Same per-serial key as setMultiLaunchTableStatus; an unknown serial reads false.
        return Utility.getAppSharedPreferences(appContext).getBoolean("MultiLaunchTableStatus" + serial, false);
    }

    public static void enableHiddenFeature(Context context) {
        Utility.getAppSharedPreferences(context).edit()
            .putBoolean("EnableHiddenFeature", true).apply();
    }

    public static boolean isHiddenFeatureEnabled(Context context) {
        SharedPreferences preferences = Utility.getAppSharedPreferences(context);
        return preferences.getBoolean("EnableHiddenFeature", false);
    }

    public static boolean isHighQualityModeEnabled() {
        return Utility.getAppSharedPreferences(appContext).getBoolean("option_high_quality_mode", false);
    }

    public static void setLastFullTouchpadShowing(Context context, boolean n) {
        SharedPreferences pref = Utility.getAppSharedPreferences(context);
        pref.edit().putBoolean("LastFullTouchpadShowing", n).apply();
    }

    public static boolean isLastFullTouchpadShowing(Context context) {
        SharedPreferences pref = Utility.getAppSharedPreferences(context);
        return pref.getBoolean("LastFullTouchpadShowing", false);
    }

    /**
     * Each half falls back separately to the matching half of defaultPosition, so a stored side
     * with no stored ratio returns a mix of stored and default values.
     */
    public static Pair<Boolean, Float> getPieMenuPosition(Context context, Pair<Boolean, Float> defaultPosition) {
        SharedPreferences pref = Utility.getAppSharedPreferences(context);
        boolean isRight = pref.getBoolean("pieMenuPosition_isRight", defaultPosition.first);
        float yRatio = pref.getFloat("pieMenuPosition_yRatio", defaultPosition.second);
        return new Pair<>(isRight, yRatio);
    }

    public static void setPieMenuPosition(Context context, Pair<Boolean, Float> pieMenuPosition) {
        SharedPreferences pref = Utility.getAppSharedPreferences(context);
        // Each half is written by its own editor and apply call.
        pref.edit().putBoolean("pieMenuPosition_isRight", pieMenuPosition.first).apply();
        pref.edit().putFloat("pieMenuPosition_yRatio", pieMenuPosition.second).apply();
    }

    public static float getSidebarPositionYRatio(Context context, float defaultPosition) {
        SharedPreferences pref = Utility.getAppSharedPreferences(context);
        return pref.getFloat("sidebarPosition_yRatio", defaultPosition);
    }

    public static void setSidebarPositionYRatio(Context context, float value) {
        SharedPreferences pref = Utility.getAppSharedPreferences(context);
        pref.edit().putFloat("sidebarPosition_yRatio", value).apply();
    }

    /**
     * Falls back to thumbprint checking when no mode is stored.
     */
    public static int getProtocolCertCheckingMode() {
        return Utility.getAppSharedPreferences(appContext).getInt("Ssl.ProtocolCertCheckingMode",
                                                          Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT);
    }

    public static boolean isNetworkStateDisplayEnabled(Context context) {
        return Utility.getAppSharedPreferences(context).getBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY", true);
    }

    public static boolean isThinClientModeActive(Context context) {
        // Returns true without reading the preference when DeX mode is on with a physical
        // keyboard, or when an Activity in multi-window mode, off Chrome OS, has a physical
        // keyboard. Only then does the stored setting decide, defaulting to false; a non-Activity
        // context skips the second check.
        if (DexController.getInstance().isDexMode() && Utility.hasPhysicalKeyboard(context))
            return true;

        if (context instanceof Activity && !Utility.isChromeOs() && Utility.isMultiWindowAvailable()
                && ((Activity) context).isInMultiWindowMode() && Utility.hasPhysicalKeyboard(context))
            return true;

        return Utility.getAppSharedPreferences(context).getBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_THINCLIENT_MODE", false);
    }

    public static boolean isFlexModeEnabled(Context context) {
        // False whenever Utility.isSamsungFold() is false, whatever is stored; otherwise the
        // setting defaults to on.
        if (!Utility.isSamsungFold()) {
            return false;
        }
        return Utility.getAppSharedPreferences(context).getBoolean("option_flex_mode_key", true);
    }

    public static void setFlexModeEnabled(Context context, boolean enable) {
        Utility.getAppSharedPreferences(context).edit()
           .putBoolean("option_flex_mode_key", enable).apply();
    }

    public static boolean isSeamlessWindowEnabled(Context context) {
        // False until Utility.isChromeOsLibraryReady reports true; after that the setting defaults
        // to on.
        if (!Utility.isChromeOsLibraryReady(context)) {
            return false;
        }

        return Utility.getAppSharedPreferences(context).getBoolean("option_seamless_window", true);
    }

    public static boolean isDexAutoLaunchEnabled(Context context) {
        return Utility.getAppSharedPreferences(context)
            .getBoolean("dex_auto_launch_key", false);
    }

    public static String getDexAutoLaunchItem(Context context) {
        // Null when no item has been saved with setDexAutoLaunchItem.
        return Utility.getAppSharedPreferences(context).getString("DEX_AUTO_LAUNCH_ITEM", null);
    }

    public static void setDexAutoLaunch(Context context, boolean enable) {
        Utility.getAppSharedPreferences(context).edit().putBoolean("dex_auto_launch_key",
           enable).apply();
    }

    public static void setDexAutoLaunchItem(Context context, String desktopName) {
        Utility.getAppSharedPreferences(context).edit().putString("DEX_AUTO_LAUNCH_ITEM",
           desktopName).apply();
    }

    public static boolean isDexMultiMonitorEnabled(Context context) {
         // These four DeX monitor methods use their own dex_mode_pref file, opened with
         // MODE_MULTI_PROCESS through the application context, not the store from
         // Utility.getAppSharedPreferences.
         return context.getApplicationContext().getSharedPreferences("dex_mode_pref",
            Context.MODE_MULTI_PROCESS).getBoolean("dex_multi_monitor_key", false);
    }

    public static void setDexMultiMonitor(Context context, boolean enable) {
         context.getApplicationContext().getSharedPreferences("dex_mode_pref",
            Context.MODE_MULTI_PROCESS).edit().putBoolean("dex_multi_monitor_key",
            enable).apply();
    }

    public static int getDexMultiMonitorScreen(Context context) {
         // Screen 0 when nothing is stored.
         return context.getApplicationContext().getSharedPreferences("dex_mode_pref",
            Context.MODE_MULTI_PROCESS).getInt("dex_multi_monitor_screen_key", 0);
    }

    public static void setDexMultiMonitorScreen(Context context, int screenNum) {
         context.getApplicationContext().getSharedPreferences("dex_mode_pref",
            Context.MODE_MULTI_PROCESS).edit().putInt("dex_multi_monitor_screen_key",
            screenNum).apply();
    }

    public static boolean isGeolocationEnabled() {
        SharedPreferences preferences = Utility.getAppSharedPreferences(appContext);
        return preferences.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", false);
    }

    public static void applySslSettings() {
        SharedPreferences preferences = Utility.getAppSharedPreferences(appContext);
        // The FIPS state picks both the default cipher strings and whether the stored TLSv1.1
        // choice is honoured; stored cipher options override the defaults in either branch.
        boolean mode = SharedPreferencesUtil.isFipsModeEnabled();
        boolean enableTlsv11 = false;
        boolean enableTlsv12, enableTlsv13;
        /* When FIPS is enabled:
         *   TLSv1.1 is disabled.
         *   FIPS default cipher strings are used.
         *   TLSv1.3 follows the user input.
         * When FIPS is disabled:
         *   TLSv1.1 is enabled depending on the user input.
         *   TLSv1.3 follows the user input if TLSv1.1 is
         *		 disabled or TLSv1.2 is enabled.
         */
        if (mode) {
            String cipherSuites = preferences.getString("Ssl.CipherOption", "!aNULL:ECDHE+AES");
            Ssl.setCipherControlString(cipherSuites);

            String cipherSuitesForTls13 = preferences.getString("Ssl.CipherSuitesOption",
                    "TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256");
            Ssl.setCipherControlSuites(cipherSuitesForTls13);

            // In FIPS mode TLSv1.1 keeps its false initializer and the Ssl.EnableTLSv11 key is
            // never read.
            Ssl.setEnableTLSv11(enableTlsv11);
            enableTlsv12 = preferences.getBoolean("Ssl.EnableTLSv12", true);
            Ssl.setEnableTLSv12(enableTlsv12);
            enableTlsv13 = preferences.getBoolean("Ssl.EnableTLSv13", true);
            Ssl.setEnableTLSv13(enableTlsv13);
        } else {
            String cipherSuites = preferences.getString("Ssl.CipherOption",
                    "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
            Ssl.setCipherControlString(cipherSuites);

            String cipherSuitesForTls13 = preferences.getString("Ssl.CipherSuitesOption",
                    "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
            Ssl.setCipherControlSuites(cipherSuitesForTls13);

            // Example: FIPS off, TLSv1.1 stored true and TLSv1.2 stored false gives TLSv1.3 false,
            // whatever its own stored value is.
            enableTlsv11 = preferences.getBoolean("Ssl.EnableTLSv11", false);
            Ssl.setEnableTLSv11(enableTlsv11);

            enableTlsv12 = preferences.getBoolean("Ssl.EnableTLSv12", true);
            Ssl.setEnableTLSv12(enableTlsv12);

            // TLSv1.3 follows the user input unless TLSv1.1 is
            // enabled while TLSv1.2 is disabled.
            enableTlsv13 = !enableTlsv11 || enableTlsv12 ?
                preferences.getBoolean("Ssl.EnableTLSv13", true) : false;
            Ssl.setEnableTLSv13(enableTlsv13);
        }

        // Signature algorithms and groups are passed on only when non-empty; with nothing stored,
        // Ssl.setSignatureAlgorithms and Ssl.setSupportedGroups are not called at all.
        String signatureAlgorithms = getSignatureAlgorithms();
        if (!TextUtils.isEmpty(signatureAlgorithms)) {
            Ssl.setSignatureAlgorithms(signatureAlgorithms);
        }

        String supportedGroups = getSupportedGroups();
        if (!TextUtils.isEmpty(supportedGroups)) {
            Ssl.setSupportedGroups(supportedGroups);
        }
    }

    /**
     * Follows the non-FIPS rules of applySslSettings but writes the PCoIP settings through
     * PcoipSettingsWriter instead of Ssl. It never reads FIPS mode, so the non-FIPS default cipher
     * strings apply whenever none is stored.
     */
    public static void applySslProtocolSettings() {
        SharedPreferences preferences = Utility.getAppSharedPreferences(appContext);

        // TLS1.1 defaults to false
        boolean enableTLS11 = preferences.getBoolean("Ssl.EnableTLSv11", false);
        boolean enableTLS12 = preferences.getBoolean("Ssl.EnableTLSv12", true);
        boolean enableTLS13 = false;

        // TLSv1.3 is read only unless TLSv1.1 is on and TLSv1.2 off; in that case it stays false.
        if (!(enableTLS11 && !enableTLS12)) {
            enableTLS13 = preferences.getBoolean("Ssl.EnableTLSv13", true);
        }

        String allowedCiphers = preferences.getString("Ssl.CipherOption",
                "!aNULL:kECDH+AESGCM:ECDH+AESGCM:RSA+AESGCM:kECDH+AES:ECDH+AES:RSA+AES");
        PcoipSettingsWriter.setSslCipherList(appContext, allowedCiphers);

        String allowedCipherSuites = preferences.getString("Ssl.CipherSuitesOption",
                "TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256");
        PcoipSettingsWriter.setSslCiphersuites(appContext, allowedCipherSuites);

        // Builds a colon-joined list in ascending version order: 1.2 and 1.3 enabled gives
        // TLS1.2:TLS1.3. With all three off the string is empty, and it is still written.
        ArrayList<String> dotFormat = new ArrayList<>();
        String sep = ":";

        if (enableTLS11) {
            dotFormat.add("TLS1.1");
        }
        if (enableTLS12) {
            dotFormat.add("TLS1.2");
        }
        if (enableTLS13) {
            dotFormat.add("TLS1.3");
        }

        StringBuilder sb = new StringBuilder();
        if (!dotFormat.isEmpty()) {
            sb.append(dotFormat.get(0));
            for (int i = 1; i < dotFormat.size(); i++) {
                sb.append(sep);
                sb.append(dotFormat.get(i));
            }
        }
        String protocol = sb.toString();
        PcoipSettingsWriter.setSslProtocol(appContext, protocol);
    }

    public static void disableRootedWarning(Context context) {
        // Once written, isRootedWarningShown returns false; until then it defaults to true.
        Utility.getAppSharedPreferences(context).edit()
            .putBoolean("AllShowRootedWarn", false).apply();
    }

    public static boolean isRootedWarningShown(Context context) {
        return Utility.getAppSharedPreferences(context)
           .getBoolean("AllShowRootedWarn", true);
    }

    public static boolean isUpgradeDialogSuppressed() {
        return Utility.getAppSharedPreferences(appContext).getBoolean("UpgradeDialogNotShow", false);
    }

    public static boolean isUpgradeCheckDue() {
        // A missing timestamp reads as the -1 sentinel and makes a check due at once. Otherwise it
        // is due once two days have passed: 47 hours after recordUpgradeTimestamp gives false, 48
        // hours gives true. A timestamp ahead of the clock gives a negative gap and so false.
        SharedPreferences pref = Utility.getAppSharedPreferences(appContext);
        long pastTimestamp = pref.getLong("UpgradeCurrentTimestamp", -1L);
        long now = System.currentTimeMillis();
        return pastTimestamp == -1 || now - pastTimestamp >= upgradeCheckIntervalMillis;
    }

    public static void setDefaultLaunchView(Context context, String view) {
        // Locale.US keeps the lower-casing independent of the device locale. Only values found in
        // launchViewValues are stored; anything else is dropped silently, and a null view throws
        // NullPointerException.
        view = view.toLowerCase(Locale.US);
        if (Arrays.asList(SettingsActivity.launchViewValues).contains(view)) {
            Utility.getAppSharedPreferences(context).edit().putString("option_default_launch_view", view).apply();
        }
    }

    public static boolean isDerivedCredentialsEnabled() {
        SharedPreferences preferences = Utility.getAppSharedPreferences(appContext);
        return preferences.getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_DERIVED_CREDENTIALS", false);
    }

    public static void setDerivedCredentialsEnabled(boolean enabled) {
        Utility.getAppSharedPreferences(appContext).edit().putBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_ENABLE_DERIVED_CREDENTIALS", enabled).apply();
    }

    /**
     * The touch settings are hidden where the device takes no touch input.
     */
    public static boolean isTouchSettingsHidden(Context context) {
        // Reads no preference; depends only on Utility.isTouchEnabled.
        return !Utility.isTouchEnabled();
    }

    /**
     * In FIPS mode the security mode is fixed at full verification (turning FIPS on stores it), so
     * its setting is hidden.
     */
    public static boolean isSecurityModeHidden() {
        // Shares isFipsModeEnabled's check, so it is also false whenever multi-window isn't
        // available.
        return isFipsModeEnabled();
    }

    public static boolean isFipsModeEnabled() {
        // False whenever Utility.isMultiWindowAvailable() is false, whatever is stored;
        // isSecurityModeHidden, applySslSettings and getCertificateRevocationCheckMode all go
        // through this check.
        if (!Utility.isMultiWindowAvailable())
            return false;

        return Utility.getAppSharedPreferences(appContext).getBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE", false);
    }

    public static void setFipsModeEnabled(boolean enabled) {
        // Only stores the flag; it takes effect the next time applySslSettings or
        // getCertificateRevocationCheckMode runs.
        Utility.getAppSharedPreferences(appContext).edit().putBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE", enabled)
               .apply();
    }

    public static int getCertificateRevocationCheckMode() {
        // Returns 0 when multi-window isn't available or no value is stored; the key is tested
        // with contains before it is read.
        if (!Utility.isMultiWindowAvailable())
            return 0;

        SharedPreferences preferences = Utility.getAppSharedPreferences(appContext);
        if (!preferences.contains("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK"))
            return 0;

        int mode = preferences.getInt("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK",
            0);
        // FIPS mode does not allow the check to be turned off
        if (isFipsModeEnabled() &&
             mode == 0) {
            // Only a stored value is raised: FIPS on with a stored 0 yields 1, while with no
            // stored key the early return gives 0 even in FIPS mode.
            mode = 1;
        }
        return mode;
    }

    public static void setCertificateRevocationCheck(int checkMode) {
        // Stored as given; the getter may still report 1 for a stored 0 in FIPS mode.
        Utility.getAppSharedPreferences(appContext).edit()
            .putInt("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", checkMode).apply();
    }

    public static void setSignatureAlgorithms(String signatureAlgorithms) {
        // Trims surrounding whitespace before storing; a null argument throws
        // NullPointerException.
        Utility.getAppSharedPreferences(appContext).edit()
            .putString("com.vmware.view.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS",
                    signatureAlgorithms.trim()).apply();
    }

    public static String getSignatureAlgorithms() {
        return Utility.getAppSharedPreferences(appContext).getString(
                "com.vmware.view.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS", "");
    }

    public static void setSupportedGroups(String supportedGroups) {
        // Trimmed like the signature list; read back by applySslSettings, which skips it when
        // empty.
        Utility.getAppSharedPreferences(appContext).edit()
            .putString("com.vmware.view.client.android.settings.PREF_KEY_SUPPORTED_GROUPS",
                    supportedGroups.trim()).apply();
    }

    public static String getSupportedGroups() {
        return Utility.getAppSharedPreferences(appContext).getString(
                "com.vmware.view.client.android.settings.PREF_KEY_SUPPORTED_GROUPS", "");
    }

    public static void markAllFilesAccessGranted() {
        // This setter writes only true; isAllFilesAccessSet defaults to false.
        Utility.getAppSharedPreferences(appContext).edit()
            .putBoolean("SetAllFilesAccess", true).apply();
    }

    public static boolean isAllFilesAccessSet() {
        return Utility.getAppSharedPreferences(appContext).getBoolean("SetAllFilesAccess", false);
    }

    public static void setNotificationAccessRequested(boolean requested) {
        // Read back by isNotificationAccessRequested, which defaults to false.
        Utility.getAppSharedPreferences(appContext).edit()
            .putBoolean("NotificationAccessRequested", requested).apply();
    }

    public static boolean isNotificationAccessRequested() {
        return Utility.getAppSharedPreferences(appContext).getBoolean("NotificationAccessRequested", false);
    }

    /**
     * An empty name is rejected. If the stored TLSv1.1 flag is on, or no allowed list is stored,
     * any name passes without further checks. Otherwise the name must match one entry of the
     * colon-separated allowed list after reordering; the comparison is case-sensitive.
     */
    public static boolean isSignatureAlgorithmValid(final String certSigAlgorithmName) {
      String tag = "SharedPreferencesUtil";

      if (TextUtils.isEmpty(certSigAlgorithmName))
         return false;

      if (Utility.getAppSharedPreferences(appContext).getBoolean("Ssl.EnableTLSv11", false)) {
         /* if TLSv1.1 is enabled, the signature algorithm is not checked */
            return true;
      }

      String allowedSigAlgs = getSignatureAlgorithms();
      if (TextUtils.isEmpty(allowedSigAlgs)) {
         return true;
      }

      /* The format of certSigAlgorithmName: <hashalg>with<keyalg> */
      String[] algNames = certSigAlgorithmName.split("with");
      // A name with no "with", or with it twice, splits into a count other than 2 and is rejected;
      // "SHA256with" also fails because split drops the trailing empty piece.
      if (algNames.length != 2) {
         Logger.debug(tag, "The certificate signature algorithm name: " + certSigAlgorithmName
            + " cannot besplit with 'with'.");
         return false;
      }

      /* The allowed signature algorithm names are written as <keyalg>+<hashalg>. */
      String newCertSigAlgorithmName = algNames[1] + "+"  + algNames[0];

      for (String sigAlg : allowedSigAlgs.split(":")) {
         Logger.debug(tag, "Compare the certificate signature algorithm name: " +
            certSigAlgorithmName + " with " + sigAlg);
         if (sigAlg.trim().equals(newCertSigAlgorithmName)) {
               Logger.debug(tag, "The certificate signature algorithm name: " + certSigAlgorithmName + " is valid.");
            return true;
         }
      }

      Logger.debug(tag, "The certificate signature algorithm name: " + certSigAlgorithmName + " is not valid.");
      return false;
   }

   /**
    * Remembers the URI of the last home-screen shortcut made for a desktop or app.
    */
   public static void saveShortcutUri(Context context, String uri) {
       // Each save overwrites the previous URI under the one ShortcutUri key.
       Utility.getAppSharedPreferences(context).edit().putString("ShortcutUri", uri).apply();
   }

   public static Map<String, ?> getAllPreferences() {
       // Returns every key in the app store, including those written by the setters here.
       return Utility.getAppSharedPreferences(appContext).getAll();
   }

   // the member LaunchItemSelectorPrompt calls
   /**
    * Whether the launch-item screen offers the remote apps' display settings; on unless turned off.
    */
   public static boolean isAppSettingsEnabled(Context context) {
       // Defaults to true when the key has never been written.
       return Utility.getAppSharedPreferences(context).getBoolean("AppSettingsEnabled", true);
   }

   // the members VMwareViewPcoipActivity calls
   /**
    * Whether PCoIP is left out of the protocols offered to servers; offered unless turned off.
    */
   public static boolean isPcoipDisabled() {
       return Utility.getAppSharedPreferences(appContext).getBoolean("PcoipDisabled", false);
   }

   /**
    * Whether the new-feature dialog is still to be shown; it is until it has been seen.
    */
   public static boolean shouldShowFeatureDialog(Context context) {
       // The stored flag is inverted: an absent key reads false, so the dialog is due.
       return !Utility.getAppSharedPreferences(context).getBoolean("FeatureDialogShown", false);
   }
}
