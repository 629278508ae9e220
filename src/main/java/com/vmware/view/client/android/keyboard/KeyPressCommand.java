/*
 * Holds one scan code and the keyboard manager. Each run sends that code as a single tap through
 * sendKeyTap, passing false.
 */
package com.vmware.view.client.android.keyboard;

public class KeyPressCommand implements KeyCommand {

    protected int keyCode = 0;
    protected KeyboardManager keyboard;

    public KeyPressCommand(int keyCode, KeyboardManager keyboard) {
        this.keyCode = keyCode;
        this.keyboard = keyboard;
    }

    @Override
    public void run() {
        keyboard.sendKeyTap(keyCode, false);
    }
}
