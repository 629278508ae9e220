package com.rsa.ctkip.client;

/**
 * Shared CT-KIP settings: the crypto provider the client uses.
 */
public final class CtkipSession {
	private static CtkipSession instance;

	public CryptoProvider cryptoProvider;

	private CtkipSession() {
	}

	public static synchronized CtkipSession getInstance() {
		if (instance == null) {
			instance = new CtkipSession();
		}
		return instance;
	}

	public final boolean isReady() {
		return cryptoProvider != null && cryptoProvider.isValid();
	}
}
