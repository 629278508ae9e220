/*
 * Radial menu of seven wedges fanned over 7/8 of a half circle around a center point, each with a
 * tinted icon and a menu id. The show animations swing the wedges from a shared angle out to their
 * targets, and animateIn swings them back; the animating and interactive flags decide whether
 * icons are drawn and touches handled. While interactive, touches mark the wedge under the finger
 * by distance and angle from the center. Lifting reports its id to the listener, if one is set, or
 * closes the menu when on the center disk. setActivityHost must precede setCenter, which uses its
 * radii and density.
 */
package com.vmware.view.client.android.screen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.util.Utility;

@TargetApi(12)
public class PieMenuView extends View {

   /**
    * One wedge: angle is where it is drawn now, moved between fromAngle and targetAngle by the
    * animations; targetAngle also starts its hit range, and iconX/iconY are the icon's top-left
    * corner.
    */
   private class PieItem {
      public Bitmap icon;
      public float  iconX;
      public float  iconY;
      public float  fromAngle;
      public float  targetAngle;
      public float  angle;
      public boolean hovered;
      public int menuId;
      public int labelId;
   }

   /**
    * The three arrays are parallel: index i gives wedge i its icon, menu id and label, so they
    * must keep the same length and order.
    */
   private int[] iconIds = {R.drawable.menu_touchpad,
                            R.drawable.menu_keyboard,
                            R.drawable.menu_direction_arrows,
                            R.drawable.menu_disconnect,
                            R.drawable.menu_exit_fullscreen,
                            R.drawable.menu_option,
                            R.drawable.menu_help};

   private int [] menuIds = {R.id.menu_touchpad,
                             R.id.menu_auximkeyboard,
                             R.id.menu_arrowkey,
                             R.id.menu_disconnect,
                             R.id.menu_fullscreen,
                             R.id.menu_option,
                             R.id.menu_help};

   private int[] labelIds = {R.string.menu_touchpad,
                             R.string.menu_auximkeyboard,
                             R.string.menu_arrowkey,
                             R.string.menu_disconnect,
                             R.string.menu_show_action_bar,
                             R.string.menu_option,
                             R.string.menu_help};

   private PieItem[] items;
   private Paint normalPaint;
   private Paint selectedPaint;
   private Bitmap wheelBitmap;
   private Point center = new Point();
   private float outerRadius;
   private float centerRadius;
   private float iconRadius;
   private Path path;
   private boolean animating = false;
   private boolean interactive = false;
   private boolean centerSelected = false;

   private ActivityHost host;
   private ActivityHost.MenuActionListener listener;

   /**
    * Builds one wedge outline between the inner and outer circles, which onDraw rotates into place
    * for each item. With seven items startAngle is 270 - 22.5 + 0.5 = 248, so the path runs along
    * the outer circle from 269.5 back to 248 degrees and returns along the inner circle: a 21.5
    * degree wedge just left of straight up, with half a degree trimmed from each side of its slot.
    */
   private void buildWedgePath() {
      path = new Path();
      // the wedges share 157.5 degrees (7/8 of a half circle)
      float startAngle = 270f - 157.5f / menuIds.length + 0.5f;

      RectF inner = new RectF(center.x - centerRadius,
                              center.y - centerRadius,
                              center.x + centerRadius,
                              center.y + centerRadius);

      RectF outer = new RectF(center.x - outerRadius,
                              center.y - outerRadius,
                              center.x + outerRadius,
                              center.y + outerRadius);

      path.arcTo(outer, 269.5f, startAngle - 269.5f, true);
      path.arcTo(inner, startAngle, 269.5f - startAngle);
      path.close();
   }

