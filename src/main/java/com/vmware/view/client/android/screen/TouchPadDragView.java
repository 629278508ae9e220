/*
 * Turns finger drags into relative motion: each move reports the raw screen distance since the
 * previous down or move to the BounceHelper listener, and every event is consumed. Raw coordinates
 * keep the deltas in screen space even if the view itself moves.
 */
package com.vmware.view.client.android.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports the raw drag distance of each move to its listener.
 */
public class TouchPadDragView extends View {

   private BounceHelper listener;
   private float lastRawX;
   private float lastRawY;

   public TouchPadDragView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public TouchPadDragView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public void setListener(BounceHelper listener) {
      this.listener = listener;
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      int action = ev.getActionMasked();
      float rawX = ev.getRawX();
      float rawY = ev.getRawY();

      if (MotionEvent.ACTION_DOWN == action) {
         this.lastRawX = rawX;
         this.lastRawY = rawY;
      }
      else if (MotionEvent.ACTION_MOVE == action) {
         // Example: raw x 300 after 280 reports dx 20. A move with no earlier down measures from
         // 0.
         float dx = rawX - this.lastRawX;
         float dy = rawY - this.lastRawY;
         this.lastRawX = rawX;
         this.lastRawY = rawY;
         if (null != listener) {
            listener.onDrag(dx, dy);
         }
      }

      return true;
   }

   public interface BounceHelper {
      public void onDrag(float dx, float dy);
   }
}
