package com.rsa.securidlib.android.crypto;

/**
 * Padding of an AES transformation; the name goes into the transformation string.
 */
public enum PaddingMode {
	NoPadding,
	PKCS5Padding
}
