/*
 * Builds and caches the help-site URL for the device locale and the app's major market version.
 * updateUrl rebuilds the URL only when the locale string changes and a version is available.
 * getUrl returns the last URL built, or an empty string before the first success.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.text.TextUtils;

import com.vmware.view.client.android.util.Utility;

import java.util.HashMap;
import java.util.Locale;

public class HelpUrls {
   /**
    * Keys are a language or language_country; values are the path segment put into the URL, empty
    * for English.
    */
   private static final HashMap<String, String> localeSuffixes = new HashMap<String, String>();
   private static String currentUrl = "";
   private static String currentLocale = "";

   static {
      // Path segment of the help site for each supported locale.
      localeSuffixes.put("en", "");
      localeSuffixes.put("de", "/de-DE");
      localeSuffixes.put("fr", "/fr-FR");
      localeSuffixes.put("ko", "/ko-KR");
      localeSuffixes.put("ja", "/ja-JP");
      localeSuffixes.put("zh_CN", "/zh-CN");
      localeSuffixes.put("zh_TW", "/zh-TW");
      localeSuffixes.put("zh_HK", "/zh-TW");
      localeSuffixes.put("zh_MO", "/zh-TW");
      localeSuffixes.put("es", "/es-ES");
   }

   private static String buildUrl(Locale currentLocale, String filterVersion) {
      // Tries language_country first so that Chinese variants map by region (zh_HK gives /zh-TW),
      // then the language alone, then English. Both branches end the same way: a language with no
      // entry falls back to the en entry.
      String countryCode = localeSuffixes.get(currentLocale.getLanguage() + "_" + currentLocale.getCountry());
      if (countryCode == null) {
         if (Utility.isTouchEnabled()) {
            // Falls back to English if there is no entry for the user's language.
            countryCode = localeSuffixes.getOrDefault(currentLocale.getLanguage(), localeSuffixes.get("en"));
         } else {
            countryCode = localeSuffixes.get(currentLocale.getLanguage());
            if (countryCode == null) {
               countryCode = localeSuffixes.get("en");
            }
         }

      }
      return String.format("https://docs.vendor.example%s/bundle/HorizonClientAndroidGuideV%s/page/HorizonClientforAndroidGuide.html",
         countryCode, filterVersion);
   }

   private static String getMarketVersion(Context context) {
      if (null == context) {
         return null;
      }

      String marketVersion = Utility.getMarketVersion(context);
      if (null == marketVersion) {
         return null;
      }

      // Splits on literal dots, so 8.12.0 puts 8 in the URL path; an empty array, as from a string
      // of only dots, is logged and treated as no version.
      String[] parts = marketVersion.split("\\.");
      if (parts.length < 1) {
         Logger.error("Help", String.format("Unexpected market version: %s!", marketVersion));
         return null;
      }

      // only the first part of the market version is used
      return parts[0];
   }

   public static String getUrl() {
      return currentUrl;
   }

   public static void updateUrl(Locale locale, Context context) {
      // do nothing if the current locale is not changed
      if (currentLocale.equals(locale.toString())) {
         return;
      }

      String marketVersion = getMarketVersion(context);
      // currentLocale is left unchanged on failure, so the next call with the same locale tries
      // again.
      if (TextUtils.isEmpty(marketVersion)) {
         return;
      }
      currentUrl = buildUrl(locale, marketVersion);
      currentLocale = locale.toString();
   }
}
