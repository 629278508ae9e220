package com.rsa.tt.m;

/**
 * Stands in for the outside crypto toolkit's cipher-parameters marker (not in this source tree).
 */
public interface CipherParameters {
}