   private void updateSelection(MotionEvent ev) {
      // Hover state is rebuilt from scratch on each call.
      centerSelected = false;

      float touchX = ev.getX();
      float touchY = ev.getY();
      float dX = center.x - touchX;
      float dY = center.y - touchY;
      float dist = (float)Math.sqrt(dX * dX + dY * dY);

      // Inside the center disk no wedge is hovered; only the inner iconRadius circle selects the
      // center, so the ring between it and centerRadius selects nothing.
      if (dist < centerRadius) {
         for (PieItem it : items) {
            it.hovered = false;
         }
         if (dist < iconRadius) {
            centerSelected = true;
         } else {
            centerSelected = false;
         }
         return;
      }

      float angle;

      // On the other layout the offsets are negated, turning the angle half a turn so one set of
      // target angles serves both sides.
      if (!host.isLeftSide()) {
         dX = -dX;
         dY = -dY;
      }

      // Gives a screen angle in radians clockwise from the right: right 0, down π/2, left π, up
      // 3π/2; dY > 0 means the touch is above the center. For a touch straight left, dY is 0,
      // asin(1) is π/2, and the else branch gives 3π/2 - π/2 = π.
      if (dY > 0) {
         angle = (float) (Math.PI * 3 / 2 - (float) Math.asin(dX / dist));
      } else {
         angle = (float) (Math.PI * 3 / 2 - (float) (Math.PI - Math.asin(dX / dist)));
      }

      // Each wedge spans π/8 with seven items, starting at its targetAngle with strict bounds, so
      // at most one is hovered. Example: a touch straight left at 100 dp has angle π and lies in
      // item 3, whose range is 168.75 to 191.25 degrees.
      for (PieItem it : items) {
         boolean inside = false;
         double wedgeAngle = Math.PI * 7d / 8 / menuIds.length;

         if (dist < outerRadius &&
             angle > it.targetAngle &&
             angle < it.targetAngle + wedgeAngle) {
            inside = true;
         }

         if (inside) {
            it.hovered = true;
         } else {
            it.hovered = false;
         }
      }
   }

