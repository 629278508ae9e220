/*
 * Holds one process-wide certificate choice in a singleton: the certificate, its hostnames, an
 * enforced flag and a mode, all set and read directly by callers. matchesCertificate checks a
 * presented chain against that choice.
 */
package com.vmware.view.client.android;

import java.security.cert.X509Certificate;

public class CertificateSelectionState {
    private static CertificateSelectionState sInstance = new CertificateSelectionState();
    public X509Certificate certificate;
    public String[] hostnames;
    public boolean enforced;
    public int mode;

    public static synchronized CertificateSelectionState getInstance() {
        return sInstance;
    }

    private CertificateSelectionState() { }

    /**
     * Returns false when no certificate is chosen or the chain is null or empty; otherwise a match
     * at any position counts, e.g. chain[2].
     */
    public boolean matchesCertificate(X509Certificate[] chain) {
        if (certificate != null && chain != null && chain.length > 0) {
            for (int i = 0; i < chain.length; i++) {
                if (chain[i].equals(certificate)) {
                    return true;
                }
            }
        }

        return false;
    }
}
