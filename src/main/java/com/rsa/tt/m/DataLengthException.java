package com.rsa.tt.m;

/**
 * Stands in for the outside crypto toolkit's "input too large" error (not in this source tree).
 */
public class DataLengthException extends RuntimeException {
	public DataLengthException(String message) {
		super(message);
	}
}
