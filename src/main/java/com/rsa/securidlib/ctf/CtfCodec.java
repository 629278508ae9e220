/*
 * Static helpers that decode and normalize imported token text and combine byte arrays before
 * hashing or key derivation. hashPair, hashWithNonce and deriveKey each copy their inputs into one
 * new buffer, hand it to CipherEngine or KeyDeriver, and wipe that buffer in a finally block,
 * ignoring any wipe failure; they differ in buffer layout and in which exception a failure
 * becomes.
 */
package com.rsa.securidlib.ctf;

import com.rsa.cipher.CipherEngine;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;

public final class CtfCodec {

    /**
     * Any failure, including a null string or invalid Base64 text, becomes
     * InvalidCtfFormatException.
     */
    public static final byte[] decodeBase64(String str) throws InvalidCtfFormatException {
        byte[] output;
        try {
            output = java.util.Base64.getDecoder().decode(str.getBytes("UTF-8"));
            return output;
        } catch (Exception e) {
            throw new InvalidCtfFormatException();
        }
    }

    /**
     * Hashes key1 followed by key2. The concatenated copy is wiped whether or not hashing
     * succeeds.
     */
    static final byte[] hashPair(byte[] key1, byte[] key2) throws InvalidParameterException, EncryptFailException {
        byte[] combined = null;

        if (key2 == null || key1 == null) {
            throw new InvalidParameterException();
        }

        combined = new byte[key1.length + key2.length];
        System.arraycopy(key1, 0, combined, 0, key1.length);
        System.arraycopy(key2, 0, combined, key1.length, key2.length);

        CipherEngine cipher = new CipherEngine();
        byte[] result;
        try {
            // Hashing failures propagate unchanged; only the wipe in finally runs first.
            result = cipher.process(combined);
            return result;
        } finally {
            try {
                SecureBytes.wipe(combined);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Input layout: the first 16 bytes of nonce, then data, then optionalData if present.
     * nonce must hold at least 16 bytes.
     */
    static final byte[] hashWithNonce(byte[] nonce, byte[] optionalData, byte[] data) throws InvalidParameterException, CtfPasswordIncorrectException {
        byte[] combined = null;

        if (data == null) {
            throw new InvalidParameterException();
        }

        // With 32 bytes of data and 8 of optionalData the buffer is 56 bytes: data at offset 16,
        // optionalData at 48.
        combined = new byte[optionalData != null ? 16 + data.length + optionalData.length : 16 + data.length];
        System.arraycopy(nonce, 0, combined, 0, 16);
        System.arraycopy(data, 0, combined, 16, data.length);
        if (optionalData != null) {
            System.arraycopy(optionalData, 0, combined, 16 + data.length, optionalData.length);
        }

        CipherEngine cipher = new CipherEngine();
        byte[] result;
        try {
            result = cipher.process(combined);
        } catch (Exception e) {
            // Any hash failure is reported as a wrong password, since that is how a bad password
            // shows up here.
            throw new CtfPasswordIncorrectException();
        } finally {
            try {
                SecureBytes.wipe(combined);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Concatenates data3 if present, data4, data1 and data2, then runs KeyDeriver with data2 as
     * salt and the whole buffer as password; data3 null, data4 of 4 bytes and data1 and data2 of
     * 16 give 36 bytes with data1 at 4 and data2 at 20. Every exception, including KeyDeriver's
     * EncryptFailException or a null array, becomes DecryptFailException.
     */
    static final byte[] deriveKey(byte[] data1, byte[] data2, byte[] data3, byte[] data4) throws DecryptFailException {
        KeyDeriver deriver = null;
        byte[] result = null;
        byte[] combined = null;

        try {
            // The returned instance is unused; the only effect is creating the singleton on the
            // first call.
            SdkSettings.getInstance();
            SdkSettings.getInstance();
            combined = new byte[data3 != null ? data4.length + data3.length + data1.length + data2.length : data4.length + data1.length + data2.length];

            int offset = 0;
            if (data3 != null) {
                System.arraycopy(data3, 0, combined, 0, data3.length);
                offset = data3.length + 0;
            }

            if (data4 != null) {
                System.arraycopy(data4, 0, combined, offset, data4.length);
                offset += data4.length;
            }

            SdkSettings.getInstance();
            SdkSettings.getInstance();
            System.arraycopy(data1, 0, combined, offset, data1.length);
            System.arraycopy(data2, 0, combined, offset + data1.length, data2.length);

            SdkSettings.getInstance();
            SdkSettings.getInstance();
            deriver = new KeyDeriver();
            result = deriver.deriveKey(data2, combined);
        } catch (Exception e) {
            throw new DecryptFailException();
        } finally {
            if (combined != null) {
                try {
                    SecureBytes.wipe(combined);
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public static String urlDecode(String str) throws InvalidCtfFormatException {
        String decoded;
        try {
            decoded = java.net.URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InvalidCtfFormatException();
        }

        // URLDecoder decodes '+' as a space, so spaces are turned back into '+'; a space that came
        // from %20 also becomes '+'.
        decoded = decoded.replace(" ", "+");
        SdkSettings.getInstance();
        SdkSettings.getInstance();

        return decoded;
    }

    /**
     * Returns 48 bytes: the uppercased ASCII letters and digits of str in order, then zeros; other
     * characters are skipped and any beyond 48 kept are dropped. "ab-12" gives 'A','B','1','2' and
     * 44 zeros.
     */
    public static byte[] toPaddedBytes(String str) {
        byte[] result = new byte[48];
        for (int i = 0; i < 48; i++) {
            result[i] = 0;
        }

        if (str == null || str.length() == 0) {
            return result;
        }

        String normalized = str.toUpperCase();
        int writeIdx = 0;

        for (int i = 0; i < normalized.length() && writeIdx < 48; i++) {
            char ch = normalized.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                result[writeIdx] = (byte) normalized.charAt(i);
                writeIdx++;
            }
        }

        return result;
    }
}
