package com.rsa.securidlib.engine;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 tables for AesEngine: the S-box and round constants (computed from their FIPS-197
 * definitions), and the round keys that AesEngine.expandKey fills.
 */
public final class AesTables {
    public static final byte[] sbox = new byte[256];
    final byte[] rcon = new byte[10];
    final byte[] firstRoundKey = new byte[16];
    final int[] roundKeys = new int[36];
    final byte[] lastRoundKey = new byte[16];
    byte[] inverseSbox;

    static {
        // multiplicative inverse in GF(2^8) followed by the affine map
        for (int x = 0; x < 256; x++) {
            int inv = 0;
            for (int y = 1; y < 256 && x != 0; y++) {
                if (gmul(x, y) == 1) {
                    inv = y;
                    break;
                }
            }
            int s = inv;
            for (int i = 1; i <= 4; i++) {
                s ^= ((inv << i) | (inv >>> (8 - i))) & 0xff;
            }
            sbox[x] = (byte) (s ^ 0x63);
        }
    }

    AesTables() {
        int r = 1;
        for (int i = 0; i < 10; i++) {
            rcon[i] = (byte) r;
            r = gmul(r, 2);
        }
    }

    /**
     * Multiplies two bytes in GF(2^8).
     */
    public static int gmul(int a, int b) {
        int p = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                p ^= a;
            }
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
            b >>= 1;
        }
        return p;
    }

    /**
     * Doubles each of the four bytes of a word in GF(2^8).
     */
    static int xtimeWord(int w) {
        return ((w & 0x7f7f7f7f) << 1) ^ (((w >>> 7) & 0x01010101) * 0x1b);
    }

    /**
     * Decrypts one block with the key whose schedule expandKey made (its first round key is the
     * cipher key itself).
     */
    public final void processBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(firstRoundKey, "AES"));
            cipher.doFinal(in, inOffset, 16, out, outOffset);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
