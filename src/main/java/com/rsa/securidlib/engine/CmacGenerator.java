/*
 * Reduces a byte array to a 16-byte value by chaining AES over it in two passes. computeCmac pads
 * the message with zeros, appends its bit length as a final block, runs cbcMacChain, then appends
 * that result and chains again. cbcMacChain keys a fresh engine from each block and folds its
 * output into a running value; the last engine used stays in cmacState.
 */
package com.rsa.securidlib.engine;

public final class CmacGenerator {

    private AesEngine cmacState = new AesEngine();

    private byte[] cbcMacChain(byte[] msg) {
        byte[] xorBlock = new byte[16],
                encrypted;

        // The running value starts as all 0xFF bytes. Each step encrypts it and XORs the
        // ciphertext back in, so every block's effect carries into the next.
        for (int i = 0; i < 16; ++i) {
            xorBlock[i] = (byte) 0xFF;
        }

        AesEngine workingCipher;

        // each 16-byte block of the message is used as the key for one step
        for (int i = 0; i < msg.length; i += 16) {
            workingCipher = new AesEngine();
            workingCipher.expandKey(msg, i, true);
            cmacState = workingCipher;
            encrypted = new byte[16];
            cmacState.encryptBlock(xorBlock, encrypted);

            for (int j = 0; j < 16; ++j) {
                xorBlock[j] = (byte) (encrypted[j] ^ xorBlock[j]);
            }
        }

        return xorBlock;
    }

    public final byte[] computeCmac(byte[] msg) {
        // get L
        int tmpL = msg.length * 8;
        byte[] lVec = new byte[16];

        for (int i = 0; i < 16; ++i) {
            lVec[i] = (byte) 0;
        }
        int tmpCount = 15;

        // Writes the bit length big-endian into the last bytes of lVec; for example, a 20-byte
        // message gives 160, so lVec[15] is 0xA0.
        while (tmpL > 0) {
            lVec[tmpCount--] = (byte) (tmpL & 0xFF);
            tmpL = tmpL >> 8;
        }
        int tmpBlockCount = (msg.length) / 16,
                bytesInLastBlock = msg.length % 16;
        int tmpmsgLen = 0;

        // Pads the message to an odd number of blocks, so that with L added the count is always
        // even. A 20-byte message gives 48 + 16 = 64 bytes, a 16-byte message gives 16 + 16 = 32,
        // and an empty message gives 32.
        if (bytesInLastBlock > 0) {
            if (tmpBlockCount % 2 == 1) {
                tmpmsgLen = (tmpBlockCount * 16) + 16;
            } else {
                tmpmsgLen = tmpBlockCount * 16;
            }
            tmpmsgLen += 16;
        } else {
            if (tmpBlockCount % 2 == 1) {
                tmpmsgLen = (tmpBlockCount) * 16;
            } else {
                tmpmsgLen = (tmpBlockCount * 16) + 16;
            }
        }

        //add L to the end of message
        tmpmsgLen += 16;
        byte[] tmpMsg = new byte[tmpmsgLen];
        System.arraycopy(msg, 0, tmpMsg, 0, msg.length);
        System.arraycopy(lVec, 0, tmpMsg, tmpmsgLen - 16, 16);

        byte[] v = cbcMacChain(tmpMsg);
        // The second pass covers the padded buffer plus the first result as one more block, which
        // is 80 bytes in the 20-byte example.
        byte[] tmpBuffer = new byte[tmpmsgLen + v.length];
        System.arraycopy(tmpMsg, 0, tmpBuffer, 0, tmpmsgLen);
        System.arraycopy(v, 0, tmpBuffer, tmpmsgLen, v.length);

        //final mac 
        return cbcMacChain(tmpBuffer);
    }
        
}
