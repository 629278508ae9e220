/*
 * Declares the bounds and drop location a drop target reports and the drag callbacks it receives,
 * each of which carries a DropItemInfo.
 */
package com.vmware.view.client.android;

import android.graphics.Rect;

/**
 * Implemented by views that can accept a dragged item.
 */
public interface DropTarget {
   /**
    * Drag state passed to targets; -1 marks a numeric field that has not been set yet.
    */
   class DropItemInfo {
      public int left = -1;
      public int top = -1;
      public int isDragging = -1;
      public int id = -1;
      public boolean isHidden = false;
      public DragView view = null;
      public Object tag = null;
      public DragView.DragViewParent itemInfo = null;
      public boolean isInitialized = false;
      public boolean isVisible = true;
   }

   void getHitRect(Rect r);

   void getLocationInWindow(int[] pos);

   void getDropLocation(int[] location);

   void onDragStart(DropItemInfo info);

   void onDrop(DropItemInfo info);

   void onDragEnd(DropItemInfo info);

   void onDragOver(DropItemInfo info);
}
