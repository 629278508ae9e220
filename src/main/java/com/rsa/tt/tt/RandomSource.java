package com.rsa.tt.tt;

/**
 * Stands in for the outside crypto toolkit's random-source interface (not in this source tree):
 * fill fills the buffer with random bytes.
 */
public interface RandomSource {
	void fill(byte[] buffer) throws com.rsa.tt.m.RandomSourceException;
}