   /**
    * Closes the menu: as the fraction goes from 0 to 1, each angle runs from targetAngle back to
    * fromAngle. Touches stop at once, and animating stays true afterwards, so icons remain
    * undrawn; at the end the host's showHideIcon runs.
    */
   public void animateIn(long delay) {
      ValueAnimator anim = ValueAnimator.ofFloat(0, 1);

      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            for (PieItem it : items) {
               it.angle = it.fromAngle + (1 - animation.getAnimatedFraction()) * (it.targetAngle - it.fromAngle);
            }
            invalidate();
         }
      });

      anim.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationStart(Animator animation) {
            animating = true;
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            host.showHideIcon();
         }
      });

      // The delay lets animateReshow keep the menu open for a moment before it closes.
      if (delay > 0) {
         anim.setStartDelay(delay);
      }
      anim.setDuration(200);
      interactive = false;
      anim.start();
   }

   public PieMenuView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setup(context);
   }

   /**
    * Builds paints, items and the wheel bitmap; it reads no host values, so it can run before
    * setActivityHost.
    */
   public void setup(Context context) {
      normalPaint = new Paint();
      Resources resources = context.getResources();
      normalPaint.setColor(resources.getColor(R.color.pie_menu_normal));
      normalPaint.setAntiAlias(true);

      selectedPaint = new Paint();
      selectedPaint.setColor(resources.getColor(R.color.pie_menu_selected));
      selectedPaint.setAntiAlias(true);

      items = new PieItem[menuIds.length];
      int i = 0;
      for (i = 0; i < menuIds.length; ++i) {
         items[i] = new PieItem();
         items[i].icon = Utility.getTintedBitmap(context,
                 iconIds[i],
                 resources.getColor(R.color.menu_icon_color));
         items[i].menuId = menuIds[i];
         items[i].labelId = labelIds[i];
         // All wedges collapse to π/2, and each target is i·π/8 + 9π/16: item 0 sits at 101.25
         // degrees and item 6 at 236.25. Angle starts at the target, so the menu looks open until
         // animated.
         items[i].fromAngle = (float) Math.PI / 2;
         items[i].targetAngle = (float) (i * (Math.PI * 7d / 8) / menuIds.length + Math.PI * 9d / 16);
         items[i].angle = items[i].targetAngle;
         items[i].hovered = false;
      }

      wheelBitmap = BitmapFactory.decodeResource(resources, R.drawable.menu_wheelshow);
   }

   /**
    * Places each icon 125 dp out on its wedge's midline plus π/160, turned by π on the other
    * layout, then rebuilds the path for the new center. Item 0 sits at 101.25 + 11.25 + 1.125 =
    * 113.625 degrees; subtracting half the icon size centers the icon on that point.
    */
   public void setCenter(int x, int y) {
      center.x = x;
      center.y = y;

      float preferredRadius = host.getDensity() * 125f;

      for (PieItem it : items) {
         float angleAdjust = (float) (it.targetAngle + Math.PI * 7d / 8 / menuIds.length / 2 + Math.PI / 160);
         double finalAngle = (float) (angleAdjust + (host.isLeftSide() ? 0 : Math.PI));

         it.iconX = (float) (x + Math.cos(finalAngle) * preferredRadius - it.icon.getWidth() / 2);
         it.iconY = (float) (y + preferredRadius * Math.sin(finalAngle) - it.icon.getHeight() / 2);
      }

      buildWedgePath();
   }

   /**
    * Radii scale with density: wedges reach 150 dp, the center disk is 60 dp and its selectable
    * core 40 dp.
    */
   public void setActivityHost(ActivityHost host) {
      this.host = host;
      outerRadius = host.getDensity() * 150;
      centerRadius = host.getDensity() * 60;
      iconRadius = host.getDensity() * 40;
   }

   public void setListener(ActivityHost.MenuActionListener listener) {
      this.listener = listener;
   }

   /**
    * Opens the menu: angles move from fromAngle to targetAngle over 200 ms with touches ignored,
    * and only when the animation ends does the menu become interactive and draw its icons. The
    * host hides its icon as soon as it starts.
    */
   public void animateShow() {
      ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {

            for (PieItem it : items) {
               it.angle = it.fromAngle + animation.getAnimatedFraction() * (it.targetAngle - it.fromAngle);
            }

            invalidate();
         }
      });

      anim.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            animating = false;
            interactive = true;
            invalidate();
         }
      });
      anim.setDuration(200);
      animating = true;
      interactive = false;
      anim.start();
      host.hideIcon();
   }

   /**
    * Opens the wedges like animateShow but never turns interaction on; when opening ends it
    * schedules animateIn after 500 ms, so the menu briefly shows and closes by itself.
    */
   public void animateReshow() {
      ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {

            for (PieItem it : items) {
               it.angle = it.fromAngle + animation.getAnimatedFraction() * (it.targetAngle - it.fromAngle);
            }

            invalidate();
         }
      });

      anim.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            animating = false;
            invalidate();
            animateIn(500);
         }
      });
      anim.setDuration(200);
      animating = true;
      interactive = false;
      anim.start();
      host.hideIcon();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // The wheel bitmap sits left of the center on the left-side layout and at x 0 otherwise,
      // vertically centered on the center.
      canvas.drawCircle(center.x, center.y, iconRadius, centerSelected ? selectedPaint : normalPaint);
      canvas.drawBitmap(wheelBitmap, host.isLeftSide() ? center.x - wheelBitmap.getWidth() : 0,
            center.y - wheelBitmap.getHeight() / 2, normalPaint);

      for (PieItem it : items) {
         Paint paint = it.hovered ? selectedPaint : normalPaint;

         int saveCount = canvas.save();
         int offsetAngle = host.isLeftSide() ? 270 : 90;
         // Turns the shared wedge path to the item's angle in degrees. Item 0 at rest on the left
         // layout rotates by 101.25 - 270 + 23.5 = -145.25, moving the path's 248 to 269.5 span to
         // 102.75 to 124.25; the other layout's offset of 90 lands half a turn away.
         canvas.rotate((float) (it.angle * 180 / Math.PI) - offsetAngle + (7.5f + 16f), center.x, center.y);
         canvas.drawPath(path, paint);
         canvas.restoreToCount(saveCount);

         // Icons are skipped while animating because their positions are fixed at the target
         // angles set in setCenter.
         if (!animating) {
            canvas.drawBitmap(it.icon, it.iconX, it.iconY, normalPaint);
         }
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {

      // Returns false while animating or closed, so the event goes to other views.
      if (!interactive) return false;

      boolean handled = false;
      Util.updateLastUserActivityTimestampInSeconds();

      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_MOVE:
            updateSelection(ev);
            invalidate();
            handled = true;
            break;

         // A second finger lifting makes the host toggle its icon without choosing anything.
         case MotionEvent.ACTION_POINTER_UP:
            host.showHideIcon();
            handled = true;
            break;

         case MotionEvent.ACTION_UP:
            updateSelection(ev);
            // The lift first clears the host's drag item; then the center closes the menu, or the
            // hovered wedge, if any, is reported.
            host.bindDragItem(null, 0);
            handled = true;
            if (centerSelected) {
               centerSelected = false;
               animateIn(0);
               break;
            }
            for (PieItem it : items) {
               if (it.hovered) {
                  // With no listener the hover mark stays set, and the loop still stops at the
                  // first hovered wedge.
                  if (listener != null) {
                     listener.onMenuSelected(it.menuId);
                     it.hovered = false;
                     invalidate();
                  }
                  break;
               }
            }
            break;
         // Cancel is consumed without changing selection or hover.
         case MotionEvent.ACTION_CANCEL:
            handled = true;
      }

      return handled;
   }
}
