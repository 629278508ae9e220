package com.vmware.view.client.android.keyboard;

import com.vmware.view.client.android.keyboard.ModifierKeyManager.KeyState;
import com.vmware.view.client.android.keyboard.ModifierKeyManager.ModifierKey;

public class ModifierKeyHandler extends KeyPressCommand {

    public ModifierKeyHandler(int keyCode, KeyboardManager keyboard) {
        super(keyCode, keyboard);
    }

    /**
     * Sends only the key-up for a modifier whose state is not KEY_NORMAL; a modifier already in
     * KEY_NORMAL sends nothing.
     */
    private void releaseModifier(ModifierKey key) {
        ModifierKeyManager mkM = keyboard.getModifierKeys();
        KeyState state = mkM.getState(key);
        if (state != KeyState.KEY_NORMAL) {
            mkM.setState(key, KeyState.KEY_NORMAL);
            int keyCode = ModifierKeyManager.getKeyCode(key);
            keyboard.sendKey(keyCode, false, false);
        }
    }

    @Override
    public void run() {
        ModifierKeyManager mkM = keyboard.getModifierKeys();
        KeyState altState = mkM.getState(ModifierKey.KEY_ALT);
        // Without Alt held the key is handled as a normal key command;
        // otherwise the key is sent once and the Ctrl, Shift and Win keys
        // are released.
        if (KeyState.KEY_NORMAL == altState) {
            super.run();
        } else {
            // Press and release are sent together, so the key reaches the desktop as a single tap
            // while Alt stays held. Alt itself is not released here.
            keyboard.sendKey(keyCode, true, false);
            keyboard.sendKey(keyCode, false, false);
            releaseModifier(ModifierKey.KEY_CTRL);
            releaseModifier(ModifierKey.KEY_SHIFT);
            releaseModifier(ModifierKey.KEY_WINKEY);
        }
    }

}
