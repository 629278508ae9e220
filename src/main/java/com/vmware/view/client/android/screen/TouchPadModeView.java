/*
 * A view that fades a touch-pad mode indicator from full opacity to transparent: a centered
 * background with an enter or exit image drawn on top. show or hide picks the image, resets alpha
 * to 255 and posts message 1001 to animHandler. Each onDraw then lowers alpha by 10 and draws both
 * bitmaps with the same paint alpha. When the drawn alpha reaches 0, message 1017 goes to the
 * handler given through setHandler, so setHandler must be called before a fade runs out.
 */
package com.vmware.view.client.android.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.vmware.view.client.android.R;

public class TouchPadModeView extends View {

    private Bitmap enterBitmap;

    private Bitmap outBitmap;

    private Bitmap backgroundBitmap;

    private Paint paint;

    private Handler handler;

    private final int      maxAlpha         = 255;
    private final int      alphaStep        = 10;
    private final int      fadeDuration     = 2000;
    private final int      fadeInterval     = 20;
    int alpha;
    private boolean entering;

    private int bgWidth;

    private int bgHeight;


    public TouchPadModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable bg = this.getContext().getResources().getDrawable(R.drawable.touchmode_bg);
        // The sizes come from the drawable rather than the decoded bitmap, so getBgWidth and
        // getBgHeight already work before the first draw.
        bgWidth = bg.getMinimumWidth();
        bgHeight = bg.getMinimumHeight();
        paint = new Paint();
    }

    public TouchPadModeView(Context context) {
        this(context, null);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void scheduleRedraw() {
        // Removing pending 1001 messages before sending means repeated show or hide calls leave
        // only one of them queued.
        Message msg = animHandler.obtainMessage(1001);
        animHandler.removeMessages(1001);
        animHandler.sendMessage(msg);
    }

    public void show() {
        entering = true;
        alpha = maxAlpha;
        // The bitmap is decoded on the first show and reused afterwards; hide does the same for
        // its own image.
        if (enterBitmap == null)
            enterBitmap = BitmapFactory.decodeResource(this.getContext().getResources(),
                    R.drawable.touchmode_enter);
        scheduleRedraw();
    }

    public void hide() {
        entering = false;
        if (outBitmap == null)
            outBitmap = BitmapFactory.decodeResource(this.getContext().getResources(),
                    R.drawable.touchmode_out);
        alpha = maxAlpha;
        scheduleRedraw();
    }
    
    
    public int getBgWidth() {
        return this.bgWidth;
    }

    public int getBgHeight() {
        return this.bgHeight;
    }


    Handler animHandler = new TouchPadModeHandler(this);

    @Override
    protected void onDraw(Canvas canvas) {

        if (this.backgroundBitmap == null)
            this.backgroundBitmap = BitmapFactory.decodeResource(this.getContext().getResources(),
                    R.drawable.touchmode_bg);

        // Starting from 255, draws 1 to 25 bring alpha down to 5; the 26th gives -5, which is
        // drawn as 0.
        alpha -= alphaStep;
        // the field keeps counting down; only the drawn value is clamped
        int currentAlpha = alpha;
        if (currentAlpha < 0)
            currentAlpha = 0;
        DisplayLayout screenState = DisplayLayout.getInstance();
        int dx = (int) screenState.dragOffsetX;
        int dy = (int) screenState.dragOffsetY;
        paint.setAlpha(currentAlpha);
        int w = backgroundBitmap.getWidth();
        int h = backgroundBitmap.getHeight();
        // This centers the bitmap in the view: a 100-pixel bitmap in a 400-pixel view starts at
        // 150.
        float left = (this.getWidth() - w) / 2.0f;
        float top = (this.getHeight() - h) / 2.0f;
        canvas.drawBitmap(this.backgroundBitmap, left, top, paint);

        Bitmap bitmap = entering ? enterBitmap : outBitmap;
        w = bitmap.getWidth();
        h = bitmap.getHeight();
        left = (this.getWidth() - w) / 2.0f;
        top = (this.getHeight() - h) / 2.0f;
        if (entering)
            canvas.drawBitmap(this.enterBitmap, left, top, paint);
        else
            canvas.drawBitmap(this.outBitmap, left, top, paint);

        // This also holds on every later draw, because alpha stays below zero until show or hide
        // resets it.
        if (currentAlpha == 0) {
            Message done = handler.obtainMessage(1017);
            handler.sendMessage(done);
        }
    }

}
