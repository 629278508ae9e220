package com.rsa.tt.m;

/**
 * Stands in for the outside crypto toolkit's "input too large" error (not in this source tree).
 */
public class z_2 extends RuntimeException {
	public z_2(String message) {
		super(message);
	}
}
