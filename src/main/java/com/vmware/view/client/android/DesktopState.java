package com.vmware.view.client.android;

import android.os.Bundle;

/**
 * What a host asks of the screen it started: go back, show one of its dialogs, or cancel and
 * close.
 */
public interface DesktopState {
   void onBackRequested();

   void showPrompt(int id, Bundle args);

   void cancelAndFinish();
}
