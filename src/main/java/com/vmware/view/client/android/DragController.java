package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Runs a drag: moves the DragView under the finger, lets the drop target under it show that it
 * would take the item (onDrop) and, on release, hands the item to that target (onDragOver). A
 * release over no target gives the item back to the paged view.
 */
public class DragController {
   private final Context context;
   private PagedView pagedView;
   private DragLayer dragLayer;
   private DragView.DragViewParent dragSource;
   private final ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();
   private final ArrayList<SessionListener> dragListeners = new ArrayList<SessionListener>();
   private DropTarget.DropItemInfo dragInfo;
   private DropTarget hoverTarget;

   public DragController(Context context, PagedView pagedView) {
      this.context = context;
      this.pagedView = pagedView;
   }

   public void setDragLayer(DragLayer dragLayer) {
      this.dragLayer = dragLayer;
   }

   public void setPagedView(PagedView pagedView) {
      this.pagedView = pagedView;
   }

   public void setDragSource(DragView.DragViewParent source) {
      dragSource = source;
   }

   public void addDropTarget(DropTarget target) {
      dropTargets.add(target);
   }

   /** Told onConnectedChanged(false) and onClosed() when a drag ends. */
   public void addDragListener(SessionListener listener) {
      dragListeners.add(listener);
   }

   public boolean isDragging() {
      return dragInfo != null;
   }

   /** (x, y) is the touch point in the drag layer. */
   public void startDrag(DragView view, Object tag, int x, int y) {
      DropTarget.DropItemInfo info = new DropTarget.DropItemInfo();
      info.view = view;
      info.tag = tag;
      info.itemInfo = dragSource;
      info.isDragging = 1;
      info.isInitialized = true;
      dragInfo = info;
      hoverTarget = null;
      view.beginDrag(x, y);
      DragLayer.PositionedLayoutParams lp = (DragLayer.PositionedLayoutParams) view.getLayoutParams();
      info.left = lp.left;
      info.top = lp.top;
      for (DropTarget target : dropTargets) {
         target.onDragStart(info);
      }
   }

   public boolean onInterceptTouchEvent(MotionEvent event) {
      return dragInfo != null;
   }

   public boolean onTouchEvent(MotionEvent event) {
      DropTarget.DropItemInfo info = dragInfo;
      if (info == null) {
         return false;
      }
      int x = (int) event.getX();
      int y = (int) event.getY();
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_MOVE:
            moveTo(info, x, y);
            DropTarget target = findDropTarget(x, y);
            if (target != null && target != hoverTarget) {
               target.onDrop(info);
            }
            hoverTarget = target;
            break;
         case MotionEvent.ACTION_UP:
            moveTo(info, x, y);
            drop(findDropTarget(x, y));
            break;
         case MotionEvent.ACTION_CANCEL:
            drop(null);
            break;
         default:
            break;
      }
      return true;
   }

   private void moveTo(DropTarget.DropItemInfo info, int x, int y) {
      info.view.moveBy(x, y);
      DragLayer.PositionedLayoutParams lp = (DragLayer.PositionedLayoutParams) info.view.getLayoutParams();
      info.left = lp.left;
      info.top = lp.top;
   }

   private void drop(DropTarget target) {
      DropTarget.DropItemInfo info = dragInfo;
      if (target == null) {
         target = pagedView;
      }
      info.isDragging = 0;
      target.onDragOver(info);
      if (dragInfo == info) {
         // the target did not hand the view to the drag layer
         onDragViewDropped(info.view);
      }
   }

   /** The last target under (x, y) in the drag layer; later targets lie on top. */
   private DropTarget findDropTarget(int x, int y) {
      Rect rect = new Rect();
      DropTarget found = null;
      for (DropTarget target : dropTargets) {
         View view = (View) target;
         if (view.getVisibility() != View.VISIBLE || view == pagedView) {
            continue;
         }
         dragLayer.getViewRect(view, rect);
         if (rect.contains(x, y)) {
            found = target;
         }
      }
      return found;
   }

   /** The drag layer has put the view down: the drag is over. */
   public void onDragViewDropped(DragView view) {
      DropTarget.DropItemInfo info = dragInfo;
      dragInfo = null;
      hoverTarget = null;
      view.removeFromParent();
      if (info == null) {
         return;
      }
      for (DropTarget target : dropTargets) {
         target.onDragEnd(info);
      }
      for (SessionListener listener : dragListeners) {
         listener.onConnectedChanged(false);
         listener.onClosed();
      }
   }
}
