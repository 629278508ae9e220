/*
 * Acts as the top-level layer for drag and drop. Touch events are handed to a DragController set
 * through setControllers, and without one both touch methods return false so nothing is consumed.
 * animateToView works out where a dragged view should land over a target child, and drop then lays
 * the dragged view there, runs a finish callback and tells the controller. onLayout adds absolute
 * placement for children whose params are PositionedLayoutParams, and getDescendantOffset and
 * getViewRect convert child positions into this layer's coordinates.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DragLayer extends FrameLayout {
   private DragController dragController;
   private boolean dragging;
   private DragView dragView = null;
   private PagedView pagedView = null;

   public DragLayer(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.setChildrenDrawingOrderEnabled(true);
   }

   public void drop(DragView view, Rect rect, Runnable onFinish, View anchorView) {
      // Subtracting the view's scroll makes its visible content, not its scrolled origin, line up
      // with rect; for example rect.left 100 with scrollX 10 lays the view out at 90.
      int left = rect.left - view.getScrollX();
      int top = rect.top - view.getScrollY();
      view.layout(left, top, left + view.getWidth(), top + view.getHeight());
      view.onDropLayout();
      this.dragView = view;
      if(onFinish != null) {
         onFinish.run();
      }

      // The field is read again after onFinish, so the controller is told about whatever dragView
      // holds once the callback has run.
      view = this.dragView;
      if(view != null) {
         this.dragController.onDragViewDropped(view);
      }

      // Clearing the field after the controller is notified keeps a dropped view from being
      // reported again on a later drop.
      this.dragView = null;
      this.invalidate();
   }

   public void animateToView(DragView dragged, final View child, View anchorView) {
      ((ViewContainer)child.getParent()).prepareChild(child);
      int[] location = new int[2];
      this.getDescendantOffset(child, this, location);
      // A TextView target is top-aligned at its top padding, while other targets are centred
      // vertically; both are centred horizontally. For example, a dragged width of 120 over a
      // child width of 80 moves the landing spot 20 pixels to the left.
      if(child instanceof TextView) {
         TextView textView = (TextView)child;
         location[1] += textView.getPaddingTop();
         location[0] -= (dragged.getMeasuredWidth() - child.getMeasuredWidth()) / 2;
      } else {
         location[1] -= (dragged.getHeight() - child.getMeasuredHeight()) / 2;
         location[0] -= (dragged.getMeasuredWidth() - child.getMeasuredWidth()) / 2;
      }

      // The target stays hidden while the dragged copy lands over it, and onFinish makes it
      // visible again once the drop is complete.
      child.setVisibility(View.INVISIBLE);
      Runnable onFinish = new Runnable() {
         @Override
         public void run() {
            child.setVisibility(View.VISIBLE);
         }
      };
      int left = location[0];
      int width = dragged.getMeasuredWidth();
      int top = location[1];
      this.drop(dragged, new Rect(location[0], location[1], left + width, dragged.getMeasuredHeight() + top), onFinish, anchorView);
   }

   public void getViewRect(View view, Rect rect) {
      int[] location = new int[2];
      // Both positions are taken in window coordinates, so their difference gives the view's
      // rectangle relative to this layer.
      this.getLocationInWindow(location);
      int layerX = location[0];
      int layerY = location[1];
      view.getLocationInWindow(location);
      int viewX = location[0];
      int viewY = location[1];
      int left = viewX - layerX;
      int top = viewY - layerY;
      rect.set(left, top, view.getMeasuredWidth() + left, view.getMeasuredHeight() + top);
   }

   public void getDescendantOffset(View descendant, View ancestor, int[] offset) {
      View parent = (View)descendant.getParent();

      // Climbs the parent chain until it reaches ancestor or a parent that is not a View, then
      // uses the difference between on-screen positions as the offset.
      while(parent instanceof View && parent != ancestor) {
         parent = (View)parent.getParent();
      }

      int[] descendantLocation = new int[2];
      int[] parentLocation = new int[2];
      descendant.getLocationOnScreen(descendantLocation);
      parent.getLocationOnScreen(parentLocation);
      offset[0] = descendantLocation[0] - parentLocation[0];
      offset[1] = descendantLocation[1] - parentLocation[1];
   }

   public void showIndicator(int page) {
      // The dragging flag is read by dispatchDraw; invalidate makes a redraw happen so the new
      // state takes effect.
      this.dragging = true;
      this.invalidate();
   }

   public void hideIndicator() {
      this.dragging = false;
      this.invalidate();
   }

   public void setControllers(PagedView pagedView, DragController dragController) {
      this.pagedView = pagedView;
      this.dragController = dragController;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      DragController controller = this.dragController;
      boolean handled;
      if(controller != null) {
         handled = controller.onInterceptTouchEvent(event);
      } else {
         handled = false;
      }

      return handled;
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      int childCount = this.getChildCount();

      for(int i = 0; i < childCount; ++i) {
         View child = this.getChildAt(i);
         LayoutParams layoutParams = (LayoutParams)child.getLayoutParams();
         // After normal FrameLayout placement, positioned children are laid out again at their
         // absolute left and top; for example left 40, top 60, width 100 and height 50 give the
         // box (40, 60, 140, 110).
         if(layoutParams instanceof PositionedLayoutParams) {
            PositionedLayoutParams positioned = (PositionedLayoutParams)layoutParams;
            if(positioned.isPositioned) {
               int childLeft = positioned.left;
               int childTop = positioned.top;
               child.layout(childLeft, childTop, positioned.width + childLeft, positioned.height + childTop);
            }
         }
      }

   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      DragController controller = this.dragController;
      boolean handled;
      if(controller != null) {
         handled = controller.onTouchEvent(event);
      } else {
         handled = false;
      }

      return handled;
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      if(this.dragging) {
         // While dragging is set, pagedView must already have been set through setControllers and
         // must have a first child, or these calls throw.
         PagedView pages = this.pagedView;
         pages.getWidth();
         Rect firstPageRect = new Rect();
         View firstPage = pages.getChildAt(0);
         int[] offset = new int[2];
         this.getDescendantOffset(firstPage, this, offset);
         int left = offset[0];
         firstPageRect.set(left, offset[1], firstPage.getWidth() + left, offset[1] + firstPage.getHeight());
         int currentPage = pages.getCurrentPage();
         // getChildAt returns null for an index out of range, so on the first or last page one of
         // these neighbours is null.
         CellLayout previousPage = (CellLayout)pages.getChildAt(currentPage - 1);
         CellLayout nextPage = (CellLayout)pages.getChildAt(currentPage + 1);
      }

   }

   public static class PositionedLayoutParams extends LayoutParams {
      /**
       * This flag is false by default, so a child gets ordinary FrameLayout placement until it is
       * set.
       */
      public boolean isPositioned = false;
      public int left;
      public int top;

      public PositionedLayoutParams(int width, int height) {
         super(width, height);
      }
   }
}
