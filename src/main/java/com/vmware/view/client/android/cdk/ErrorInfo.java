package com.vmware.view.client.android.cdk;

/**
 * An error the client library reports through Client.OnErrorInfoListener: the layer it comes
 * from (domain), its code within that layer and the server's or library's message.
 */
public class ErrorInfo {

    // domains
    public static final int GENERAL_ERROR = 1;
    public static final int BROKER_ERROR = 2;
    public static final int SSL_ERROR = 3;
    public static final int TUNNEL_CLIENT_ERROR = 4;

    // codes in GENERAL_ERROR
    public static final int GENERAL_ERROR_BROKER_SESSION_TIMEOUT = 101;

    // codes in BROKER_ERROR
    public static final int BROKER_ERROR_UNKNOWN_ERROR = 1;
    public static final int BROKER_ERROR_AUTHENTICATION_FAILED = 2;
    public static final int BROKER_ERROR_DESKTOP_LAUNCH_ERROR = 3;
    public static final int BROKER_ERROR_APPLICATION_LAUNCH_ERROR = 4;

    public long domain;
    public int code;
    public String message;

    public ErrorInfo() {
    }

    public ErrorInfo(long domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorInfo[domain=" + domain + ", code=" + code + ", message=" + message + "]";
    }
}
