/*
 * A singleton that receives watermark settings from native code, builds a drawer for the requested
 * fit type and forwards draw calls to it. The update callback decodes the image bytes, bakes the
 * alpha into a new bitmap and runs setup on the calling thread. It then posts the drawer through
 * the Handler, so the drawer field is replaced on the handler's thread and the views are
 * invalidated there. Until a drawer is set, or after clearDrawer, every drawing call does nothing.
 */
package com.vmware.view.client.android.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.unity.UnityManagerImpl;

public class WatermarkManager {
    private static WatermarkManager instance = null;
   public static native int getFitTILE();
   public static native int getFitCENTER();
   public static native int getFitMULTIPLE();
   public static native int getFitABSOLUTE();
   public static native int getFitFILL();
   public static native int getFitFIT();
   public static native int getFitSTRETCH();
   public static native int getFitSPAN();

   /**
    * These values come from native methods when the class is initialized, so the native library
    * must already be loaded by then.
    */
   final private static int fitTile = getFitTILE();
   final private static int fitCenter = getFitCENTER();
   final private static int fitMultiple = getFitMULTIPLE();
   final private static int fitAbsolute = getFitABSOLUTE();
   final private static int fitFill = getFitFILL();
   final private static int fitFit = getFitFIT();
   final private static int fitStretch = getFitSTRETCH();
   final private static int fitSpan = getFitSPAN();

   private WatermarkDrawer drawer;
   private boolean useUnity;

   private WatermarkManager(boolean useUnity) {
      this.useUnity = useUnity;
      initFields();
   }

   /**
    * Only the first call creates the instance, and later useUnity values are ignored. getInstance
    * returns null until this has run.
    */
   public static void createInstance(boolean useUnity) {
      if (instance == null) {
         instance = new WatermarkManager(useUnity);
      }
   }

   public static WatermarkManager getInstance() {
      return instance;
   }

   public native void initFields();

   public void drawForDisplay(
      Canvas canvas,
      DisplayLayout.DisplayInfo displayInfo)
   {
      if (drawer != null) {
         drawer.drawForDisplay(canvas, displayInfo);
      }
   }

   public void drawWatermark(
      Canvas canvas,
      Rect surface,
      Rect dstRect,
      Rect blitRect,
      Rect viewSize,
      Rect size,
      int titleHeight)
   {
      if (drawer != null) {
         drawer.draw(canvas, surface, dstRect, blitRect, viewSize, size, titleHeight);
      }
   }

   public boolean isActive() {
      return drawer != null;
   }

   public void clearDrawer() {
      drawer = null;
   }

   public void refreshDrawer() {
      if (drawer != null) {
         drawer.refresh();
      }
   }

   /**
    * A Handler built without a Looper binds to the thread that creates the manager, so
    * handleMessage runs on that thread.
    */
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
         case SET_WATERMARK:
            drawer = (WatermarkDrawer)msg.obj;
            // In unity mode the unity manager is invalidated; otherwise each display's view is
            // asked to redraw.
            if (useUnity) {
               UnityManagerImpl.getInstance().invalidate(null);
            } else {
               for (DisplayLayout.DisplayInfo info: DisplayLayout.getInstance().displays) {
                  info.view.postInvalidate();
               }
            }
            break;
        }
      }
   };

   private static final int SET_WATERMARK = 10001;

   // invoked by native code
   public void nativeCallback_updateWatermark(
      byte[] image,
      int rotation,
      int margin,
      int fitType,
      int alpha)
   {
      Bitmap baseFrame;
      // Both a thrown exception and a null result return early and leave the current drawer in
      // place, so the previous watermark stays visible.
      try {
         baseFrame = BitmapFactory.decodeByteArray(image, 0, image.length);
      } catch (Exception ex) {
         Logger.error("Watermark", "expected on decoding watermark image " + ex);
         return;
      }
      if (baseFrame == null) {
         Logger.error("Watermark", "expected on decoding watermark image " + null);
         return;
      }
      // Redrawing through a Paint with setAlpha bakes the opacity (0 to 255) into the pixels: 128
      // draws the image at about half its opacity.
      Bitmap watermark = Bitmap.createBitmap(
         baseFrame.getWidth(),
         baseFrame.getHeight(),
         Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(watermark);
      Paint paint = new Paint();
      paint.setAlpha(alpha);
      canvas.drawBitmap(baseFrame, 0, 0, paint);

      WatermarkDrawer drawer = null;
      // Only the tile, center and multiple types get a drawer. Any other value, including the
      // other fit constants, is logged and ignored.
      if (fitType == fitTile) {
         drawer = new TileWatermarkDrawer();
      } else if (fitType == fitCenter) {
         drawer = new CenterWatermarkDrawer();
      } else if (fitType == fitMultiple) {
         drawer = new MultipleWatermarkDrawer();
      }
      if (drawer == null) {
         Logger.debug("Watermark", "unexpected fit type " + fitType);
         return;
      }
      // setup, including rotating and pre-rendering tiles, runs here on the callback thread,
      // before the drawer is handed to the handler.
      drawer.setup(watermark, rotation, margin, alpha);
      Message msg = handler.obtainMessage(SET_WATERMARK);
      msg.obj = drawer;
      handler.sendMessage(msg);
   }

   public void nativeCallback_setAppFilter(String appFilter) {
      // The app filter is used only in unity mode and is dropped otherwise.
      if (useUnity)
         UnityManagerImpl.getInstance().setWatermarkAppFilter(appFilter);
   }
 }
