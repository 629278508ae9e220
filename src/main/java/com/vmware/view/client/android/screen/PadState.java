package com.vmware.view.client.android.screen;

/**
 * The button state of the virtual touchpad (TouchPadView, TouchPadViewGroup). Only declared so far:
 * it comes in with the touchpad views, so the file stays out of the build until then.
 */
public class PadState {
}
