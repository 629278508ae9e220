package com.vmware.view.client.android.greenbox.request;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown during the TLS handshake when the server's certificate chain is not trusted; keeps the
 * chain so the user can be shown the certificate. The cause is the reason the check failed.
 */
public class UntrustedCertificateException extends CertificateException {
   private final X509Certificate[] certificateChain;

   public UntrustedCertificateException(X509Certificate[] certificateChain, Throwable cause) {
      super(cause);
      this.certificateChain = certificateChain;
   }

   public X509Certificate[] getCertificateChain() {
      return certificateChain;
   }
}
