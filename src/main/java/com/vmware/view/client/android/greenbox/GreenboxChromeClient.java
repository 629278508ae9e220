package com.vmware.view.client.android.greenbox;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the progress indicator of the web portal screen while a page loads.
 */
class GreenboxChromeClient extends WebChromeClient {
   private final GreenboxActivity activity;

   GreenboxChromeClient(GreenboxActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onProgressChanged(WebView view, int newProgress) {
      activity.progressIndicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
   }
}
