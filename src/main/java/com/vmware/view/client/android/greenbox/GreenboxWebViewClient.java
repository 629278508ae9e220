package com.vmware.view.client.android.greenbox;

import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the web portal screen. Web pages load in the view; the links the portal
 * hands back to the app are routed to the screen: the registration redirect (awgb://), launch
 * links (vmware-view://), ICA files, and other schemes for the system to open.
 */
public class GreenboxWebViewClient extends WebViewClient {

   /**
    * Sign-in and load events.
    */
   public interface Callback {
      void onAuthRedirect(String urlString);

      /**
       * @return true to go on loading despite the error
       */
      boolean onReceivedSslError(SslError sslError);

      void onReceivedError(WebResourceRequest request, WebResourceError error);

      void onReceivedHttpError(WebResourceRequest request, WebResourceResponse errorResponse);
   }

   /**
    * What the portal's pages ask of the screen.
    */
   public interface UiCallback {
      void onActivationUri(Uri activationUri);

      void openInBrowser(Uri uri);

      void downloadIcaFile(Uri uri);

      void applyBranding(Branding branding);

      void enableOptionsMenu();
   }

   private final Callback callback;
   private final UiCallback uiCallback;

   public GreenboxWebViewClient(Callback callback, UiCallback uiCallback) {
      this.callback = callback;
      this.uiCallback = uiCallback;
   }

   private static boolean isWebScheme(String scheme) {
      return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      String scheme = uri.getScheme();
      if ("awgb".equalsIgnoreCase(scheme)) {
         callback.onAuthRedirect(uri.toString());
      } else if ("vmware-view".equalsIgnoreCase(scheme)) {
         uiCallback.onActivationUri(uri);
      } else if (isWebScheme(scheme)) {
         String path = uri.getPath();
         if (path == null || !path.toLowerCase().endsWith(".ica")) {
            return false;
         }
         uiCallback.downloadIcaFile(uri);
      } else {
         uiCallback.openInBrowser(uri);
      }
      return true;
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      if (url == null || !isWebScheme(Uri.parse(url).getScheme())) {
         return;
      }
      String title = view.getTitle();
      if (!TextUtils.isEmpty(title)) {
         uiCallback.applyBranding(new Branding(title));
      }
      uiCallback.enableOptionsMenu();
   }

   @Override
   public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      if (callback.onReceivedSslError(error)) {
         handler.proceed();
      } else {
         handler.cancel();
      }
   }

   @Override
   public void onReceivedError(WebView view, WebResourceRequest request,
                               WebResourceError error) {
      if (request.isForMainFrame()) {
         callback.onReceivedError(request, error);
      }
   }

   @Override
   public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                   WebResourceResponse errorResponse) {
      if (request.isForMainFrame()) {
         callback.onReceivedHttpError(request, errorResponse);
      }
   }
}
