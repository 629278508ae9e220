/*
 * Draws five copies of the watermark: one centred and one in each corner. Each copy is fitted into
 * one third of the area's width and height. The corner copies are inset by the offset field that
 * getFittedBitmap sets, so the fit call has to come before offset is read. draw works in scaled
 * size coordinates; drawForDisplay works in display pixels.
 */
package com.vmware.view.client.android.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.vmware.view.client.android.screen.DisplayLayout;

// "multiple only" fit style
class MultipleWatermarkDrawer extends BaseWatermarkDrawer {

   public void draw(
      Canvas canvas,
      Rect surface,
      Rect dstRect,
      Rect blitRect,
      Rect viewSize,
      Rect size,
      int titleHeight)
   {
      // Each copy gets a third of the area: a 1200x900 view with no title bar gives a 400x300
      // slot.
      Bitmap bitmap = getFittedBitmap(viewSize.width() / 3f, (viewSize.height() - titleHeight) / 3f);
      float ratio = (float)size.width() / viewSize.width();
      Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      int width = (int)(bitmap.getWidth() * ratio);
      int height = (int)(bitmap.getHeight() * ratio);
      // The full scaled title height is kept here. The centred copy uses half of it, while the top
      // corners start just below the title bar.
      int titleOffset = (int)(titleHeight * ratio);
      Rect dst = new Rect(
         size.left + (size.width() - width) / 2,
         size.top + titleOffset / 2 + (size.height() - height) / 2,
         size.left + (size.width() + width) / 2,
         size.top + titleOffset / 2 + (size.height() + height) / 2);
      canvas.drawBitmap(bitmap, src, dst, null);
      // offset was set in view pixels by the getFittedBitmap call above, so it is scaled into size
      // coordinates like the bitmap.
      int offset = (int)(this.offset * ratio);
      // offsetTo moves dst but keeps the width and height of the centred rect, so every corner
      // copy has the same size.
      dst.offsetTo(size.left + offset, size.top + titleOffset + offset);
      canvas.drawBitmap(bitmap, src, dst, null);
      dst.offsetTo(
         size.right - offset - width,
         size.top + titleOffset + offset);
      canvas.drawBitmap(bitmap, src, dst, null);
      // The bottom corners are measured from size.bottom, so the title offset does not apply to
      // them.
      dst.offsetTo(size.left + offset, size.bottom - offset - height);
      canvas.drawBitmap(bitmap, src, dst, null);
      dst.offsetTo(size.right - offset - width, size.bottom - offset - height);
      canvas.drawBitmap(bitmap, src, dst, null);
   }

   public void setup(
      Bitmap image,
      int rotation,
      int margin,
      int alpha)
   {
      super.setup(image, rotation, margin, alpha);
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
         Bitmap fit = getFittedBitmap(width / 3f, height / 3f);
         // center
         canvas.drawBitmap(fit, (width - fit.getWidth()) / 2, (height - fit.getHeight()) / 2, null);
         // offsetX already includes the right inset; offsetY does not, so offset is subtracted at
         // each bottom draw. With width 1200, a fit 300 wide and offset 20, offsetX is 880.
         int offsetX = width - fit.getWidth() - offset;
         int offsetY = height - fit.getHeight();
         // upper left
         canvas.drawBitmap(fit, offset, offset, null);
         // upper right
         canvas.drawBitmap(fit, offsetX, offset, null);
         // bottom left
         canvas.drawBitmap(fit, offset, offsetY - offset, null);
         // bottom right
         canvas.drawBitmap(fit, offsetX, offsetY - offset, null);
      }
   }
}
