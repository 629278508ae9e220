/*
 * Derives a key from a password by chaining three CMAC computations, each fed the uppercased
 * password bytes, and wipes every intermediate buffer before returning the last CMAC.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.engine.CmacGenerator;
import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * Implements a key derivation using HashChain algorithm on the input
 */
public final class HashChainKeyDerivation implements KeyDerivation {
    @Override
    public byte[] derive(String password) {
        StringBuffer keyBuffer = new StringBuffer().append(password.toUpperCase());
        CmacGenerator cmac = new CmacGenerator();
        byte[] macBytes;
        byte[] sharedbuf;
        byte[] pathbuf;
        byte[] chainbuf;
        byte[] keybuf;
        byte[] derived;
        String key = keyBuffer.toString();
        // Because of the uppercasing above, passwords that differ only in letter case give the
        // same key; the bytes come from the platform default charset.
        keybuf = key.getBytes();
        macBytes = cmac.computeCmac(keybuf);
        pathbuf = new byte[keybuf.length + macBytes.length];
        System.arraycopy(keybuf, 0, pathbuf, 0, keybuf.length);
        System.arraycopy(macBytes, 0, pathbuf, keybuf.length, macBytes.length);
        // Second link: a CMAC over the password bytes followed by the first CMAC, so each link
        // depends on the one before it.
        sharedbuf = cmac.computeCmac(pathbuf);
        chainbuf = new byte[keybuf.length + sharedbuf.length];
        System.arraycopy(keybuf, 0, chainbuf, 0, keybuf.length);
        System.arraycopy(sharedbuf, 0, chainbuf, keybuf.length, sharedbuf.length);
        // The third link repeats the pattern with the second CMAC in place of the first; its
        // output is the derived key and is the only buffer left unwiped.
        derived = cmac.computeCmac(chainbuf);
        try {
            SecureBytes.wipe(keybuf);
            SecureBytes.wipe(macBytes);
            SecureBytes.wipe(pathbuf);
            SecureBytes.wipe(sharedbuf);
            SecureBytes.wipe(chainbuf);
        } catch (SecurIDLibException sle) {
            // wiping failures are ignored
        }
        return derived;
    }
}
