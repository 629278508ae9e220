/*
 * Lays out a single child as a full-width row. The row's height comes from its own layout params
 * or from the child, and the child is pinned at the top when gravity is 48 and at the bottom
 * otherwise.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class SingleChildLayout extends ViewGroup {
   private int gravity = 48;

   public SingleChildLayout(Context context) {
      super(context);
      // List-view layout params let this view be added as an AbsListView row.
      ViewGroup.LayoutParams params = new AbsListView.LayoutParams(-1, -2);
      this.setLayoutParams(params);
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      View child = this.getChildAt(0);
      if(child != null) {
         int childTop = 0;
         int width = this.getMeasuredWidth();
         int childBottom = child.getMeasuredHeight();
         if(this.gravity != 48) {
            // Any other gravity aligns the child's bottom with this view's, e.g. a 200-tall view
            // with a 150-tall child gives the child a top of 50.
            childTop = this.getMeasuredHeight() - child.getMeasuredHeight();
            childBottom = this.getMeasuredHeight();
         }

         child.layout(0, childTop, width, childBottom);
      }
   }

   public void setGravity(int gravity) {
      this.gravity = gravity;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int height = MeasureSpec.getSize(heightMeasureSpec);
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      View child = this.getChildAt(0);
      if(child == null) {
         this.setMeasuredDimension(0, width);
      } else {
         if(child.isLayoutRequested()) {
            // The child is re-measured only when it has requested layout, using a height spec of
            // size 0 and mode 0 so it picks its own height.
            int childHeightSpec = MeasureSpec.makeMeasureSpec(0, 0);
            this.measureChild(child, widthMeasureSpec, childHeightSpec);
         }

         // With height mode 0 the height comes from a positive params height, or else from the
         // child; other modes use the spec's size.
         if(heightMode == 0) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            if(params.height > 0) {
               height = params.height;
            } else {
               height = child.getMeasuredHeight();
            }
         }

         this.setMeasuredDimension(width, height);
      }
   }
}
