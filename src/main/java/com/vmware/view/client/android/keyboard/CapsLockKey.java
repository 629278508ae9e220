package com.vmware.view.client.android.keyboard;

import com.vmware.view.client.android.keyboard.ModifierKeyManager.KeyState;
import com.vmware.view.client.android.keyboard.ModifierKeyManager.ModifierKey;

/*
 * For the CapsLock key:
 * if it is KEY_NORMAL, it will be set to KEY_PRESSED, which means capsLock is on
 * if it is KEY_PRESSED, it will be set to KEY_NORMAL , which means capsLock is off
 */
public class CapsLockKey extends ModifierKeyToggle {

    public CapsLockKey(ModifierKey key, KeyboardManager keyboard) {
        super(key, keyboard);
    }

    /**
     * Flips between KEY_NORMAL and KEY_PRESSED; any other state is left as it is.
     */
    public static void toggleCapsLock(KeyboardManager keyboard) {
        ModifierKeyManager keys = keyboard.getModifierKeys();
        ModifierKey key = ModifierKey.KEY_CAPS_LOCK;

        KeyState state = keys.getState(key);

        /* Set the capslock key state.
         */
        if (state == KeyState.KEY_NORMAL) {
            keys.setState(key, KeyState.KEY_PRESSED);
        } else if (state == KeyState.KEY_PRESSED) {
            keys.setState(key, KeyState.KEY_NORMAL);
        }
    }

    @Override
    public void run() {
        // The local state flips first, then the Caps Lock key is tapped on the remote side as a
        // down and up pair.
        toggleCapsLock(manager);
        int code = ModifierKeyManager.getKeyCode(key);
        manager.sendKey(code, true, false);
        manager.sendKey(code, false, false);
    }
}
