package com.vmware.view.client.android.greenbox.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads an ICA launch file from the portal, with the portal's session cookie, into the given
 * file; the result is the file.
 */
public class IcaDownloadRequest extends Request {
   private final String cookie;
   private final File file;

   public IcaDownloadRequest(String url, String cookie, File file) {
      super(url);
      this.cookie = cookie;
      this.file = file;
   }

   @Override
   protected void prepare(HttpURLConnection connection) {
      if (cookie != null) {
         connection.setRequestProperty("Cookie", cookie);
      }
   }

   @Override
   protected Object parse(HttpURLConnection connection) throws Exception {
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
         byte[] buffer = new byte[4096];
         int n;
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
      }
      return file;
   }
}
