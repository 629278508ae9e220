/*
 * Sorts touch streams into one-finger moves, two-finger right taps or scrolls, and three-finger
 * taps, and reports each to a GestureListener. processEvent dispatches by action and pointer
 * count, setting fingerState and tapState, which the handle methods then read. A second finger
 * enters RIGHT_TAP and starts sampling the distance between the two fingers. Once sampleSize
 * samples exist, a steady distance switches to TWO_SCROLL_TAP and a changing one gives UNDEFINED.
 * Lifting the last finger fires onRightTap only if the state is still RIGHT_TAP, then resets;
 * three-finger taps arrive later through a delayed Handler message.
 */
package com.vmware.view.client.android.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.vmware.view.client.android.Logger;

import ralvatro.DeviceProfile;

import java.util.Vector;

public class DesktopGestureDetector {

    private static final String tag = "DesktopGestureDetector";

    private final static int tapTimeout = ViewConfiguration.getTapTimeout();
    private final static int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Number of distance samples needed before the two-finger stability test runs, and the spread
     * limit in pixels; both are set in init.
     */
    private int sampleSize;
    private double varianceThreshold;
    private final Context context;

    /**
     * Private copies made with MotionEvent.obtain; each is recycled before it is replaced.
     */
    private MotionEvent downEvent = null;
    private MotionEvent rightTapEvent = null;
    private MotionEvent threeTapEvent = null;

    enum TapState {
        INVALID, RIGHT_TAP, RESET_TAP, THREE_TAP, TWO_SCROLL_TAP, UNDEFINED
    }

    enum FingerState {
        INVALID, ONE_FINGER, TWO_FINGER, THREE_FINGER,
    }

    TapState tapState = TapState.INVALID;
    FingerState fingerState = FingerState.INVALID;

    /**
     * Shifts pointer i's view coordinate by the primary pointer's raw-minus-view offset to
     * approximate its screen position. For example, raw 150 and view 100 for the primary pointer
     * give an offset of 50, so pointer i at 300 maps to 350.
     */
    private static float correctedX(MotionEvent event, int i) {
        float deltaX = event.getRawX() - event.getX();
        float x = event.getX(i);
        x = x + deltaX;
        return x;
    }

    private static float correctedY(MotionEvent event, int i) {
        float deltaY = event.getRawY() - event.getY();
        float y = event.getY(i);
        y = y + deltaY;
        return y;
    }

    /**
     * Runs on the looper of the thread that built the detector. Message 1002 comes from
     * handleThreeFingerTap and reads threeTapEvent only when delivered, so it gets the latest
     * copy.
     */
    private class GestureHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    listener.onSingleTap(downEvent);
                    break;

                case 1002:
                    listener.onThreeTap(threeTapEvent);
                    break;

