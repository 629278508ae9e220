/*
 * Lays CellLayout pages side by side, each the full size of the view, and scrolls horizontally
 * among them. A touch drag moves the scroll directly, and a finger lift picks a page that the
 * Scroller animates to, one frame per computeScroll call. changePage keeps currentPage and tells
 * the PageChangeListener, while onScrollChanged forwards every scroll offset to it. For item
 * moves, startDrag lifts a view into draggedView. Either onDragOver or addItem then consumes it,
 * so startDrag needs attachController to have supplied the DragController first.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pages of CellLayouts, one page as wide as the view. A swipe moves to the next or the
 * previous page. It is also the drop target that puts a dragged item on another cell.
 */
public class PagedView extends ViewGroup implements DropTarget {
   public interface PageChangeListener {
      void onPageChanged(View page, int index);

      void onScrollChanged(int scroll);
   }

   /**
    * Index of the page shown or being snapped to; only changePage assigns it, after clamping by
    * its callers.
    */
   private int currentPage = 0;
   private int cellCountX;
   private int cellCountY;
   private final Scroller scroller;
   private final int touchSlop;
   /**
    * downX and downScrollX are recorded on ACTION_DOWN in both touch methods, so a drag moves the
    * scroll relative to where the gesture began, even when the gesture was taken from a child.
    */
   private float downX;
   private int downScrollX;
   private boolean swiping = false;
   private PageChangeListener pageChangeListener;
   private SessionListener sessionListener;
   private ItemLayoutListener itemListener;
   private DragView.DragViewParent dragParent;
   private DragController dragController;
   /**
    * The item view lifted by startDrag and waiting to be placed again; onDragOver and addItem both
    * clear it, so only the first of them acts on it.
    */
   private View draggedView;

