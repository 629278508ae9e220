/*
 * Full-screen touch surface that drives the attached DesktopView and the shared DisplayLayout
 * singleton. onTouchEvent sends stylus input, when input is not grabbed, to handlePen, and
 * single-pointer mouse input to onPointerEvent. Every other touch goes through
 * TouchGestureHandler, whose DesktopGestureDetector callbacks turn gestures into button reports,
 * cursor moves and messages on the handler from setHandler. Up or cancel ends the gesture: it
 * starts the bounce and, outside relative mode, sends an absolute packet. attachDesktopView and
 * setHandler must run before touches arrive, since both references are used without checks.
 */
package com.vmware.view.client.android.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.util.Utility;

/**
 * Full screen touch pad that passes touch events and gestures to the desktop view.
 */
public class FullTouchPadView extends TouchPadView {
   /**
    * Receives message 1006, posted on each down, and message 1013, which handleUp posts with the
    * up event as its object.
    */
   private Handler messageHandler;
   private DesktopView desktopView;
   /**
    * Armed by armTapPending and used up by the next ACTION_DOWN, which then starts a press on the
    * desktop view; refresh clears it.
    */
   private boolean tapPending = false;
   /**
    * Obtained on the first touch and recycled on up or cancel, so each gesture gets a fresh
    * tracker.
    */
   private VelocityTracker velocityTracker;

   private TouchGestureHandler touchGestureDetector;

