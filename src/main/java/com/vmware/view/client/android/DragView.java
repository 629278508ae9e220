/*
 * Draws a copy of a bitmap as a floating view that follows the finger during a drag inside a
 * DragLayer. beginDrag gives it positioned layout params that put the grabbed point of the bitmap
 * under the touch. moveBy then shifts the view by each touch delta and keeps those params in step
 * with the layout, and onDropLayout saves the final place after a drop. Its measured size is
 * always the bitmap size, and setTint recolours the bitmap through the paint.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;

/*
 * This class handles the "drag view" that is displayed under the user's finger
 * during dragging.
 */
public class DragView extends View {
   public interface DragViewParent { // what a View needs from a drag parent
      void removeView(View view);

      void onDragStarted(View view);
   }

   private Bitmap bitmap;
   private Paint paint;
   private Point offset = null;
   private Rect dragRect = null;
   private DragViewParent parent = null;

   private int grabX; // the x coordinate of where the touch was
   private int grabY; // the y coordinate of where the touch was

   /**
    * Last touch position seen by beginDrag or moveBy; the next move's delta is measured from it.
    */
   private int lastTouchX;
   private int lastTouchY;

   private DragLayer dragLayer = null;
   private boolean drawn = false;

   /**
    * Copies the whole bitmap, sets dragRect to its full bounds and measures at once, so the
    * measured size is known before the view is attached.
    */
   public DragView(Context context, Bitmap bitmap, int grabX, int grabY) {
      super(context);
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h);
      this.setDragRect(new Rect(0, 0, w, h));
      this.grabX = grabX;
      this.grabY = grabY;
      int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      measure(spec, spec);
      paint = new Paint(Paint.FILTER_BITMAP_FLAG);
   }

   public Rect getDragRect() {
      return dragRect;
   }

   public Point getOffset() {
      return offset;
   }

   public boolean isDrawn() {
      return drawn;
   }

   public void moveBy(int x, int y) {
      // Shifts the view by the distance from the previous touch: last touch (100,200) and new
      // touch (110,195) move it 10 right and 5 up. The params are updated too, so a later layout
      // pass keeps the new place. They must be the PositionedLayoutParams set by beginDrag, so
      // beginDrag must come first.
      int deltaX = lastTouchX - x;
      int deltaY = lastTouchY - y;
      int left = getLeft() - deltaX;
      int top = getTop() - deltaY;
      int right = left + getWidth();
      int bottom = top + getHeight();
      DragLayer.PositionedLayoutParams params = (DragLayer.PositionedLayoutParams) getLayoutParams();
      params.left = left;
      params.top = top;
      layout(left, top, right, bottom);

      lastTouchX = x;
      lastTouchY = y;
   }

   public void removeFromParent() {
      if (parent != null) {
         parent.removeView(this);
      }
   }

   /**
    * Called by DragLayer.drop after it has laid the view out on the drop rect: the layout params
    * keep that place, so a later layout pass leaves the view there.
    */
   public void onDropLayout() {
      if (getLayoutParams() instanceof DragLayer.PositionedLayoutParams) {
         DragLayer.PositionedLayoutParams params = (DragLayer.PositionedLayoutParams) getLayoutParams();
         params.left = getLeft();
         params.top = getTop();
      }
   }

   public void relayout() {
      requestLayout();
   }

   /**
    * A non-zero colour tints every opaque pixel with SRC_ATOP, which keeps the bitmap's alpha; 0
    * removes the tint.
    */
   public void setTint(int color) {
      if (paint == null) {
         paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      }
      if (color != 0) {
         paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
      } else {
         paint.setColorFilter(null);
      }
      invalidate();
   }

   public void setDragRect(Rect dragRect) {
      this.dragRect = dragRect;
   }

   public void setParent(DragViewParent parent) {
      this.parent = parent;
   }

   public void setOffset(Point offset) {
      this.offset = offset;
   }

   /**
    * Places the view so the grabbed point sits under the touch: a view at left 0, touch x 150 and
    * grabX 30 give left 0+150-30=120. The touch is also recorded as the base for moveBy.
    */
   public void beginDrag(int x, int y) {
      if (parent != null) {
         parent.onDragStarted(this);
      }
      lastTouchX = x;
      lastTouchY = y;
      DragLayer.PositionedLayoutParams lp = new DragLayer.PositionedLayoutParams(0, 0);
      lp.width = bitmap.getWidth();
      lp.height = bitmap.getHeight();
      lp.isPositioned = true;
      lp.left = getLeft() + x - grabX;
      lp.top = getTop() + y - grabY;
      setLayoutParams(lp);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // Set on the first frame, so callers can tell the view has been drawn at least once.
      drawn = true;
      canvas.drawBitmap(bitmap, 0, 0, paint);
   }

   @Override
   protected void onMeasure(int pwidthMeasureSpec, int pheightMeasureSpec) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      this.setMeasuredDimension(width, height);
   }
}
