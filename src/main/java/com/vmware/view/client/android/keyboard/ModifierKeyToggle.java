/*
 * Soft-key command that flips one modifier between pressed and normal, updating ModifierKeyManager
 * and sending the matching key-down or key-up.
 */
package com.vmware.view.client.android.keyboard;

public class ModifierKeyToggle implements KeyCommand {
    /**
     * Indexed by the old state's ordinal: KEY_NORMAL becomes KEY_PRESSED, and both KEY_PRESSED and
     * KEY_STICKY_PRESSED become KEY_NORMAL, so the array has to follow the enum order. A sticky
     * key is therefore released with a key-up.
     */
    private static final ModifierKeyManager.KeyState[] CYCLE_STATES;
    static {
        CYCLE_STATES = new ModifierKeyManager.KeyState[] {
            ModifierKeyManager.KeyState.KEY_PRESSED,
            ModifierKeyManager.KeyState.KEY_NORMAL,
            ModifierKeyManager.KeyState.KEY_NORMAL
        };
    }

    protected KeyboardManager manager;
    protected ModifierKeyManager.ModifierKey key;
    public ModifierKeyToggle(ModifierKeyManager.ModifierKey key, KeyboardManager keyboard) {
        this.key = key;
        this.manager = keyboard;
    }

    @Override
    public void run() {
        ModifierKeyManager modifiers = manager.getModifierKeys();
        final ModifierKeyManager.KeyState oldState = modifiers.getState(key);
        final ModifierKeyManager.KeyState newState = CYCLE_STATES[oldState.ordinal()];

        if (oldState != newState) {
            modifiers.setState(key, newState);
            final int code = ModifierKeyManager.getKeyCode(key);
            if (newState == ModifierKeyManager.KeyState.KEY_NORMAL) {
                manager.sendKey(code, false, false);
            } else if (newState == ModifierKeyManager.KeyState.KEY_PRESSED) {
                manager.sendKey(code, true, false);
            }
        }
    }
}