   public PagedView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Cell counts given to each page that addPages creates later; setCellCount replaces them.
      cellCountX = context.getResources().getInteger(R.integer.cell_countx);
      cellCountY = context.getResources().getInteger(R.integer.cell_county);
      scroller = new Scroller(context);
      touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
   }

   public void setPageChangeListener(PageChangeListener listener) {
      pageChangeListener = listener;
   }

   public void setListener(SessionListener listener) {
      sessionListener = listener;
   }

   public void setDragListener(DragView.DragViewParent parent) {
      dragParent = parent;
   }

   public void attachController(DragController controller, ItemLayoutListener listener,
         DragView.DragViewParent parent) {
      dragController = controller;
      itemListener = listener;
      dragParent = parent;
   }

   /** Adds or removes pages at the end until there are pageCount. */
   public void setPageCount(int pageCount) {
      // Trims from the end, then adds any shortfall. For example, with 5 pages, setPageCount(3)
      // removes pages 4 and 3 and then adds 0. A count of 0 or less removes every page, and the
      // negative difference adds nothing.
      while (getChildCount() > pageCount && getChildCount() > 0) {
         removeViewAt(getChildCount() - 1);
      }
      addPages(pageCount - getChildCount());
   }

   public void addPages(int count) {
      for (int i = 0; i < count; i++) {
         CellLayout page = new CellLayout(getContext(), null);
         page.setCellCount(cellCountX, cellCountY);
         addView(page);
      }
   }

   public void setCellCount(int countX, int countY) {
      cellCountX = countX;
      cellCountY = countY;
      for (int i = 0; i < getChildCount(); i++) {
         ((CellLayout) getChildAt(i)).setCellCount(countX, countY);
      }
   }

   public int getPageWidth() {
      // Every page is measured to exactly the view's size, so the view width is also the page
      // width.
      return getWidth();
   }

   public int getCurrentPage() {
      return currentPage;
   }

   /** Shows the page at once; an index past either end goes to the nearest page. */
   public void setCurrentPage(int page) {
      // Clamps the index; with no pages, min gives -1 and max then gives 0.
      page = Math.max(0, Math.min(page, getChildCount() - 1));
      // Stops a running snap first, or computeScroll would keep moving the scroll away from this
      // position.
      scroller.forceFinished(true);
      scrollTo(page * getPageWidth(), 0);
      changePage(page);
   }

   private void snapToPage(int page) {
      page = Math.max(0, Math.min(page, getChildCount() - 1));
      // Distance from the present scroll to the page's left edge. For example, width 1000, scroll
      // 1300 and page 2 give dx 700, covered in 300 ms.
      int dx = page * getPageWidth() - getScrollX();
      scroller.startScroll(getScrollX(), 0, dx, 0, 300);
      // Triggers a redraw, which calls computeScroll and starts stepping the animation.
      invalidate();
      // The page counts as current as soon as the snap starts, before the animation ends.
      changePage(page);
   }

   private void changePage(int page) {
      // Calls the listener only on a real change of page.
      if (page != currentPage && page >= 0) {
         currentPage = page;
         if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(getChildAt(page), page);
         }
      }
   }

   @Override
   public void computeScroll() {
      // While the Scroller runs, each frame applies its position and postInvalidate asks for the
      // next frame, until the scroll ends.
      if (scroller.computeScrollOffset()) {
         scrollTo(scroller.getCurrX(), 0);
         postInvalidate();
      }
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      if (pageChangeListener != null) {
         pageChangeListener.onScrollChanged(l);
      }
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Gives each page exactly the view's size, whatever the modes of the measure specs.
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      for (int i = 0; i < getChildCount(); i++) {
         getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
               MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      }
      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int width = r - l;
      for (int i = 0; i < getChildCount(); i++) {
         // Page i spans i*width to (i+1)*width; for example, width 1000 puts page 2 at 2000..3000,
         // so a scroll of i*width shows page i.
         getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
      }
      // After a size change, realigns the scroll to the current page at the new width; this is
      // skipped while a snap is running.
      if (changed && scroller.isFinished()) {
         scrollTo(currentPage * width, 0);
      }
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      // Takes over the gesture only after horizontal motion from the down point passes the touch
      // slop, so taps and long clicks still reach the item views.
      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downScrollX = getScrollX();
            swiping = false;
            break;
         case MotionEvent.ACTION_MOVE:
            swiping = Math.abs(ev.getX() - downX) > touchSlop;
            break;
         default:
            break;
      }
      return swiping;
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downScrollX = getScrollX();
            return true;
         case MotionEvent.ACTION_MOVE:
            // Moving the finger left raises the scroll. For example, downScrollX 1000 with a
            // finger move of -150 gives 1150. Nothing clamps the scroll here; the snap on lift
            // clamps it.
            scrollTo(downScrollX - (int) (ev.getX() - downX), 0);
            return true;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            // A swipe over a quarter of the page turns it.
            float dx = ev.getX() - downX;
            int page = currentPage;
            // For example, with width 1000 the threshold is 250. A dx of -300 goes to the next
            // page, while -200 snaps back to the current one. A cancel is handled like a lift.
            if (dx < -getPageWidth() / 4f) {
               page++;
            } else if (dx > getPageWidth() / 4f) {
               page--;
            }
            swiping = false;
            // snapToPage clamps the index, so a swipe past the first or last page springs back.
            snapToPage(page);
            return true;
         default:
            return false;
      }
   }

   /**
    * Lifts the item view off its cell and hands a picture of it to the drag controller. The item
    * comes back through addItem or a drop on this view.
    */
   public void startDrag(CellLayout.DragInfo info) {
      View view = info.view;
      // At least 1x1, because Bitmap.createBitmap throws on a zero width or height.
      int width = Math.max(1, view.getWidth());
      int height = Math.max(1, view.getHeight());
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // The picture is drawn before the view leaves its cell.
      view.draw(new Canvas(bitmap));
      int[] viewLocation = new int[2];
      int[] layerLocation = new int[2];
      view.getLocationInWindow(viewLocation);
      ((View) getParent()).getLocationInWindow(layerLocation);
      DragView dragView = new DragView(getContext(), bitmap, width / 2, height / 2);
      dragView.setParent(dragParent);
      ((ViewGroup) view.getParent()).removeView(view);
      draggedView = view;
      // Passes the view's centre relative to the parent layer. For example, view at (300,500),
      // layer at (0,100) and size 200x100 give (400,450).
      dragController.startDrag(dragView, view.getTag(), viewLocation[0] - layerLocation[0] + width / 2,
            viewLocation[1] - layerLocation[1] + height / 2);
   }

   /** Puts a dragged item back on its cell through the session listener. */
   public void addItem(ShortcutItem item) {
      // Clearing draggedView makes a later onDragOver return without placing the view.
      draggedView = null;
      if (sessionListener != null) {
         sessionListener.onStateChanged(item);
      }
   }

   @Override
   public void getDropLocation(int[] location) {
      getLocationInWindow(location);
   }

   /**
    * onDragStart, onDrop and onDragEnd do nothing here; onDragOver does the placing.
    */
   @Override
   public void onDragStart(DropItemInfo info) {
   }

   @Override
   public void onDrop(DropItemInfo info) {
   }

   @Override
   public void onDragEnd(DropItemInfo info) {
   }

   /**
    * The drop: the item goes to the free cell under the centre of the dragged view on the current
    * page, or back to where it came from, and its new place is saved.
    */
   @Override
   public void onDragOver(DropItemInfo info) {
      // Taking and clearing draggedView at once makes any repeat call return at the null check.
      View view = draggedView;
      draggedView = null;
      if (view == null || getChildCount() == 0) {
         return;
      }
      ShortcutItem item = (ShortcutItem) info.tag;
      // Uses the last page if currentPage is past the end.
      CellLayout page = (CellLayout) getChildAt(Math.min(currentPage, getChildCount() - 1));
      int[] cell = new int[2];
      // The centre of the dragged picture, shifted by this view's offset in its parent. For
      // example, left 400, width 200 and getLeft 0 give x 500.
      page.pointToCell(info.left + info.view.getWidth() / 2 - getLeft(),
            info.top + info.view.getHeight() / 2 - getTop(), cell);
      // On a free cell, the item takes that cell and this page's index. On an occupied cell, the
      // item keeps its old cellX, cellY and screen, and goes back there.
      if (page.getChildAtCell(cell[0], cell[1]) == null) {
         item.cellX = cell[0];
         item.cellY = cell[1];
         item.screen = indexOfChild(page);
      } else {
         page = (CellLayout) getChildAt(item.screen);
      }
      CellLayout.LayoutParams lp = new CellLayout.LayoutParams(item.cellX, item.cellY);
      page.addViewToCellLayout(view, -1, -1, lp);
      if (itemListener != null) {
         // Saves the item's place, old or new, when an item listener was attached.
         itemListener.saveItem(item);
      }
      ((DragLayer) getParent()).animateToView(info.view, view, null);
   }

   /**
    * An item view of the layout, bound to the item, whose clicks and long clicks go to the context
    * when it listens for them. The caller puts it on a page.
    */
   public View createItemView(int layoutId, ShortcutItem item) {
      // Inflated with this view as parent only for its layout params; it is not attached.
      ItemLayout view = (ItemLayout) LayoutInflater.from(getContext()).inflate(layoutId, this, false);
      // The context receives clicks and long clicks only if it implements those listener
      // interfaces.
      if (getContext() instanceof OnClickListener) {
         view.setOnClickListener((OnClickListener) getContext());
      }
      if (getContext() instanceof OnLongClickListener) {
         view.setOnLongClickListener((OnLongClickListener) getContext());
      }
      view.bind(view.findViewById(R.id.image), item);
      return view;
   }
}
