/*
 * Implements AES-128 block encryption over precomputed tables. expandKey fills this instance's
 * AesTables with the first and last round keys and 36 inner round-key words, and encryptBlock
 * reads them to transform one 16-byte block. The S-box is static and shared by every engine, while
 * the round keys belong to this instance. So expandKey must run before encryptBlock, and a later
 * expandKey call replaces the earlier key. With forEncryption false, expandKey instead prepares
 * inner keys for an inverse cipher and builds an inverse S-box.
 */
package com.rsa.securidlib.engine;

public final class AesEngine {
    private boolean encrypting = true;
    /**
     * Copy of the 16 key bytes most recently passed to expandKey.
     */
    byte[] key = new byte[16];
    public AesTables tables = new AesTables();

    public static byte[] rowShift = {
        0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18
    };
    // Placeholder key bytes.
    public static byte[] inputMask = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    // Placeholder key bytes.
    public static byte[] outputMask = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Overwrites every byte of the array with zero in place.
     */
    static void zeroize(final byte[] bs) {
        for (int i = 0; i < bs.length; i++) { 
            bs[i] = 0;
        }
    }

    /**
     * Encrypts the first 16 bytes of inBytes into the first 16 bytes of outBytes and returns 16,
     * so both arrays need at least 16 bytes. Assumes expandKey ran with forEncryption true,
     * because the other path rewrites roundKeys for the inverse cipher.
     */
    public final int encryptBlock(byte[] inBytes, byte[] outBytes) {
        int outBytesCount;
        int[] s = new int[16];
        int[] ss = new int[4];
        int round;
        int i, p;
        int k = 0;
        int j = 0;
        AesTables t = this.tables;
        // Initial AddRoundKey: the state is held as 0..255 ints in column-major order, with s[4c +
        // r] being row r of column c.
        for (int o = 0; o < 16; o++) {
            s[o] = (inBytes[j++] ^ t.firstRoundKey[o]) & 0xFF;
        }
        // Nine full rounds of SubBytes, ShiftRows, MixColumns and AddRoundKey; the tenth round,
        // which has no MixColumns, follows the loop.
        for (round = 1; round <= 9; round++) {
            for (i = 0; i < 4; i++) {
                p = i * 4;
                // ShiftRows is folded into these reads: row r of column i comes from index (4i +
                // 5r) mod 16, so column 1 reads s[4], s[9], s[14] and s[3].
                int b0 = AesTables.sbox[s[p] & 255] & 255;
                int b1 = AesTables.sbox[s[(p + 5) & 15] & 255] & 255;
                int b2 = AesTables.sbox[s[(p + 10) & 15] & 255] & 255;
                int b3 = AesTables.sbox[s[(p + 15) & 15] & 255] & 255;
                int t1 = b0 ^ b1;
                int v = t1 ^ b2 ^ b3;
                int t2 = b1 ^ b2;
                int t3 = b2 ^ b3;
                int x3 = b3 ^ b0;
                // Doubling in GF(2^8): a shifted value of 256 or more is XORed with 283 (0x11B) to
                // bring it back under 256, e.g. 0x80 doubles to 256, which becomes 27 (0x1B).
                int t1b = t1 << 1;
                if (t1b >= 256) {
                    t1b ^= 283;
                }
                // With v = b0^b1^b2^b3, r0 = v ^ 2(b0^b1) ^ b0 works out to 2·b0 ^ 3·b1 ^ b2 ^ b3,
                // which is MixColumns row 0; r1, r2 and the last term follow the same pattern
                // shifted by one row.
                int r0 = v ^ t1b ^ b0;
                int t2b = t2 << 1;
                if (t2b >= 256) {
                    t2b ^= 283;
                }
                int r1 = b1 ^ (v ^ t2b);
                int t3b = t3 << 1;
                if (t3b >= 256) {
                    t3b ^= 283;
                }
                int r2 = b2 ^ (v ^ t3b);
                int x3b = x3 << 1;
                if (x3b >= 256) {
                    x3b ^= 283;
                }
                // Packs the mixed column big-endian with row 0 in the top byte; the
                // unparenthesised tail is v ^ x3b ^ b3 (row 3), because | binds looser than ^.
                ss[i] = r2 << 8 | (r1 << 16 | r0 << 24) | v ^ x3b ^ b3;
            }
            p = 0;

            for (i = 0; i < 4; i++) {
                // k keeps counting across all nine rounds at four words per round, so exactly the
                // 36 words of roundKeys are consumed.
                int n = ss[i] ^ t.roundKeys[k++];
                ss[i] = n;
                s[p++] = n >>> 24;
                s[p++] = (n >>> 16) & 255;
                s[p++] = (n >>> 8) & 255;
                s[p++] = n & 255;
            }
        }
        // Final round: SubBytes with the same ShiftRows pattern is written straight to outBytes,
        // followed by the XOR with lastRoundKey.
        byte[] bTable = AesTables.sbox;
        outBytesCount = 0;

        outBytes[outBytesCount++] = bTable[s[0]];
        outBytes[outBytesCount++] = bTable[s[5]];
        outBytes[outBytesCount++] = bTable[s[10]];
        outBytes[outBytesCount++] = bTable[s[15]];
        outBytes[outBytesCount++] = bTable[s[4]];
        outBytes[outBytesCount++] = bTable[s[9]];
        outBytes[outBytesCount++] = bTable[s[14]];
        outBytes[outBytesCount++] = bTable[s[3]];
        outBytes[outBytesCount++] = bTable[s[8]];
        outBytes[outBytesCount++] = bTable[s[13]];
        outBytes[outBytesCount++] = bTable[s[2]];
        outBytes[outBytesCount++] = bTable[s[7]];
        outBytes[outBytesCount++] = bTable[s[12]];
        outBytes[outBytesCount++] = bTable[s[1]];
        outBytes[outBytesCount++] = bTable[s[6]];
        outBytes[outBytesCount++] = bTable[s[11]];
        for (i = 0; i < 16; i++) {
            // outBytesCount is already 16 after the stores above, so idx steps from 0 to 15 in
            // step with i.
            int idx = outBytesCount - 16;
            outBytes[idx] = (byte) (outBytes[idx] ^ t.lastRoundKey[i]);
            outBytesCount++;
        }
        return 16;
    }

