package com.rsa.ctkip.common.util;

/**
 * Names of the CT-KIP pseudo-random functions.
 */
public final class PrfAlgorithms {
	public static final String PRF_AES = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes";

	private PrfAlgorithms() {
	}
}
