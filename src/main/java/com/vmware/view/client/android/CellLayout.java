package com.vmware.view.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of a PagedView: a grid of cellCountX by cellCountY cells. The item views live in the
 * page's only child, a ViewContainer.
 */
public class CellLayout extends ViewGroup {
   private int cellCountX;
   private int cellCountY;
   private final ViewContainer container;

   public CellLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      cellCountX = context.getResources().getInteger(R.integer.cell_countx);
      cellCountY = context.getResources().getInteger(R.integer.cell_county);
      container = new ViewContainer(context);
      addView(container);
   }

   public void setCellCount(int countX, int countY) {
      cellCountX = countX;
      cellCountY = countY;
      requestLayout();
   }

   /**
    * Adds the item view on the cell of lp. Returns false, adding nothing, when the cell lies
    * outside the grid. A childId of -1 keeps the view's id.
    */
   public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams lp) {
      if (lp.cellX < 0 || lp.cellY < 0 || lp.cellX + lp.cellSpanX > cellCountX
            || lp.cellY + lp.cellSpanY > cellCountY) {
         return false;
      }
      if (childId != -1) {
         child.setId(childId);
      }
      container.addView(child, index, lp);
      return true;
   }

   /** The item view on the cell, or null when the cell is empty. */
   public View getChildAtCell(int cellX, int cellY) {
      for (int i = 0; i < container.getChildCount(); i++) {
         View child = container.getChildAt(i);
         LayoutParams lp = (LayoutParams) child.getLayoutParams();
         if (lp.cellX == cellX && lp.cellY == cellY) {
            return child;
         }
      }
      return null;
   }

   /**
    * The cell under the point (x, y), in this page's coordinates, clamped to the grid.
    */
   public void pointToCell(int x, int y, int[] cell) {
      int cellWidth = Math.max(1, getWidth() / cellCountX);
      int cellHeight = Math.max(1, getHeight() / cellCountY);
      cell[0] = Math.max(0, Math.min(cellCountX - 1, x / cellWidth));
      cell[1] = Math.max(0, Math.min(cellCountY - 1, y / cellHeight));
   }

   /** Empties the grid; the ViewContainer itself stays. */
   @Override
   public void removeAllViews() {
      container.removeAllViews();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      container.setCellSize(width / cellCountX, height / cellCountY);
      container.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      container.layout(0, 0, r - l, b - t);
   }

   /**
    * Where an item view sits: its cell and span. x, y, width and height are worked out from the
    * cell size when the view is laid out.
    */
   public static class LayoutParams extends ViewGroup.LayoutParams {
      public int cellX;
      public int cellY;
      public int cellSpanX = 1;
      public int cellSpanY = 1;
      int x;
      int y;

      public LayoutParams(int cellX, int cellY) {
         super(MATCH_PARENT, MATCH_PARENT);
         this.cellX = cellX;
         this.cellY = cellY;
      }

      void setup(int cellWidth, int cellHeight) {
         width = cellSpanX * cellWidth;
         height = cellSpanY * cellHeight;
         x = cellX * cellWidth;
         y = cellY * cellHeight;
      }
   }

   /** The item view a drag starts from, with its cell and span. */
   public static class DragInfo {
      public View view;
      public int cellX;
      public int cellY;
      public int spanX;
      public int spanY;
   }

   /**
    * A touch going down leaves the cell under it, and the item view there if any, as this page's
    * tag (a DragInfo), for a long press to start a drag from. The touch itself goes on.
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
         DragInfo info = new DragInfo();
         int[] cell = new int[2];
         pointToCell((int) ev.getX(), (int) ev.getY(), cell);
         info.view = getChildAtCell(cell[0], cell[1]);
         info.cellX = cell[0];
         info.cellY = cell[1];
         info.spanX = 1;
         info.spanY = 1;
         setTag(info);
      }
      return false;
   }
}
