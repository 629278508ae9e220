package com.vmware.view.client.android.screen;

/**
 * One touch pad report: the relative move dx, dy and the left and right buttons (1 pressed, 0
 * released).
 */
public class TouchPadReport implements Cloneable {
    public int dx;
    public int dy;
    public int leftButton;
    public int rightButton;

    public void reset() {
        dx = 0;
        dy = 0;
        leftButton = 0;
        rightButton = 0;
    }

    @Override
    public TouchPadReport clone() {
        try {
            return (TouchPadReport) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
