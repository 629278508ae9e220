/*
 * A one-method command interface; KeyPressCommand implements it to send a key tap.
 */
package com.vmware.view.client.android.keyboard;

public interface KeyCommand {
    void run();
}
