package com.vmware.view.client.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The single child of a CellLayout. It holds the item views and places each one on the cell named
 * by its CellLayout.LayoutParams.
 */
public class ViewContainer extends ViewGroup {
   private int cellWidth;
   private int cellHeight;

   public ViewContainer(Context context) {
      super(context);
   }

   void setCellSize(int width, int height) {
      cellWidth = width;
      cellHeight = height;
   }

   /**
    * Measures and places the child on its cell at once, so its final bounds are known before the
    * next layout pass (a drop animates the dragged view onto them).
    */
   public void prepareChild(View child) {
      CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
      lp.setup(cellWidth, cellHeight);
      child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
      child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
         lp.setup(cellWidth, cellHeight);
         child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
               MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
      }
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
         child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
      }
   }
}
