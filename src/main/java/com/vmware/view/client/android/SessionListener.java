/*
 * Callbacks for session state, connection changes and session close.
 */
package com.vmware.view.client.android;

public interface SessionListener
{
   void onStateChanged(ShortcutItem item);

   void onConnectedChanged(boolean isConnected);

   void onClosed();
}
