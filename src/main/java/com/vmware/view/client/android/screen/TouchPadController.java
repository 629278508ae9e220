package com.vmware.view.client.android.screen;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vmware.view.client.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The session screen's touchpads: the pad that DesktopHelper's menu toggles over the desktop and
 * the pads of the presentation screen (PresentationHelper). They share one button state and the
 * screen's message handler; the active pad is attached to the desktop view, which hands it touches
 * while the session is suspended.
 */
public class TouchPadController {
   private final Activity activity;
   private final TouchPadButtonState buttonState = new TouchPadButtonState();
   private final List<FullTouchPadView> pads = new ArrayList<>();
   private DesktopView desktopView;
   private Handler handler;
   private FullTouchPadView activePad;
   /** The toggled pad with its buttons, made on the first toggle. */
   private View panel;
   private FullTouchPadView panelPad;
   private FullTouchPadView fullScreenPad;

   public TouchPadController(Activity activity, DesktopView desktopView) {
      this.activity = activity;
      this.desktopView = desktopView;
   }

   /** A pad takes the shared button state and handler (FullTouchPadView.setTouchPadController). */
   void addTouchPad(FullTouchPadView pad) {
      if (pads.contains(pad)) {
         return;
      }
      pads.add(pad);
      pad.setButtonState(buttonState);
      if (handler != null) {
         pad.setHandler(handler);
      }
   }

   public void setTouchPad(FullTouchPadView pad) {
      addTouchPad(pad);
      activePad = pad;
      if (desktopView != null) {
         pad.attachDesktopView(desktopView);
      }
   }

   public void setHandler(Handler handler) {
      this.handler = handler;
      for (FullTouchPadView pad : pads) {
         pad.setHandler(handler);
      }
   }

   public void setDesktopView(DesktopView desktopView) {
      this.desktopView = desktopView;
      if (activePad != null) {
         activePad.attachDesktopView(desktopView);
      }
   }

   /**
    * The view that takes the session's touches; a touchpad becomes the active pad. The desktop view
    * itself gets the full-screen pad, a pad with no place of its own that takes the view's touches
    * while the view is suspended (the full-screen touchpad mode).
    */
   public void setTouchView(View view) {
      if (view instanceof FullTouchPadView) {
         setTouchPad((FullTouchPadView) view);
      } else if (view instanceof DesktopView) {
         if (fullScreenPad == null) {
            fullScreenPad = new FullTouchPadView(activity, null);
         }
         desktopView = (DesktopView) view;
         setTouchPad(fullScreenPad);
      }
   }

   public boolean isTouchpadShowing() {
      return panel != null && panel.getVisibility() == View.VISIBLE;
   }

   /**
    * Shows or hides the pad over the lower right part of the desktop container. The pad moves the
    * remote cursor; its buttons are the left and right mouse buttons.
    */
   public void toggleTouchpad() {
      if (isTouchpadShowing()) {
         panel.setVisibility(View.GONE);
         reset();
         return;
      }
      ViewGroup container = (ViewGroup) activity.findViewById(R.id.desktop_container);
      if (container == null) {
         return;
      }
      if (panel == null) {
         panel = LayoutInflater.from(activity).inflate(R.layout.presentation_touchpad, container, false);
         panelPad = (FullTouchPadView) panel.findViewById(R.id.touchpad);
         panel.findViewById(R.id.button_left).setOnTouchListener(panelPad);
         panel.findViewById(R.id.button_right).setOnTouchListener(panelPad);
         container.addView(panel);
      }
      // Half the container each way; before the first layout the pad fills it.
      int width = container.getWidth() > 0 ? container.getWidth() / 2 : ViewGroup.LayoutParams.MATCH_PARENT;
      int height = container.getHeight() > 0 ? container.getHeight() / 2 : ViewGroup.LayoutParams.MATCH_PARENT;
      panel.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.END));
      panel.setVisibility(View.VISIBLE);
      panel.bringToFront();
      setTouchPad(panelPad);
   }

   /** The desktop view is about to change: the toggled pad goes and no pad stays attached. */
   public void detach() {
      if (isTouchpadShowing()) {
         panel.setVisibility(View.GONE);
      }
      if (desktopView != null) {
         desktopView.setFullTouchPadView(null);
      }
      activePad = null;
      reset();
   }

   /** The layout or size changed: held buttons are let go and gestures in progress dropped. */
   public void reset() {
      buttonState.leftButtonHeld = false;
      buttonState.rightButtonHeld = false;
      buttonState.relativeMode = false;
      refresh();
   }

   public void refresh() {
      for (FullTouchPadView pad : pads) {
         pad.refresh();
      }
   }
}
