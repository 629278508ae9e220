package com.lanrilor.sdk;

public class SDKException extends Exception {

    private static ResultCode error;

    public SDKException(ResultCode errorCode) {
        // The exception message is taken from the result code's message.
        super(errorCode.getMessage());
        SDKException.error = errorCode;
    }
}
