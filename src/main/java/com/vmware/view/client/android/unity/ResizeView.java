/*
 * Resizes a window border from one of eight handles. show binds the popup and window through the
 * base class and records the grabbed handle. Each computeBorderRect call restarts from the
 * original rect and moves only that handle's edges by the pointer's travel. Width stays at least
 * 120 and height at least 30.
 */
package com.vmware.view.client.android.unity;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.PopupWindow;

public class ResizeView extends WindowBorderView {

   public enum Handle {
      LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM,
      LEFT, TOP, RIGHT, BOTTOM,
      NONE;
   };

   private static final int MIN_SIZE = 120;
   private static final int MIN_SIZE_TITLE_ONLY = 30;

   private Handle handle;

   public ResizeView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Delta is anchor minus current, so dragging right by 40 gives delta -40 and moves left right
    * by 40; the min then stops it 120 short of right.
    */
   private void adjustLeft(int delta) {
      left -= delta;
      left = Math.min(left, right - MIN_SIZE);
   }

   private void adjustRight(int delta) {
      right -= delta;
      right = Math.max(right, left + MIN_SIZE);
   }

   private void adjustTop(int delta) {
      top -= delta;
      top = Math.min(top, bottom - MIN_SIZE_TITLE_ONLY);
   }

   private void adjustBottom(int delta) {
      bottom -= delta;
      bottom = Math.max(bottom, top + MIN_SIZE_TITLE_ONLY);
   }


   @Override
   protected void computeBorderRect(int curX, int curY, Rect originBorder) {
      // Resize the border rect.
      int deltaX = anchorX - curX;
      int deltaY = anchorY - curY;

      // Resetting from originBorder on each call measures the move from the drag start rather than
      // adding up steps.
      left = originBorder.left;
      right = originBorder.right;
      top = originBorder.top;
      bottom = originBorder.bottom;

      // NONE matches no case and leaves the original rect unchanged.
      switch (handle) {
      case LEFT_TOP:
         adjustLeft(deltaX);
         adjustTop(deltaY);
         break;
      case LEFT_BOTTOM:
         adjustLeft(deltaX);
         adjustBottom(deltaY);
         break;
      case RIGHT_TOP:
         adjustRight(deltaX);
         adjustTop(deltaY);
         break;
      case RIGHT_BOTTOM:
         adjustRight(deltaX);
         adjustBottom(deltaY);
         break;
      case LEFT:
         adjustLeft(deltaX);
         break;
      case RIGHT:
         adjustRight(deltaX);
         break;
      case TOP:
         adjustTop(deltaY);
         break;
      case BOTTOM:
         adjustBottom(deltaY);
         break;
      }
   }

   /**
    * This must run before a drag so that handle is set when computeBorderRect switches on it.
    */
   public void show(PopupWindow popupWnd, UnityWindow window, int x, int y,
         Handle h) {
      super.bind(popupWnd, window, x, y);

      handle = h;
   }

}