   /**
    * Message 1003 ends the short right click that onShowPress starts: 200 ms after the press it
    * clears the right button, drops the held flag and sends the report, removing any other pending
    * 1003 first.
    */
   Handler longPressHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
         case 1003: {
            // release the right button
            longPressHandler.removeMessages(1003);
            report.reset();
            report.rightButton = 0;
            buttonState.rightButtonHeld = false;
            sendReport(report);
            break;
         }
         default:
            break;
         }
      }
   };

   public FullTouchPadView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // The gesture handler calls back into DesktopGestureDetector below, which works on this
      // view's report and button state.
      touchGestureDetector = new TouchGestureHandler(context, new DesktopGestureDetector());
   }

   /**
    * Links both ways: the desktop view is given this pad, and this pad forwards input to it from
    * then on.
    */
   public void attachDesktopView(DesktopView desktopView) {
      this.desktopView = desktopView;
      desktopView.setFullTouchPadView(this);
   }

   public void setHandler(Handler handler) {
      this.messageHandler = handler;
   }

   /**
    * Maps gestures onto the desktop: scroll moves the cursor, show-press gives a timed right
    * click, long press holds the left button for window dragging, and taps become clicks.
    */
   private class DesktopGestureDetector extends TouchGestureHandler.NoOpGestureListener {
      @Override
      public void onScroll(float distanceX, float distanceY, MotionEvent e) {
         moveCursor(distanceX, distanceY);
         invalidate();
      }

      @Override
      public void onScrollEnd() {
         // Touch state is reset before the desktop view ends its scroll.
         resetTouch();
         desktopView.endScroll();
      }

      @Override
      public void onRelease() {
      }

      @Override
      public boolean onDown(MotionEvent e) {
         // Every finger-down posts message 1006 to the host handler.
         Message message = messageHandler.obtainMessage(1006);
         messageHandler.sendMessage(message);
         return true;
      }

      @Override
      public boolean onShowPress(MotionEvent e) {
         // Presses the right button now; the delayed 1003 message releases it 200 ms later,
         // turning a show-press into a right click.
         report.reset();
         report.rightButton = 1;
         buttonState.rightButtonHeld = true;
         sendReport(report);

         longPressHandler.sendMessageDelayed(
            longPressHandler.obtainMessage(1003), 200);
         return true; /* Mark the event handled */
      }

      @Override
      public boolean onFling(float velocityX, float velocityY, MotionEvent e1, MotionEvent e2) {
         return desktopView.handleFling(velocityX, velocityY, e1, e2);
      }

      @Override
      public boolean handleUp(MotionEvent ev) {
         DisplayLayout screenState = DisplayLayout.getInstance();
         DesktopView imageView = screenState.getViewAtTouch();
         // Ends any window drag that onLongPress began, then posts 1013 carrying the up event
         // before sending the single click.
         imageView.windowDragging = false;
         Message message = messageHandler.obtainMessage(1013);
         message.obj = ev;
         messageHandler.sendMessage(message);
         return sendSingleClick(ev);
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
         return sendDoubleClick(e);
      }

      @Override
      public void onLongPress(MotionEvent e) {
         // Only the first long press of a hold presses the left button; while it is down, later
         // long presses send nothing. The view under the touch stays flagged as window dragging
         // until handleUp clears it.
         if (FullTouchPadView.this.report.leftButton != 1) {
            report.leftButton = 1;
            buttonState.leftButtonHeld = true;
            DisplayLayout screenState = DisplayLayout.getInstance();
            DesktopView imageView = screenState.getViewAtTouch();
            imageView.windowDragging = true;
            sendReport(report);
         }
      }

      @Override
      public void onScale(ScaleGestureDetector detector) {
         desktopView.handleScale(detector);
      }
   }

   @TargetApi(12)
   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      // Before attachDesktopView the event is consumed and dropped.
      if (desktopView == null) {
         return true;
      }
      return desktopView.onGenericMotionEvent(event);
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      // Left null after each up or cancel, so the next touch obtains a new tracker.
      if (velocityTracker == null) {
         velocityTracker = VelocityTracker.obtain();
      }

      DisplayLayout screenState = DisplayLayout.getInstance();
      // Stylus input skips the edge checks and the gesture handler entirely unless input is
      // grabbed.
      if (Utility.isStylusEvent(ev) && !screenState.inputGrabbed) {
         desktopView.handlePen(ev);
         return true;
      }

      // Each edge flag compares the scaled touch point with the pan offset and view size (less
      // the cursor's size). For example, touchY 100 at scaleY 2 gives 200, so atTop holds while
      // panX is 200 or more.
      float scaleX = screenState.zoomScaleX * screenState.fitScaleX;
      float scaleY = screenState.zoomScaleY * screenState.fitScaleY;
      boolean atBottom = (screenState.touchY * scaleY - screenState.panX >=
              desktopView.getHeight() - screenState.cursorHeight * scaleY);
      boolean atTop = (screenState.touchY * scaleY <= screenState.panX);
      boolean atRight = (screenState.touchX * scaleX - screenState.panY >=
              desktopView.getWidth() - screenState.cursorWidth * scaleX);
      boolean atLeft = (screenState.touchX * scaleX <= screenState.panY);
      buttonState.clampEdges(atLeft, atTop, atRight, atBottom);

      // A single mouse pointer goes straight to the desktop view once the edge flags are set,
      // skipping gestures and velocity tracking.
      if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && ev.getPointerCount() == 1) {
         return desktopView.onPointerEvent(ev);
      }

      // The armed tap fires once, on the first down after armTapPending.
      if (tapPending && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
         desktopView.startPress(ev, true);
         tapPending = false;
      }

      // Only moves are fed to the tracker; computeCurrentVelocity(1000) gives pixels per second,
      // stored without sign in zoomX and zoomY and zeroed again on up or cancel.
      if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
         velocityTracker.addMovement(ev);
         velocityTracker.computeCurrentVelocity(1000);
         screenState.zoomX = Math.abs(velocityTracker.getXVelocity());
         screenState.zoomY = Math.abs(velocityTracker.getYVelocity());
      }

      // The desktop view learns the pointer count on every event that gets here, before the
      // gesture handler runs.
      desktopView.setActivePointers(ev.getPointerCount());

      boolean eventProcessed = false;
      if (touchGestureDetector != null) {
         eventProcessed = touchGestureDetector.onTouchEvent(ev);
      }

      if (ev.getActionMasked() == MotionEvent.ACTION_UP ||
              ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
         // The gesture is over: the tracker goes back to the pool, the zoom speeds return to zero
         // and the desktop view starts its bounce.
         velocityTracker.clear();
         velocityTracker.recycle();
         velocityTracker = null;
         screenState.zoomX = 0;
         screenState.zoomY = 0;

         desktopView.startBounce();

         // Release the left button and send an absolute touch packet
         if (!buttonState.relativeMode) {
            report.leftButton = 0;
            buttonState.leftButtonHeld = false;
            // The packet carries the stored touch point cut to int, with both buttons up.
            MouseEventState pd = new MouseEventState();
            pd.x = (int) screenState.touchX;
            pd.y = (int) screenState.touchY;
            pd.button0 = 0;
            pd.button2 = 0;
            pd.scaled = false;
            pd.absolute = true;
            Native.getInstance().onFrameReady(pd, 0);
         }
      }

      // Every event that reaches the end, up and cancel included, shows the cursor again.
      screenState.setCursorHidden(false);
      return eventProcessed;
   }

   /**
    * The desktop view's suspended state changed: a gesture in progress is dropped.
    */
   public void refresh() {
      tapPending = false;
      resetTouch();
   }

   /**
    * Makes the next ACTION_DOWN start a press on the desktop view; refresh disarms it.
    */
   public void armTapPending() {
      tapPending = true;
   }

   // members PresentationHelper calls
   /** The pad takes the controller's shared button state and message handler. */
   public void setTouchPadController(TouchPadController controller) {
      controller.addTouchPad(this);
   }
}
