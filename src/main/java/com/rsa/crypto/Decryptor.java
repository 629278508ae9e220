package com.rsa.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the outside crypto toolkit's Decryptor (not in this source tree): the CT-F v3
 * typo checksum, HMAC-SHA256 of the data under the key, from the platform's providers.
 */
public final class Decryptor {
    public final byte[] computeChecksum(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
