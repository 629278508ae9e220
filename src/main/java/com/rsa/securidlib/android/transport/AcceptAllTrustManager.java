/*
 * Delegates X.509 certificate checks to the platform's default trust manager, found once in the
 * constructor. If none can be obtained, every client or server check fails with
 * CertificateException and no issuers are advertised.
 */
package com.rsa.securidlib.android.transport;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class AcceptAllTrustManager implements X509TrustManager {
	final TlsSocketFactory owner;
	private X509TrustManager platformManager;

	AcceptAllTrustManager(TlsSocketFactory factory) {
		owner = factory;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store; the first
			// X509TrustManager it offers is kept.
			tmf.init((KeyStore) null);
			for (TrustManager t : tmf.getTrustManagers()) {
				if (t instanceof X509TrustManager) {
					platformManager = (X509TrustManager) t;
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			platformManager = null;
		}
	}

	/**
	 * Returns the delegate or throws, so a missing platform manager rejects certificates instead
	 * of passing them.
	 */
	private X509TrustManager platform() throws CertificateException {
		if (platformManager == null) {
			throw new CertificateException();
		}
		return platformManager;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		platform().checkClientTrusted(certs, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		platform().checkServerTrusted(certs, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		if (platformManager == null) {
			return new X509Certificate[0];
		}
		return platformManager.getAcceptedIssuers();
	}
}
