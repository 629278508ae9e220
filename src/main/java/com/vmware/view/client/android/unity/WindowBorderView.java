/*
 * Draws a gray rectangle outline inside a popup while a unity window is dragged to a new size,
 * then applies the final size to the remote window. bind must run first, because every other
 * method reads the stored popup and window. Each pointer move goes through refreshBorder, which
 * has the subclass's computeBorderRect update the border and then redraws it. applyResize turns
 * the view-pixel edges into desktop coordinates, keeps them inside one display, sends the move and
 * resize, and closes the popup. Releasing the primary mouse button also closes the popup without
 * resizing.
 */
package com.vmware.view.client.android.unity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.PopupWindow;

import com.vmware.view.client.android.screen.DisplayLayout;

public abstract class WindowBorderView extends View {
   protected Paint paint;
   protected PopupWindow popupWindow;
   protected UnityWindow window;
   protected PointerIcon pointerIcon;
   protected int anchorX;
   protected int anchorY;
   /**
    * Edges of the outline in this view's pixels. onDraw draws them and applyResize converts them,
    * so both use whatever computeBorderRect leaves here rather than the rect it is handed.
    */
   protected int top;
   protected int left;
   protected int right;
   protected int bottom;

   /**
    * Turns the pointer position x, y into a border. refreshBorder and applyResize both pass
    * window.borderRect as the target.
    */
   protected abstract void computeBorderRect(int x, int y, Rect rect);

   public WindowBorderView(Context context, AttributeSet attrs) {
      super(context, attrs);
      paint = new Paint();
      // Alpha 200 of 255 gives a partly see-through mid gray, drawn as 5 px strokes.
      paint.setARGB(200, 155, 155, 155);
      paint.setStrokeWidth(5);
   }

   /**
    * Builds this view's pointer icon from a host cursor image. A null bitmap or a negative pointer
    * scale leaves the current icon in place.
    */
   public void setCursorBitmap(Bitmap bitmap) {
      if (bitmap == null) {
         return;
      }

      DisplayLayout displayLayout = DisplayLayout.getInstance();
      float scaleFactor = displayLayout.getPointerScale(window.displayIndex);
      if (scaleFactor < 0) {
         return;
      }

      // Scales to the display's pointer size but keeps at least 1 px. Example: a 32x32 bitmap at
      // scale 1.5 becomes 48x48.
      int width = Math.max(Math.round((float) bitmap.getWidth() * scaleFactor), 1);
      int height = Math.max(Math.round((float) bitmap.getHeight() * scaleFactor), 1);

      Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

      // The hot spot is scaled the same way and clamped to the last pixel. Example: cursorX 31 at
      // scale 1.5 rounds to 47, which is the last column of a 48 px image.
      int hotx = Math.min(scaledBitmap.getWidth() - 1, Math.round((float) displayLayout.cursorX * scaleFactor));
      int hoty = Math.min(scaledBitmap.getHeight() - 1, Math.round((float) displayLayout.cursorY * scaleFactor));

      PointerIcon newCursor = PointerIcon.create(scaledBitmap, hotx, hoty);
      pointerIcon = newCursor;
      setPointerIcon(newCursor);
   }

   public void applyResize(int x, int y) {
      DisplayLayout layout = DisplayLayout.getInstance();

      // The border is updated before the scale check, so it changes even when the resize is
      // abandoned below.
      computeBorderRect(x, y, window.borderRect);

      float scale = layout.getPointerScale(window.displayIndex);
      // A negative scale returns here, before the move request and before the popup is dismissed.
      if (scale < 0) {
         return;
      }

      // Divides by the pointer scale and adds the display origin. Example: scale 2, left 100,
      // right 500 and a display at x 1920 give width 200 and windowX 1970.
      int windowWidth = (int) ((right - left) / scale);
      int windowHeight = (int) ((bottom - top) / scale);
      int windowX = (int) (left / scale) + layout.displays.get(window.displayIndex).rect.left;
      int windowY = (int) (top / scale) + layout.displays.get(window.displayIndex).rect.top;

      int displayIndex = window.displayIndex;
      Rect newRect = new Rect(windowX, windowY, windowX + windowWidth, windowY + windowHeight);

      if (window.activity != null) {
         // new display index is calculated by layout rect
         displayIndex = layout.findDisplayIndex(newRect);
      }

      Rect displayBounds = layout.displays.get(displayIndex).rect;

      // Keeps the window on one display by moving it, never shrinking it. Example: a display
      // spanning 0..1920 with windowX 1800 and width 300 moves the window to windowX 1620.
      if (!displayBounds.contains(newRect)) {
         // Only one edge per axis is corrected, so a window wider than the display ends up flush
         // with the display's left edge.
         if (windowX < displayBounds.left) {
            windowX = displayBounds.left;
         } else if (windowX + windowWidth > displayBounds.right) {
            windowX = displayBounds.right - windowWidth;
         }

         if (windowY < displayBounds.top) {
            windowY = displayBounds.top;
         } else if (windowY + windowHeight > displayBounds.bottom) {
            windowY = displayBounds.bottom - windowHeight;
         }
      }

      // Sends the window in desktop coordinates, then closes the popup, which ends this resize.
      UnityManagerImpl.getInstance().moveResizeWindow(window.windowId, windowX, windowY, windowWidth, windowHeight);
      // dismiss the popup window
      popupWindow.dismiss();
   }

   public void bind(PopupWindow popupWindow, UnityWindow window, int x, int y) {
      this.popupWindow = popupWindow;
      this.window = window;
      this.anchorX = x;
      this.anchorY = y;
   }

   /**
    * postInvalidate queues a redraw on the UI thread, so this can be called from any thread.
    */
   public void refreshBorder(int x, int y) {
      computeBorderRect(x, y, window.borderRect);
      postInvalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // draw 4 lines to represent a rect
      canvas.drawLine(left, top, left, bottom, paint);
      canvas.drawLine(left, top, right, top, paint);
      canvas.drawLine(left, bottom, right, bottom, paint);
      canvas.drawLine(right, top, right, bottom, paint);
   }

   @Override
   public boolean onTouchEvent(MotionEvent motionEvent) {
      // consume all touch events
      return true;
   }

   @Override
   public boolean onGenericMotionEvent(MotionEvent motionEvent) {
      // if the left mouse button is released, dismiss the popup window
      if ((motionEvent.getButtonState() & MotionEvent.BUTTON_PRIMARY) == 0) {
         // Hover moves with no button pressed also report button state 0, so they dismiss the
         // popup too.
         popupWindow.dismiss();
      }

      // consume all generic motion events
      return true;
   }
}