                default:
                    break;
            }
        }
    }

    public interface GestureListener {

        public void onMove(float dx, float dy, MotionEvent initialEvent);

        public void onReset();

        public boolean onThreeTap(MotionEvent initialEvent);

        public boolean onSingleTap(MotionEvent event);

        public boolean onRightTap(MotionEvent event);

        public void onDown();

        boolean onTwoFingerScroll(float distanceX, float distanceY, MotionEvent e1, MotionEvent e2);
    }

    /**
     * Supplies no-op and false defaults; onReset and onTwoFingerScroll stay abstract, so a
     * subclass must still provide them.
     */
    public static abstract class GestureAdapter implements GestureListener {

        @Override
        public void onMove(float dx, float dy, MotionEvent initialEvent) {
        }

        @Override
        public boolean onThreeTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onRightTap(MotionEvent initialEvent) {
            return false;
        }

        @Override
        public void onDown() {
        }
    }

    private long downTime;
    private final GestureListener listener;
    private final Handler handler;
    private Vector<Double> distances;
    private Vector<Float> rawXs;
    private Vector<Float> rawYs;
    private Vector<Float> secondXs;
    private Vector<Float> secondYs;

    public DesktopGestureDetector(Context context, GestureListener gestureListener) {
        this.context = context;
        listener = gestureListener;
        handler = new GestureHandler();
        init();
    }

    /**
     * Takes the first sampleSize distances, sums their squared deviations from the mean, takes the
     * square root and compares it with varianceThreshold. For example, 100, 102 and 98 give mean
     * 100, squared sum 8 and spread about 2.83. Called only once distances holds sampleSize
     * entries.
     */
    private boolean isStable() {
        double sum = 0;
        for (int i = 0; i < sampleSize; i++) {
            sum += distances.get(i);
        }

        double mean = sum / sampleSize;
        double sigma = 0;
        for (int i = 0; i < sampleSize; i++) {
            sigma += ((distances.get(i) - mean) * (distances.get(i) - mean));
        }

        double variance = Math.sqrt(sigma);
        Logger.debug(tag, "Variance: " + variance);
        return variance < varianceThreshold;
    }

    private float lastX;
    private float lastY;
    private float lastTwoFingerX;
    private float lastTwoFingerY;

    /**
     * Keeps a copy of the first-finger event; its down time anchors the three-finger tap timeout,
     * and onMove and onRightTap receive it.
     */
    private boolean handleDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        listener.onDown();

        if (null != downEvent) {
            downEvent.recycle();
        }

        downEvent = MotionEvent.obtain(event);
        downTime = downEvent.getDownTime();

        lastX = x;
        lastY = y;
        return false;
    }

    private boolean handleMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // We are here for one or two finger based gestures
        if (fingerState == FingerState.ONE_FINGER) {
            // Motion relative to the previous move event.
            listener.onMove(x - lastX, y - lastY, downEvent);
            lastX = x;
            lastY = y;
        }
        else if (fingerState == FingerState.TWO_FINGER) {
            // UNDEFINED ends two-finger handling until the gesture resets.
            if (tapState == TapState.UNDEFINED) {
                return false;
            }
            else if (tapState == TapState.TWO_SCROLL_TAP) {
                // The deltas are last minus current, so they run opposite to the finger's motion.
                float dx = lastTwoFingerX - x;
                float dy = lastTwoFingerY - y;

                listener.onTwoFingerScroll(dx, dy, downEvent, rightTapEvent);
                lastTwoFingerX = x;
                lastTwoFingerY = y;
                return true;
            }

            // The decision is made on the first move after sampleSize samples exist, and that move
            // is not recorded. Both outcomes leave RIGHT_TAP, so a right tap survives only if the
            // fingers lift before this decision.
            if (distances.size() < sampleSize) {
                recordSample(event);
            }
            else {
                // Sample collection completed;
                if (isStable()) {
                    lastTwoFingerX = x;
                    lastTwoFingerY = y;
                    tapState = TapState.TWO_SCROLL_TAP;
                }
                else {
                    tapState = TapState.UNDEFINED;
                }
            }
        }
        return true;
    }

    /**
     * When a second finger goes down, a fresh right-tap candidate starts and the samples are
     * cleared, so each two-finger gesture runs its own stability test.
     */
    private boolean handleRightTapDown(MotionEvent event) {
        if (null != rightTapEvent) {
            rightTapEvent.recycle();
        }

        rightTapEvent = MotionEvent.obtain(event);
        tapState = TapState.RIGHT_TAP;
        distances.clear();
        rawXs.clear();
        rawYs.clear();
        secondXs.clear();
        secondYs.clear();
        return false;
    }

    /**
     * onRightTap receives the first-finger event, not rightTapEvent. tapState is reset and onReset
     * is called whatever the state.
     */
    private boolean handleUp(MotionEvent event) {
        boolean processed = false;
        if (tapState == TapState.RIGHT_TAP && null != downEvent) {
            processed = listener.onRightTap(downEvent);
        }

        tapState = TapState.INVALID;
        listener.onReset();
        return processed;
    }

    private boolean handlePointerUp(MotionEvent event) {
        // Lifting one finger ends any state other than RIGHT_TAP. RIGHT_TAP is kept so that
        // lifting the other finger afterwards still yields a right tap.
        if (tapState != TapState.RIGHT_TAP) {
            tapState = TapState.INVALID;
            listener.onReset();
        }
        return true;
    }

    private boolean isWithinTapTimeout(MotionEvent event) {
        // Time since the first finger went down, measured against the platform tap timeout.
        boolean withinTimeout = (event.getEventTime() - downTime) < tapTimeout;
        return withinTimeout;
    }

    private boolean handleThreeFingerTap(MotionEvent event) {
        // We register a three tap if there are three fingers within tap timeout
        if (!isWithinTapTimeout(event)) {
            return false;
        }

        tapState = TapState.THREE_TAP;
        // Reposting cancels any pending three-tap message, so taps repeated within
        // doubleTapTimeout produce one onThreeTap, delivered that long after the last.
        if (handler.hasMessages(1002)) {
            handler.removeMessages(1002);
        }

        handler.sendEmptyMessageDelayed(1002, doubleTapTimeout);

        if (null != threeTapEvent) {
            threeTapEvent.recycle();
        }

        threeTapEvent = MotionEvent.obtain(event);
        return true;
    }

    /**
     * Stores the distance between the two fingers; for example, the primary at (100, 200) and the
     * second at (160, 280) give 100.
     */
    private void recordSample(MotionEvent event) {
        // Make sure we have minimum two pointers
        if (event.getPointerCount() < 2) {
            return;
        }

        float rawX = event.getRawX();
        float rawY = event.getRawY();

        // Approximate raw coordinates for the second pointer
        float x1 = correctedX(event, 1);
        float y1 = correctedY(event, 1);
        boolean valid = true;

        // Ignore samples where either pointer has barely moved
        if (distances.size() > 0) {
            float delta = 0.0f;

            delta += Math.abs(rawXs.lastElement() - rawX);
            delta += Math.abs(rawYs.lastElement() - rawY);

            // Movement is |Δx| + |Δy| against the last kept sample. The first sample has nothing
            // to compare with and is kept.
            if (delta > 1) {
                delta = 0.0f;
                delta += Math.abs(secondXs.lastElement() - x1);
                delta += Math.abs(secondYs.lastElement() - y1);
                if (delta <= 1) {
                    valid = false;
                }
            }
            else {
                valid = false;
            }

        }

        if (!valid) {
            return;
        }

        float dx = rawX - x1;
        float dy = rawY - y1;
        double distance = Math.sqrt(dx * dx + dy * dy);

        distances.add(new Double(distance));

        rawXs.add(new Float(rawX));
        rawYs.add(new Float(rawY));

        secondXs.add(new Float(x1));
        secondYs.add(new Float(y1));
    }

    /**
     * The vectors start with capacity sampleSize. For example, a profile factor of 2 on a
     * density-3 screen gives a 6-pixel limit.
     */
    private void init() {
        // Variance threshold and sample count come from the device profile
        varianceThreshold = DeviceProfile.getInstance().getFactor();
        sampleSize = DeviceProfile.getInstance().getCount();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Converting density units to pixels
        varianceThreshold = varianceThreshold * metrics.density;
        distances = new Vector<Double>(sampleSize);
        rawXs = new Vector<Float>(sampleSize);
        rawYs = new Vector<Float>(sampleSize);
        secondXs = new Vector<Float>(sampleSize);
        secondYs = new Vector<Float>(sampleSize);
    }

    /**
     * True during a right tap, three-finger tap, scroll or RESET_TAP.
     */
    public boolean isActive() {
        return (tapState != TapState.INVALID) && (tapState != TapState.UNDEFINED);
    }

    public boolean processEvent(MotionEvent event) {
        boolean processed = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fingerState = FingerState.ONE_FINGER;
                processed = handleDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int fingers = event.getPointerCount();
                // Only the second and third fingers change state; a fourth or later finger does
                // nothing.
                if (fingers == 2) {
                    fingerState = FingerState.TWO_FINGER;
                    processed = handleRightTapDown(event);
                }
                else if (fingers == 3) {
                    if (tapState == TapState.TWO_SCROLL_TAP) {
                        // Ignore three finger tap in two scroll state
                        return false;
                    }
                    fingerState = FingerState.THREE_FINGER;
                    processed = handleThreeFingerTap(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                processed = handleMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // For ACTION_POINTER_UP the count still includes the lifting finger, so 2 means
                // one finger stays. Moves from that finger are ignored until another finger goes
                // down.
                if (event.getPointerCount() == 2) {
                    fingerState = FingerState.INVALID;
                }
                processed = handlePointerUp(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                processed = handleUp(event);
                fingerState = FingerState.INVALID;
                break;
        }
        return processed;
    }
}
