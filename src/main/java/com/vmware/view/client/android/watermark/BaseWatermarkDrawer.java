/*
 * Rotates a watermark bitmap once at setup and hands out copies scaled so that the image plus a
 * margin on each side fits a given area. setup must run before getFittedBitmap, because fitting
 * reads the rotated bitmap that setup builds and caches under ratio 1. getFittedBitmap also sets
 * the shared offset field (the margin at the chosen scale), which subclasses read right after
 * calling it. Scaled copies sit in an LRU cache keyed by scale ratio.
 */
package com.vmware.view.client.android.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.LruCache;

public abstract class BaseWatermarkDrawer implements WatermarkDrawer {
   protected Bitmap image;
   protected int rotation;
   protected int margin;
   protected int alpha;

   private Bitmap rotatedImage;
   protected int offset;

   /**
    * The cache budget is 20 MiB, and sizeOf counts bytes, so a 500x200 ARGB_8888 bitmap uses
    * 400,000 of it.
    */
   private LruCache<Float, Bitmap> scaledCache = new LruCache<Float, Bitmap>(20 * 1024 * 1024) {
      protected int sizeOf(Float ratio, Bitmap image) {
         return image.getByteCount();
      }
   };

   private Bitmap getScaledBitmap(float ratio) {
      Bitmap retval = scaledCache.get(ratio);
      if (retval == null) {
         // Math.max keeps each side at least 1 pixel, because createBitmap rejects zero sizes: a
         // 300x40 image at ratio 0.02 becomes 6x1, not 6x0.
         retval = Bitmap.createBitmap(
            Math.max(1, (int)(rotatedImage.getWidth() * ratio)),
            Math.max(1, (int)(rotatedImage.getHeight() * ratio)),
            Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(retval);
         canvas.scale(ratio, ratio);
         canvas.drawBitmap(rotatedImage, 0, 0, null);
         scaledCache.put(ratio, retval);
      }
      return retval;
   }

   public void setup(
      Bitmap image,
      int rotation,
      int margin,
      int alpha)
   {
      this.image = image;
      this.rotation = rotation;
      this.margin = margin;
      this.alpha = alpha;
      rotatedImage = rotateImage();
      scaledCache.put(1.0f, rotatedImage);
   }

   public void refresh() {
      // default for non-cached
   }

   protected Bitmap rotateImage() {
      Bitmap rotated;
      // Any multiple of 360, including 0 and negatives, reuses the source bitmap without copying
      // it.
      if (rotation % 360 == 0) {
         rotated = image;
      } else {
         int width = image.getWidth();
         int height = image.getHeight();
         double radians = Math.toRadians(rotation);
         double sin = Math.abs(Math.sin(radians));
         double cos = Math.abs(Math.cos(radians));
         // This is the bounding box of the rotated rectangle: 200x100 at 90 degrees gives 100x200,
         // and at 45 degrees both sides are ceil(300 * 0.7071) = 213.
         int newWidth = (int)Math.ceil(width * cos + height * sin);
         int newHeight = (int)Math.ceil(width * sin + height * cos);
         rotated = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(rotated);
         // Rotating about the new canvas centre and drawing the image centred on it keeps every
         // corner inside the enlarged bitmap.
         canvas.rotate(rotation, newWidth / 2, newHeight / 2);
         canvas.drawBitmap(image, (newWidth - width) / 2, (newHeight - height) / 2, null);
      }
      return rotated;
   }

   protected Bitmap getFittedBitmap(
      float width,
      float height)
   {
      Bitmap source;
      int sourceWidth = rotatedImage.getWidth();
      int sourceHeight = rotatedImage.getHeight();
      // Example: a 400x200 rotated image with margin 50 needs 500x300. In a 250x300 area the ratio
      // is min(0.5, 1.0) = 0.5, which gives a 200x100 bitmap and an offset of 25.
      if (width >= sourceWidth + 2 * margin && height >= sourceHeight + 2 * margin) {
         source = rotatedImage;
         offset = margin;
      } else {
         float ratio = Math.min(
            width / (sourceWidth + 2 * margin),
            height / (sourceHeight + 2 * margin));
         // The exact float ratio is the key, so each distinct area size can add its own cache
         // entry until eviction.
         source = getScaledBitmap(ratio);
         offset = (int)(ratio * this.margin);
      }
      return source;
   }
}
