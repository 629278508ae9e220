package com.rsa.securidlib.context.engine;

/**
 * Marker interface with no methods.
 */
public interface CryptoMarker {
}
