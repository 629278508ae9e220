package com.rsa.securidlib.ctf;

/**
 * Constants shared by the CTF classes; CtfCode gets them by implementing this interface.
 */
interface CtfConstants {
    /** Fixed suffix appended to the key derivation input */
    byte[] magicBytes = {0, 0, 0, 0, 0, 0};
}
