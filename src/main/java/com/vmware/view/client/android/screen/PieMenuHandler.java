package com.vmware.view.client.android.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.util.SharedPreferencesUtil;

/**
 * The floating toolbar of the session screen: a handle at the left or right edge of the anchor
 * view, dragged up and down (and across to the other edge), which opens the radial menu
 * (PieMenuView) when tapped. The handle's edge and its height as a ratio of the anchor height are
 * kept in the preferences. Positions are window coordinates of the handle's top left corner.
 */
public class PieMenuHandler implements ActivityHost, ActivityHost.MenuActionListener,
      DragHelper.DragCallback {

   /** Told the id of the menu item picked. */
   public interface PieMenuSelectionListener {
      boolean onMenuItemSelected(int menuId);
   }

   private static final String TAG = "PieMenuHandler";

   private Context context;
   private Activity activity;
   private View anchorView;
   private PopupWindow handlePopup;
   private PopupWindow menuPopup;
   private PieMenuView menuView;
   private DragHelper dragHelper;
   private PieMenuSelectionListener selectionListener;
   private int handleWidth;
   private int handleHeight;
   private int positionX;
   private int positionY;
   private boolean rightSide = true;
   private boolean shown;
   private boolean expanded;

   public PieMenuHandler(Context context, Activity activity, View anchorView) {
      this.context = context;
      this.activity = activity;

      ImageView handle = new ImageView(context);
      handle.setImageResource(R.drawable.menu_wheelshow);
      Drawable drawable = context.getDrawable(R.drawable.menu_wheelshow);
      handleWidth = drawable.getIntrinsicWidth();
      handleHeight = drawable.getIntrinsicHeight();

      handlePopup = new PopupWindow(handle, handleWidth, handleHeight);
      handlePopup.setBackgroundDrawable(null);
      handlePopup.setClippingEnabled(false);

      menuView = new PieMenuView(context, null);
      menuView.setActivityHost(this);
      menuView.setListener(this);
      menuPopup = new PopupWindow(menuView);
      menuPopup.setBackgroundDrawable(null);

      setAnchorView(anchorView);
      restorePosition();
   }

   public void setSelectionListener(PieMenuSelectionListener listener) {
      selectionListener = listener;
   }

   /**
    * The handle floats over this view from now on; a shown toolbar is shown again over it.
    */
   public void setAnchorView(View view) {
      anchorView = view;
      dragHelper = new DragHelper(view, handlePopup);
      dragHelper.setThreshold((int) context.getResources().getDimension(R.dimen.drag_min_squared_distance));
      dragHelper.attachTouchListener(handlePopup.getContentView());
      dragHelper.setCallback(this);
      if (shown) {
         dismiss();
         show();
      }
   }

   public int getPositionX() {
      return positionX;
   }

   public int getPositionY() {
      return positionY;
   }

   /**
    * Shows the handle at the given place (kept on the anchor's nearer edge).
    */
   public void setPosition(int x, int y) {
      place(x, y);
      show();
   }

   /**
    * Moves a shown handle to the given place (kept on the anchor's nearer edge).
    */
   public void moveTo(int x, int y) {
      place(x, y);
      if (handlePopup.isShowing()) {
         handlePopup.update(positionX, positionY, -1, -1);
      }
   }

   /**
    * Puts the handle back where the preferences keep it: the right edge half way down unless it
    * was moved.
    */
   public void restorePosition() {
      Pair<Boolean, Float> saved = SharedPreferencesUtil.getPieMenuPosition(context, new Pair<>(true, 0.5f));
      rightSide = saved.first;
      int[] location = anchorLocation();
      int y = location[1] + (int) ((anchorView.getHeight() - handleHeight) * saved.second);
      moveTo(rightSide ? location[0] + anchorView.getWidth() : location[0], y);
   }

   /**
    * Lifts the handle out from under the soft keyboard: its bottom goes to the bottom of the
    * window's visible part when it was below it.
    */
   public void moveAboveKeyboard() {
      Rect visible = new Rect();
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
      if (positionY + handleHeight > visible.bottom) {
         moveTo(positionX, visible.bottom - handleHeight);
      }
   }

   public void show() {
      shown = true;
      if (handlePopup.isShowing() || expanded) {
         return;
      }
      try {
         handlePopup.getContentView().setVisibility(View.VISIBLE);
         handlePopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, positionX, positionY);
      } catch (Exception e) {
         // The anchor may not be attached to a window yet.
         Logger.debugWithThrowable(TAG, "Error when showing the floating toolbar", e);
      }
   }

   /**
    * Takes the handle and the menu off the screen; show() brings the handle back.
    */
   public void dismiss() {
      shown = false;
      expanded = false;
      handlePopup.dismiss();
      menuPopup.dismiss();
   }

   public boolean isExpanded() {
      return expanded;
   }

   /**
    * Opens the radial menu around the handle, over the whole anchor view.
    */
   public void expand() {
      if (expanded) {
         return;
      }
      int[] location = anchorLocation();
      int width = anchorView.getWidth();
      int height = anchorView.getHeight();
      menuView.setCenter(rightSide ? width : 0, positionY - location[1] + handleHeight / 2);
      menuPopup.setWidth(width);
      menuPopup.setHeight(height);
      try {
         menuPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]);
      } catch (Exception e) {
         Logger.debugWithThrowable(TAG, "Error when showing the floating toolbar menu", e);
         return;
      }
      expanded = true;
      menuView.animateShow();
   }

   /**
    * Folds the radial menu back into the handle (showHideIcon ends it).
    */
   public void collapse() {
      if (expanded) {
         menuView.animateIn(0);
      }
   }

   @Override
   public float getDensity() {
      return context.getResources().getDisplayMetrics().density;
   }

   /**
    * The menu opens to the left of a handle on the right edge.
    */
   @Override
   public boolean isLeftSide() {
      return rightSide;
   }

   @Override
   public void showHideIcon() {
      menuPopup.dismiss();
      expanded = false;
      if (shown) {
         show();
      }
   }

   @Override
   public void hideIcon() {
      handlePopup.dismiss();
   }

   /**
    * The menu ends each touch with (null, 0); the handle then stays where it is and that place is
    * kept. The handle itself is dragged by its DragHelper.
    */
   @Override
   public void bindDragItem(View item, int offset) {
      if (item == null) {
         savePosition();
      }
   }

   @Override
   public void onMenuSelected(int menuId) {
      if (selectionListener != null) {
         selectionListener.onMenuItemSelected(menuId);
      }
   }

   @Override
   public void onTap() {
      expand();
   }

   @Override
   public void onPositionChanged(int x, int y) {
      positionX = x;
      positionY = y;
   }

   /**
    * A dropped handle goes to the nearer edge.
    */
   @Override
   public void onDragEnd() {
      moveTo(positionX, positionY);
      bindDragItem(null, 0);
   }

   /**
    * Takes the edge nearer to x and keeps y inside the anchor.
    */
   private void place(int x, int y) {
      int[] location = anchorLocation();
      int width = anchorView.getWidth();
      rightSide = x + handleWidth / 2 > location[0] + width / 2;
      positionX = rightSide ? location[0] + width - handleWidth : location[0];
      int maxY = location[1] + anchorView.getHeight() - handleHeight;
      positionY = Math.max(location[1], Math.min(y, maxY));
   }

   private void savePosition() {
      int[] location = anchorLocation();
      int room = anchorView.getHeight() - handleHeight;
      float ratio = room > 0 ? (float) (positionY - location[1]) / room : 0.5f;
      SharedPreferencesUtil.setPieMenuPosition(context, new Pair<>(rightSide, ratio));
   }

   private int[] anchorLocation() {
      int[] location = new int[2];
      anchorView.getLocationInWindow(location);
      return location;
   }
}
