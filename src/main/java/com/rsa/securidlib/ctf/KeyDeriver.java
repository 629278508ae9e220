package com.rsa.securidlib.ctf;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.nio.ByteBuffer;

public final class KeyDeriver {
    private final int iterationCount = 1000;
    private final String algorithmPrefix = "PBKDF2/SHA256/PKCS5V2PBE-";
    private final String providerName = "Java";

    /**
     * Derives a 256-bit key with PBKDF2; the password bytes are read as UTF-16 characters.
     */
    public final byte[] deriveKey(byte[] saltData, byte[] initialKeyName) throws InvalidParameterException, EncryptFailException {
        String algorithmName;
        JSAFE_SecretKey kek = null;

        try {
            if (saltData == null) {
                throw new InvalidParameterException();
            }
            algorithmName = algorithmPrefix + iterationCount;
            try {
                kek = JSAFE_SecretKey.getInstance(algorithmName, providerName);
                SdkSettings.getInstance();
                int initialKeyNameLength = initialKeyName.length;
                // The bytes are read as big-endian UTF-16 pairs and an odd trailing byte is
                // dropped; for example, 6 bytes give 3 password chars. A null initialKeyName fails
                // here and surfaces as EncryptFailException.
                char[] password = ByteBuffer.wrap(initialKeyName).asCharBuffer().toString().toCharArray();
                SdkSettings.getInstance();
                int passwordLength = password.length;
                kek.setPassword(password, 0, password.length);
                kek.setSalt(saltData, 0, saltData.length);
                // Requests 256 bits, so the returned key is 32 bytes.
                kek.generateInit(new int[]{256}, null);
                kek.generate();
                byte[] derivedKey = kek.getKeyData()[0];
                SdkSettings.getInstance();
                SdkSettings.getInstance();
                return derivedKey;
            } catch (JSAFE_InvalidParameterException jsafeEx) {
                throw new InvalidParameterException();
            } catch (Exception e) {
                throw new EncryptFailException();
            }
        } finally {
            // Runs on success and on failure, so the JSAFE key object never keeps the password or
            // the derived key.
            if (kek != null) {
                kek.clearSensitiveData();
            }
        }
    }
}
