/*
 * onTouchEvent passes each event first to DesktopGestureDetector, whose listener turns vertical
 * two-finger drags into wheel ticks and resets state. Unless two fingers are down with no pad
 * button held, the event then goes to the platform GestureDetector for clicks. It also goes to a
 * five-slot position history that turns one-finger drags into relative dx/dy reports. Pad button
 * views go through onTouch. Output goes through messageHandler: TouchPadReport objects to
 * buttonState, MouseEventState packets to Native. setButtonState must be called before touches
 * arrive, since most paths dereference buttonState.
 */
package com.vmware.view.client.android.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.settings.ResolutionSettings;
import com.vmware.view.client.android.settings.PreferenceChangeHandler;

/**
 * Touch surface that turns finger motion into relative pointer reports and two-finger vertical
 * drags into wheel ticks. Native and TouchPadButtonState calls are posted through messageHandler, which uses
 * the looper of the thread that built the view.
 */
public class TouchPadView extends View implements View.OnTouchListener {

    /**
     * Message codes matched in messageHandler's switch.
     */
    protected final int MSG_DRAG = 1001;
    protected final int MSG_REPORT = 1002;
    protected final int MSG_BUTTON = 1003;
    protected final int MSG_SCROLL = 1004;

    private Context context;

    protected TouchPadButtonState buttonState;

    private Handler messageHandler;

    /**
     * Points added since the last reset; movement is reported only once this reaches 3.
     */
    private int sampleCount;

    private int historyIndex;
    /**
     * Ring buffer of recent positions. historyIndex marks the newest slot, and pointAt(i) steps
     * back i slots.
     */
    private PointF[] history = new PointF[5];

    private int pointerIndex = 0;
    
    /**
     * velocityFactor scales the derived speed, minSpeed floors it, and sensitivity bounds it.
     * sensitivity is 1 + setting / 20, so a setting of 20 gives 2.
     */
    private float velocityFactor;
    private float sensitivity;
    private float minSpeed;

    /**
     * Static, so every TouchPadView shares it; holds the scroll distance left over below one step.
     */
    private static float scrollAccumulator;
    private static float scrollStep = 20;

    /**
     * Reused for every report; it is reset at touch start, on button events and for clicks.
     */
    protected TouchPadReport report = new TouchPadReport();

    private GestureDetector gestureDetector;

    /**
     * Set when a second finger goes down. While it is set and no pad button is held, onTouchEvent
     * stops after the multi-touch detector.
     */
    private boolean multiTouch;

    private PreferenceChangeHandler.PreferenceChangeListener preferenceListener;

