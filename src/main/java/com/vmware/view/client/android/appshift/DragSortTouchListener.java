/*
 * Starts drag-and-sort on a DragSortListView when a touch lands on a row's handle, and supplies
 * the floating image for the drag. onTouch runs getHitPosition on down events, which maps the
 * point to a row, hit-tests the handle on screen and stores the row's top in touchOffsetY; onTouch
 * then passes that row and the touch's offset within it to startDrag.
 */
package com.vmware.view.client.android.appshift;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class DragSortTouchListener implements DragSortListView.FloatViewManager, View.OnTouchListener {
   private int backgroundColor = -16777216;
   private Bitmap dragBitmap;
   private ImageView floatView;
   /**
    * A value of 0 makes the whole row the handle; any other value selects the view with this id
    * inside the row.
    */
   private int handleId;
   private DragSortListView listView;
   private int touchOffsetY;

   public DragSortTouchListener(DragSortListView listView, int handleId) {
      this.listView = listView;
      this.handleId = handleId;
   }

   @Override
   public void destroyFloatView(View view) {
      ImageView imageView = (ImageView)view;
      imageView.setImageDrawable(null);
      this.dragBitmap = null;
   }

   @Override
   public View createFloatView(int position) {
      // Adds the header views and subtracts the first visible position to get the child index; a
      // row that is off screen yields null here.
      View child = this.listView.getChildAt(position + this.listView.getHeaderViewsCount() - this.listView.getFirstVisiblePosition());
      if(child == null) {
         return null;
      } else {
         child.setPressed(false);
         child.setDrawingCacheEnabled(true);
         // The cached image is copied before the cache is disabled, since disabling the cache
         // discards its bitmap.
         this.dragBitmap = Bitmap.createBitmap(child.getDrawingCache());
         child.setDrawingCacheEnabled(false);
         if(this.floatView == null) {
            this.floatView = new ImageView(this.listView.getContext());
         }

         this.floatView.setBackgroundColor(this.backgroundColor);
         this.floatView.setPadding(0, 0, 0, 0);
         this.floatView.setImageBitmap(this.dragBitmap);
         this.floatView.setLayoutParams(new ViewGroup.LayoutParams(child.getWidth(), child.getHeight()));
         return this.floatView;
      }
   }

   public int getHitPosition(MotionEvent event) {
      int handle = this.handleId;
      int x = (int)event.getX();
      int y = (int)event.getY();
      int position = this.listView.pointToPosition(x, y);
      int count = this.listView.getCount();
      if(position != -1 && position >= 0 && position < count) {
         View child = this.listView.getChildAt(position - this.listView.getFirstVisiblePosition());
         int rawX = (int)event.getRawX();
         int rawY = (int)event.getRawY();
         View handleView;
         if(handle == 0) {
            handleView = child;
         } else {
            handleView = child.findViewById(handle);
         }

         if(handleView != null && handleView.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            handleView.getLocationOnScreen(location);
            int left = location[0];
            // The bounds are strict, so a touch exactly on the handle's edge misses.
            if(rawX > left && rawY > location[1] && rawX < left + handleView.getWidth() && rawY < location[1] + handleView.getHeight()) {
               this.touchOffsetY = child.getTop();
               return position;
            }
         }
      }

      return -1;
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      // Acts only when the action, masked to its low byte, is 0; returning false leaves the event
      // unconsumed.
      if((event.getAction() & 255) == 0) {
         int position = this.getHitPosition(event);
         if(position != -1) {
            this.listView.startDrag(position, (int)event.getY() - this.touchOffsetY);
         }
      }

      return false;
   }
}
