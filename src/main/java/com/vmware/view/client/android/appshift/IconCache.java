/*
 * Caches icon bitmaps by name in a soft-reference memory map and in on-disk directories, all held
 * in static state. initDirs must run first: it sets the target icon width for the screen density
 * and fills the read and write directory lists that loadBitmap, isCached and storeBitmap walk.
 * findClosestIconHash uses that width to pick an icon variant, storeBitmap persists its bytes, and
 * loadBitmap reads them back, keeping decoded results in memory until the soft references are
 * cleared.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconCache {
   private static List<String> readDirs = new ArrayList<>();
   private static List<String> writeDirs = new ArrayList<>();
   /**
    * Soft references let the runtime reclaim bitmaps under memory pressure; a cleared entry falls
    * back to a disk read.
    */
   private static Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();
   private static int targetWidth;
   /**
    * Densities of 120 or 160 dpi give 24, 240 gives 36, and any other value gives 48.
    */
   private static int getDensityIconSize(Context context) {
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      int resolution = displayMetrics.densityDpi;
      if(resolution != 120 && resolution != 160) {
         if(resolution != 240) {
            return 48;
         } else {
            return 36;
         }
      } else {
         return 24;
      }
   }
   public static Bitmap loadBitmap(String name) {
      Bitmap bitmap = null;
      SoftReference<Bitmap> reference = bitmapCache.get(name);
      if(reference != null) {
         bitmap = reference.get();
         if(bitmap != null) {
            return bitmap;
         }
      }

      // The first directory that holds the file decides the result.
      for(int i = 0; i < readDirs.size(); ++i) {
         FileInputStream stream = null;
         try {
            File file = new File(readDirs.get(i), name);
            if(!file.exists()) {
               continue;
            }
            stream = new FileInputStream(file);

            // The buffer is sized from available() and filled in a loop, because a single read may
            // return fewer bytes. A negative read ends the loop early, and the offset check then
            // rejects the data.
            int available = stream.available();
            byte[] data = new byte[available];
            int offset = 0;
            while(offset < available) {
               int read = stream.read(data, offset, available - offset);
               if(read < 0) {
                  break;
               }
               offset += read;
            }

            if(offset >= available && Utility.isValidPng(data)) {
               bitmap = BitmapFactory.decodeByteArray(data, 0, available);
               if(bitmap != null) {
                  SoftReference<Bitmap> newReference = new SoftReference<>(bitmap);
                  bitmapCache.put(name, newReference);
               }
            }
            // Once a file exists, its outcome is final: a failed check or decode returns null
            // without trying later directories, while an exception is logged and the loop moves
            // on.
            return bitmap;
         } catch (Exception e) {
            Logger.error("CacheUtils", "failed to get bitmap from cache: " + e.getMessage());
         } finally {
            if(stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
                  Logger.error("CacheUtils", "failed to close FileInputStream: " + e.getMessage());
               }
            }
         }
      }

      return bitmap;
   }

   /**
    * Returns null for a null or empty array. An exact width match returns at once; otherwise one
    * shared best distance is tracked, and any recorded larger icon wins over a smaller one.
    */
   public static String findClosestIconHash(Context context, IconMetaData[] icons) {
      if(icons == null) {
         return null;
      } else if(icons.length <= 0) {
         return null;
      } else {
         int bestDistance = Integer.MAX_VALUE;
         int smallerIndex = -1;
         int largerIndex = -1;

         for(int i = 0; i < icons.length; ++i) {
            IconMetaData icon = icons[i];
            int diff = icon.width - targetWidth;
            if(diff == 0) {
               return icon.hash;
            }

            // Example with target 48: for widths 64 then 40, 64 is recorded at distance 16, then
            // 40 at distance 8, and 64 is returned. For widths 40 then 64, 64 is not within
            // distance 8, so 40 is returned.
            if(diff > 0 && diff <= bestDistance) {
               bestDistance = diff;
               largerIndex = i;
            } else if(diff < 0 && Math.abs(diff) < bestDistance) {
               bestDistance = Math.abs(diff);
               smallerIndex = i;
            }
         }

         if(largerIndex != -1) {
            return icons[largerIndex].hash;
         } else {
            return icons[smallerIndex].hash;
         }
      }
   }

   public static String getFilesDirPath(Context context) {
      File filesDir = context.getFilesDir();
      return filesDir == null?null:filesDir.getAbsolutePath();
   }
   /**
    * Returns true for a live memory entry or for a file of that name in any read directory; the
    * file is neither validated nor decoded.
    */
   public static boolean isCached(String name) {
      if(name == null) {
         return false;
      } else {
         SoftReference<Bitmap> reference = bitmapCache.get(name);
         if(reference != null && reference.get() != null) {
            return true;
         } else {
            boolean found = false;

            for(int i = 0; i < readDirs.size(); ++i) {
               if((new File(readDirs.get(i), name)).exists()) {
                  found = true;
                  break;
               }
            }

            return found;
         }
      }
   }

   public static void storeBitmap(byte[] data, String name) {
      // With no write directory, the icon is only decoded into the memory cache; with one, it is
      // only written to disk and decoded on a later loadBitmap.
      if(writeDirs.size() == 0) {
         Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
         SoftReference<Bitmap> reference = new SoftReference<>(bitmap);
         bitmapCache.put(name, reference);
      }

      // Stops after the first successful write; failures move on to the next directory.
      for(int i = 0; i < writeDirs.size(); ++i) {
         FileOutputStream stream = null;
         try {
            File dir = new File(writeDirs.get(i));
            if(!dir.exists() && !dir.mkdirs()) {
               Logger.error("CacheUtils", "Failed to make folder for " + writeDirs.get(i));
               continue;
            }
            stream = new FileOutputStream(writeDirs.get(i) + File.separator + name);
            stream.write(data);
            return;
         } catch (Exception e) {
            Logger.errorWithThrowable("CacheUtils", "Exception in saving unity touch image cache", e);
         } finally {
            if(stream != null) {
               try {
                  stream.close();
               } catch (Exception e) {
                  // ignored
               }
            }
         }
      }
   }

   public static void initDirs(Context context) {
      targetWidth = getDensityIconSize(context);
      readDirs.clear();
      writeDirs.clear();
      String storageState = Environment.getExternalStorageState();
      File extDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      // The external pictures directory is searched first, and only when storage is mounted
      // read-only.
      if("mounted_ro".equals(storageState) && extDir != null) {
         String extCache = extDir.getAbsolutePath();
         readDirs.add(extCache);
      }

      File filesDir = context.getFilesDir();
      // Without an internal files directory no write directory is added, so storeBitmap keeps
      // icons in memory only.
      if (filesDir == null) {
         return;
      }

      readDirs.add(filesDir.getAbsolutePath());
      StatFs fs = new StatFs(filesDir.getPath());
      long total = fs.getBlockCount();
      long free = (long)fs.getAvailableBlocks();
      float freePercent = 0.1F;
      // Writes are allowed only while more than 10% of blocks are free, e.g. 1,000 free of 8,000
      // passes because 1,000 > 800.
      if((float)free > (float)total * freePercent) {
         writeDirs.add(filesDir.getAbsolutePath());
      }

   }
}
