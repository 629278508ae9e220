/*
 * Lets a list row be picked up and moved. startDrag asks the float view manager for a floating
 * copy of the row. While that copy exists, onTouchEvent takes every touch event to move it with
 * the finger, and dispatchDraw paints it over the rows. Lifting or cancelling goes through
 * endDrag, which drops the copy and reports the old and new positions. A non-null floatView marks
 * a running drag.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place: a touch going down on a row starts a drag
 * (through DragSortTouchListener), a floating copy of the row follows the finger, and the drop
 * reports the row's old and new positions to the DragSortListener.
 */
public class DragSortListView extends ListView {

   public interface FloatViewManager {
      View createFloatView(int position);

      void destroyFloatView(View view);
   }

   public interface DragSortListener {
      void onDragStart(int position, int id);

      void onDrop(int from, int to);
   }

   private FloatViewManager floatViewManager;
   private DragSortListener dragListener;
   private View floatView;
   private int dragFrom = INVALID_POSITION;
   private int floatTop;
   private int touchOffsetY;

   public DragSortListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // One DragSortTouchListener serves both as the float view manager and as the list's touch
      // listener.
      DragSortTouchListener touchListener = new DragSortTouchListener(this, 0);
      floatViewManager = touchListener;
      setOnTouchListener(touchListener);
   }

   public void setDragListener(DragSortListener listener) {
      dragListener = listener;
   }

   /** Starts dragging the row at position; offsetY is the touch's distance from the row's top. */
   public boolean startDrag(int position, int offsetY) {
      // Only one drag runs at a time, and none starts without a listener, because endDrag reports
      // to it without checking.
      if (floatView != null || dragListener == null) {
         return false;
      }
      floatView = floatViewManager.createFloatView(position);
      if (floatView == null) {
         return false;
      }
      dragFrom = position;
      touchOffsetY = offsetY;
      // The copy may be at most as wide as the list and any height. It is laid out at the origin
      // because dispatchDraw places it by translating the canvas.
      floatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
      // The long item id is narrowed to int, so ids beyond int range lose their high bits.
      dragListener.onDragStart(position, (int) getItemIdAtPosition(position));
      return true;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if (floatView == null) {
         return super.onTouchEvent(event);
      }
      int y = (int) event.getY();
      switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
         // This keeps the touch point at the same spot on the copy: a touch 20 px below the row's
         // top at y = 300 puts the copy's top at 280.
         floatTop = y - touchOffsetY;
         invalidate();
         break;
      case MotionEvent.ACTION_UP:
         int to = pointToPosition((int) event.getX(), y);
         // Lifting outside every row puts the row back where it started, so onDrop gets from ==
         // to.
         endDrag(to == INVALID_POSITION ? dragFrom : to);
         break;
      case MotionEvent.ACTION_CANCEL:
         endDrag(dragFrom);
         break;
      default:
         break;
      }
      // Every event is consumed during a drag, so the list's own scrolling and clicks do not run.
      return true;
   }

   private void endDrag(int to) {
      // dragFrom is read before it is reset. All drag state is cleared before onDrop runs, so the
      // listener may start another drag.
      int from = dragFrom;
      floatViewManager.destroyFloatView(floatView);
      floatView = null;
      dragFrom = INVALID_POSITION;
      invalidate();
      dragListener.onDrop(from, to);
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      if (floatView != null) {
         canvas.save();
         // The copy is drawn after the rows so it lies above them, shifted down to floatTop.
         canvas.translate(0, floatTop);
         floatView.draw(canvas);
         canvas.restore();
      }
   }
}
