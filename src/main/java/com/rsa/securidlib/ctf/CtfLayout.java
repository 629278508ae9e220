package com.rsa.securidlib.ctf;

/**
 * Byte layout of a version 3 CT-F (Base64 decoded). Sections: 0 version, 1 password flag,
 * 2 device-bound flag, 3 reserved, 4 password check (32), 5 IV (16); sections 6 to 18 lie inside
 * the 176 encrypted bytes that follow: 6 nickname (16), 7 reserved, 8 algorithm, 9 code input
 * mask, 10 PIN type, 11 code length, 12 mode, 13 interval code, 14 expiry date (8), 15 death date
 * (8), 16 birth date (8), 17 check byte, 18 serial (12), then the seed (16) and padding;
 * 19 typo checksum (32).
 */
interface CtfLayout {
    int[] sectionLengths = {1, 1, 1, 1, 32, 16, 16, 1, 1, 1, 1, 1, 1, 1, 8, 8, 8, 1, 12, 32};

    /** password input of the key that decrypts the 176 bytes, before the IV, password and device id */
    byte[] segmentKey = {'C', 'T', 'F', '3', 'S', 'E', 'G'};

    /** password input of the key that decrypts the seed field */
    byte[] KEY_DERIVATION_INPUT = {'C', 'T', 'F', '3', 'S', 'E', 'E', 'D'};
}
