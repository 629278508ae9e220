/*
 * Builds a base64 token file in the version 3 layout for tests. Header fields sit at CtfOffsets
 * positions, and a 176-byte body is AES-CBC encrypted under a key derived from the fixed IV and
 * the optional password. A 32-byte checksum over the header and body goes at field 19's position.
 * An empty password leaves the password flag 0 and the hash field unset, and passes null into key
 * derivation.
 */
package com.rsa.securidlib.ctf;

import com.rsa.crypto.Decryptor;

import java.nio.ByteBuffer;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Writes a version 3 CT-F (not device bound) with the library's own key and check functions. */
public final class CtfV3Writer {
    public static String build(String serial, String nickname, byte[] seed, String password,
            long expiry, long death) throws Exception {
        // The buffer ends 32 bytes past field 19's offset, which is room for the checksum.
        byte[] data = new byte[CtfOffsets.getOffset(19) + 32];
        int fixed = CtfOffsets.getFixedLength();
        // The same fixed IV is stored in the file and used both for AES and for key derivation, so
        // output for equal inputs is repeatable.
        byte[] iv = "0123456789ABCDEF".getBytes();
        byte[] pass = password.length() == 0 ? null : password.getBytes();
        // The file isn't device bound, so the device input is the padded form of an empty id.
        byte[] device = CtfCodec.toPaddedBytes("");
        data[0] = 3;
        data[CtfOffsets.getOffset(1)] = (byte) (pass == null ? 0 : 1);
        System.arraycopy(iv, 0, data, CtfOffsets.getOffset(5), 16);
        if (pass != null) {
            System.arraycopy(CtfCodec.hashWithNonce(iv, pass, device), 0, data, CtfOffsets.getOffset(4), 32);
        }
        ByteBuffer plain = ByteBuffer.allocate(176);
        // After the nickname, position jumps to the end of section 7, so the seed starts at the
        // same place whatever the nickname's length.
        plain.put(nickname.getBytes()).position(CtfOffsets.getSectionLength(7));
        plain.put(seed).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 8).put((byte) 33).put((byte) 60);
        plain.putLong(expiry).putLong(death).putLong(0L).put(new byte[2]).put(serial.getBytes());
        byte[] key = CtfCodec.deriveKey(CtfLayout.KEY_DERIVATION_INPUT, iv, pass, device);
        // NoPadding needs input that is a whole number of 16-byte blocks; 176 bytes is 11 blocks,
        // so the plaintext is allocated at exactly that size.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        System.arraycopy(aes.doFinal(plain.array()), 0, data, fixed, 176);
        // A second key, derived the same way from another input, is used only for the checksum.
        byte[] typoKey = CtfCodec.deriveKey(CtfLayout.segmentKey, iv, pass, device);
        // The checksum covers the first fixed + 176 bytes: the header and the encrypted body.
        byte[] region = new byte[fixed + 176];
        System.arraycopy(data, 0, region, 0, region.length);
        System.arraycopy(new Decryptor().computeChecksum(region, typoKey), 0, data, CtfOffsets.getOffset(19), 32);
        return Base64.getEncoder().encodeToString(data);
    }
}
