package com.rsa.tt.tt;

/**
 * Stands in for the outside crypto toolkit's random-source interface (not in this source tree):
 * b fills the buffer with random bytes.
 */
public interface ss {
	void b(byte[] buffer) throws com.rsa.tt.m.pp;
}
