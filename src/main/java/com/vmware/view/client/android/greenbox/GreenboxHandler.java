package com.vmware.view.client.android.greenbox;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Moves the web portal screen on, on the UI thread: message 1 opens the device registration page
 * of the portal server, message 2 (signed in) opens the portal.
 */
class GreenboxHandler extends Handler {
   private final GreenboxActivity activity;

   GreenboxHandler(GreenboxActivity activity) {
      super(Looper.getMainLooper());
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message msg) {
      if (activity.isFinishing()) {
         return;
      }
      switch (msg.what) {
      case 1:
         activity.webView.loadUrl(activity.buildRegisterUrl(activity.serverAddress));
         break;
      case 2:
         activity.webView.loadUrl(activity.url);
         break;
      }
   }
}
