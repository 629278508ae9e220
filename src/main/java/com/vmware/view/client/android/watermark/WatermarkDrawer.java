/*
 * A contract for watermark fit styles: setup prepares the image, draw paints one surface region or
 * drawForDisplay paints a whole display, and refresh rebuilds any size-dependent caches.
 */
package com.vmware.view.client.android.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.vmware.view.client.android.screen.DisplayLayout;

interface WatermarkDrawer {
   public void draw(
      Canvas canvas,
      Rect surface,
      Rect dstRect,
      Rect blitRect,
      Rect viewSize,
      Rect size,
      int titleHeight);

   public void drawForDisplay(
      Canvas canvas,
      DisplayLayout.DisplayInfo displayInfo);

   public void setup(
      Bitmap image,
      int rotation,
      int margin,
      int alpha);

   public void refresh();
}