    /**
     * Builds the AES-128 key schedule from the 16 bytes starting at keyBytes[offset], so keyBytes
     * needs at least offset + 16 bytes.
     */
    public final void expandKey(byte[] keyBytes, int offset, boolean forEncryption) {
        if (forEncryption) {
            this.encrypting = true;
        } else {
            this.encrypting = false;
        }
        System.arraycopy(keyBytes, offset, this.key, 0, 16);
        AesTables tables = this.tables;
        byte[] block = new byte[16];
        // 11 round keys of 16 bytes each; the first one is the key itself.
        byte[] expanded = new byte[176];
        System.arraycopy(keyBytes, offset, block, 0, 16);
        int rconIndex = 0;
        int outPos = 0;
        for (int round = 1; round <= 11; round++) {
            if (round != 1) {
                // substitute the rotated last word into the first word, then add the round constant
                byte first = (byte) (AesTables.sbox[block[13] & 255] ^ block[0]);
                block[0] = first;
                block[1] = (byte) (AesTables.sbox[block[14] & 255] ^ block[1]);
                block[2] = (byte) (AesTables.sbox[block[15] & 255] ^ block[2]);
                block[3] = (byte) (AesTables.sbox[block[12] & 255] ^ block[3]);
                byte[] rcon = tables.rcon;
                // rcon is read at indices 0 through 9, one per round after the first.
                int next = rconIndex + 1;
                block[0] = (byte) (rcon[rconIndex] ^ first);
                // Each word is XORed with the word just before it, which was updated earlier in
                // this loop, so the loop must run upward from n = 4.
                for (int n = 4; n < 16; n++) {
                    block[n] = (byte) (block[n] ^ block[n - 4]);
                }
                rconIndex = next;
            }
            System.arraycopy(block, 0, expanded, outPos, 16);
            outPos += 16;
        }
        // Bytes 0..15 and 160..175 serve as the first and last AddRoundKey; the 144 bytes between
        // them become the 36 words that encryptBlock reads.
        System.arraycopy(expanded, 0, tables.firstRoundKey, 0, 16);
        System.arraycopy(expanded, 160, tables.lastRoundKey, 0, 16);
        int w = 0;
        int pos = 16;
        while (w < 36) {
            // Reads a big-endian word. The first byte needs no mask because << 24 shifts its
            // sign-extended upper bits out.
            int word = expanded[pos] << 24
                    | (expanded[pos + 1] & 255) << 16
                    | (expanded[pos + 2] & 255) << 8
                    | expanded[pos + 3] & 255;
            tables.roundKeys[w] = word;
            w++;
            pos += 4;
        }
        if (!forEncryption) {
            // InvMixColumns on the inner round keys for the equivalent inverse cipher
            for (int n = 0; n < 36; n++) {
                int word = tables.roundKeys[n];
                int x2 = AesTables.xtimeWord(word);
                int x4 = AesTables.xtimeWord(x2);
                int x8 = AesTables.xtimeWord(x4);
                int x9 = word ^ x8;
                int x11 = x2 ^ x9;
                int x13 = x4 ^ x9;
                // x9 is rotated right by 8, x11 left by 8 and x13 by 16, while x8^x2^x4 stays in
                // place, so each output byte combines four differently weighted input bytes.
                tables.roundKeys[n] = (x9 >>> 8 | x9 << 24) ^ (((x11 >>> 24 | x11 << 8) ^ (x8 ^ (x2 ^ x4))) ^ (x13 >>> 16 | x13 << 16));
            }
            // Built only once per AesTables and then reused; each entry at sbox[n] maps back to n.
            if (tables.inverseSbox == null) {
                tables.inverseSbox = new byte[256];
                for (int n = 0; n < 256; n++) {
                    tables.inverseSbox[AesTables.sbox[n] & 255] = (byte) n;
                }
            }
        }
    }
}
