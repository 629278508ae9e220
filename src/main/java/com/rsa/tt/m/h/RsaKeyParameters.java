package com.rsa.tt.m.h;

/**
 * Stands in for the outside crypto toolkit's RSA key parameters (not in this source tree):
 * the exponent and the modulus.
 */
public class RsaKeyParameters implements com.rsa.tt.m.CipherParameters {
	public final com.rsa.y.m.BigNumber exponent;
	public final com.rsa.y.m.BigNumber modulus;

	public RsaKeyParameters(com.rsa.y.m.BigNumber modulus, com.rsa.y.m.BigNumber exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
	}
}
