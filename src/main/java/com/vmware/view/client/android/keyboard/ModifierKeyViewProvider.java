/*
 * Gives ModifierKeyManager the view to repaint for a modifier key.
 */
package com.vmware.view.client.android.keyboard;

import android.view.View;

public interface ModifierKeyViewProvider {
    View getModifierView(ModifierKeyManager.ModifierKey key);
}
