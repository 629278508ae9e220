/*
 * Tracks the state of the Ctrl, Shift, Alt, Windows and Caps Lock keys and keeps their on-screen
 * button backgrounds in step. Each key's scancode, current state and per-state drawable live in a
 * static map filled by create. Every instance therefore reads and writes the same states, while
 * each instance keeps its own list of view providers. setState is where state changes, and it
 * repaints the matching view of each registered provider.
 */
package com.vmware.view.client.android.keyboard;

import android.view.View;

import com.vmware.view.client.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModifierKeyManager {
    private static class ModifierKeyState {
        public ModifierKeyState(ModifierKey k, int code, Map<ModifierKeyManager.KeyState, Integer> stateImages) {
            this.key = k;
            this.code = code;
            this.state = ModifierKeyManager.KeyState.KEY_NORMAL;
            this.stateImages = stateImages;
        }

        public ModifierKey key;
        public ModifierKeyManager.KeyState state;
        public Map<ModifierKeyManager.KeyState, Integer> stateImages;
        public int code;
    }

    public enum KeyState {
        KEY_NORMAL,
        KEY_PRESSED,
        KEY_STICKY_PRESSED
    }

    public enum ModifierKey {
        KEY_CTRL,
        KEY_SHIFT,
        KEY_ALT,
        KEY_WINKEY,
        KEY_CAPS_LOCK
    }

    /**
     * The map is static and shared by all instances. Each call to create replaces all five entries
     * with fresh KEY_NORMAL states. getKeyCode, getState and setState need create to have run at
     * least once, since the map is empty before that.
     */
    private static HashMap<ModifierKey, ModifierKeyState> keyStates = new HashMap<ModifierKey, ModifierKeyState>();

    private List<ModifierKeyViewProvider> listeners = new ArrayList<ModifierKeyViewProvider>();

    private ModifierKeyManager() {}

    /**
     * All five keys share one drawable map. The codes set here (29, 42, 56, 347, 58) are what
     * releaseAllModifiers and ModifierKeyToggle send.
     */
    public static ModifierKeyManager create() {
        Map<ModifierKeyManager.KeyState, Integer> stateImages = new HashMap<ModifierKeyManager.KeyState, Integer>();
        stateImages.put(ModifierKeyManager.KeyState.KEY_NORMAL, R.drawable.keybutton_normal);
        stateImages.put(ModifierKeyManager.KeyState.KEY_PRESSED, R.drawable.keybutton_pressed);
        stateImages.put(ModifierKeyManager.KeyState.KEY_STICKY_PRESSED, R.drawable.keybutton_stickypressed);
        ModifierKeyManager result = new ModifierKeyManager();

        keyStates.put(ModifierKey.KEY_CTRL, new ModifierKeyState(ModifierKey.KEY_CTRL, 29, stateImages));
        keyStates.put(ModifierKey.KEY_SHIFT, new ModifierKeyState(ModifierKey.KEY_SHIFT, 42, stateImages));
        keyStates.put(ModifierKey.KEY_ALT, new ModifierKeyState(ModifierKey.KEY_ALT, 56, stateImages));
        keyStates.put(ModifierKey.KEY_WINKEY, new ModifierKeyState(ModifierKey.KEY_WINKEY, 347, stateImages));
        keyStates.put(ModifierKey.KEY_CAPS_LOCK, new ModifierKeyState(ModifierKey.KEY_CAPS_LOCK, 58, stateImages));

        return result;
    }

    public static int getKeyCode(ModifierKey key) {
        return keyStates.get(key).code;
    }

    public void addListener(ModifierKeyViewProvider provider) {
        listeners.add(provider);
    }

    public ModifierKeyManager.KeyState getState(ModifierKey k) {
        return keyStates.get(k).state;
    }

    /**
     * Setting the current state again does nothing and triggers no repaint. Otherwise every
     * provider that returns a view for the key gets that state's drawable, and providers that
     * return null are skipped.
     */
    public void setState(ModifierKey k, ModifierKeyManager.KeyState s) {
        ModifierKeyState state = keyStates.get(k);

        if (state.state == s) {
            return;
        }
        state.state = s;
        final int imageResource = state.stateImages.get(s).intValue();

        for (int i = 0; i < listeners.size(); ++i) {
            ModifierKeyViewProvider listener = listeners.get(i);
            View v = listener.getModifierView(k);
            if (v == null) {
                continue;
            }
            v.setBackgroundResource(imageResource);
        }
    }
}
