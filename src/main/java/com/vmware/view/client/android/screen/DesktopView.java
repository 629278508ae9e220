/*
 * Hosts the remote desktop's drawing surface and turns local input into remote mouse, touch, pen
 * and wheel packets. Touch, mouse, stylus and generic motion events enter through onTouchEvent and
 * onGenericMotionEvent. They are mapped to remote pixels by updateCursorFromEvent and clampCursor,
 * then leave as MouseEventState packets queued on packetHandler or as touch and pen arrays passed
 * straight to Native. Pan, zoom, cursor position and drag offsets live in the shared DisplayLayout
 * singleton, which the gesture listener, panAndZoom, the bounce animation and DrawSurfaceView all
 * read and write. DrawSurfaceView repaints from that state and advances the bounce one frame per
 * draw. In unity mode the view shows one remote window and detects drags on its title bar and
 * resize edges.
 */
package com.vmware.view.client.android.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.vmware.view.client.android.AppActivity;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.dex.DexController;
import com.vmware.view.client.android.presentation.PresentationMouseHandleView;
import com.vmware.view.client.android.unity.ResizeView;
import com.vmware.view.client.android.unity.UnityWindow;
import com.vmware.view.client.android.unity.WindowBorderView;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;
import com.vmware.view.client.android.watermark.WatermarkManager;

