package com.vmware.view.client.android.screen;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The gesture handling of DesktopView and FullTouchPadView: one-finger scrolls, flings, taps, double taps and long
 * presses (through the platform's GestureDetector), two-finger taps and pinch scaling, told to a
 * NoOpGestureListener. A two-finger tap is reported as onShowPress (DesktopView answers it with a
 * secondary click); lifting the last finger reports onRelease, and onScrollEnd when it ended a
 * scroll.
 */
public class TouchGestureHandler {

    /**
     * A listener that ignores every gesture; DesktopView's listeners override the ones they use.
     */
    public static class NoOpGestureListener {
        public void onScroll(float distanceX, float distanceY, MotionEvent e2) {
        }

        public void onScrollEnd() {
        }

        public boolean onDown(MotionEvent event) {
            return false;
        }

        public boolean onShowPress(MotionEvent event) {
            return false;
        }

        public void onRelease() {
        }

        public boolean onFling(float velocityX, float velocityY, MotionEvent e1, MotionEvent e2) {
            return false;
        }

        public boolean onSingleTapConfirmed2(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        /** The finger of a tap was lifted (before the tap is confirmed as single). */
        public boolean handleUp(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public void onScale(ScaleGestureDetector detector) {
        }
    }

    private final NoOpGestureListener listener;
    private final GestureDetector detector;
    private final ScaleGestureDetector scaleDetector;
    private boolean scrolling;
    private boolean twoFingerTap;
    private boolean scaled;

    public TouchGestureHandler(Context context, final NoOpGestureListener gestureListener) {
        listener = gestureListener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                // the listeners take the finger's motion; the platform's distance is the last
                // position minus the new one
                listener.onScroll(-distanceX, -distanceY, e2);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return listener.onFling(velocityX, velocityY, e1, e2);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener.handleUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSingleTapConfirmed2(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                scaled = true;
                listener.onScale(d);
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrolling = false;
                twoFingerTap = false;
                scaled = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                twoFingerTap = event.getPointerCount() == 2;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Two fingers that went down and up without a pinch make a two-finger tap.
                if (twoFingerTap && !scaled) {
                    handled |= listener.onShowPress(event);
                }
                twoFingerTap = false;
                break;
            default:
                break;
        }
        handled |= detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onRelease();
            if (scrolling) {
                scrolling = false;
                listener.onScrollEnd();
            }
        }
        return handled;
    }
}
