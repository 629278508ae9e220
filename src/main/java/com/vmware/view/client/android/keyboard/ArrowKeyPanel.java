package com.vmware.view.client.android.keyboard;

/**
 * The arrow-key panel of KeyboardManager. Only declared so far: it comes in with KeyboardManager,
 * so the file stays out of the build until then.
 */
public class ArrowKeyPanel {
}
