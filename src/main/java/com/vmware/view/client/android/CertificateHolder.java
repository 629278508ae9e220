package com.vmware.view.client.android;

import java.security.cert.X509Certificate;

/**
 * The smart card certificate chosen for sign-in, kept for the process: its index among the
 * certificates offered and the certificate itself. When enforced, the chosen index is kept and a
 * new pick does not replace it.
 */
public final class CertificateHolder {
    private static final CertificateHolder instance = new CertificateHolder();

    public boolean enforced;
    public int mode;
    public X509Certificate certificate;

    private CertificateHolder() {
    }

    public static CertificateHolder getInstance() {
        return instance;
    }
}
