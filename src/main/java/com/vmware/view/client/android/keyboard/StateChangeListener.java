/*
 * PopupController calls this just before a panel is shown or hidden.
 */
package com.vmware.view.client.android.keyboard;

public interface StateChangeListener {
    void onShown();

    void onHidden();
}
