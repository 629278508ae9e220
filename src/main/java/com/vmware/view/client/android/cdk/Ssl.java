package com.vmware.view.client.android.cdk;

/**
 * TLS settings of the client library. The setters hand each setting to the native library, which
 * applies it to its connections to the server and the agents.
 */
public class Ssl {

    // how the server's certificate is checked
    public static final int VERIFICATION_MODE_FULL = 0;
    public static final int VERIFICATION_MODE_ALLOW_CONFIRMATION = 1;
    public static final int VERIFICATION_MODE_INSECURITY = 2;

    // how the agent's certificate is checked for the display protocol
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT = 0;
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI = 1;
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT = 2;
    public static final int PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI = 3;

    // AuthInfo.peerCertificatesErrorCode; 0 is no error
    public static final int ERROR_CONFIRM = 1;
    public static final int ERROR_CONFIRM_TUNNEL_CERT = 2;
    public static final int ERROR_USER_CONFIRMED = 3;

    // bits of the disabled-protocols mask
    public static final long DISABLE_TLSv10 = 1L;
    public static final long DISABLE_TLSv11 = 2L;
    public static final long DISABLE_TLSv12 = 4L;
    public static final long DISABLE_TLSv13 = 8L;

    public static native void setVerificationMode(int mode);

    public static native int getVerificationMode();

    public static native void setTunnelCertificateCheckingMode(int mode);

    public static native void setCipherControlString(String cipherString);

    public static native void setCipherControlSuites(String cipherSuites);

    public static native void setEnableTLSv11(boolean enable);

    public static native void setEnableTLSv12(boolean enable);

    public static native void setEnableTLSv13(boolean enable);

    public static native void setSignatureAlgorithms(String signatureAlgorithms);

    public static native void setSupportedGroups(String supportedGroups);

    /**
     * Turns FIPS mode of the native crypto library on or off.
     *
     * @return whether the library now runs in the requested mode.
     */
    public static native boolean updateFipsMode(boolean enable);
}
