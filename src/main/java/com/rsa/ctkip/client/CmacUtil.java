/*
 * Computes an AES-CMAC tag with a 16-byte key over the given data followed by a 4-byte big-endian
 * counter of 1. It expands the AES-128 key schedule into an AesTables and wraps it in a CmacState.
 * It then derives the CMAC subkey and chains the message through the cipher. Finally it leaves the
 * last block for finish().
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.common.util.AesTables;
import com.rsa.ctkip.common.util.CmacState;

final class CmacUtil
{
  static byte[] computeCmac(byte[] aKey, byte[] aData)
  {
    AesTables rt = new AesTables();
    // A 16-byte key gives 4 key words, 10 rounds and a 44-word schedule; only the first 16 bytes
    // of aKey are read.
    rt.keyWords = 16 >> 2;
    rt.rounds = rt.keyWords + 6;
    rt.scheduleLength = 4 * (rt.rounds + 1);
    rt.encryptKeys = new int[rt.scheduleLength];
    rt.decryptKeys = new int[rt.scheduleLength];
    int i = 0;
    int j = 0;
    while (i < rt.keyWords)
    {
      // Packs four key bytes big-endian into one word; the top byte needs no mask because its sign
      // bits are shifted out.
      rt.encryptKeys[i] = 
        ((aKey[j] << 24) | (aKey[(j + 1)] & 0xFF) << 16 | (aKey[(j + 2)] & 0xFF) << 8 | aKey[(j + 3)] & 0xFF);
      i++;j += 4;
    }
    // expand the AES key schedule
    int num_words = 0;
    int rconIndex = 0;
    int i2 = rt.keyWords;

    while (i2 < rt.scheduleLength)
    {
      int tt = rt.encryptKeys[(i2 - 1)];

      // num_words starts at 0 and counts down from keyWords, so words 4, 8, 12 and so on get the
      // rotated S-box substitution and the next round constant.
      if (num_words == 0)
      {
        num_words = rt.keyWords;
        tt = AesTables.sbox[(tt >>> 16 & 0xFF)] << 24 ^ (AesTables.sbox[(tt >>> 8 & 0xFF)] & 0xFF) << 16 ^ (AesTables.sbox[(tt & 0xFF)] & 0xFF) << 8 ^ AesTables.sbox[(tt >>> 24)] & 0xFF;

        tt ^= AesTables.rcon[rconIndex];
        rconIndex++;
      }
      else if ((rt.keyWords == 8) && (num_words == 4))
      {
        tt = AesTables.sbox[(tt >>> 24)] << 24 ^ (AesTables.sbox[(tt >>> 16 & 0xFF)] & 0xFF) << 16 ^ (AesTables.sbox[(tt >>> 8 & 0xFF)] & 0xFF) << 8 ^ AesTables.sbox[(tt & 0xFF)] & 0xFF;
      }

      rt.encryptKeys[i2] = (rt.encryptKeys[(i2 - rt.keyWords)] ^ tt);
      i2++;num_words--;
    }

    CmacState aCmacState = new CmacState(rt);
    CmacState.clear(aCmacState.subkey);

    // Encrypting the all-zero block in place gives the value the subkey is derived from.
    aCmacState.cipher.encryptBlock(aCmacState.subkey, aCmacState.subkey);

    // Keeps the top bit before the shift; when it was set, the polynomial is XORed into the last
    // byte.
    int key_bits2 = aCmacState.subkey[0] & 0x80;

    i = 0;
    while (i < aCmacState.blockSize - 1)
    {
      // Shifts the whole block left one bit, carrying each byte's top bit into the byte before it.
      aCmacState.subkey[i] = (byte)((aCmacState.subkey[i] << 1 | (aCmacState.subkey[(i + 1)] & 0xFF) >>> 7));i++;
    }
    aCmacState.subkey[(aCmacState.blockSize - 1)] = (byte)((aCmacState.subkey[(aCmacState.blockSize - 1)] << 1 ^ (key_bits2 != 0 ? aCmacState.polynomial : 0)));

    CmacState.clear(aCmacState.buffer);

    aCmacState.remaining = aCmacState.blockSize;
    aCmacState.status = 0;

    j = 0;
    int num_bits2 = 0;
    int dataLength = aData.length + 4;

    byte[] conf = new byte[dataLength];

    System.arraycopy(aData, 0, conf, 0, aData.length);

    // append the counter value 1 as a 4-byte big-endian integer
    conf[(dataLength - 1)] = 1;
    conf[(dataLength - 2)] = 0;
    conf[(dataLength - 3)] = 0;
    conf[(dataLength - 4)] = 0;

    if (aCmacState.status != 0)
    {
    	throw new RuntimeException("OMAC computation not initialized");
    }

    j = aCmacState.blockSize - aCmacState.remaining;
    // The strict comparison keeps the final block, even a full one, unencrypted for finish(). With
    // a 16-byte block, 44 bytes encrypt two blocks and leave 12 bytes with remaining 4. 32 bytes
    // encrypt one block and leave 16 bytes with remaining 0.
    while (dataLength > aCmacState.remaining)
    {
      for (i = 0; i < aCmacState.remaining; i++)
      {
        aCmacState.buffer[(j + i)] = ((byte)(aCmacState.buffer[(j + i)] ^ conf[(num_bits2 + i)]));
      }
      aCmacState.cipher.encryptBlock(aCmacState.buffer, aCmacState.buffer);

      num_bits2 += aCmacState.remaining;
      dataLength -= aCmacState.remaining;
      j = 0;
      aCmacState.remaining = aCmacState.blockSize;
    }

    for (i = 0; i < dataLength; i++)
    {
      aCmacState.buffer[(j + i)] = ((byte)(aCmacState.buffer[(j + i)] ^ conf[(num_bits2 + i)]));
    }

    aCmacState.remaining -= dataLength;

    if (aCmacState.status == 0)
      aCmacState.finish();
    else if (aCmacState.status != 1)
    {
      throw new RuntimeException("OMAC computation not initialized");
    }

    // Returns the state's own buffer array.
    return aCmacState.buffer;
  }
}
