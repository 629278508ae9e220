/*
 * Callback through which KeyboardManager.dispatchKey reports every key it receives.
 */
package com.vmware.view.client.android.keyboard;

import android.view.KeyEvent;

public interface KeyEventListener {
    void onKey(int keyCode, KeyEvent e);
}
