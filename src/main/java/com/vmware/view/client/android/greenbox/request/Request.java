package com.vmware.view.client.android.greenbox.request;

import com.vmware.view.client.android.greenbox.model.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * One HTTP request to the web portal server, run by RequestTask off the UI thread. A 2xx answer is
 * turned into the request's result by {@link #parse}; any other answer gives null and leaves its
 * status code in {@link #getStatusCode()}. A server certificate that is not trusted fails the
 * handshake with an {@link UntrustedCertificateException} as the cause, unless untrusted
 * certificates were allowed for this request (SSL checks are off) or it is the certificate the user
 * accepted for the host.
 */
public abstract class Request {
   private final String url;
   private int statusCode;
   private boolean allowUntrustedCertificate;
   private X509Certificate acceptedCertificate;

   protected Request(String url) {
      this.url = url;
   }

   public String getUrl() {
      return url;
   }

   public int getStatusCode() {
      return statusCode;
   }

   public void setAllowUntrustedCertificate(boolean allow) {
      allowUntrustedCertificate = allow;
   }

   public void setAcceptedCertificate(X509Certificate certificate) {
      acceptedCertificate = certificate;
   }

   /**
    * Clears the outcome of an earlier run, so the request can be started again.
    */
   public void reset() {
      statusCode = 0;
   }

   /**
    * Sends the request and reads the answer.
    *
    * @return the parsed result of a 2xx answer, otherwise null
    * @throws Exception on connection, TLS or parse errors
    */
   public Object execute() throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
         if (connection instanceof HttpsURLConnection) {
            applyTrust((HttpsURLConnection) connection);
         }
         prepare(connection);
         statusCode = connection.getResponseCode();
         if (statusCode / 100 != 2) {
            return null;
         }
         return parse(connection);
      } finally {
         connection.disconnect();
      }
   }

   /**
    * Sets method, headers and body. The default is a plain GET.
    */
   protected void prepare(HttpURLConnection connection) throws IOException {
   }

   protected abstract Object parse(HttpURLConnection connection) throws Exception;

   /**
    * Sends a form-encoded POST body of name/value pairs.
    */
   protected static void postForm(HttpURLConnection connection, String... pairs) throws IOException {
      StringBuilder body = new StringBuilder();
      for (int i = 0; i + 1 < pairs.length; i += 2) {
         if (body.length() > 0) {
            body.append('&');
         }
         body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
            .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
      }
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
         out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
   }

   protected static JSONObject readJson(HttpURLConnection connection) throws Exception {
      try (InputStream in = connection.getInputStream()) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
         }
         return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      }
   }

   /**
    * Reads a token answer (access_token, expires_in, refresh_token) as a session. The refresh
    * token is the device key for later sign-ins; where none is given the old one stays.
    */
   protected static Session readSession(HttpURLConnection connection, String deviceKey)
      throws Exception {
      JSONObject json = readJson(connection);
      Session session = new Session();
      session.setSessionKey(json.getString("access_token"));
      session.setExpiresIn(json.optLong("expires_in", 0));
      session.setDeviceKey(json.optString("refresh_token", deviceKey));
      return session;
   }

   private void applyTrust(HttpsURLConnection connection) throws Exception {
      TrustManagerFactory factory =
         TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      X509TrustManager systemTrust = null;
      for (TrustManager manager : factory.getTrustManagers()) {
         if (manager instanceof X509TrustManager) {
            systemTrust = (X509TrustManager) manager;
         }
      }
      final X509TrustManager trust = systemTrust;
      final boolean allowUntrusted = allowUntrustedCertificate;
      final X509Certificate accepted = acceptedCertificate;
      X509TrustManager checking = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            trust.checkClientTrusted(chain, authType);
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            try {
               trust.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
               if (!allowUntrusted && !chain[0].equals(accepted)) {
                  throw new UntrustedCertificateException(chain,
                     e.getCause() != null ? e.getCause() : e);
               }
            }
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return trust.getAcceptedIssuers();
         }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { checking }, null);
      connection.setSSLSocketFactory(context.getSocketFactory());
      if (allowUntrusted) {
         connection.setHostnameVerifier((hostname, session) -> true);
      } else if (accepted != null) {
         // The user accepted this certificate for this host, whatever name it carries.
         final HostnameVerifier verifier = connection.getHostnameVerifier();
         connection.setHostnameVerifier((hostname, session) -> {
            try {
               return accepted.equals(session.getPeerCertificates()[0]) ||
                  verifier.verify(hostname, session);
            } catch (SSLPeerUnverifiedException e) {
               return false;
            }
         });
      }
   }
}
