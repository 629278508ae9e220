package com.vmware.view.client.android.screen;

import com.vmware.view.client.android.Native;

/**
 * The button state of the virtual touchpad (TouchPadView, FullTouchPadView, TouchPadViewGroup)
 * and where its reports go: each report moves the remote cursor by its dx, dy with its buttons
 * (left is button0, right button2). While relativeMode is on the moves go out as relative motion;
 * otherwise the cursor position in DisplayLayout moves, held inside the desktop and not past an
 * edge of the view that the touchpad reported reached (clampEdges).
 */
public class TouchPadButtonState {
    /** The left button is held (pad button or long press). */
    public boolean leftButtonHeld;
    /** The right button is held. */
    public boolean rightButtonHeld;
    /** Moves are sent as relative motion. */
    public boolean relativeMode;

    private boolean atLeft, atTop, atRight, atBottom;

    public void clampEdges(boolean left, boolean top, boolean right, boolean bottom) {
        atLeft = left;
        atTop = top;
        atRight = right;
        atBottom = bottom;
    }

    /** A move or click report from the pad. */
    public void onScrollMove(TouchPadReport report) {
        send(report);
    }

    /** A move report already scaled by the pad's sensitivity. */
    public void onMove(TouchPadReport report) {
        send(report);
    }

    private void send(TouchPadReport report) {
        MouseEventState packet = new MouseEventState();
        packet.button0 = report.leftButton;
        packet.button2 = report.rightButton;
        if (relativeMode) {
            packet.x = report.dx;
            packet.y = report.dy;
            packet.absolute = false;
        } else {
            DisplayLayout layout = DisplayLayout.getInstance();
            int dx = report.dx;
            int dy = report.dy;
            if ((dx < 0 && atLeft) || (dx > 0 && atRight)) {
                dx = 0;
            }
            if ((dy < 0 && atTop) || (dy > 0 && atBottom)) {
                dy = 0;
            }
            layout.touchX = Math.max(0, Math.min(layout.touchX + dx, layout.remoteWidth - 1));
            layout.touchY = Math.max(0, Math.min(layout.touchY + dy, layout.remoteHeight - 1));
            packet.x = (int) layout.touchX;
            packet.y = (int) layout.touchY;
            packet.absolute = true;
        }
        Native.getInstance().onFrameReady(packet, 0);
    }
}
