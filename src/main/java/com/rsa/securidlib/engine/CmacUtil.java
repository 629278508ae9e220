/*
 * Byte-array helpers for CMAC-style processing: a one-bit left shift with conditional reduction, a
 * checked XOR, and a wrapper for single-block AES encryption. Each helper rejects bad input with
 * InvalidInputException instead of returning a partial result. shiftLeft and xor build new arrays
 * and leave their arguments unchanged.
 */
package com.rsa.securidlib.engine;

import com.rsa.securidlib.errors.DerivationException;
import com.rsa.securidlib.errors.InvalidInputException;
import com.rsa.securidlib.errors.KdfException;
import com.rsa.securidlib.errors.ProcessingException;

final class CmacUtil {

    private static final byte[] gfReduction =
            {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte) 0x87};

    /**
     * Shifts left by one bit, with index 0 as the most significant byte. If the bit shifted out of
     * in[0] was set, it XORs 0x87 into the last byte, which is doubling in GF(2^128). That XOR
     * only accepts a 16-byte input; any other length makes xor throw.
     */
    public static byte[] shiftLeft(byte[] in)  throws InvalidInputException {
        byte shift = 0;

        //sanity check
        if(in == null || in.length<=0){
            throw new InvalidInputException("invalid input param to modShift");
        }

        byte[] outar = new byte[in.length];

        //go from least sig. to most sig.
        for(int i = in.length-1; i>=0;i--){
            outar[i] = (byte)((in[i])  << 1);

            // shift still holds the top bit of the less significant neighbour in[i + 1], and that
            // bit becomes this byte's low bit.
            if(1 == shift){
                outar[i] = (byte)(outar[i] + 1);
            }

            if(in[i]<0){
                shift = 1;
            }
            else{
                shift = 0;
            }
        }

        // shift now holds the bit carried out of in[0]; for example, in[0] = 0x80 with every other
        // byte zero gives all zeros, with 0x87 as the last byte.
        if (1 == shift) {
            return xor(outar,gfReduction);
        }
        else{
            return outar;
        }
    }

    /**
     * Both arrays must be non-null, of equal length, and not empty.
     */
    public static byte[] xor(byte[] a, byte[] b) throws InvalidInputException {
        if ((a != null) && (b != null) && (a.length == b.length) && (a.length != 0)) {
            byte[] xored = new byte[a.length];
            for(int i=0;i<a.length;i++){
                xored[i] = a[i];
                xored[i] ^= b[i];
            }
            return xored;
        } else {
            throw new InvalidInputException("invalid parameters for Xor");
        }
    }

    public static byte[] encrypt(byte[] in, byte[] key) throws InvalidInputException, KdfException, ProcessingException, DerivationException {
        //sanity checks
        if(in == null || key == null || in.length != 16 || key.length != 16){
            throw new InvalidInputException("invalid data for encryption");
        }

        byte[] encryptedData;
        encryptedData = AesBlockCipher.aesEncryptBlock(in,key);

        return encryptedData;
    }

}
