/*
 * Fills a whole surface with a rotated, repeating grid of the unrotated watermark. Each grid is
 * rendered once per surface width and height and cached by that pair. setup calls refresh, which
 * pre-renders one tile for each display rect in the DisplayLayout singleton. Both draw paths look
 * tiles up by size, and a size that is not cached is logged and rendered on demand.
 */
package com.vmware.view.client.android.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.LruCache;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.screen.DisplayLayout;

// "tile only" fit style
class TileWatermarkDrawer extends BaseWatermarkDrawer {
   /**
    * The limit is 100 MiB counted in bytes. A 1920x1080 ARGB_8888 tile is 8,294,400 bytes, so
    * about twelve fit.
    */
   private LruCache<Point, Bitmap> tileCache = new LruCache<Point, Bitmap>(100 * 1024 * 1024) {
      protected int sizeOf(Point key, Bitmap image) {
         return image.getByteCount();
      }
   };

   private void renderTile(
      int width,
      int height)
   {
      Point key = new Point(width, height);
      // A size that is already cached is not rendered again; the get also marks the entry as
      // recently used.
      if (tileCache.get(key) != null) {
         return;
      }
      Bitmap tiledWater = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(tiledWater);
      // save and restore bracket the translate and rotate, so the canvas transform is reset before
      // the bitmap is cached.
      canvas.save();
      // translate point (0,0) to center of canvas
      canvas.translate(width / 2, height / 2);
      canvas.rotate(rotation);
      double radians = Math.toRadians(rotation);
      double sin = Math.abs(Math.sin(radians));
      double cos = Math.abs(Math.cos(radians));
      // After rotation the grid must still cover every canvas corner, so the loops span the
      // rotated bounding box. For 1000x500 at 30 degrees, that box is 1117x934.
      int newWidth = (int)Math.ceil(width * cos + height * sin);
      int newHeight = (int)Math.ceil(width * sin + height * cos);
      // This is the grid step: the image plus the margin on both sides, so a 200x80 image with
      // margin 20 repeats every 240x120.
      int deltaWidth = image.getWidth() + 2 * margin;
      int deltaHeight = image.getHeight() + 2 * margin;
      // translated point (0,0) is the center of canvas
      for (int x =  -newWidth / 2; x < newWidth / 2; x += deltaWidth) {
         for (int y =  -newHeight / 2; y < newHeight / 2; y += deltaHeight)
           canvas.drawBitmap(image, x, y, null);
      }
      canvas.restore();
      tileCache.put(key, tiledWater);
   }

   private Bitmap getTile(
      int width,
      int height)
   {
      Point key = new Point(width, height);
      Bitmap retval = tileCache.get(key);
      if (retval == null) {
         Logger.error("TileWatermarkDrawer", "empty tiledWatermark for blending");
         // A cache miss is logged, then the tile is rendered synchronously and read back.
         renderTile(width, height);
         retval = tileCache.get(key);
      }
      return retval;
   }

   public void draw(
      Canvas canvas,
      Rect surface,
      Rect dstRect,
      Rect blitRect,
      Rect viewSize,
      Rect size,
      int titleHeight)
   {
      Bitmap tile = getTile(surface.width(), surface.height());
      // Moves the caller's dstRect, in place, into surface-relative coordinates, because the
      // tile's origin is the surface corner. That region of the tile is then drawn into blitRect.
      dstRect.offset(-surface.left, -surface.top);
      canvas.drawBitmap(tile, dstRect, blitRect, null);
   }

   public void setup(
      Bitmap image,
      int rotation,
      int margin,
      int alpha)
   {
      super.setup(image, rotation, margin, alpha);
      refresh();
   }

   public void refresh() {
      for (DisplayLayout.DisplayInfo info: DisplayLayout.getInstance().displays) {
         // Displays with the same width and height share one cache entry.
         renderTile(info.rect.width(), info.rect.height());
      }
   }

   public void drawForDisplay(
      Canvas canvas,
      DisplayLayout.DisplayInfo displayInfo)
   {
      int width = displayInfo.slotWidth;
      int height = displayInfo.slotHeight;
      // prefer live window size first
      if (displayInfo.bitmap != null) {
         width = displayInfo.bitmap.getWidth();
         height = displayInfo.bitmap.getHeight();
      }
      if (width > 0 && height > 0) {
         // The key is the live bitmap size or the slot size, which can differ from the display
         // rects used by refresh; such sizes are rendered on first use.
         Bitmap tile = getTile(width, height);
         canvas.drawBitmap(tile, 0, 0, null);
      }
   }
}
