/*
 * Gathers, compresses, trims and shares the app's diagnostic logs, and switches debug logging on
 * and off across the app's logging layers. Log files are found by regular expressions on their
 * names in the internal and external app files directories, and are returned newest first by
 * sorting the names in reverse. compressAndListLogs turns raw logs into sibling .zip files,
 * trimOldLogs keeps a bounded number per category, and createShareChooser attaches the files, or
 * one all-in-one zip made by zipFiles, to share intents for apps that can also send email.
 * collectDebugInfo builds an ordered map of app, OS, device, memory and storage details, and
 * startLogging and stopLogging pair the logging switches.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.vmware.view.client.android.cdk.Debug;
import com.vmware.view.client.android.derivedcredentials.SmartcardManager;
import com.vmware.view.client.android.settings.PcoipSettingsWriter;
import com.vmware.view.client.android.util.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogReporter {

   /**
    * Format of the timestamp in generated names; its 14 characters are what the \d{14} parts of
    * the name patterns below expect.
    */
   private static final String LOG_DATE_FORMAT = "yyyyMMddHHmmss";
   /**
    * Alternation of the raw, uncompressed name forms for each log type; hasLogFiles uses it to
    * detect raw logs.
    */
   private static final String LOG_FILE_NAME_PATTERN = "Horizon_View_Client_logs_\\d{14}\\.txt" + "|"
         + "pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}" + "|" + "libcdk_\\d{14}\\.txt" + "|"
         + "vmware-blastproxy-\\d*\\.log.A" + "|" + "vmware-mks-\\d*\\.log" + "|" + "method_trace_\\d{14}\\.trace";
   /**
    * Same alternatives as the raw pattern with .zip appended, matching the sibling files
    * compressFile produces; compressAndListLogs returns files that match it.
    */
   private static final String COMPRESSED_LOG_FILE_NAME_PATTERN = "Horizon_View_Client_logs_\\d{14}\\.txt\\.zip" + "|"
         + "pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}\\.zip" + "|" + "libcdk_\\d{14}\\.txt\\.zip" + "|"
         + "vmware-blastproxy-\\d*\\.log.A\\.zip" + "|" + "vmware-mks-\\d*\\.log\\.zip" + "|"
         + "method_trace_\\d{14}\\.trace\\.zip";
   /**
    * Crash archives are expected to carry the .zip extension, although crashLogName itself adds no
    * extension.
    */
   private static final String CRASH_FILE_NAME_PATTERN = "crash_\\d{14}\\.zip";
   private static final String ALL_IN_ONE_LOG_FILE_NAME_PATTERN = "Horizon_View_Client_logs_all_in_one_\\d{14}\\.zip";

   /**
    * Per-category limit: each trimmed name pattern in trimOldLogs keeps at most this many of its
    * newest files.
    */
   private static final int MAX_FILE_NUM_TO_REMAIN = 5;

   /**
    * Steps the value through bytes, KB, MB and GB by repeated division by 1024, rounding to two
    * decimals half-up with a localized unit suffix.
    */
   private static String formatSize(Context context, long bytes) {
      String suffix;

      if (bytes < 1024) {
         suffix = context.getString(R.string.size_byte);
         return bytes + suffix;
      } else {
         BigDecimal big = new BigDecimal(bytes);
         BigDecimal base = new BigDecimal(1024);
         // divide without a MathContext throws on a non-terminating quotient, but dividing by a
         // power of two always terminates, so this is exact. Example: 1536 bytes gives 1.5,
         // printed as 1.50 with the KB suffix.
         BigDecimal result = big.divide(base);
         // intValue truncates, so 1023.9 KB stays in KB. Example: 5242880 bytes is 5120 KB, which
         // is not below 1024 and falls through to 5.00 MB.
         if (result.intValue() < 1024) {
            suffix = context.getString(R.string.size_kilo_byte);
            return result.setScale(2, BigDecimal.ROUND_HALF_UP) + suffix;
         } else {
            result = result.divide(base);
            if (result.intValue() < 1024) {
               suffix = context.getString(R.string.size_mega_byte);
               return result.setScale(2, BigDecimal.ROUND_HALF_UP) + suffix;
            } else {
               result = result.divide(base);
               suffix = context.getString(R.string.size_giga_byte);
               return result.setScale(2, BigDecimal.ROUND_HALF_UP) + suffix;
            }
         }
      }
   }

   /**
    * Create share chooser intent that posts text and log files via selected
    * APPs.
    */
   public static Intent createShareChooser(Context context, Intent textIntent, String title, List<File> files) {
      // Works on a copy so the caller's text intent keeps its action and extras; the text extras
      // carry over into every target intent built from this copy.
      Intent filesIntent = new Intent(textIntent);
      PackageManager manager = context.getPackageManager();
      // This first query uses whatever action the text intent came with, before the action is
      // changed below.
      List<ResolveInfo> shareActivities = manager.queryIntentActivities(filesIntent, PackageManager.MATCH_DEFAULT_ONLY);
      Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
      // A mailto SENDTO intent finds email-capable apps; only activities that both accept the
      // share and handle email become targets.
      emailIntent.setData(Uri.fromParts("mailto", "", null));
      List<ResolveInfo> emailActivities = manager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
      List<Intent> targetShareIntents = new ArrayList<Intent>();
      List<String> targetShareActivityNames = new ArrayList<String>();

      // With several files, email apps that accept SEND_MULTIPLE get one intent carrying a content
      // URI for every file, so no zip is needed for them.
      if (files.size() > 1) {
         filesIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
         ArrayList<ResolveInfo> commonActivities = intersectActivities(shareActivities, emailActivities);
         if (!commonActivities.isEmpty()) {
            filesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Uri logZip;
            for (int i = 0; i < files.size(); i++) {
               // File paths are turned into content URIs through the app's FileProvider authority,
               // and the read-grant flag lets the receiving app open them.
               logZip = FileProvider.getUriForFile(context, "com.vmware.view.client.android.fileprovider",
                     files.get(i));
               uris.add(logZip);
            }
            filesIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            for (int i = 0; i < commonActivities.size(); i++) {
               ActivityInfo activity = commonActivities.get(i).activityInfo;
               Intent intent = new Intent(filesIntent);
               intent.setPackage(activity.packageName);
               intent.setClassName(activity.packageName, activity.name);
               targetShareIntents.add(intent);
               // Recording the activity name lets the single-attachment pass below skip apps
               // already offered the multi-file intent, so no app appears twice.
               targetShareActivityNames.add(activity.name);
            }
         }
      }
      // Second pass with ACTION_SEND for apps that take one attachment; the handler query is
      // redone because the set of matching activities depends on the action.
      filesIntent.setAction(Intent.ACTION_SEND);
      ArrayList<ResolveInfo> commonActivities = intersectActivities(manager.queryIntentActivities(filesIntent,
            PackageManager.MATCH_DEFAULT_ONLY), emailActivities);
      if (!commonActivities.isEmpty()) {
         File logZip = null;
         for (int i = 0; i < commonActivities.size(); i++) {
            ActivityInfo activity = commonActivities.get(i).activityInfo;

            if (targetShareActivityNames.contains(activity.name)
                  || (Utility.isChromeOs()
                        && "org.chromium.arc.intent_helper.ArcIntentHelperActivity".equals(activity.name))) {
               // Skip activities already targeted and the ARC intent helper on Chrome OS
               continue;
            }

            // The attachment is chosen lazily and only once: a single file is sent as is, while
            // several files are zipped into one all-in-one archive that is reused for every
            // remaining target.
            if (logZip == null && files.size() == 1) {
               logZip = files.get(0);
            } else if (logZip == null && files.size() > 1) {
               logZip = zipFiles(context, files, LogReporter.allInOneLogName());
            }
            Intent intent = new Intent(filesIntent);
            // If zipping failed, logZip stays null and the target still gets the intent, carrying
            // only the text extras.
            if (logZip != null) {
               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
               Uri logZipUri = FileProvider.getUriForFile(context, "com.vmware.view.client.android.fileprovider",
                     logZip);
               intent.putExtra(Intent.EXTRA_STREAM, logZipUri);
            }
            intent.setPackage(activity.packageName);
            intent.setClassName(activity.packageName, activity.name);
            targetShareIntents.add(intent);
            targetShareActivityNames.add(activity.name);
         }
      }
      // Returns null when no activity handles both sharing and email.
      if (targetShareIntents.isEmpty()) {
         return null;
      }
      Intent chooserIntent;
      // The last target becomes the chooser's primary intent; the rest are offered through
      // EXTRA_INITIAL_INTENTS so every target shows up in one chooser.
      chooserIntent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size() - 1), title);
      if (!targetShareIntents.isEmpty()) {
         chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
               targetShareIntents.toArray(new Parcelable[] {}));
      }
      return chooserIntent;
   }

   /**
    * Accepts a file when its whole name matches the regular expression, since String.matches
    * anchors at both ends; the directory argument is ignored.
    */
   static class FileNameFilter implements FilenameFilter {

      private String pattern;

      public FileNameFilter(String pattern) {
         this.pattern = pattern;
      }

      @Override
      public boolean accept(File dir, String name) {
         if (name.matches(pattern)) {
            return true;
         } else {
            return false;
         }
      }

   }

   /**
    * Orders files by name, descending. For timestamped names the fixed-width yyyyMMddHHmmss part
    * sorts lexically in time order, so the newest file comes first.
    */
   static class ReverseNameComparator implements Comparator<File> {

      @Override
      public int compare(File filea, File fileb) {
         return -filea.getName().compareTo(fileb.getName());
      }
   }

   /**
    * Relies on listLogFiles returning each category newest first: removing index 5 repeatedly
    * deletes the oldest extras. Example: 7 crash files lead to index 5 being removed twice,
    * leaving the 5 newest. Failed deletes are not reported.
    */
   public static void trimOldLogs(Context context) {
      List<File> fileList;

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) crash files
       */
      fileList = listLogFiles(context, CRASH_FILE_NAME_PATTERN);
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always remove all of the all-in-one files
       */
      fileList = listLogFiles(context, ALL_IN_ONE_LOG_FILE_NAME_PATTERN);
      // All-in-one archives are only built for a share, so none are kept between runs.
      for (int i = 0; i < fileList.size(); i++) {
         fileList.get(i).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) raw log files
       */
      fileList = listLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) compressed log files
       */
      fileList = listLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt\\.zip");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) PCoIP raw log files
       */
      fileList = listLogFiles(context, "pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) PCoIP compressed log files
       */
      fileList = listLogFiles(context, "pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}\\.zip");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) cdk raw log files
       */
      fileList = listLogFiles(context, "libcdk_\\d{14}\\.txt");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) cdk compressed log files
       */
      fileList = listLogFiles(context, "libcdk_\\d{14}\\.txt\\.zip");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) mks log files
       * Compressed MKS log are named with extension of .zip
       */
      fileList = listLogFiles(context, "vmware-mks-\\d*\\.log");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) mks compressed log files
       */
      fileList = listLogFiles(context, "vmware-mks-\\d*\\.log\\.zip");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) blast log files
       * Compressed blast log are named with extension of .zip
       */
      fileList = listLogFiles(context, "vmware-blastproxy-\\d*\\.log.A");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }
      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) blast compressed log files
       */
      fileList = listLogFiles(context, "vmware-blastproxy-\\d*\\.log.A\\.zip");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }

      /**
       * Always keep latest MAX_FILE_NUM_TO_REMAIN(5) method trace compressed log files
       */
      fileList = listLogFiles(context, "method_trace_\\d{14}\\.trace\\.zip");
      while (fileList.size() > MAX_FILE_NUM_TO_REMAIN) {
         fileList.remove(MAX_FILE_NUM_TO_REMAIN).delete();
      }
   }

   /**
    * Compresses each raw log category into a sibling .zip file and then lists the compressed logs
    * from both files directories, newest first. Crash and all-in-one archives do not match the
    * returned pattern and are left out.
    */
   public static List<File> compressAndListLogs(Context context) {
      List<File> fileList;

      fileList = listLogFiles(context, "Horizon_View_Client_logs_\\d{14}\\.txt");
      if (fileList.size() > 0) {
         for (int i = 0; i < fileList.size(); i++) {
            // The raw file is deleted only when compression reported success, so a failure leaves
            // the original to be retried on a later call.
            if (compressFile(fileList.get(i))) {
               fileList.get(i).delete();
            }
         }
      }

      fileList = listLogFiles(context, "pcoip_client_\\d{4}_\\d{2}_\\d{2}_\\w{8}-\\w{6}");
      if (fileList.size() > 0) {
         for (int i = 0; i < fileList.size(); i++) {
            if (compressFile(fileList.get(i))) {
               fileList.get(i).delete();
            }
         }
      }

      fileList = listLogFiles(context, "libcdk_\\d{14}\\.txt");
      if (fileList.size() > 0) {
         for (int i = 0; i < fileList.size(); i++) {
            if (compressFile(fileList.get(i))) {
               fileList.get(i).delete();
            }
         }
      }

      fileList = listLogFiles(context, "vmware-blastproxy-\\d*\\.log.A");
      if (fileList.size() > 0) {
         for (int i = 0; i < fileList.size(); i++) {
            if (compressFile(fileList.get(i))) {
               fileList.get(i).delete();
            }
         }
      }

      fileList = listLogFiles(context, "vmware-mks-\\d*\\.log");
      if (fileList.size() > 0) {
         for (int i = 0; i < fileList.size(); i++) {
            if (compressFile(fileList.get(i))) {
               fileList.get(i).delete();
            }
         }
      }

      fileList = listLogFiles(context, "method_trace_\\d{14}\\.trace");
      if (fileList.size() > 0) {
         for (int i = 0; i < fileList.size(); i++) {
            if (compressFile(fileList.get(i))) {
               fileList.get(i).delete();
            }
         }
      }

      return listLogFiles(context, COMPRESSED_LOG_FILE_NAME_PATTERN);
   }

   @SuppressWarnings("resource")
   private static boolean compressFile(File file) {
      FileInputStream inputStream = null;
      ZipOutputStream zipOutput = null;
      BufferedOutputStream output = null;
      FileOutputStream fileStream = null;
      try {
         inputStream = new FileInputStream(file);
         File compressedFile = new File(file.getParentFile(), file.getName() + ".zip");
         fileStream = new FileOutputStream(compressedFile);
         output = new BufferedOutputStream(fileStream);
         zipOutput = new ZipOutputStream(output);
         zipOutput.putNextEntry(new ZipEntry(file.getName()));
         byte[] bytesIn = new byte[1024];
         int read = 0;
         // Copies in 1 KB chunks until read reports end of stream.
         while ((read = inputStream.read(bytesIn)) > 0) {
            zipOutput.write(bytesIn, 0, read);
         }
         zipOutput.closeEntry();
         zipOutput.close();
      } catch (Throwable th) {
         Logger.errorWithThrowable("LogUtils", "Exception in comperssing log files", th);
         return false;
      } finally {
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
         // If the try block did not finish the zip, closeEntry and close here close it and the
         // wrapped streams. The later close calls on output and fileStream then have nothing left
         // to do, and any errors from them are suppressed.
         if (zipOutput != null) {
            try {
               zipOutput.closeEntry();
               zipOutput.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
         if (output != null) {
            try {
               output.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
         if (fileStream != null) {
            try {
               fileStream.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
      }
      return true;
   }

   /**
    * Applies one switch to every logging layer: the Java logger, the Debug logging class, the
    * PCoIP event filter mode, the native library and the smartcard manager.
    */
   public static void setDebugLogging(Context context, boolean enable) {
      Logger.setEnabled(enable);
      Debug.enableDebugLogging(enable);
      if (enable) {
         // Enabling selects event filter mode three; disabling returns to mode two.
         PcoipSettingsWriter.setEventFilterModeThree(context);
      } else {
         PcoipSettingsWriter.setEventFilterModeTwo(context);
      }
      Native.getInstance().nativeEnableDebugLog(enable);
      SmartcardManager.getInstance(context).enableDebugLogging(enable);
   }

   /**
    * Dump the logcat and zip in one file
    *
    * @return File the zip file generated
    */
   public static File dumpLogcat(Context context, File dir, String fileName) {
      // The logcat arguments: -d dumps the current buffer and exits, so the read loop below ends,
      // and -v time adds timestamps to each line.
      List<String> cmdList = new ArrayList<String>();
      cmdList.add("logcat");
      cmdList.add("-d");
      cmdList.add("-v");
      cmdList.add("time");
      File file = null;
      BufferedReader bufferedReader = null;
      ZipOutputStream zipOutput = null;
      FileOutputStream fileStream = null;
      try {
         // create the process to run the logcat command
         String[] cmd = cmdList.toArray(new String[cmdList.size()]);
         // The process output is read to its end before the zip entry is closed.
         Process process = Runtime.getRuntime().exec(cmd);
         bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

         // The output file is fileName.zip in dir, holding one entry named fileName.txt.
         String fileNameWithSuffix = fileName + ".zip";
         file = new File(dir, fileNameWithSuffix);
         fileStream = new FileOutputStream(file);
         zipOutput = new ZipOutputStream(new BufferedOutputStream(fileStream));

         zipOutput.putNextEntry(new ZipEntry(fileName + ".txt"));

         int read = 0;
         char[] data = new char[1024];
         // Characters are read in the reader's default charset and re-encoded to UTF-8 chunk by
         // chunk before being written into the entry.
         while ((read = bufferedReader.read(data)) != -1) {
            byte[] bytes = new String(data, 0, read).getBytes("UTF-8");
            zipOutput.write(bytes, 0, bytes.length);
         }
         zipOutput.closeEntry();
      } catch (Throwable th) {
         // Any failure, including a failed exec, makes the method return null rather than a partly
         // written file.
         file = null;
      } finally {
         if (bufferedReader != null) {
            try {
               bufferedReader.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }

         if (zipOutput != null) {
            try {
               zipOutput.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }

      }
      return file;
   }

   /**
    * Collects matches from the internal files directory and, when present, the app's external
    * files directory, then sorts the combined list so the newest comes first across both.
    */
   public static List<File> listLogFiles(Context context, String nameMatchPattern) {
      List<File> fileList = new ArrayList<File>();
      File[] files = null;

      FileNameFilter filter = new FileNameFilter(nameMatchPattern);

      // listFiles returns null on an I/O error, which is why each result is checked before it is
      // added.
      files = context.getFilesDir().listFiles(filter);
      if (files != null && files.length > 0) {
         fileList.addAll(Arrays.asList(files));
      }

      // getExternalFilesDir returns null when shared storage is not available; in that case only
      // internal files are listed.
      File dir = context.getExternalFilesDir(null);
      if (dir != null) {
         files = dir.listFiles(filter);
         if (files != null && files.length > 0) {
            fileList.addAll(Arrays.asList(files));
         }
      }

      Collections.sort(fileList, new ReverseNameComparator());
      return fileList;
   }

   public static String allInOneLogName() {
      return buildFileName("Horizon_View_Client_logs_all_in_one_", null, ".zip");
   }

   public static String crashLogName() {
      return buildFileName("crash_", null, null);
   }

   public static String logFileName(String suffix) {
      return buildFileName("Horizon_View_Client_logs_", suffix, ".txt");
   }

   /**
    * Concatenates prefix, timestamp and suffix, with an empty or null prefix or suffix left out.
    * An empty or null timestamp is replaced by the current time as 14 digits, so logFileName(null)
    * gives Horizon_View_Client_logs_ followed by 14 digits and .txt.
    */
   public static String buildFileName(String prefix, String timeStamp, String suffix) {
      StringBuilder s = new StringBuilder();
      if (!TextUtils.isEmpty(prefix)) {
         s.append(prefix);
      }
      if (TextUtils.isEmpty(timeStamp)) {
         // SimpleDateFormat is created on each call and uses the default time zone.
         s.append(new SimpleDateFormat(LOG_DATE_FORMAT).format(new Date()));
      } else {
         s.append(timeStamp);
      }
      if (!TextUtils.isEmpty(suffix)) {
         s.append(suffix);
      }
      return s.toString();

   }

   public static String libcdkLogName() {
      return buildFileName("libcdk_", null, ".txt");
   }

   public static String methodTraceLogName() {
      return buildFileName("method_trace_", null, ".trace");
   }

   /**
    * Keeps the activities present in both lists, matching on activity class name only, and returns
    * the email-side ResolveInfo. Each matching pair adds one entry, so repeated names can give
    * repeated results.
    */
   private static ArrayList<ResolveInfo> intersectActivities(List<ResolveInfo> shareActivity,
         List<ResolveInfo> emailActivity) {
      ArrayList<ResolveInfo> commonActivities = new ArrayList<ResolveInfo>();
      for (int i = 0; i < shareActivity.size(); i++) {
         ActivityInfo share = shareActivity.get(i).activityInfo;
         for (int j = 0; j < emailActivity.size(); j++) {
            ActivityInfo email = emailActivity.get(j).activityInfo;
            if (share.name.equals(email.name)) {
               commonActivities.add(emailActivity.get(j));
            }
         }
      }
      return commonActivities;
   }

   /**
    * Total size of the data partition as block size times block count, both read from StatFs.
    */
   private static long getTotalStorageBytes() {
      StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();
      return blockSize * totalBlocks;
   }

   /**
    * Free space on the data partition usable by apps, as block size times available blocks.
    */
   private static long getAvailableStorageBytes() {
      StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      return blockSize * availableBlocks;
   }

   /**
    * Precondition: context must be an Activity, because the cast throws ClassCastException for any
    * other context.
    */
   private static DisplayMetrics getDisplayMetrics(Context context) {
      DisplayMetrics dm = new DisplayMetrics();
      Activity activity = (Activity) context;
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
      return dm;
   }

   private static String describeException(Exception e) {
      return e.getClass().getName() + " occurs";
   }

   /**
    * Builds a LinkedHashMap so entries keep insertion order in the report. Keys are localized
    * labels; the section-title entries have a newline as their value, and the last value in a
    * section ends with a newline to separate the sections.
    */
   public static Map<String, String> collectDebugInfo(final Context context) {
      String name = "";
      int buildNumber = 0;
      PackageInfo packageInfo;
      PackageManager packageManager = context.getPackageManager();

      // Each failure path puts a readable reason into the version-name slot instead of leaving it
      // empty.
      if (packageManager == null) {
         name = "PackageManager is null";
      } else {
         try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            if (packageInfo != null) {
               name = packageInfo.versionName;
               if (name == null) {
                  name = "not set";
               }
            } else {
               name = "PackageInfo is null";
            }

            // The build number comes from the launch activity's BUILD_NUMBER meta-data. If there
            // is no launch intent or no meta-data, the exception is caught, and the version name
            // is replaced by the exception class name while buildNumber stays 0.
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            ActivityInfo info = packageManager.getActivityInfo(intent.getComponent(),
                  PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            buildNumber = info.metaData.getInt("BUILD_NUMBER");
         } catch (Exception e) {
            name = describeException(e);
         }
      }
      Map<String, String> debugInfo = new LinkedHashMap<String, String>();
      debugInfo.put(context.getString(R.string.log_title), "\n");
      debugInfo.put(context.getString(R.string.log_version_name), name);
      debugInfo.put(context.getString(R.string.log_build_number), buildNumber + "\n");

      debugInfo.put(context.getString(R.string.log_android_info), "\n");
      debugInfo.put(context.getString(R.string.log_android_version), Build.VERSION.RELEASE);
      debugInfo.put(context.getString(R.string.log_kernel_version), System.getProperty("os.version"));
      debugInfo.put(context.getString(R.string.log_bootloader), Build.BOOTLOADER);
      DisplayMetrics dm = getDisplayMetrics(context);
      // Resolution is reported as height times width in pixels.
      debugInfo.put(context.getString(R.string.log_screen_resolution), dm.heightPixels + " * " + dm.widthPixels);
      debugInfo.put(context.getString(R.string.log_debug_mode), String.valueOf(isAdbEnabled(context)));
      debugInfo.put(context.getString(R.string.log_sdk), Build.VERSION.SDK + "\n");

      debugInfo.put(context.getString(R.string.log_device_info), "\n");
      debugInfo.put(context.getString(R.string.log_model), Build.MODEL);
      debugInfo.put(context.getString(R.string.log_manufacturer), Build.MANUFACTURER);
      debugInfo.put(context.getString(R.string.log_board), Build.BOARD);
      debugInfo.put(context.getString(R.string.log_display), Build.DISPLAY);
      debugInfo.put(context.getString(R.string.log_hardware), Build.HARDWARE);
      debugInfo.put(context.getString(R.string.log_cpu_arch), Build.CPU_ABI);
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      // Memory and storage byte counts go through formatSize, so they appear as values such as
      // 1.50 with a GB suffix.
      debugInfo.put(context.getString(R.string.log_total_ram), formatSize(context, mi.totalMem));
      debugInfo.put(context.getString(R.string.log_avail_ram), formatSize(context, mi.availMem));

      debugInfo.put(context.getString(R.string.log_internal_storage), formatSize(context, getTotalStorageBytes()));
      debugInfo.put(context.getString(R.string.log_avail_storage), formatSize(context, getAvailableStorageBytes()));

      return debugInfo;
   }

   private static boolean isAdbEnabled(Context context) {
      // Reads the ADB_ENABLED setting with a default of 0 when it is missing; only the value 1
      // counts as enabled.
      int adbEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
      return adbEnabled == 1;
   }

   /**
    * True when any of the four name categories has a file in either files directory. The checks
    * short-circuit, so later directory scans are skipped once one category has a match.
    */
   public static boolean hasLogFiles(Context context) {
      return LogReporter.listLogFiles(context, LogReporter.LOG_FILE_NAME_PATTERN).size() > 0
            || LogReporter.listLogFiles(context, LogReporter.COMPRESSED_LOG_FILE_NAME_PATTERN).size() > 0
            || LogReporter.listLogFiles(context, LogReporter.CRASH_FILE_NAME_PATTERN).size() > 0
            || LogReporter.listLogFiles(context, LogReporter.ALL_IN_ONE_LOG_FILE_NAME_PATTERN).size() > 0;
   }

   /**
    * Start logging: debug log switch, logcat, vmlog, method tracing.
    */
   public static void startLogging(Context context) {
      // The debug switches are turned on before the logcat recorder and the libcdk log start.
      setDebugLogging(context, true);
      LogcatRecorder.getInstance(context).startLogging();
      String dir = PcoipSettingsWriter.getFilesDirPath(context);
      String libcdkLogFileName = libcdkLogName();
      File libcdkLogFile = new File(dir, libcdkLogFileName);
      String libcdkLogFilePath = libcdkLogFile.getAbsolutePath();
      // The log runtime is initialized before openLog, which writes a new timestamped libcdk log
      // in the directory given by PcoipSettingsWriter.
      Debug.initLogRuntime();
      Debug.openLog(libcdkLogFilePath);
      // Method tracing starts only when the utility flag enables it, writing a timestamped .trace
      // file in the same directory.
      if (Utility.isMethodTracingEnabled()) {
         File traceLogFile = new File(dir, methodTraceLogName());
         String traceLogFilePath = traceLogFile.getAbsolutePath();
         android.os.Debug.startMethodTracing(traceLogFilePath);
      }
   }

   /**
    * Stop logging: debug log switch, logcat, vmlog and method tracing.
    */
   public static void stopLogging(Context context) {
      // Reverses startLogging: the switches go off, the libcdk log closes and the logcat recorder
      // stops. stopMethodTracing is called whether or not tracing was started.
      setDebugLogging(context, false);
      Debug.closeLog();
      LogcatRecorder.getInstance(context).stopLogging();
      android.os.Debug.stopMethodTracing();
   }

   /**
    * Packs every file into one zip in the internal files directory, with each entry named by the
    * file's name alone. An empty list, or any failure while reading or writing, gives null.
    */
   public static File zipFiles(Context context, List<File> files, String zipFileName) {
      if (files.size() <= 0) {
         return null;
      }
      FileInputStream inputStream = null;
      ZipOutputStream zipOutput = null;
      BufferedOutputStream output = null;
      FileOutputStream fileStream = null;
      try {
         // An existing archive with this name is overwritten.
         File zipFile = new File(context.getFilesDir(), zipFileName);
         fileStream = new FileOutputStream(zipFile);
         output = new BufferedOutputStream(fileStream);
         zipOutput = new ZipOutputStream(output);
         byte[] bytesIn = new byte[1024];
         int read = 0;
         for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            inputStream = new FileInputStream(f);
            // Two inputs with the same name would create a duplicate entry; ZipOutputStream then
            // throws, and the catch turns that into a null result.
            zipOutput.putNextEntry(new ZipEntry(f.getName()));
            while ((read = inputStream.read(bytesIn)) > 0) {
               zipOutput.write(bytesIn, 0, read);
            }
            zipOutput.closeEntry();
            inputStream.close();
         }
         // The finally block runs before control returns to the caller, so the archive is closed
         // and complete when the caller receives it.
         return zipFile;
      } catch (Throwable th) {
         return null;
      } finally {
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
         if (zipOutput != null) {
            try {
               zipOutput.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
         if (output != null) {
            try {
               output.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
         if (fileStream != null) {
            try {
               fileStream.close();
            } catch (Exception e) {
               /* Suppress the exception */
            }
         }
      }
   }
}
