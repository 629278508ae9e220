/*
 * Compares a signer certificate byte for byte with each base64-decoded trusted entry. It returns
 * true on the first exact match, and false for a null certificate or no match.
 */
package util;

import android.util.Base64;

import java.util.Arrays;

/**
 * Checks an app's signing certificate against trusted certificates (base64 DER).
 */
public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    public static boolean verify(byte[] signerCertificate, String[] trustedCertificates) {
        if (signerCertificate == null) {
            return false;
        }
        for (String trusted : trustedCertificates) {
            // Each entry is decoded again on every call, and malformed base64 makes Base64.decode
            // throw IllegalArgumentException.
            if (Arrays.equals(signerCertificate, Base64.decode(trusted, Base64.DEFAULT))) {
                return true;
            }
        }
        return false;
    }
}
