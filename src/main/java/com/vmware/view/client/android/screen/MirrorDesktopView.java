/*
 * Shows a scaled copy of a DesktopView and hands it input. While DisplayLayout reports the cursor
 * grabbed, onDraw paints the desktop's surface into bounds. Touch and generic motion events inside
 * bounds are passed to the desktop view as received, and those outside are consumed.
 * setDesktopView and setBounds must run before drawing or input, since both are used without
 * checks.
 */
package com.vmware.view.client.android.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MirrorDesktopView extends View {
   private DesktopView desktopView;
   public Rect bounds;

   public MirrorDesktopView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Registers this view as the desktop view's mirror; a null argument only clears the link held
    * here.
    */
   public void setDesktopView(DesktopView desktopView) {
      if (desktopView != null) {
         desktopView.mirrorView = this;
      }
      this.desktopView = desktopView;
   }

   public void setBounds(Rect bounds) {
      this.bounds = bounds;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      DisplayLayout screenState = DisplayLayout.getInstance();
      if (screenState.cursorGrabbed) {
         canvas.save();
         canvas.translate(bounds.left, bounds.top);
         // Fits the DisplayLayout scrollX width into the bounds width, used on both axes: bounds
         // 400 wide over scrollX 1600 gives 0.25.
         float scale = bounds.width() * 1.0f / screenState.scrollX;
         canvas.scale(scale, scale);
         desktopView.drawSurface.drawContent(canvas, true);
         canvas.restore();
      }
      super.onDraw(canvas);
   }

   @Override
   public boolean onGenericMotionEvent(MotionEvent ev) {
      if (bounds.contains((int)ev.getX(), (int)ev.getY())) {
         return desktopView.onGenericMotionEvent(ev);
      }
      return true;
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      if (bounds.contains((int)ev.getX(), (int)ev.getY())) {
         return desktopView.onTouchEvent(ev);
      }
      return true;
   }
}
