package com.rsa.tt.m;

/**
 * Stands in for the outside crypto toolkit's random-source failure (not in this source tree).
 */
public class RandomSourceException extends Exception {
}
