/*
 * Draws a single fitted watermark centred in the target area. draw fits the image to view
 * coordinates, then scales the result into the size rect by the width ratio. It shifts the image
 * down so it centres below the title bar. drawForDisplay centres the image directly in the
 * display's pixel size.
 */
package com.vmware.view.client.android.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.vmware.view.client.android.screen.DisplayLayout;

// "center only" fit style
class CenterWatermarkDrawer extends BaseWatermarkDrawer {
   private Bitmap rotated;

   public void draw(
      Canvas canvas,
      Rect surface,
      Rect dstRect,
      Rect blitRect,
      Rect viewSize,
      Rect size,
      int titleHeight)
   {
      // The title bar height is excluded so the image fits only the content area below it.
      Bitmap bitmap = getFittedBitmap(viewSize.width(), viewSize.height() - titleHeight);
      // This maps view pixels to size pixels. With a view 1000 wide and a size 500 wide, the ratio
      // is 0.5, and a 200x100 fitted bitmap is drawn at 100x50.
      float ratio = (float)size.width() / viewSize.width();
      Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      int width = (int)(bitmap.getWidth() * ratio);
      int height = (int)(bitmap.getHeight() * ratio);
      // The fitted area is the view minus the title bar, so centring within it means moving down
      // by half the scaled title height.
      int titleOffset = (int)(titleHeight * ratio / 2);
      Rect dst = new Rect(
         size.left + (size.width() - width) / 2,
         size.top + titleOffset + (size.height() - height) / 2,
         size.left + (size.width() + width) / 2,
         size.top + titleOffset + (size.height() + height) / 2);
      canvas.drawBitmap(bitmap, src, dst, null);
   }

   // Note: the rotated image is computed once at setup
   public void setup(
      Bitmap image,
      int rotation,
      int margin,
      int alpha)
   {
      super.setup(image, rotation, margin, alpha);
      rotated = rotateImage();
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
      // A zero slot size with no live bitmap draws nothing.
      if (width > 0 && height > 0) {
         Bitmap fit = getFittedBitmap(width, height);
         int left = (width - fit.getWidth()) / 2;
         int top = (height - fit.getHeight()) / 2;
         canvas.drawBitmap(fit, left, top, null);
      }
   }
}
