/*
 * A page position indicator: a dark-gray rounded bar with a white rounded block whose width is the
 * view width divided by the page count and whose left edge is at scrollOffset pixels. Each setter
 * that changes state redraws and restarts a fade. The fade waits two seconds, then hides the
 * control over 500 ms and leaves it hidden until the next change.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

public class PageControl extends View {
    private int                 pageCount = 0;
    private int                 currentPage = 0;
    /**
     * Left edge of the indicator in pixels; set directly by setScrollOffset or worked out from the
     * page number.
     */
    private int                 scrollOffset = 0;
    private int                 animationDurationMs = 500;
    private float               cornerRadius = 5.0f;
    private Paint               backgroundPaint = new Paint();
    private RectF               backgroundRect;
    private RectF               indicatorRect;
    private Paint               indicatorPaint;
    private Animation           fadeAnimation;

    public PageControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        backgroundPaint.setColor(Color.DKGRAY);

        backgroundRect = new RectF();
        indicatorRect = new RectF();
        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.WHITE);

        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The duration is read once here, so changing animationDurationMs later has no effect.
        fadeAnimation.setDuration(animationDurationMs);
        fadeAnimation.setRepeatCount(0);
        fadeAnimation.setInterpolator(new LinearInterpolator());
        fadeAnimation.setFillEnabled(true);
        // Fill-after keeps alpha at 0 once the fade ends, so the control stays invisible until a
        // setter restarts it.
        fadeAnimation.setFillAfter(true);
    }

    public void startFadeAnimation() {
        // Clearing first means each change pushes the fade back, so steady scrolling keeps the
        // control visible.
        this.clearAnimation();
        long animationStartTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        animationStartTimeMillis += 2000;
        fadeAnimation.setStartTime(animationStartTimeMillis);
        this.setAnimation(fadeAnimation);
    }

    public int getPageWidth() {
        // Requires pageCount above zero; integer division rounds down.
        return getWidth() / pageCount;
    }

    public void setCurrentPage(int pageNum) {
        if (currentPage != pageNum) {
            currentPage = pageNum;
            // For example, a width of 300, 3 pages and page 2 give an offset of 200.
            scrollOffset = pageNum * getPageWidth();
            invalidate();

            startFadeAnimation();
        }
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();

        startFadeAnimation();
    }

    public void setScrollOffset(int scrollOffset) {
        if (this.scrollOffset != scrollOffset) {
            this.scrollOffset = scrollOffset;
            invalidate();

            startFadeAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw control background
        backgroundRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);

        // The background is drawn even when there are no pages; the early return skips a division
        // by zero.
        if (pageCount == 0) {
            return;
        }

        // Draw position indicator
        int pageSize = getWidth() / pageCount;
        indicatorRect.set(scrollOffset, 0, scrollOffset + pageSize, getHeight());
        canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, indicatorPaint);
    }

}
