/*
 * Draws a touch-feedback image at a given point and animates it. start picks either a plain
 * fade-out or a fade-out combined with a fivefold grow, and each draw samples that animation at
 * the current animation time. Until start is called, draw paints the image untransformed at the
 * canvas origin.
 */
package ralvatro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.vmware.view.client.android.R;

public class PressIndicator
{
  private AnimationSet current;
  private Drawable drawable;
  private AnimationSet fadeSet;
  private int height;
  private Interpolator interpolator;
  private float offsetX;
  private float offsetY;
  private AnimationSet pressSet;
  private Transformation transformation = new Transformation();
  private int width;
  
  public PressIndicator(Context context)
  {
    interpolator = new AccelerateInterpolator();
    drawable = context.getResources().getDrawable(R.drawable.press_indication);
    width = drawable.getIntrinsicWidth();
    height = drawable.getIntrinsicHeight();
    // The bounds sit at the origin, so draw places the image by translating the canvas instead of
    // moving the bounds.
    drawable.setBounds(0, 0, width, height);
    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
    alphaAnimation.setInterpolator(interpolator);
    // Scales about the image centre so the image grows outward from the touch point.
    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 5.0F, 1.0F, 5.0F, width >> 1, height >> 1);
    scaleAnimation.setInterpolator(interpolator);
    fadeSet = new AnimationSet(true);
    fadeSet.addAnimation(alphaAnimation);
    fadeSet.setDuration(500L);
    fadeSet.setFillEnabled(true);
    pressSet = new AnimationSet(true);
    // Both sets share the same alpha animation instance.
    pressSet.addAnimation(alphaAnimation);
    pressSet.addAnimation(scaleAnimation);
    pressSet.setDuration(500L);
  }
  
  public void draw(Canvas canvas)
  {
    if (drawable != null)
    {
      // The saved count lets restoreToCount undo the translate and matrix, so later drawing on the
      // canvas is unaffected.
      int i = canvas.save();
      if (current != null)
      {
        current.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        canvas.translate(offsetX, offsetY);
        canvas.concat(transformation.getMatrix());
        // Alpha is mapped from 0..1 to 0..255, so 0.5 becomes 127.
        drawable.setAlpha((int)(transformation.getAlpha() * 255.0F));
      }
      drawable.draw(canvas);
      canvas.restoreToCount(i);
    }
  }
  
  public boolean isFinished()
  {
    // True before any start as well as after the animation has ended.
    return (current == null) || (current.hasEnded());
  }
  
  public boolean isRunning()
  {
    return (current != null) && (current.isInitialized());
  }
  
  public void start(float x, float y, boolean expand)
  {
    // Centres the image on the touch point; a 40-pixel-wide image touched at x 100 gets offsetX
    // 80.
    offsetX = (x - (width >> 1));
    offsetY = (y - (height >> 1));
    current = expand ? pressSet : fadeSet;
    // Each set is initialized only on its first start; later starts just restart its timing.
    if (!isRunning()) {
      current.initialize(width, height, width, height);
    }
    current.startNow();
  }
}
