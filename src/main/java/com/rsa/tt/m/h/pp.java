package com.rsa.tt.m.h;

/**
 * Stands in for the outside crypto toolkit's RSA key parameters (not in this source tree):
 * pp the exponent, cc the modulus.
 */
public class pp implements com.rsa.tt.m.s_2 {
	public final com.rsa.y.m.ss pp;
	public final com.rsa.y.m.ss cc;

	public pp(com.rsa.y.m.ss modulus, com.rsa.y.m.ss exponent) {
		this.cc = modulus;
		this.pp = exponent;
	}
}