import ralvatro.CodecQuery;
import ralvatro.Indicator;
import ralvatro.PressIndicator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class DesktopView extends ViewGroup {
    private static final String TAG = "DesktopView";
    /**
     * Amount of accumulated scroll that makes one wheel step; onScroll, onFling and the ChromeOS
     * wheel path all measure against it.
     */
    private static float scrollThreshold = 30.0f;
    /**
     * Static, so the leftover part of a wheel step is shared by every instance and by all three
     * wheel paths; onScrollEnd zeroes both accumulators.
     */
    private static float accumScrollX = 0.0f;
    private static float accumScrollY = 0.0f;
    public MirrorDesktopView mirrorView;
    public DrawSurfaceView drawSurface;
    /**
     * The display this view shows; an index above zero switches mapping and drawing to the fixed
     * displayScale instead of zoom and drag offsets.
     */
    public DisplayLayout.DisplayInfo displayInfo = new DisplayLayout.DisplayInfo();
    /**
     * Set when the primary button goes down in unity mode. pressX and pressY hold that point in
     * view pixels and pressButtons the button state, which are later used to place the border
     * popups and to send the release.
     */
    public boolean windowDragging;
    public int pressX;
    public int pressY;
    public int pressButtons;
    /**
     * Scale from remote pixels to view pixels for a selected monitor; for relative mouse input it
     * also multiplies the presentation handle's scale when above zero.
     */
    public float displayScale;
    /**
     * Pinch limits: onScale clamps to maxZoom, snaps to the minimum within zoomMargin and skips
     * changes under zoomEpsilon; normalizeScale resets a fit scale above maxScale to 1.
     */
    private final float maxZoom = 3.0f;
    private final float zoomEpsilon = 0.05f;
    private final float zoomMargin = 0.1f;
    private final float maxScale = 10.0f;
    private final int multiTouchCount = 2;
    /**
     * ChromeOS wheel heuristic: an axis magnitude between the low and high thresholds starts step
     * scaling, and lastAxisValue and axisScale keep that magnitude and its multiplier.
     */
    private final float axisHighThreshold = 0.4f;
    private final float axisLowThreshold = 0.13f;
    private float lastAxisValue = 0.0f;
    private float axisScale = 0.0f;
    private final float axisFactor = 3.5f;
    /**
     * Multiplies raw ChromeOS axis values before they are added to the accumulator and measured
     * against scrollThreshold.
     */
    private final int scrollFactor = 75;
    /**
     * Pinch zoom built up across onScale calls, kept apart from the applied DisplayLayout zoom so
     * that small pinches can add up past zoomEpsilon.
     */
    private float zoomX = 1.0f;
    private float zoomY = 1.0f;
    /**
     * Bounce animation: animFrameCount frames along a half cosine of amplitude animAmplitude;
     * animPrev holds the previous sample and animFrame the current frame number.
     */
    private final int animFrameCount = 12;
    private final float animAmplitude = 100.0f;
    private float animPrev = 100.0f;
    private boolean animating;
    private int animFrame;
    /**
     * Set by each scroll. When the bounce ends it copies the final drag offsets into the pan
     * fields, and a second finger going down clears it.
     */
    private boolean pendingPan;
    private VideoSurfaceView videoView;
    /**
     * Holds the hidden video view so that resetVideo can show it again instead of building
     * another.
     */
    private VideoSurfaceView backupVideoView;
    private UnityWindow unityWindow;
    private AppActivity appActivity;
    private PopupWindow popupWindow;
    private WindowBorderView borderView;
    /**
     * True while a title-bar or resize popup tracks a unity-window drag; onTouchEvent then sends
     * every touch to borderView.
     */
    private boolean windowPending;
    /**
     * Supplies the scale for relative mouse input; it must be set before relative events arrive
     * under grab or fullscreen.
     */
    private PresentationMouseHandleView presentationMouseHandle;
    /**
     * Set from outside through setMessageHandler; it must be in place before any touch down or
     * tap, because onDown and postMotionToHandler use it without a check.
     */
    private Handler messageHandler;
    private Handler errorHandler;
    private Handler packetHandler;
    private final int MSG_PACKET = 1001;
    private final int MSG_DISABLE_VIDEO = 1;
    /**
     * frameBitmap holds the union of all remote displays for unity drawing. fallbackBitmap is a
     * cropped copy used when drawing from frameBitmap throws. lastBitmap is the last remote cursor
     * image, kept to rebuild the icons after a zoom change.
     */
    private Bitmap frameBitmap;
    private Bitmap lastBitmap;
    private Bitmap fallbackBitmap;
    /**
     * defaultIcon is the system arrow, cursorIcon the scaled remote cursor, and hoverIcon its
     * padded copy, which is returned on hover enter and exit.
     */
    private PointerIcon defaultIcon;
    private PointerIcon cursorIcon;
    private PointerIcon hoverIcon;
    /**
     * touchGesture drives pan, zoom and clicks. hoverGesture only forwards confirmed single taps,
     * used while touches go straight to the remote.
     */
    private TouchGestureHandler touchGesture;
    private TouchGestureHandler hoverGesture;
    /**
     * Extra action codes that handlePen maps to pen down, up and move alongside the standard
     * MotionEvent actions.
     */
    private final int penDownAction = 211;
    private final int penUpAction = 212;
    private final int penMoveAction = 213;
    private List<Indicator> indicators = new ArrayList<>();
    /**
     * Pointer count of the last touch event; onScale ignores scaling with fewer than
     * multiTouchCount pointers.
     */
    private int activePointers;
    /**
     * While true, touches drag with the button held through handleLongPressDrag instead of going
     * to the gesture detector.
     */
    private boolean longPressActive;
    private PressIndicator pressIndicator;
    private boolean unityMode = false;
    /**
     * Area of the unity window's image inside this view, in view pixels, as built by
     * updateLayoutSize.
     */
    private Rect unityRect = new Rect();
    private FullTouchPadView fullTouchPadView;
    private BounceHelper bounceHelper;
    /**
     * Set by a button-less mouse down on ChromeOS or in the DexController mode, so that the
     * following events go through the touch gestures until the matching up.
     */
    private boolean touchDragging;

    /**
     * Sets up the two handlers, both bound to the constructing thread's looper, along with the
     * gesture detectors and the drawing child. Pan is zeroed so that each new view starts
     * unpanned.
     */
    public DesktopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs on the constructing thread, so turning H264 off and hiding the video view happen
        // there even when resetVideo fails on another thread.
        errorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DISABLE_VIDEO) {
                    Native.getInstance().nativeDisableH264();
                    hideVideoView();
                }
            }
        };
        // Every mouse packet passes through this handler, so packets reach Native on one thread in
        // the order they were sent; arg1 carries the horizontal scroll steps.
        packetHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PACKET) {
                    MouseEventState packet = (MouseEventState) msg.obj;
                    Native.getInstance().onFrameReady(packet, msg.arg1);
                }
            }
        };
        this.touchGesture = new TouchGestureHandler(context, new GestureListener());
        this.hoverGesture = new TouchGestureHandler(context, new TouchForwardListener());
        this.pressIndicator = new PressIndicator(context);
        this.bounceHelper = new BounceHelper();
        // The drawing child is added first; resetVideo later inserts the video view at index 0,
        // beneath it.
        drawSurface = new DrawSurfaceView(getContext());
        addView(drawSurface);

        DisplayLayout mgr = DisplayLayout.getInstance();
        // initialize pan here to ensure pan starts as 0
        mgr.panX = 0.0f;
        mgr.panY = 0.0f;
        // Pointer icons are only prepared where multi-window is available; setPointerIcon ignores
        // them elsewhere.
        if (Utility.isMultiWindowAvailable()) {
            cursorIcon = PointerIcon.getSystemIcon(context, PointerIcon.TYPE_DEFAULT);
            hoverIcon = cursorIcon;
            defaultIcon = cursorIcon;
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Hands the event to the outside message handler as message 1013; used for mouse downs and
     * confirmed taps.
     */
    private void postMotionToHandler(MotionEvent event) {
        Message msg = messageHandler.obtainMessage(1013);
        msg.obj = event;
        messageHandler.sendMessage(msg);
    }

    /**
     * Maps the event's view position to remote desktop pixels in DisplayLayout.touchX/touchY, then
     * clamps it. Cursor grab maps through the mirror view's bounds. Relative mouse input under
     * grab or fullscreen adds scaled deltas. A selected monitor uses displayScale, unity mode the
     * window's pointer scale, and otherwise zoom times fit with the drag offsets applies. For
     * example, zoom 2, fit 0.5, drag offset 100 and x 300 give (300 - 100) / 1 = 200 plus the
     * display's left edge.
     */
    private void updateCursorFromEvent(MotionEvent event) {
        DisplayLayout mgr = DisplayLayout.getInstance();
        if (mgr.cursorGrabbed && mirrorView != null) {
            // Scale from remote pixels to mirror-view pixels: the mirror's width times
            // displayScale, over the stored scroll width.
            float scale = (displayScale *
                    mirrorView.bounds.width()) / mgr.scrollX;

            mgr.touchX = ((event.getX() - mirrorView.bounds.left) / scale) + displayInfo.rect.left;
            mgr.touchY = ((event.getY() - mirrorView.bounds.top) / scale) + displayInfo.rect.top;
        } else if ((mgr.inputGrabbed || mgr.fullscreen) && Utility.hasSource(event, InputDevice.SOURCE_MOUSE_RELATIVE)) {
            // Relative events carry deltas, so the position is moved by them rather than set.
            float scale = presentationMouseHandle.scale;
            if (displayScale > 0) {
                scale *= displayScale;
            }
            mgr.touchX += event.getX() / scale;
            mgr.touchY += event.getY() / scale;
        } else {
            if (isMonitorSelected()) {
                mgr.touchX = (event.getX() / displayScale) + displayInfo.rect.left;
                mgr.touchY = (event.getY() / displayScale) + displayInfo.rect.top;
            } else if (unityMode) {
                float scale = mgr.getPointerScale(unityWindow.displayIndex);
                // A negative pointer scale means the window's display has no usable scale, so the
                // cursor stays where it was and is not clamped.
                if (scale < 0) {
                    return;
                }
                mgr.touchX = (event.getX() - unityWindow.border) / scale + unityWindow.rect.left;
                mgr.touchY = (event.getY() - unityWindow.border) / scale + unityWindow.rect.top;
            } else {
                float scaleX = mgr.zoomScaleX * mgr.fitScaleX;
                float scaleY = mgr.zoomScaleY * mgr.fitScaleY;
                mgr.touchX = (event.getX() - mgr.dragOffsetX) / scaleX + displayInfo.rect.left;
                mgr.touchY = (event.getY() - mgr.dragOffsetY) / scaleY + displayInfo.rect.top;
            }
        }
        clampCursor();
    }

    /**
     * Turns a stylus orientation and tilt, both in radians, into x and y tilt angles in whole
     * degrees. With no tilt, the orientation's quadrant alone picks ±90 or 0 for each axis, so
     * orientation 0 gives (0, 90). Otherwise each axis is the arctangent of an orientation
     * component over the tilt's tangent. For orientation 0 and tilt π/4, rx = atan(0) = 0 and ry =
     * atan(1 / 1) = π/4, which gives (0, 45).
     */
    private Pair<Integer, Integer> computeTilt(float orientation, float tilt) {
        double rx;
        double ry;
        if (Double.compare(tilt, 0.0D) == 0) {
            if (Double.compare(orientation, Math.PI) == 0 || Double.compare(orientation, -Math.PI) == 0) {
                rx = 0.0D;
                ry = -Math.PI / 2;
            } else if (Double.compare(orientation, Math.PI / 2) == 0) {
                rx = -Math.PI / 2;
                ry = 0.0D;
            } else if (Double.compare(orientation, 0.0D) == 0) {
                rx = 0.0D;
                ry = Math.PI / 2;
            } else if (Double.compare(orientation, -Math.PI / 2) == 0) {
                rx = Math.PI / 2;
                ry = 0.0D;
            } else if (orientation > -Math.PI && orientation < -Math.PI / 2) {
                rx = Math.PI / 2;
                ry = -Math.PI / 2;
            } else if (orientation > -Math.PI / 2 && orientation < 0.0F) {
                rx = Math.PI / 2;
                ry = Math.PI / 2;
            } else if (orientation > 0.0F && orientation < Math.PI / 2) {
                rx = -Math.PI / 2;
                ry = Math.PI / 2;
            } else if (orientation > Math.PI / 2 && orientation < Math.PI) {
                rx = -Math.PI / 2;
                ry = -Math.PI / 2;
            } else {
                rx = 0.0D;
                ry = 0.0D;
            }
        } else {
            double theta = Math.atan(Math.sin(orientation) / Math.tan(-tilt));
            rx = theta;
            theta = Math.atan(Math.cos(orientation) / Math.tan(tilt));
            ry = theta;
        }
        // Multiplying by 180/π converts radians to degrees; the cast then truncates toward zero.
        return new Pair<>((int) (rx * 57.29577951308232D), (int) (ry * 57.29577951308232D));
    }

    /**
     * Packets built here are absolute and unscaled, placed at the current clamped cursor position.
     */
    private MouseEventState buildMousePacket(int state) {
        MouseEventState packet = new MouseEventState();
        DisplayLayout mgr = DisplayLayout.getInstance();
        packet.x = (int) mgr.touchX;
        packet.y = (int) mgr.touchY;
        packet.scaled = false;
        packet.absolute = true;
        return applyButtons(state, packet);
    }

    /**
     * Copies MotionEvent button bits into the packet's button flags; the states 1 and 2 that
     * sendClick passes match the primary and secondary bits.
     */
    private MouseEventState applyButtons(int state, MouseEventState packet) {
        packet.button0 = (state & MotionEvent.BUTTON_PRIMARY) > 0 ? 1 : 0;
        packet.button1 = (state & MotionEvent.BUTTON_TERTIARY) > 0 ? 1 : 0;
        packet.button2 = (state & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_BACK)) > 0 ? 1 : 0;
        packet.button5 = (state & MotionEvent.BUTTON_FORWARD) > 0 ? 1 : 0;
        packet.button4 = (state & MotionEvent.BUTTON_BACK) > 0 ? 1 : 0;
        return packet;
    }

    /**
     * Index 0 is the whole desktop; a higher index is a single monitor shown at displayScale
     * without pan or zoom.
     */
    private boolean isMonitorSelected() {
        return displayInfo != null && displayInfo.index > 0;
    }

    /**
     * Opens the title-bar drag popup at the press point and sends the press state with the primary
     * bit cleared, so the remote side sees the button released while the local popup follows the
     * drag. windowPending then routes later touches to borderView.
     */
    private void showWindowBorder() {
        popupWindow = appActivity.createBorderPopup(unityWindow, pressX, pressY);
        borderView = appActivity.createBorderView();
        windowPending = true;
        MouseEventState packet = buildMousePacket(pressButtons &
                ~MotionEvent.BUTTON_PRIMARY);
        sendMouse(packet);
    }

    /**
     * Same steps as showWindowBorder, for a press on one of the window's resize edges.
     */
    private void showResizeBorder(ResizeView.Handle handle) {
        popupWindow = appActivity.createResizePopup(unityWindow, pressX, pressY, handle);
        borderView = appActivity.createResizeBorderView();
        windowPending = true;
        MouseEventState packet = buildMousePacket(pressButtons &
                ~MotionEvent.BUTTON_PRIMARY);
        sendMouse(packet);
    }

    /**
     * Keeps touchX within the union of displays, or within the remote size when there is only one
     * display, and keeps touchY within the bottom of the display under it. It then derives the
     * cursor image origin from the hotspot.
     */
    private void clampCursor() {
        if (Utility.isChromeOs()) {
            // do not clamp the mouse moves on ChromeOS
            return;
        }
        DisplayLayout mgr = DisplayLayout.getInstance();
        float maxX = (float) (mgr.unionWidth + 0) - 1;
        float maxY = (float) (mgr.unionHeight + 0) - 1;
        if (mgr.displays.size() == 1) {
            maxX = (float) (mgr.remoteWidth + 0) - 1;
            maxY = (float) (mgr.remoteHeight + 0) - 1;
        }
        mgr.touchX = Math.min(maxX, Math.max(mgr.touchX, 0.0f));
        // Each display containing the point (touchX, 1) sets maxY to its last row, and when
        // several match the last one in the list wins. With touchX 2500 and displays spanning
        // 0–1920 and 1920–3200 with bottoms 1080 and 1024, maxY becomes 1023.
        for (DisplayLayout.DisplayInfo display : mgr.displays) {
            // if the cursor is on one of the displays, limit it to the height of that display
            boolean pointIn = display.rect.contains((int)mgr.touchX, 1);
            if( pointIn) {
                maxY = (float) (display.rect.bottom + 0) - 1;
            }
        }
        mgr.touchY = Math.min(maxY, Math.max(mgr.touchY, 0.0f));

        if (mgr.shouldDrawCursor()) {
            mgr.invalidateDisplays();
        }
        // The origin is the top-left where the cursor bitmap is drawn, the cursor position minus
        // its hotspot: touch (100, 50) with hotspot (3, 2) gives (97, 48).
        mgr.originX = (int) mgr.touchX - mgr.cursorX;
        mgr.originY = (int) mgr.touchY - mgr.cursorY;
    }

    /**
     * Advances the bounce by one frame on each draw, moving the drag offset along the gap set by
     * BounceHelper. Samples follow 100·cos(π·frame/12), and each step adds the gap times the
     * sample change over 200. Over 12 frames the steps sum to (-100 - 100) / 200 = -1, so the
     * offset moves by exactly minus the gap. Frame 6 alone gives (0 - 25.9) / 200 ≈ -0.13 of the
     * gap.
     */
    private void stepAnimation() {
        if (animating) {
            animFrame++;
            float scaledSine = (float) Math.cos(Math.PI * animFrame / 12) * 100.0f;
            float delta = (scaledSine - animPrev) / 200.0f;

            DisplayLayout mgr = DisplayLayout.getInstance();
            mgr.dragOffsetX += mgr.gapX * delta;
            mgr.dragOffsetY += mgr.gapY * delta;
            animPrev = scaledSine;

            // After the last frame the animation stops, and if a scroll started it, the final
            // offset is stored as the pan.
            if (animFrame == animFrameCount) {
                animating = false;
                if (pendingPan) {
                    mgr.panX = -mgr.dragOffsetY;
                    mgr.panY = -mgr.dragOffsetX;
                    pendingPan = false;
                }
            }
            // Invalidating from within the draw requests the next frame, which keeps the animation
            // running until its last frame.
            invalidate();
        }
    }

    /**
     * True only when no grab, closing, suspension or hidden-cursor state applies, the protocol is
     * PCOIP and rectangle updates are on. drawContent draws the remote cursor bitmap only when
     * this is false.
     */
    private boolean canDrawLocalCursor() {
        DisplayLayout mgr = DisplayLayout.getInstance();
        if (mgr.inputGrabbed ||
                (mgr.cursorGrabbed) ||
                mgr.closing ||
                !Native.getInstance().nativeGetCurrentProtocol().equalsIgnoreCase("PCOIP")
                || !mgr.updatingRects || mgr.suspended
                || mgr.cursorHidden) {
            return false;
        }

        return true;
    }

    /**
     * Handles a mouse event that bypasses the gesture detector. The cursor moves first, then a
     * packet with the raw button state is queued, and a down is also handed to the outside
     * handler. It returns true for every action.
     */
    private boolean handleMouseEvent(MotionEvent event) {
        boolean handled = true;
        int buttonState = event.getButtonState();

        updateCursorFromEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                postMotionToHandler(event);
                sendMouse(buildMousePacket(buttonState));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                sendMouse(buildMousePacket(buttonState));
                break;
            default:
                Logger.debug(TAG, "Event: " + event);
                break;
        }

        DisplayLayout mgr = DisplayLayout.getInstance();
        if (mgr.shouldDrawCursor()) {
            postInvalidate();
        }
        // Passes whether the event came from a mouse source; touch input elsewhere passes false
        // and shows the cursor again.
        mgr.setCursorHidden(Utility.hasSource(event, InputDevice.SOURCE_MOUSE));

        return handled;
    }

    /**
     * Queues a packet with no horizontal scroll.
     */
    private void sendMouse(MouseEventState packet) {
        postMouse(packet, 0);
    }

    /**
     * Goes through packetHandler instead of calling Native directly, so all packets reach Native
     * on the handler's thread in the order they were sent.
     */
    private void postMouse(MouseEventState packet, int hScroll) {
        Message msg = packetHandler.obtainMessage(MSG_PACKET);
        msg.obj = packet;
        msg.arg1 = hScroll;
        packetHandler.sendMessage(msg);
    }

    /**
     * Sends every pointer of a touch event as a remote touch. The first pointer takes the clamped
     * cursor position just computed, and the others are mapped with zoom, fit and drag offset but
     * are not clamped. Only the pointer named by the action index gets a down or up flag; the rest
     * keep the default flag.
     */
    private void sendTouch(MotionEvent event) {
        DisplayLayout mgr = DisplayLayout.getInstance();
        updateCursorFromEvent(event);
        int numEvents = event.getPointerCount();

        // With no pointers there is nothing to send.
        if (numEvents <= 0) {
            return;
        }

        MKSTouchPacket[] packets = new MKSTouchPacket[numEvents];
        for (int i = 0; i < numEvents; i++) {
            MKSTouchPacket p = new MKSTouchPacket();
            packets[i] = p;
            if (i == 0) {
                p.x = (int) mgr.touchX;
                p.y = (int) mgr.touchY;
            } else {
                float scaleX = mgr.zoomScaleX * mgr.fitScaleX;
                float scaleY = mgr.zoomScaleY * mgr.fitScaleY;
                packets[i].x = (int) ((event.getX(i) - mgr.dragOffsetX) / scaleX) + displayInfo.rect.left;
                packets[i].y = (int) ((event.getY(i) - mgr.dragOffsetY) / scaleY) + displayInfo.rect.top;
            }
            packets[i].flag = Native.TOUCH_FLAG_DEFAULT;
            packets[i].id = event.getPointerId(i);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                packets[event.getActionIndex()].flag = Native.TOUCH_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                packets[event.getActionIndex()].flag = Native.TOUCH_DOWN;
                break;
            case MotionEvent.ACTION_UP:
                packets[event.getActionIndex()].flag = Native.TOUCH_UP;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                packets[event.getActionIndex()].flag = Native.TOUCH_UP;
                break;
            case MotionEvent.ACTION_CANCEL:
                packets[event.getActionIndex()].flag = Native.TOUCH_UP;
                break;
            default:
                break;
        }
        Native.getInstance().sendTouchEvents(packets);
    }

    public void setMessageHandler(Handler handler) {
        this.messageHandler = handler;
    }

    public void setPresentationHandle(PresentationMouseHandleView mouseHandle) {
        this.presentationMouseHandle = mouseHandle;
    }

    public void setClosing(boolean flag) {
        DisplayLayout.getInstance().closing = flag;
    }

    /**
     * Thin client mode never suspends. The full touch pad is refreshed either way, so it can
     * follow the new state.
     */
    public void setSuspended(boolean suspended) {
        if (SharedPreferencesUtil.isThinClientModeActive(getContext())) {
            DisplayLayout.getInstance().suspended = false;
        } else {
            DisplayLayout.getInstance().suspended = suspended;
        }
        if (fullTouchPadView != null) {
            fullTouchPadView.refresh();
        }
    }

    /**
     * Switches to unity mode for one remote window. The frame bitmap is rebuilt at the current
     * union size before the layout uses it.
     */
    public void bindUnityWindow(UnityWindow window, AppActivity activity) {
        this.unityWindow = window;
        this.appActivity = activity;
        unityMode = true;
        resetFrameBitmap();
        // the window's drawing area, as its position updates compute it
        updateLayoutSize();
    }

    /**
     * Starts the press indicator at the event position plus this view's scroll offset.
     */
    public void startPress(MotionEvent event, boolean lightUp) {
        float x = event.getX() + getScrollX();
        float y = event.getY() + getScrollY();
        pressIndicator.start(x, y, lightUp);
        this.invalidate();
    }

    /**
     * Reverses the mapping in updateCursorFromEvent to place the indicator under the cursor. With
     * zoom times fit 1.5, touchX 200, left edge 0 and drag offset 40, x = 200·1.5 + 40 = 340.
     */
    public void startPressAtCursor(boolean lightUp) {
        float x;
        float y;
        DisplayLayout mgr = DisplayLayout.getInstance();
        if (isMonitorSelected()) {
            x = (mgr.touchX - displayInfo.rect.left) * displayScale;
            y = (mgr.touchY - displayInfo.rect.top) * displayScale;
        } else {
            float scaleX = mgr.zoomScaleX * mgr.fitScaleX;
            float scaleY = mgr.zoomScaleY * mgr.fitScaleY;
            x = (mgr.touchX - displayInfo.rect.left) * scaleX + mgr.dragOffsetX;
            y = (mgr.touchY - displayInfo.rect.top) * scaleY + mgr.dragOffsetY;
        }

        pressIndicator.start(x, y, lightUp);
        this.invalidate();
    }

    /**
     * Posted so the popup is created on the UI thread after the current event returns;
     * onGenericMotionEvent returns right after calling it.
     */
    public void postWindowBorder() {
        post(() -> showWindowBorder());
    }

    public void postResizeBorder(ResizeView.Handle resizeHandle) {
        post(() -> showResizeBorder(resizeHandle));
    }

    /**
     * Replaces the unity frame bitmap with one sized to the current union of displays, recycling
     * the old one first; call it again whenever the union size changes.
     */
    public void resetFrameBitmap() {
        DisplayLayout mgr = DisplayLayout.getInstance();
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }
        frameBitmap = Bitmap.createBitmap(mgr.unionWidth, mgr.unionHeight, Bitmap.Config.ARGB_8888);
        frameBitmap.setHasAlpha(true);
    }

    /**
     * Rebuilds the pointer icons from the last cursor image at the current scale.
     */
    public void redrawLastBitmap() {
        updatePointerIcon(lastBitmap);
    }

    /**
     * Moves the cursor to the event position and queues an absolute move with no wheel delta;
     * onScroll sends the wheel steps separately. When active, the position is shifted 40 scaled
     * pixels up and left before mapping.
     */
    public void sendWheel(MotionEvent event, boolean active) {
        DisplayLayout mgr = DisplayLayout.getInstance();
        float scaleX = mgr.zoomScaleX * mgr.fitScaleX;
        float scaleY = mgr.zoomScaleY * mgr.fitScaleY;
        float adjustX = 0.0f, adjustY = 0.0f;
        if (active) {
            adjustX = scaleX * -40.0f;
            adjustY = -40.0f * scaleY;
        }

        if (unityMode) {
            float scale = mgr.getPointerScale(unityWindow.displayIndex);
            if (scale < 0) {
                return;
            }
            mgr.touchX = (event.getX() - unityWindow.border) / scale + unityWindow.rect.left;
            mgr.touchY = (event.getY() - unityWindow.border) / scale + unityWindow.rect.top;
        } else {
            mgr.touchX = (event.getX() - mgr.dragOffsetX + adjustX) / scaleX;
            mgr.touchY = (event.getY() - mgr.dragOffsetY + adjustY) / scaleY;
        }

        clampCursor();

        MouseEventState packet = new MouseEventState();
        packet.x = (int) DisplayLayout.getInstance().touchX;
        packet.y = (int) DisplayLayout.getInstance().touchY;
        packet.absolute = true;
        sendMouse(packet);

        if (mgr.shouldDrawCursor()) {
            this.invalidate();
        }
    }

    /**
     * Applies a zoom and a pan while keeping part of the scaled desktop inside a central area.
     * That area is the view inset by a quarter of its shorter side, so a 1000×800 view gives inset
     * 200 and area (200, 200, 800, 600). If the moved desktop still overlaps the area, the pan is
     * added. Otherwise the offset is pinned so the nearest edge sits on the area's border. A
     * selected monitor has no pan or zoom.
     */
    public synchronized void panAndZoom(float panX, float panY, float scaleX, float scaleY) {
        if (isMonitorSelected()) {
            return;
        }

        DisplayLayout mgr = DisplayLayout.getInstance();
        mgr.zoomScaleX = scaleX;
        mgr.zoomScaleY = scaleY;
        int left = (int) (panX + mgr.dragOffsetX);
        int top = (int) (panY + mgr.dragOffsetY);
        int right = (int) (left + (displayInfo.slotWidth * (scaleX * mgr.fitScaleX)));
        int bottom = (int) (top + (displayInfo.slotHeight * (scaleY * mgr.fitScaleY)));
        Rect visibleRect = new Rect(left, top, right, bottom);

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int inset = viewWidth > viewHeight ? viewHeight >> 2 : viewWidth >> 2;
        int rightLimit = viewWidth - inset;
        int bottomLimit = viewHeight - inset;
        Rect screenRect = new Rect(inset, inset, rightLimit, bottomLimit);

        // Only whether the moved desktop overlaps the central area matters here.
        if (visibleRect.intersect(screenRect)) {
            mgr.dragOffsetX += panX;
            mgr.dragOffsetY += panY;
        } else {
            // Out of the area: a desktop left of it is moved so its right edge lies at inset, and
            // one to the right so its left edge lies at rightLimit. The same is done vertically
            // with inset and bottomLimit.
            int newLeft = left;
            int newTop = top;
            if (left > rightLimit) {
                newLeft = rightLimit;
            }
            if (bottom < inset) {
                newTop = inset - (int) (displayInfo.slotHeight * (scaleY * mgr.fitScaleY));
            }
            if (right < inset ) {
                newLeft = inset - (int) (displayInfo.slotWidth * (scaleX * mgr.fitScaleX));
            }
            if (newTop > bottomLimit) {
                newTop = bottomLimit;
            }
            mgr.dragOffsetX = newLeft;
            mgr.dragOffsetY = newTop;
        }
        mgr.panX = -mgr.dragOffsetY;
        mgr.panY = -mgr.dragOffsetX;
    }

    /**
     * Restarts the bounce from its first frame. BounceHelper.adjustBounds decides whether the
     * offset needs correcting, and only then is a redraw requested to run stepAnimation. Selected
     * monitors do not bounce.
     */
    public void startBounce() {
        if (displayInfo != null && displayInfo.index > 0) {
            return;
        }

        this.animPrev = animAmplitude;
        this.animFrame = 0;
        if ((this.animating = bounceHelper.adjustBounds())) {
            this.postInvalidate();
        }
    }

    public void recycleDisplayBitmap() {
        if (displayInfo != null) {
            displayInfo.recycleBitmap();
        }
    }

    /**
     * Builds the local pointer icons from a remote cursor image scaled to how the desktop is
     * shown. The scale is zoom times fit, displayScale for a monitor, or the window's pointer
     * scale in unity mode. The scaled size is at least 1×1, and the hotspot is scaled and kept
     * inside the image. A 32×32 cursor at scale 1.5 with hotspot (4, 4) becomes 48×48 with hotspot
     * (6, 6).
     */
    public void updatePointerIcon(Bitmap b) {
        if (!Utility.isMultiWindowAvailable()) {
            return;
        }
        // The image is stored only after this check, so a null call leaves lastBitmap unchanged.
        if (b == null) {
            return;
        }
        lastBitmap = b;
        DisplayLayout mgr = DisplayLayout.getInstance();
        float scaleX = mgr.zoomScaleX * mgr.fitScaleX;
        float scaleY = mgr.zoomScaleY * mgr.fitScaleY;
        if (isMonitorSelected()) {
            scaleX = displayScale;
            scaleY = scaleX;
        }
        if (unityMode) {
            scaleX = mgr.getPointerScale(unityWindow.displayIndex);
            if (scaleX < 0) {
                return;
            }
            scaleY = scaleX;
        }
        int width = Math.round(b.getWidth() * scaleX);
        int height = Math.round(b.getHeight() * scaleY);
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap newBitmap = Bitmap.createScaledBitmap(b, width, height, true);

        // ensure we don't place the pointer outside the bitmap bounds
        float hotspotX = Math.min(newBitmap.getWidth() - 1, Math.round(scaleX * mgr.cursorX));
        float hotspotY = Math.min(newBitmap.getHeight() - 1, Math.round(scaleY * mgr.cursorY));
        // PointerIcon.create rejects a hotspot outside the image, so no icon is made here.
        if ((hotspotX < 0) || (hotspotY < 0)) {
            return;
        }
        cursorIcon = PointerIcon.create(newBitmap, hotspotX, hotspotY );
        // The hover icon copies the scaled pixels into the top-left of a bitmap one pixel wider
        // and taller, which leaves a transparent extra row and column, and keeps the same hotspot.
        int [] pixels = new int[width * height];
        newBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        newBitmap = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pixels,0, width, 0, 0, width, height);
        hoverIcon = PointerIcon.create(newBitmap, hotspotX, hotspotY);
        // The icon is applied only when the cursor image's rectangle overlaps this view's display;
        // otherwise the current icon stays.
        Rect cursorRect = new Rect(mgr.originX, mgr.originY,
                mgr.originX + mgr.viewWidth, mgr.originY + mgr.viewHeight);
        if(Rect.intersects(cursorRect, displayInfo.rect)) {
            setPointerIcon(cursorIcon);
        }

    }

    public Bitmap getLastBitmap() {
        return lastBitmap;
    }

    /**
     * Sends the cursor at the event position with the primary button held (state 1). On up or
     * cancel it sends the release (state 0) instead, which also ends long-press mode.
     */
    public void handleLongPressDrag(MotionEvent event) {
        int state = 1;
        if ((event.getActionMasked() == MotionEvent.ACTION_UP)
                || (event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            longPressActive = false;
            state = 0;
        }
        updateCursorFromEvent(event);
        MouseEventState packet = buildMousePacket(state);
        sendMouse(packet);
        this.invalidate();
    }

    /**
     * Each invalidate variant also redraws the drawing child and fully redraws the mirror view,
     * because the content is painted in those views.
     */
    @Override
    public void invalidate() {
        if (drawSurface != null) {
            drawSurface.invalidate();
        }
        if (mirrorView != null) {
            mirrorView.invalidate();
        }
        super.invalidate();
    }

    @Override
    public void invalidate(Rect dirty) {
        if (drawSurface != null) {
            drawSurface.invalidate(dirty);
        }
        if (mirrorView != null) {
            mirrorView.invalidate();
        }
        super.invalidate(dirty);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (drawSurface != null) {
            drawSurface.invalidate(l, t, r, b);
        }
        if (mirrorView != null) {
            mirrorView.invalidate();
        }
        super.invalidate(l, t, r, b);
    }

    /**
     * Stops and hides the video view but keeps it as the backup, so resetVideo can show it again.
     * The redraw lets the bitmap path paint the desktop while videoView is null.
     */
    public void hideVideoView() {
        if (videoView != null) {
            backupVideoView = videoView;
            videoView = null;
            backupVideoView.stop();
            Logger.debug(TAG, "hide VideoView for H264 is disabled");
            backupVideoView.setVisibility(View.GONE);
            postInvalidate();
        }
    }

    /**
     * Returns to bitmap drawing, with the display bitmap released and the system pointer shown.
     */
    public void resetToDefault() {
        hideVideoView();
        recycleDisplayBitmap();
        cursorIcon = defaultIcon;
        setPointerIcon(cursorIcon);
    }

    /**
     * GestureListener has no fields, so a fresh instance acts on the same shared state as the one
     * held by touchGesture; handleScale and handleFling rely on this too.
     */
    public void scrollBy(float horiz, float vert) {
        GestureListener gl = new GestureListener();
        gl.onScroll(horiz, vert, null);
    }

    public void endScroll() {
        GestureListener gl = new GestureListener();
        gl.onScrollEnd();
    }

    /**
     * Recomputes unityRect for a unity window and stores the view size as the scroll size. It then
     * redraws at once when forceRedraw was set, or starts a bounce. Resizable windows sit inside a
     * border of unityWindow.border pixels: border 4, a window 800 wide and scale 1.5 give left 4
     * and right 4 + 1200 = 1204.
     */
    public void updateLayoutSize() {
        DisplayLayout mgr = DisplayLayout.getInstance();
        if (unityMode) {
            // Before a window is bound, the whole view is the window area.
            if (unityWindow == null) {
                unityRect.right = getWidth();
                unityRect.bottom = getHeight();
                return;
            }
            float scale = mgr.getPointerScale(unityWindow.displayIndex);
            if (scale < 0) {
                return;
            }
            if (unityWindow.attributes[UnityWindow.UNITY_WINDOW_ATTR_RESIZABLE]) {
                int border = unityWindow.border;
                unityRect.left = border;
                unityRect.top = border;
                unityRect.right = (int) (border + (unityWindow.rect.right - unityWindow.rect.left) * scale);
                unityRect.bottom = (int) (border + (unityWindow.rect.bottom - unityWindow.rect.top) * scale);
            } else {
                unityRect.left = 0;
                unityRect.top = 0;
                unityRect.right = (int) ((unityWindow.rect.right - unityWindow.rect.left) * scale);
                unityRect.bottom = (int) ((unityWindow.rect.bottom - unityWindow.rect.top) * scale);
            }
        }

        // A selected monitor keeps its scroll size and takes no bounce.
        if (isMonitorSelected()) {
            return;
        }
        mgr.scrollX = getWidth();
        mgr.scrollY = getHeight();
        // A forced redraw resets the animation state and redraws once instead of bouncing; the
        // flag is cleared so that only one layout pass does this.
        if (mgr.forceRedraw) {
            mgr.forceRedraw = false;
            animPrev = animAmplitude;
            animFrame = 0;
            invalidate();
        } else {
            startBounce();
        }
    }

    public void handleScale(ScaleGestureDetector detector) {
        GestureListener dgl = new GestureListener();
        dgl.onScale(detector);
    }

    public boolean handleFling(float velocityX, float velocityY, MotionEvent e1, MotionEvent e2) {
        GestureListener dgl = new GestureListener();
        return dgl.onFling(velocityX, velocityY, e1, e2);
    }

    /**
     * Passes one encoded frame to the video view, so nothing is decoded while that view is hidden
     * or absent. Each frame also restarts the bounce check.
     */
    public void decodeVideoFrame(ByteBuffer csdBuf, int offset, int size, int delta) {
        if (videoView != null) {
            videoView.decodeFrame(csdBuf, offset, size, delta);
            startBounce();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Handles hover, button and scroll events with exactly one pointer; events with more pointers
     * return false. Finger hovers that do not come from a mouse are declined, and stylus hovers go
     * to handlePen unless input is grabbed. Every other event moves the cursor and is sent as a
     * mouse or wheel packet. In unity mode a primary press may also start a window drag or resize.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Util.updateLastUserActivityTimestampInSeconds();
        if (event.getPointerCount() == 1) {
            if ((event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                    || event.getAction() == MotionEvent.ACTION_HOVER_MOVE
                    || event.getAction() == MotionEvent.ACTION_HOVER_EXIT)
                    && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                    && !Utility.hasSource(event, InputDevice.SOURCE_MOUSE)) {
                return false;
            } else {
                DisplayLayout mgr = DisplayLayout.getInstance();
                if ((event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                        || event.getAction() == MotionEvent.ACTION_HOVER_MOVE
                        || event.getAction() == MotionEvent.ACTION_HOVER_EXIT)
                        && Utility.isStylusEvent(event)
                        && !mgr.inputGrabbed) {
                    handlePen(event);
                    return true;
                }
            }
            DisplayLayout mgr = DisplayLayout.getInstance();
            updateCursorFromEvent(event);

            int buttonState = event.getButtonState();
            if ((buttonState & MotionEvent.BUTTON_BACK) > 0 && Utility.isAsus()) {
                buttonState &= ~MotionEvent.BUTTON_BACK;
                buttonState |= MotionEvent.BUTTON_SECONDARY;
            }

            MouseEventState packet = null;
            switch (event.getActionMasked()) {
                // Hover enter also falls through, so after setting the icon it sends the move like
                // the cases below.
                case MotionEvent.ACTION_HOVER_ENTER:
                    setPointerIcon(cursorIcon);
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    packet = buildMousePacket(buttonState);
                    sendMouse(packet);
                    if (unityMode) {
                        if (windowPending) {
                            windowPending = false;
                        }
                        // A window with a modal child takes no drag or resize from here.
                        if (unityWindow.hasModalChild()) {
                            break;
                        }

                        int touchX = (int) event.getX();
                        int touchY = (int) event.getY();
                        if ((buttonState & MotionEvent.BUTTON_PRIMARY) != 0) {
                            pressButtons = buttonState;
                            windowDragging = true;
                            pressX = touchX;
                            pressY = touchY;

                            if (unityWindow.attributes[UnityWindow.UNITY_WINDOW_ATTR_RESIZABLE]) {
                                // check touch at the resize border of the window
                                int borderBoundary = unityWindow.border;
                                ResizeView.Handle resizeHandle = ResizeView.Handle.NONE;
                                // Edge tests in view pixels: the top band reaches 5 pixels past
                                // the border and the other edges 1 pixel. With border 4, touchY of
                                // 9 or less counts as top, and on a window area 804 wide touchX of
                                // 799 or more counts as right.
                                boolean top = touchY <= borderBoundary +  5;
                                boolean left = touchX <= borderBoundary + 1;
                                boolean bottom = touchY >= unityRect.bottom - borderBoundary - 1;
                                boolean right = touchX >= unityRect.right - borderBoundary - 1;
                                if (left) {
                                    if (top)
                                        resizeHandle = ResizeView.Handle.LEFT_TOP;
                                    else if (bottom)
                                        resizeHandle = ResizeView.Handle.LEFT_BOTTOM;
                                    else
                                        resizeHandle = ResizeView.Handle.LEFT;
                                } else if (right) {
                                    if (top)
                                        resizeHandle = ResizeView.Handle.RIGHT_TOP;
                                    else if (bottom)
                                        resizeHandle = ResizeView.Handle.RIGHT_BOTTOM;
                                    else
                                        resizeHandle = ResizeView.Handle.RIGHT;
                                } else if (top) {
                                    resizeHandle = ResizeView.Handle.TOP;
                                } else if (bottom) {
                                    resizeHandle = ResizeView.Handle.BOTTOM;
                                }
                                // A press on a corner or edge opens the resize popup and ends
                                // handling; otherwise the title bar is tested.
                                if (!resizeHandle.equals(ResizeView.Handle.NONE)) {
                                    postResizeBorder(resizeHandle);
                                    return true;
                                }
                            }

                            // check touch on the drag bar area
                            float scale = mgr.getPointerScale(unityWindow.displayIndex);
                            if (scale < 0) {
                                return true;
                            }
                            // The title-bar rectangle is in window pixels, so the view position
                            // first drops the border and is divided by the scale.
                            touchX = (int) ((event.getX() - unityWindow.border) / scale);
                            touchY = (int) ((event.getY() - unityWindow.border) / scale);
                            if (unityWindow.titlebarRect.contains(touchX, touchY)) {
                                postWindowBorder();
                                return true;
                            }
                        } else {
                            windowDragging = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_SCROLL:
                    // A scroll packet sits at the current cursor position and carries only the
                    // wheel delta.
                    float scrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    packet = new MouseEventState();
                    packet.x = (int) mgr.touchX;
                    packet.y = (int) mgr.touchY;
                    if (Utility.isChromeOs()) {
                        // heuristic computation of the scroll steps on ChromeOS
                        float absScroll = Math.abs(scrollY);
                        // The first magnitude between 0.13 and 0.4 that follows a small one fixes
                        // a multiplier and is sent as one step. A magnitude of 0.25 gives
                        // axisScale 1 / 0.25 + 0.5 = 4.5 and scrollY ±1. Later values within 0.2
                        // of it are multiplied by that factor, so 0.3 becomes 1.35.
                        if (lastAxisValue < axisLowThreshold && absScroll > axisLowThreshold && absScroll < axisHighThreshold) {
                            lastAxisValue = absScroll;
                            axisScale = 1 / absScroll + 0.5f;
                            scrollY = scrollY / absScroll;
                        } else if (lastAxisValue > 0 && Math.abs(absScroll - lastAxisValue) < 0.2f) {
                            scrollY = scrollY * axisScale;
                            accumScrollY = 0;
                        } else {
                            // Any other value adds 75 times the axis to the accumulator and sends
                            // whole steps of 30, keeping the rest: an axis of 1.0 adds 75, sends 2
                            // and leaves 15.
                            accumScrollY += scrollFactor * scrollY;
                            if (Math.abs(accumScrollY) > scrollThreshold) {
                                int deltaY = (int) (accumScrollY / scrollThreshold);
                                accumScrollY -= deltaY * scrollThreshold;
                                scrollY = deltaY;
                            }
                        }
                    }

                    // the wheel delta is the negated axis value
                    packet.dz = 0 - (int) scrollY;
                    packet.absolute = true;
                    packet = applyButtons(buttonState, packet);
                    sendMouse(packet);
                    break;
                default:
                    Logger.debug(TAG, "Event: " + event);
                    break;
            }
            if (mgr.shouldDrawCursor()) {
                this.postInvalidate();
            }
            mgr.setCursorHidden(Utility.hasSource(event, InputDevice.SOURCE_MOUSE));
            return true;
        }
        return false;
    }

    /**
     * Every child, the drawing surface and any video view, is laid out over the same rectangle, so
     * they overlap exactly.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).layout(l, t, r, b);
        }
    }

    /**
     * Turns touch gestures into pan, zoom, wheel and click actions; it holds no fields, and every
     * change goes to DesktopView or DisplayLayout.
     */
    private class GestureListener extends TouchGestureHandler.NoOpGestureListener {
        /**
         * Moves the cursor to the midpoint of the two events, in remote pixels, and sends it:
         * events at x 100 and 300 with offset 0 and scale 1 give 200.
         */
        private void panToCenter(MotionEvent e1, MotionEvent e2) {
            DisplayLayout mgr = DisplayLayout.getInstance();
            float scaleX = mgr.zoomScaleX * mgr.fitScaleX;
            float scaleY = mgr.zoomScaleY * mgr.fitScaleY;
            float touchX = ((e1.getX() - mgr.dragOffsetX) / scaleX) + ((e2.getX() - mgr.dragOffsetX) / scaleX);
            touchX /= 2;
            float touchY = ((e1.getY() - mgr.dragOffsetY) / scaleY) + ((e2.getY() - mgr.dragOffsetY) / scaleY);
            touchY /= 2;
            mgr.touchX = touchX;
            mgr.touchY = touchY;
            clampCursor();
            MouseEventState packet = new MouseEventState();
            packet.x = (int) DisplayLayout.getInstance().touchX;
            packet.y = (int) DisplayLayout.getInstance().touchY;
            packet.absolute = true;
            sendMouse(packet);
            invalidate();
        }

        /**
         * Pans the zoomed desktop, or turns vertical drags into wheel steps when it is not zoomed
         * in. Zoom counts as not zoomed in when it equals the minimum on both axes.
         */
        @Override
        public void onScroll(float x, float y, MotionEvent e2) {
            pendingPan = true;
            DisplayLayout mgr = DisplayLayout.getInstance();
            float scaleHoriz = mgr.minZoomScaleX - mgr.zoomScaleX;
            float scaleVert = mgr.minZoomScaleY - mgr.zoomScaleY;

            if (Math.abs(scaleHoriz) <= Float.MIN_VALUE && Math.abs(scaleVert) <= Float.MIN_VALUE) {
                int height = getHeight();
                boolean keyboardAttached = getContext().getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
                // When the fitted desktop fits the view height, or a hardware keyboard is
                // attached, there is nothing to pan, so drags become wheel input. Otherwise x is
                // zeroed so that only vertical panning remains.
                if (height >= Math.round(mgr.remoteHeight * mgr.fitScaleY) || keyboardAttached) {
                    // not zoomed in: a vertical scroll becomes a wheel event
                    if (e2 != null && Math.abs(x) < Math.abs(y)) {
                        sendWheel(e2, false);
                        // Every 30 units of vertical drag give one wheel step with the sign
                        // flipped: drags adding up to 70 send -2 and keep 10.
                        accumScrollY += y;
                        if (Math.abs(accumScrollY) > scrollThreshold) {
                            int deltaY = (int) (accumScrollY / scrollThreshold);
                            accumScrollY -= deltaY * scrollThreshold;
                            MouseEventState packet = new MouseEventState();
                            packet.x = (int) DisplayLayout.getInstance().touchX;
                            packet.y = (int) DisplayLayout.getInstance().touchY;
                            packet.dz = -deltaY;
                            packet.absolute = true;
                            sendMouse(packet);
                            invalidate();
                        }
                    }
                    return;
                }
                x = 0;
            }

            // The pan is scaled by the visible fraction that BounceHelper reports before it is
            // applied.
            float bounceFraction = bounceHelper.getVisibleFraction();
            panAndZoom(x * bounceFraction, y * bounceFraction, mgr.zoomScaleX, mgr.zoomScaleY);
            invalidate();
        }

        /**
         * Ending a scroll starts the bounce and drops any partial wheel step.
         */
        @Override
        public void onScrollEnd() {
            startBounce();
            accumScrollY = 0;
            accumScrollX = 0;
        }

        /**
         * Sends message 1006 to the outside handler on every touch down.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            Message msg = messageHandler.obtainMessage(1006);
            messageHandler.sendMessage(msg);
            return true;
        }

        /**
         * A shown press sends a secondary-button click at the touch point.
         */
        @Override
        public boolean onShowPress(MotionEvent event) {
            sendClick(event, false);
            return true;
        }

        @Override
        public void onRelease() {
        }

        /**
         * Turns a fling into wheel steps, adding the velocities to the shared accumulators. Each
         * 30 units gives one step, vertical steps in dz and horizontal steps as postMouse's scroll
         * argument. A vertical velocity of 95 sends dz 3 and keeps 5.
         */
        @Override
        public boolean onFling(float velX, float velY, MotionEvent e1, MotionEvent e2) {
            // When the local cursor is drawn, it first moves to the midpoint of the fling's two
            // events.
            if (DisplayLayout.getInstance().shouldDrawCursor()) {
                panToCenter(e1, e2);
            }

            int deltaY = 0;
            int deltaX = 0;
            accumScrollY += velY;
            accumScrollX += velX;

            if (Math.abs(accumScrollY) > scrollThreshold) {
                deltaY = (int) (accumScrollY / scrollThreshold);
                accumScrollY -= deltaY * scrollThreshold;
            }
            if (Math.abs(accumScrollX) > scrollThreshold) {
                deltaX = (int) (accumScrollX / scrollThreshold);
                accumScrollX -= deltaX * scrollThreshold;
            }

            MouseEventState packet = new MouseEventState();
            packet.x = (int) DisplayLayout.getInstance().touchX;
            packet.y = (int) DisplayLayout.getInstance().touchY;
            packet.dz = deltaY;
            packet.absolute = true;
            postMouse(packet, deltaX);
            invalidate();
            return true;
        }

        /**
         * A confirmed tap clicks the primary button and is also handed to the outside handler.
         */
        @Override
        public boolean onSingleTapConfirmed2(MotionEvent e) {
            sendClick(e, true);
            postMotionToHandler(e);
            return true;
        }

        /**
         * Two full press-and-release pairs make the double click.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (int i = 2; i > 0; i--) {
                sendClick(e, true);
            }
            return true;
        }

        /**
         * Holding starts drag mode: the indicator lights up and the button goes down at the touch
         * point, and later events go to handleLongPressDrag until an up or cancel.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            longPressActive = true;
            startPress(e, longPressActive);
            handleLongPressDrag(e);
        }

        /**
         * Zooms about the gesture's focus point, and the pan (1 - factor) × focus keeps that point
         * still. Factor 1.1 at focus 500 pans by -50, so the point stays at 500 × 1.1 - 50 = 500.
         * With a minimum of 1, a pinch to 1.08 applies 1 because it lies within 0.1 of the
         * minimum.
         */
        @Override
        public void onScale(ScaleGestureDetector detector) {
            if (activePointers < multiTouchCount) {
                return;
            }

            float scaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            float panX = (1 - scaleFactor) * focusX;
            float panY = (1 - scaleFactor) * focusY;

            DisplayLayout mgr = DisplayLayout.getInstance();

            zoomX *= scaleFactor;
            zoomY *= scaleFactor;

            // The zoom stays between the minimum (minZoomScaleX, minZoomScaleY) and 3.
            zoomX = Math.max(mgr.minZoomScaleX, Math.min(zoomX, maxZoom));
            zoomY = Math.max(mgr.minZoomScaleY, Math.min(zoomY, maxZoom));
            float appliedZoomX = (zoomX < mgr.minZoomScaleX + zoomMargin ? mgr.minZoomScaleX : zoomX);
            float appliedZoomY = (zoomY < mgr.minZoomScaleY + zoomMargin ? mgr.minZoomScaleY : zoomY);

            // Changes under 0.05 on both axes are skipped, but zoomX and zoomY keep their growth,
            // so slow pinches still add up.
            if (Math.abs(appliedZoomX - mgr.zoomScaleX) < zoomEpsilon &&
                Math.abs(appliedZoomY - mgr.zoomScaleY) < zoomEpsilon) {
                return;
            }

            panAndZoom(panX, panY, appliedZoomX, appliedZoomY);
            // The cursor icon is rebuilt at the new zoom.
            if (Utility.isMultiWindowAvailable()) {
                updatePointerIcon(lastBitmap);
            }
            invalidate();
        }
    }

    /**
     * Listener for direct touch mode: touches already go to the remote, so only confirmed taps are
     * forwarded to the outside handler.
     */
    private class TouchForwardListener extends TouchGestureHandler.NoOpGestureListener {
        @Override
        public boolean onSingleTapConfirmed2(MotionEvent e) {
            postMotionToHandler(e);
            return true;
        }
    }

    /**
     * Routes touch-screen, mouse and stylus input. A pending window drag takes every event first,
     * and a suspended session with a full touch pad hands events to the pad. Mouse input goes to
     * handleMouseEvent, except on ChromeOS or in the DexController mode, where a button-less down
     * starts a drag through the gestures. Stylus input goes to handlePen. Finger touches go
     * straight to the remote while rectangle updates are on, and through the gesture detector
     * otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (windowPending) {
            // Lifting the finger applies the drag or resize and starts tracking until the window
            // reports its new place, which onWindowMoved clears; any other event moves the border
            // outline.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                borderView.applyResize((int)event.getX(), (int)event.getY());
                windowPending = false;
                resizeTracking = true;
            } else {
                borderView.refreshBorder((int) event.getX(), (int) event.getY());
            }
            return true;
        }

        Util.updateLastUserActivityTimestampInSeconds();
        boolean handled = false;

        if (fullTouchPadView != null && DisplayLayout.getInstance().suspended == true) {
            return fullTouchPadView.onTouchEvent(event);
        }

        // Recorded for onScale, which needs two pointers.
        activePointers = event.getPointerCount();

        // A second finger keeps the pending scroll from becoming the pan when the bounce ends.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            pendingPan = false;
        }

        if (Utility.hasSource(event, InputDevice.SOURCE_MOUSE)) {
            boolean preChromeOs = !Utility.isChromeOs();
            boolean notFreeformMode = !DexController.getInstance().isDexMode();
            if ((preChromeOs && notFreeformMode) || touchGesture == null) {
                return handleMouseEvent(event);
            } else {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                                                    && event.getButtonState() == 0) {
                    touchDragging = true;
                }
                if (touchDragging) {
                    if (longPressActive) {
                        handleLongPressDrag(event);
                        handled = true;
                    } else {
                        handled = touchGesture.onTouchEvent(event);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        touchDragging = false;
                    }
                    return handled;
                }
                // mouse movement without a click sends a mouse move event
                return handleMouseEvent(event);
            }
        } else if (Utility.isStylusEvent(event)) {
            handlePen(event);
            return true;
        }
        // Touch input shows the local cursor again.
        DisplayLayout.getInstance().setCursorHidden(false);
        if (DisplayLayout.getInstance().updatingRects) {
            sendTouch(event);
            if (hoverGesture != null) {
                hoverGesture.onTouchEvent(event);
            }
            handled = true;
        } else {
            if (longPressActive) {
                handleLongPressDrag(event);
                handled = true;
            } else if (touchGesture != null) {
                handled = touchGesture.onTouchEvent(event);
            }
            // Lifting or cancelling a touch checks whether the desktop must bounce back into view.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
             || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                startBounce();
            }
        }

        return handled;
    }

    /**
     * Relays a pointer event to the mouse path.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onPointerEvent(MotionEvent event) {
        return handleMouseEvent(event);
    }

    /**
     * Drops pan and zoom to the minimum and resets the pinch accumulator to match, so the next
     * pinch starts from there.
     */
    public void resetZoom() {
        DisplayLayout mgr = DisplayLayout.getInstance();
        mgr.dragOffsetX = 0.0f;
        mgr.dragOffsetY = 0.0f;
        mgr.zoomScaleX = mgr.minZoomScaleX;
        mgr.zoomScaleY = mgr.minZoomScaleY;
        zoomX = mgr.zoomScaleX;
        zoomY = mgr.zoomScaleY;
        invalidate();
    }

    /**
     * Child view that paints the desktop, cursor, indicators and watermark from DisplayLayout on
     * each draw, then advances the bounce.
     */
    class DrawSurfaceView extends View {
        public DrawSurfaceView(Context context) {
            super(context, null);

            // Force dark is turned off so the system does not recolor the remote image.
            if (Utility.isApi29OrLater()) {
                this.setForceDarkAllowed(false);
            }
        }

        /**
         * Paints one frame, leaving out the remote cursor image when excludeCursor is set. Drawing
         * runs while holding the DisplayLayout lock, and the cursor bitmap is fetched first so it
         * can be passed to the native draws below. Unity mode returns after drawing its window.
         */
        public void drawContent(Canvas canvas, boolean excludeCursor) {
            DisplayLayout mgr = DisplayLayout.getInstance();
            float scaleX = mgr.zoomScaleX * mgr.fitScaleX;
            float scaleY = mgr.zoomScaleY * mgr.fitScaleY;
            synchronized (mgr) {
                Bitmap cursorBitmap = mgr.getBitmap(new CodecQuery(
                        mgr.viewWidth,
                        mgr.viewHeight,
                        mgr.layoutReady,
                        mgr.pixelBuffer));
                if (unityMode) {
                    if (unityWindow == null) {
                        return;
                    }

                    // The native side fills frameBitmap with the window's part of the desktop only
                    // when the window has asked for it.
                    if (unityWindow.needInvalidate) {
                        Native.getInstance().nativeDrawApp(
                            unityWindow.rect.left, unityWindow.rect.top,
                            unityWindow.rect.right, unityWindow.rect.bottom,
                            frameBitmap, mgr.layoutReady, cursorBitmap,
                            mgr.originX, mgr.originY);
                    }
                    unityWindow.needInvalidate = false;
                    canvas.save();
                    if (unityWindow.attributes[UnityWindow.UNITY_WINDOW_ATTR_RESIZABLE]) {
                        canvas.drawARGB(255, 0, 0, 0);
                    }
                    Rect dstRect = new Rect();
                    Rect srcRect = new Rect();
                    if (unityWindow.displayIndex >= mgr.displayRects.length) {
                        return;
                    }
                    // Parts of the window beyond its display are cut from the source, and the
                    // destination edge moves inward by the cut scaled to view pixels. A window
                    // starting at x 1800 on a display starting at 1920, at scale 1.5, is drawn
                    // from 120 × 1.5 = 180 pixels right of unityRect.left.
                    Rect displayRect = mgr.displays.get(unityWindow.displayIndex).rect;
                    float scale = unityWindow.scaleFactor;
                    if (unityWindow.rect.left < displayRect.left) {
                        dstRect.left = (int) (unityRect.left -
                                (unityWindow.rect.left - displayRect.left) * scale);
                        srcRect.left = displayRect.left;
                    } else {
                        dstRect.left = unityRect.left;
                        srcRect.left = unityWindow.rect.left;
                    }
                    if (unityWindow.rect.top < displayRect.top) {
                        dstRect.top = (int) (unityRect.top -
                                (unityWindow.rect.top - displayRect.top) * scale);
                        srcRect.top = displayRect.top;
                    } else {
                        dstRect.top = unityRect.top;
                        srcRect.top = unityWindow.rect.top;
                    }
                    if (unityWindow.rect.bottom > displayRect.bottom) {
                        dstRect.bottom = (int) (unityRect.bottom +
                                (displayRect.bottom - unityWindow.rect.bottom) * scale);
                        srcRect.bottom = displayRect.bottom;
                    } else {
                        dstRect.bottom = unityRect.bottom;
                        srcRect.bottom = unityWindow.rect.bottom;
                    }
                    if (unityWindow.rect.right > displayRect.right) {
                        dstRect.right = (int) (unityRect.right -
                                (unityWindow.rect.right - displayRect.right) * scale);
                        srcRect.right = displayRect.right;
                    } else {
                        dstRect.right = unityRect.right;
                        srcRect.right =unityWindow.rect.right;
                    }
                    if (unityWindow.regionPath != null) {
                        canvas.clipPath(unityWindow.regionPath);
                    }
                    // If drawing straight from the large frame bitmap throws, the visible part is
                    // copied into its own bitmap and drawn from there.
                    try {
                        canvas.drawBitmap(frameBitmap, srcRect, dstRect, null);
                    } catch (Throwable e) {
                        if (fallbackBitmap != null && !fallbackBitmap.isRecycled()) {
                            fallbackBitmap.recycle();
                            fallbackBitmap = null;
                        }
                        if (srcRect.width() > 0 && srcRect.height() > 0) {
                            fallbackBitmap =
                                    Bitmap.createBitmap(frameBitmap, srcRect.left, srcRect.top,
                                            srcRect.width(), srcRect.height());
                            Rect fallbackSrc = new Rect(srcRect);
                            fallbackSrc.offsetTo(0, 0);
                            canvas.drawBitmap(fallbackBitmap, fallbackSrc, dstRect, null);
                        }
                    }
                    if (WatermarkManager.getInstance().isActive() && unityWindow.needShowWatermark()) {
                        WatermarkManager.getInstance().drawWatermark(canvas,
                                displayRect, srcRect, dstRect, unityWindow.rect, unityRect, unityWindow.titlebarRect.height());
                    }
                    canvas.restore();
                    return;
                }

                // Without video, the native code draws into the display's bitmap only when the
                // display was marked visible or the layout is not ready; clearing the flag makes
                // later frames reuse that bitmap. A connected session draws the desktop, and
                // otherwise only this display's monitor is drawn.
                if (videoView == null) {
                    if (displayInfo.visible || !mgr.layoutReady) {
                        displayInfo.visible = false;
                        if (mgr.connected) {
                            Native.getInstance().nativeDraw(displayInfo.bitmap,
                                    mgr.layoutReady, cursorBitmap, mgr.originX, mgr.originY);
                        } else {
                            Native.getInstance().nativeDrawMonitor(displayInfo.index, displayInfo.bitmap,
                                mgr.layoutReady, cursorBitmap, mgr.originX, mgr.originY);
                        }
                    }
                }

                try {
                    float offsetX = mgr.dragOffsetX;
                    float offsetY = mgr.dragOffsetY;
                    if (videoView == null) {
                        if (displayInfo.bitmap != null &&
                                !displayInfo.bitmap.isRecycled()) {
                            if (isMonitorSelected()) {
                                scaleX = displayScale; // force to full screen
                                scaleY = scaleX;
                                offsetX = 0;
                                offsetY = 0;
                            } else if (animFrame == animFrameCount && Math.abs(mgr.dragOffsetX) < 1.0f
                                    && Math.abs(mgr.dragOffsetY) < 1.0f) {
                                // animation finished: snap the offset back to its initial state
                                mgr.dragOffsetX = 0.0f;
                                mgr.dragOffsetY = 0.0f;
                            }
                            canvas.save();
                            canvas.translate(offsetX, offsetY);
                            canvas.scale(scaleX, scaleY);
                            canvas.drawBitmap(displayInfo.bitmap, 0, 0, null);
                            canvas.restore();
                        }
                    }
                    // Each indicator image is centre-cropped to the aspect ratio of its bounds. A
                    // 200×100 image in 100×100 bounds gives guessHeight 200, which is too tall, so
                    // guessWidth is 100, loff is 50 and the source is (50, 0, 150, 100).
                    if (!indicators.isEmpty()) {
                        canvas.save();
                        canvas.translate(offsetX, offsetY);
                        canvas.scale(scaleX,scaleY);
                        for (Indicator indicator : indicators) {
                            Bitmap indBitmap = indicator.getBitmap();
                            if (indBitmap == null) {
                                continue;
                            }
                            canvas.save();
                            Rect bounds = indicator.getBounds();
                            Path path = indicator.getPath();
                            if (isMonitorSelected()) {
                                // On a selected monitor, the indicator bounds are placed relative
                                // to entry 1 of displayRects.
                                Rect displayRect = mgr.displayRects[1];
                                canvas.translate(bounds.left - displayRect.left,
                                        bounds.top - displayRect.top);
                            } else {
                                canvas.translate(bounds.left, bounds.top);
                            }
                            if (path != null) {
                                canvas.clipPath(path);
                            }
                            int width = bounds.width();
                            int height = bounds.height();
                            Rect dstRect = new Rect(0, 0, width, height);
                            int guessHeight = indBitmap.getWidth() * height / width;
                            Rect srcRect;
                            if (guessHeight <= indBitmap.getHeight()) {
                                int toff = (indBitmap.getHeight() - guessHeight) / 2;
                                srcRect = new Rect(0, toff, indBitmap.getWidth(), guessHeight + toff);
                            } else {
                                int guessWidth = indBitmap.getHeight() * width / height;
                                int loff = (indBitmap.getWidth() - guessWidth) / 2;
                                srcRect = new Rect(loff, 0, guessWidth + loff, indBitmap.getHeight());
                            }
                            canvas.drawBitmap(indBitmap, srcRect, dstRect, null);
                            canvas.restore();
                        }
                        canvas.restore();
                    }
                    if (WatermarkManager.getInstance().isActive()) {
                        canvas.save();
                        canvas.translate(offsetX, offsetY);
                        canvas.scale(scaleX, scaleY);
                        WatermarkManager.getInstance().drawForDisplay(canvas, displayInfo);
                        canvas.restore();
                    }
                    float scale2X = scaleX;
                    float scale2Y = scaleY;
                    // Video on a selected monitor fills the view, so the cursor uses displayScale
                    // with no offset.
                    if (videoView != null && isMonitorSelected()) {
                        scale2X = displayScale;
                        scale2Y = scale2X;
                        offsetX = 0;
                        offsetY = 0;
                    }
                    float cursorScaleX = scale2X;
                    float cursorScaleY = scale2Y;
                    int cursorOriginX = mgr.originX;
                    int cursorOriginY = mgr.originY;
                    boolean shouldDraw = true;
                    // With several displays the cursor is drawn only when its image overlaps this
                    // display, and its origin is made relative to that display: origin (2000, 100)
                    // on a display starting at 1920 draws at (80, 100).
                    if (mgr.displays.size() > 1 && displayInfo != null && displayInfo.rect != null) {
                        Rect display = new Rect(mgr.originX, mgr.originY, mgr.originX + mgr.viewWidth,
                                mgr.originY + mgr.viewHeight);
                        shouldDraw = Rect.intersects(display, displayInfo.rect);
                        if (shouldDraw) {
                            cursorOriginX = mgr.originX - displayInfo.rect.left;
                            cursorOriginY = mgr.originY - displayInfo.rect.top;
                        }
                    }

                    // The cursor is painted unless thin client mode is on without multi-window.
                    if (!excludeCursor && shouldDraw &&
                            (!SharedPreferencesUtil.isThinClientModeActive(getContext()) || (Utility.isMultiWindowAvailable()))) {
                        if (cursorBitmap != null
                                && mgr.pointerVisible
                                && !canDrawLocalCursor()) {
                            // draw cursor only when the cursorBitmap is not null and the mouse pointer is visible
                            if (mgr.shouldDrawCursor()) {
                                canvas.save();
                                canvas.translate(cursorOriginX * cursorScaleX + offsetX,
                                        cursorOriginY * cursorScaleY + offsetY);
                                canvas.scale(cursorScaleX, cursorScaleY);
                                canvas.drawBitmap(cursorBitmap, 0, 0, null);
                                canvas.restore();
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.errorWithThrowable(TAG, "Exception in onDraw", e);
                }
            }
            // A running press indicator is drawn and keeps requesting frames until it finishes.
            if (!pressIndicator.isFinished() && pressIndicator.isRunning()) {
                pressIndicator.draw(canvas);
                this.invalidate();
            }
            // Each draw advances the bounce by one frame.
            stepAnimation();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            this.drawContent(canvas, false);
        }

        /**
         * Hover enter and exit get the padded hover icon, and every other event gets the cursor
         * icon.
         */
        @Override
        public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
            int eventCode = event.getAction();
            if ((eventCode == MotionEvent.ACTION_HOVER_ENTER) ||
                (eventCode == MotionEvent.ACTION_HOVER_EXIT)) {
                return hoverIcon;
            } else {
                return cursorIcon;
            }
        }
    }

    /**
     * Sends each stylus pointer as a pen packet. Every pointer takes the clamped cursor position
     * mapped from the event's first pointer, along with its own tilt, pressure and id. Pressure,
     * normally 0 to 1 in MotionEvent, is multiplied by Native.PRESSURE_SCALE. Only the action's
     * pointer gets a flag: down, up, move or hover, with cancel sent as up and the three extra
     * action codes sent as down, up and move.
     */
    public void handlePen(MotionEvent event) {
        DisplayLayout mgr = DisplayLayout.getInstance();
        updateCursorFromEvent(event);
        int numEvents = event.getPointerCount();
        if (numEvents <=0) {
            return;
        }

        MKSPenPacket[] packets = new MKSPenPacket[numEvents];
        for (int i = 0; i < numEvents; i++) {
            MKSPenPacket p = new MKSPenPacket();
            packets[i] = p;
            packets[i].x = (int) mgr.touchX;
            packets[i].y = (int) mgr.touchY;
            Pair<Integer, Integer> tilt = computeTilt(event.getOrientation(i),  event.getAxisValue(MotionEvent.AXIS_TILT, i));
            packets[i].tiltX = tilt.first.intValue();
            packets[i].tiltY = tilt.second.intValue();
            packets[i].pointerFlags = 0;
            packets[i].penFlags = 0;
            // The secondary pen flag is set only when the stylus primary button is the only
            // pressed button.
            if (event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY) {
                // the stylus primary button is pressed
                packets[i].penFlags = Native.PEN_SECONDARY_BUTTON;
            }
            packets[i].pressure = (int) (event.getPressure(i) * Native.PRESSURE_SCALE);
            packets[i].id = event.getPointerId(i);
        }

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_DOWN;
                break;
            case MotionEvent.ACTION_UP:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_UP;
                break;
            case MotionEvent.ACTION_MOVE:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_MOVE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_UP;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_HOVER_EXIT;
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_HOVER_ENTER;
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_HOVER_MOVE;
                break;
            case MotionEvent.ACTION_CANCEL:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_UP;
                break;
            case penDownAction:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_DOWN;
                break;
            case penUpAction:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_UP;
                break;
            case penMoveAction:
                packets[event.getActionIndex()].pointerFlags = Native.PEN_MOVE;
                break;
            default:
                break;
        }
        Logger.debug(TAG, "packet " + packets[0].toString());
        // The view's id is sent with the packets.
        Native.getInstance().sendPenEvents(getId(), packets);
    }

    /**
     * A fit scale above 10 is reset to 1, and the pinch accumulator returns to the minimum zoom.
     */
    public void normalizeScale() {
        DisplayLayout mgr = DisplayLayout.getInstance();
        if (mgr.fitScaleX > maxScale) mgr.fitScaleX = 1.0f;
        if (mgr.fitScaleY > maxScale) mgr.fitScaleY = 1.0f;
        zoomX = mgr.minZoomScaleX;
        zoomY = mgr.minZoomScaleY;
    }

    /**
     * Lets outside gesture code set the pointer count that onScale checks.
     */
    public void setActivePointers(int pointers) {
        this.activePointers = pointers;
    }

    public void setFullTouchPadView(FullTouchPadView touchPadView) {
        this.fullTouchPadView = touchPadView;
    }

    /**
     * Prepares the H264 video view; under cursor grab H264 is turned off instead. On the first
     * call the view is created on the UI thread within 2 s, then its surface is awaited on a
     * separate thread within 1.5 s. A hidden view is shown and reset, and a shown one is only
     * reset. Any failure or timeout cancels the tasks and has errorHandler turn H264 off. The
     * waits block the caller, so it must run off the UI thread, or the posted task cannot run and
     * the wait times out.
     */
    public void resetVideo() {
        if (DisplayLayout.getInstance().cursorGrabbed) {
            Native.getInstance().nativeDisableH264();
            return;
        }

        Logger.debug(TAG, "resetVideo(), " + videoView + ", backup " + backupVideoView);
        if (backupVideoView == null && videoView == null) {
            FutureTask<String> task1 = null;
            FutureTask<String> task2 = null;
            try {
                task1 = new FutureTask<String> (new Callable<String> () {
                    public String call() throws Exception {
                        Logger.debug(TAG, "task start to create video view");
                        // Index 0 puts the video beneath the drawing surface.
                        videoView = new VideoSurfaceView(getContext(), MediaFormat.MIMETYPE_VIDEO_AVC);
                        addView(videoView, 0);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setScaleOverride(isMonitorSelected(),displayScale);
                        return "";
                    }
                });
                post(task1);
                task1.get(2000, TimeUnit.MILLISECONDS);
                task2 = new FutureTask<String>(new Callable<String>() {
                    public String call() throws Exception {
                        Logger.debug(TAG, "task wait surface ready");
                        videoView.awaitSurface();
                        return "";
                    }
                });
                // The executor shuts down once its one task finishes.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(task2);
                executor.shutdown();
                task2.get(1500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                if (task1 != null) {
                    task1.cancel(true);
                }
                if (task2 != null) {
                    task2.cancel(true);
                }
                errorHandler.sendEmptyMessage(MSG_DISABLE_VIDEO);
                Logger.errorWithThrowable(TAG, "Exception in resetVideo", e);
                return;
            }
        } else if (videoView == null) {
            videoView = backupVideoView;
            FutureTask<String> task = new FutureTask<String> (new Callable<String> () {
                public String call() {
                    if (videoView != null) {
                        videoView.setVisibility(View.VISIBLE);
                        videoView.reset();
                    }
                    return "";
                }
            });
            post(task);
            try {
                task.get(2000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                task.cancel(true);
                errorHandler.sendEmptyMessage(MSG_DISABLE_VIDEO);
                Logger.errorWithThrowable(TAG, "Exception in resetVideo", e);
                return;
            }
        } else {
            videoView.reset();
        }
    }

    /**
     * The cursor moves to the event first, so both packets carry the touch position; the indicator
     * shown afterwards is not lit.
     */
    public void sendClick(MotionEvent event, boolean primaryButton) {
        updateCursorFromEvent(event);
        // press the primary or the secondary button, then release
        sendMouse(buildMousePacket(primaryButton ? 1 : 2));
        sendMouse(buildMousePacket(0));
        startPress(event, false);
    }

    /**
     * Pointer icons are applied only where multi-window is available, and elsewhere the call does
     * nothing.
     */
    @Override
    public void setPointerIcon(PointerIcon newPointerIcon) {
        if (!Utility.isMultiWindowAvailable()) {
            return;
        }
        super.setPointerIcon(newPointerIcon);
    }

    // a move or resize sent to the remote window is tracked until
    // the window reports its new place.
    public boolean resizeTracking;

    /**
     * The window has reported its new place, so tracking ends and the window area is recomputed
     * before the redraw.
     */
    public void onWindowMoved() {
        resizeTracking = false;
        updateLayoutSize();
        invalidate();
    }

    /**
     * A resize is handled like a move; the handle is not used.
     */
    public void onWindowResized(ResizeView.Handle handle) {
        onWindowMoved();
    }

    // the member VMwareViewPcoipActivity calls
    /**
     * Shows the desktop's last frame, taken before the views were made anew, until the session
     * draws again.
     */
    public void setSnapshot(Bitmap snapshot) {
        // The snapshot is drawn unscaled at the top-left of the display bitmap; a recycled
        // snapshot or a missing or recycled target leaves that bitmap unchanged.
        Bitmap target = displayInfo.bitmap;
        if (snapshot.isRecycled() || target == null || target.isRecycled()) {
            return;
        }
        new Canvas(target).drawBitmap(snapshot, 0, 0, null);
        invalidate();
    }

    // members DesktopHelper calls
    /**
     * The displays were laid out anew: this view's display is drawn again from the session at its
     * new place.
     */
    public void onTopologyChanged() {
        // Marking the display visible makes the next draw ask the native side for fresh content.
        displayInfo.visible = true;
        postInvalidate();
    }
}
