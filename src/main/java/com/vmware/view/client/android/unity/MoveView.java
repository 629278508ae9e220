/*
 * Drags a window border: computeBorderRect shifts every edge of the original rect by the pointer's
 * travel from the anchor, so the size never changes.
 */
package com.vmware.view.client.android.unity;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class MoveView extends WindowBorderView {

   public MoveView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void computeBorderRect(int curX, int curY, Rect originBorder) {
      // Move the border rect.
      int deltaX = anchorX - curX;
      int deltaY = anchorY - curY;
      // Anchor 100 and current 130 give deltaX -30, so a left edge of 50 becomes 80.
      left = originBorder.left - deltaX;
      top = originBorder.top - deltaY;
      right = originBorder.right - deltaX;
      bottom = originBorder.bottom - deltaY;
   }
   
   
}
