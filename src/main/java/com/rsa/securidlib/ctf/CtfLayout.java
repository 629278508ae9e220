package com.rsa.securidlib.ctf;

/**
 * Byte layout of a version 3 CT-F (Base64 decoded), as CtfToken and CtfTokenImporter read it.
 * Sections 0 to 5: version (3), password flag, device-bound flag, device check (32), password
 * check (32), IV (16). Then 176 encrypted bytes holding sections 6 to 18 (offsets from their
 * start): nickname (16), seed (16), algorithm flag, code input mask, PIN flag, code length, PIN
 * type, interval, expiry date (8), death date (8), birth date (8), check bytes (2), serial (96).
 * Section 19 follows the 176 bytes: the typo checksum (32).
 */
interface CtfLayout {
    int[] sectionLengths = {1, 1, 1, 32, 32, 16, 16, 16, 1, 1, 1, 1, 1, 1, 8, 8, 8, 2, 96, 32};

    /** key input (after password and device id, before the IV) of the key of the typo checksum */
    byte[] segmentKey = {'C', 'T', 'F', '3', 'S', 'E', 'G'};

    /** key input (after password and device id, before the IV) of the key of the 176 encrypted bytes */
    byte[] KEY_DERIVATION_INPUT = {'C', 'T', 'F', '3', 'S', 'E', 'E', 'D'};
}
