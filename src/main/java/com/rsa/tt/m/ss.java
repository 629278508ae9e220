package com.rsa.tt.m;

/**
 * Stands in for the outside crypto toolkit's block cipher interface (not in this source tree):
 * b() input block size, cc() output block size, b(boolean, s_2) init, b(byte[], int, int) process.
 */
public interface ss {
	int b();

	int cc();

	void b(boolean encrypt, s_2 keyParams);

	byte[] b(byte[] block, int offset, int len);
}
