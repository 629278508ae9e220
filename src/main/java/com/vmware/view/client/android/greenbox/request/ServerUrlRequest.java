package com.vmware.view.client.android.greenbox.request;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the address of the portal server behind a portal URL: follows the portal's redirects and
 * answers the origin (scheme://host[:port]) of the page it ends on.
 */
public class ServerUrlRequest extends Request {

   public ServerUrlRequest(String baseUrl) {
      super(baseUrl);
   }

   @Override
   protected Object parse(HttpURLConnection connection) {
      URL finalUrl = connection.getURL();
      return finalUrl.getProtocol() + "://" + finalUrl.getAuthority();
   }
}
