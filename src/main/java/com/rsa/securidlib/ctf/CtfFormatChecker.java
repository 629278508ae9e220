package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;

/**
 * Detects the version of the format for the given token contents.
 */
public final class CtfFormatChecker {

    /**
     * Reads the beginning bytes of the CTF-like content provided to determine if the format version
     * is one that can be imported.
     *
     * @param secretData The unedited content read from the provided secret file or email.
     * @return The determined format version.
     * @throws InvalidCtfFormatException The given token content is not of an importable format.
     */
    public static int detectFormatVersion(String secretData)
            throws InvalidCtfFormatException {
        SdkSettings.getInstance();
        // Exactly 81 characters means version 2, and the first byte must be ASCII '2'. Longer text
        // is URL-decoded, then Base64-decoded, and its first byte must be 3. Shorter text, or a
        // failed check, leaves 0 and throws.
        int result = 3;

        // A null secretData throws NullPointerException here, before any format check.
        if (81 == secretData.length()) {
            // Version 2 secrets always start with ASCII 2
            if (secretData.getBytes()[0] == 50) {
                result = 2;
            } else {
                result = 0;
            }
        } else if (81 < secretData.length()) {
            SdkSettings.getInstance();
            String encoded = CtfCodec.urlDecode(secretData);
            byte[] decoded = CtfCodec.decodeBase64(encoded);

            SdkSettings.getInstance();
            SdkSettings.getInstance();
            // If the decode is empty, this index throws ArrayIndexOutOfBoundsException instead of
            // InvalidCtfFormatException.
            byte versionByte = decoded[0];
            if (3 != versionByte) {
                result = 0;
            }
        } else {
            result = 0;
        }

        if (result == 0)
            throw new InvalidCtfFormatException();

        return result;
    }
}
