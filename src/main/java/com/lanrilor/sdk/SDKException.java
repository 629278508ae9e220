/*
 * Exception carrying the status message of an SDKStatusCode.
 */
package com.lanrilor.sdk;

public class SDKException extends Exception {

    private static SDKStatusCode error;

    public SDKException(SDKStatusCode errorCode) {
        super(errorCode.getStatusMessage());
        SDKException.error = errorCode;
    }
}