    public TouchPadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return sendSingleClick(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return sendDoubleClick(event);

        }
    };

    private DesktopGestureDetector multiTouchDetector;
    DesktopGestureDetector.GestureListener multiTouchListener = new DesktopGestureDetector.GestureAdapter() {
        @Override
        public boolean onTwoFingerScroll(float dx, float dy, MotionEvent first,
                MotionEvent second) {
            // Only mostly vertical drags scroll. Whole steps become wheel ticks and the remainder
            // is kept: with step 20, 45 gives 2 ticks leaving 5, and −45 gives −2 leaving −5.
            // Exactly 20 waits, because the test is strict.
            if (Math.abs(dx) < Math.abs(dy)) {
                scrollAccumulator += dy;
                if (Math.abs(scrollAccumulator) > scrollStep) {
                    int ticks = (int) (scrollAccumulator / scrollStep);
                    scrollAccumulator -= ticks * scrollStep;
                    MouseEventState touch = new MouseEventState();
                    // The wheel event is absolute, at DisplayLayout's current touch position.
                    touch.x = (int) DisplayLayout.getInstance().touchX;
                    touch.y = (int) DisplayLayout.getInstance().touchY;
                    touch.dz = ticks;
                    touch.absolute = true;
                    sendDragMessage(touch);
                    invalidate();
                }
            }
            return true;
        }

        @Override
        public void onReset() {
            // Clears the scroll carry and the multi-touch block, and empties the history so the
            // next drag starts fresh.
            scrollAccumulator = 0;
            multiTouch = false;
            resetTouch();
        }
    };

    /**
     * messageHandler and the history points are created before the detectors whose callbacks use
     * them.
     */
    public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        preferenceListener = new PreferenceChangeHandler.PreferenceChangeListener() {

            @Override
            public void onSettingChanged(SharedPreferences prefs, String key, Object value) {
                if (key.equals("option_sensitivity_key")) {
                    sensitivity = ResolutionSettings.getInstance().getTouchpadSensitivity() / 20.0f;
                    sensitivity += 1;
                }
            }
        };

        // A Handler built with no looper argument binds to the constructing thread's looper, so
        // Native and buttonState calls run there in post order.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_DRAG: {
                    MouseEventState packet = (MouseEventState) msg.obj;
                    Native.getInstance().onFrameReady(packet, 0);
                }
                    break;

                case MSG_REPORT:
                    TouchPadReport report = (TouchPadReport) msg.obj;
                    // Reports from sendReport go to onScrollMove; reports from sendScrollReport,
                    // used by moveCursor, go to onMove.
                    buttonState.onScrollMove(report);
                    break;

                case MSG_SCROLL:
                    TouchPadReport scroll = (TouchPadReport) msg.obj;
                    buttonState.onMove(scroll);
                    break;

                default:
                    break;
                }
            }
        };

        initialize();

        gestureDetector = new GestureDetector(context, gestureListener);
        multiTouchDetector = new DesktopGestureDetector(context, multiTouchListener);

    }

    /*
     * Add the new position into history queue, discarding the oldest one.
     */
    private void addPoint(float x, float y) {
        // Wraps after slot 4; for example, historyIndex 4 writes slot 0.
        int index = (historyIndex + 1) % 5;
        PointF point = history[index];
        point.x = x;
        point.y = y;
        historyIndex = index;
        sampleCount++;
    }

    private PointF pointAt(int i) {
        // Adding 5 keeps the index non-negative for i up to 5; for example, historyIndex 1 and i 2
        // give slot 4.
        int index = (historyIndex - i + 5) % 5;
        return history[index];
    }

    /**
     * Seeds the history with three copies of the start point, so sampleCount reaches 3 and the
     * first move already yields a derivative.
     */
    private void startTouch(MotionEvent e) {
        report.reset();
        for (int i = 0; i < 3; i++) {
            float x = e.getX(pointerIndex);
            float y = e.getY(pointerIndex);
            addPoint(x, y);
        }
    }

    private void handleDrag(MotionEvent e) {
        handleMove(e);
    }

    private void handleMove(MotionEvent e) {
        float x = e.getX(pointerIndex);
        float y = e.getY(pointerIndex);

        // Moves of 1 pixel or less in |Δx| + |Δy| are dropped without a report.
        float delta = Math.abs(history[historyIndex].x - x) + Math.abs(history[historyIndex].y - y);
        if (delta > 1) {
            addPoint(x, y);
        }
        else {
            return;
        }

        //Take minimum of samples, but not less than 3
        if (sampleCount < 3) {
            return;
        }

        // Calculate weighted derivative
        double dx = weightedDerivative(x, pointAt(0).x, pointAt(1).x, pointAt(2).x);
        double dy = weightedDerivative(y, pointAt(0).y, pointAt(1).y, pointAt(2).y);

        double finalVelocity = Math.sqrt(dx * dx + dy * dy);
        finalVelocity *= velocityFactor;

        DisplayLayout screen = DisplayLayout.getInstance();

        float cx = screen.zoomScaleX;
        float cy = screen.zoomScaleY;
        
        double length = Math.sqrt(cx * cx + cy * cy);
        // Speed is floored at minSpeed and capped at sensitivity divided by the zoom-scale length.
        // For example, dx 3.5 and dy 0 give 10.5; with sensitivity 2 at zoom 1×1 (length 1.414)
        // the cap of 1.414 wins, so dx becomes 4.95 and the report carries 4.
        finalVelocity = Math.min(sensitivity / length, Math.max(minSpeed, finalVelocity));

        dx *= finalVelocity;
        dy *= finalVelocity;

        // The cast truncates toward zero, and the fraction is not carried into the next move.
        report.dx = (int) dx;
        report.dy = (int) dy;
        // If both buttons are held, only the left one is reported.
        if (buttonState.leftButtonHeld) {
            report.leftButton = 1;
        } else if (buttonState.rightButtonHeld) {
            report.rightButton = 1;
        }

        sendReport(report);
    }

    private double weightedDerivative(float v0, float v1, float v2, float v3) {
        return (v0 * 0.3) + (v1 * 0.1) - (v2 * 0.1) - (v3 * 0.3);
    }

    private void initialize() {
        PreferenceChangeHandler.addListener(preferenceListener);
        velocityFactor = 3.0f;
        sensitivity = ResolutionSettings.getInstance().getTouchpadSensitivity() / 20.0f;
        sensitivity += 1;
        minSpeed = 1.0f;
        for (int i = 0; i < 5; i++) {
            history[i] = new PointF();
        }
    }

    private void sendDragMessage(MouseEventState packet) {
        Message msg = messageHandler.obtainMessage(MSG_DRAG);
        msg.obj = packet;
        messageHandler.sendMessage(msg);

    }

    protected void sendReport(TouchPadReport report) {
        Message msg = messageHandler.obtainMessage(MSG_REPORT);
        msg.obj = report;
        messageHandler.sendMessage(msg);
    }

    protected void sendScrollReport(TouchPadReport report) {
        Message msg = messageHandler.obtainMessage(MSG_SCROLL);
        msg.obj = report;
        messageHandler.sendMessage(msg);
    }

    public void setButtonState(TouchPadButtonState state) {
        this.buttonState = state;
    }

    /**
     * After this, the remaining finger needs three moves that pass the 1-pixel test before reports
     * resume.
     */
    protected void resetTouch() {
        sampleCount = 0;
        historyIndex = 0;
        for (int i = 0; i < 5; i++) {
            history[i].x = 0;
            history[i].y = 0;
        }
    }

    protected boolean sendDoubleClick(MotionEvent event) {
        if (null == buttonState) {
            return false;
        }
        report.reset();
        // Both press/release pairs are posted back to back and msg.obj is read later. Each post
        // therefore passes report.clone() rather than the shared report, which changes right
        // after.
        for (int i = 2; i > 0; i--) {
            report.leftButton = 1;
            sendReport(report.clone());
            report.leftButton = 0;
            sendReport(report.clone());
        }
        return true;
    }

    protected boolean sendSingleClick(MotionEvent event) {
        if (null == buttonState) {
            return false;
        }
        report.reset();
        report.leftButton = 1;
        sendReport(report.clone());

        report.leftButton = 0;
        sendReport(report.clone());
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pad leaves its window only with its screen, so the listener initialize added goes too.
        PreferenceChangeHandler.removeListener(preferenceListener);
    }

    @TargetApi(12)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Generic motion such as hover or mouse input also counts as user activity.
        Util.updateLastUserActivityTimestampInSeconds();
        return super.onGenericMotionEvent(event);
    }

    /**
     * Listener for the pad buttons. A left press sets leftButtonHeld and relativeMode, a right
     * press sets rightButtonHeld, and up or cancel clears them. Any other view sends a report
     * with no buttons. buttonState must already be set. Returning false lets the button view keep
     * its own press handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int viewId = v.getId();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            report.reset();
            if (viewId == R.id.button_left) {
                report.leftButton = 1;
                buttonState.leftButtonHeld = true;
                buttonState.relativeMode = true;
            }
            else if (viewId == R.id.button_right) {
                report.rightButton = 1;
                buttonState.rightButtonHeld = true;
            }

            sendReport(report);
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            report.reset();
            if (viewId == R.id.button_left) {
                report.leftButton = 0;
                buttonState.leftButtonHeld = false;
                buttonState.relativeMode = false;
            }
            else if (viewId == R.id.button_right) {
                report.rightButton = 0;
                buttonState.rightButtonHeld = false;
            }

            pointerIndex = 0;
            sendReport(report);
            break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Util.updateLastUserActivityTimestampInSeconds();
        // The multi-touch detector sees every event, including those blocked just below.
        multiTouchDetector.processEvent(event);
        if (multiTouch && !buttonState.leftButtonHeld && !buttonState.rightButtonHeld) {
            return true;
        }
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            multiTouch = true;
            // fall through
        case MotionEvent.ACTION_DOWN:
            startTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            handleDrag(event);
            break;

        // Any lifted finger clears multiTouch and the history.
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            multiTouch = false;
            resetTouch();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Adds (dx, dy) to the newest history point and reports it through sendScrollReport, scaled by
     * a sensitivity that depends on zoom. It needs the same three samples as handleMove.
     */
    protected void moveCursor(float dx, float dy) {
        float x = history[historyIndex].x;
        float y = history[historyIndex].y;

        x += dx;
        y += dy;
        float delta = Math.abs(history[historyIndex].x - x) + Math.abs(history[historyIndex].y - y);
        if (delta > 1) {
            addPoint(x, y);
        }
        else {
            return;
        }

        //Take minimum of samples, but not less than 3
        if (sampleCount < 3) {
            return;
        }

        DisplayLayout screen = DisplayLayout.getInstance();
        // Between scale×600 and scale×6600, the flex factor rises quadratically from 1 toward
        // sensitivity. For example, scale 1, zoomX 3900 and sensitivity 2 give (3300/6000)² =
        // 0.3025 and flexFactorX 1.3025. At or above the top it equals sensitivity; below the
        // bottom it is 1.
        float newScaleMin = ResolutionSettings.getInstance().getScale() * 600;
        float newScaleMax = ResolutionSettings.getInstance().getScale() * (600 + 6000);
        float diff = newScaleMax - newScaleMin;

        float flexFactorX = 1;
        float flexFactorY = 1;

        // Viewport pixels per remote unit on each axis; the output delta is divided by this.
        float spareX = (float) screen.scrollX / screen.remoteWidth;
        float spareY = (float) screen.scrollY / screen.remoteHeight;


        if (screen.zoomX >= newScaleMin && screen.zoomX < newScaleMax) {
            flexFactorX = (1
                    + (((screen.zoomX - newScaleMin) / diff) * ((screen.zoomX - newScaleMin) / diff) * (sensitivity - 1)));
        }
        else if (screen.zoomX >= newScaleMax) {
            flexFactorX = sensitivity;
        }
        if (screen.zoomY >= newScaleMin && screen.zoomY < newScaleMax) {
            flexFactorY = (1
                    + (((screen.zoomY - newScaleMin) / diff) * ((screen.zoomY - newScaleMin) / diff) * (sensitivity - 1)));
        }
        else if (screen.zoomY >= newScaleMax) {
            flexFactorY = sensitivity;
        }

        // Base speed is setting / 60 + 0.01 times the flex factor, capped at sensitivity. A
        // setting of 30 gives 0.51, and times 1.3025 that is about 0.66.
        float newXSensitivity = 1 * ResolutionSettings.getInstance().getTouchpadSensitivity() / 60.0f + 0.01f;
        newXSensitivity *= flexFactorX;
        newXSensitivity = Math.min(sensitivity, newXSensitivity);

        float newYSensitivity = 1 * ResolutionSettings.getInstance().getTouchpadSensitivity() / 60.0f + 0.01f;
        newYSensitivity *= flexFactorY;
        newYSensitivity = Math.min(sensitivity, newYSensitivity);

        Logger.debug("TouchPadView", "speedX: " + newXSensitivity + ", speedY: " + newYSensitivity);
        report.dx = (int) (dx * newXSensitivity / spareX);
        report.dy = (int) (dy * newYSensitivity / spareY);

        if (buttonState.leftButtonHeld) {
            report.leftButton = 1;
        } else if (buttonState.rightButtonHeld) {
            report.rightButton = 1;
        }

        sendScrollReport(report);
    }
}
