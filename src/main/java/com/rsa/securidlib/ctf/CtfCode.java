/*
 * Turns an 81-character typed token code into fixed bit fields and recovers a 16-byte key from it.
 * The constructor strips separators, checks the 15 trailing check bits against a hash of the rest,
 * and unpacks the 63 characters after the first 13 into parsedData, which the other methods read
 * at fixed bit offsets. resolveDevice tells whether a device-bound code matches one of the
 * device's identifiers. recoverKey builds an AES key from the key material, the device identifier
 * and a constant suffix, runs the salt field through AES under it, and accepts the output only if
 * it matches the stored check bits.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ClientContext;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.context.BitBuffer;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.engine.AesEngine;
import com.rsa.securidlib.engine.CmacGenerator;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class CtfCode implements CtfConstants {
    /**
     * Empty until resolveDevice finds a match, then the raw, un-normalized identifier that
     * matched.
     */
    String matchedDeviceId;
    byte[] ctfBytes;
    /**
     * Bit layout read below: 0-127 salt, 130 password flag, 131 device-bound flag, 144-157 token
     * number, 159-173 key check, 174-188 device check.
     */
    BitBuffer parsedData;
    private String ctfText;
    private SecureBytes keyProvider;
    private ClientContext deviceSource;

    public CtfCode(String ctfString, SecureBytes keyProvider, ClientContext clientContext) throws InvalidCtfFormatException, InvalidParameterException, CtfTypoChecksumException {
        if (ctfString == null || keyProvider == null || clientContext == null) {
            throw new InvalidParameterException();
        }
        // The raw length is checked first; the exact 81 is checked again after separators are
        // stripped, so a longer dashed string can still pass.
        if (ctfString.length() < 81) {
            throw new InvalidCtfFormatException();
        }
        ctfText = ctfString;
        this.keyProvider = keyProvider;
        deviceSource = clientContext;
        matchedDeviceId = "";
        ctfBytes = toNormalizedBytes(ctfString);

        if (ctfBytes.length != 81) {
            throw new InvalidCtfFormatException();
        }
        if (!verifyChecksum(ctfBytes)) {
            throw new CtfTypoChecksumException();
        }

        // Drops the first 13 and last 5 characters: 81 - 18 = 63 characters from index 13, so the
        // checksum characters are not parsed as fields.
        byte[] ctfInner = new byte[ctfBytes.length - 18];
        System.arraycopy(ctfBytes, 13, ctfInner, 0, ctfBytes.length - 18);
        parsedData = CtfUtils.parseOctalBits(ctfInner);
    }

    /**
     * Compares the 15 bits stored in the last 5 characters with the
     * leading 15 bits of the hash over the rest of the code.
     */
    private static boolean verifyChecksum(byte[] ctfBytes) throws InvalidCtfFormatException {
        byte[] checksumBytes = new byte[5];
        System.arraycopy(ctfBytes, ctfBytes.length - 5, checksumBytes, 0, 5);
        BitBuffer buffer = CtfUtils.parseOctalBits(checksumBytes);
        CmacGenerator cmac = new CmacGenerator();
        byte[] fullCtf = new byte[ctfBytes.length - 5];
        System.arraycopy(ctfBytes, 0, fullCtf, 0, ctfBytes.length - 5);
        byte[] generated_cmac = cmac.computeCmac(fullCtf);

        // Takes the hash's bits most significant first: threshold runs 128 down to 1, then reloads
        // from the next byte, so 15 bits use all of byte 0 and 7 of byte 1; byte 0 = 0xA5 gives
        // 1,0,1,0,0,1,0,1.
        BitBuffer buffer2 = new BitBuffer(15);
        // Java bytes are signed; adding 256 turns -91 into 165 for the threshold tests.
        int b = generated_cmac[0];
        if (b < 0) {
            b += 256;
        }
        int byteIndex = 0;
        int threshold = 128;
        for (int i = 0; i < 15; i++) {
            if (b >= threshold) {
                buffer2.bitValues[i] = true;
                b -= threshold;
            }
            threshold /= 2;
            if (threshold == 0) {
                threshold = 128;
                byteIndex++;
                b = generated_cmac[byteIndex];
                if (b < 0) {
                    b += 256;
                }
            }
        }

        for (int i2 = 0; i2 < 15; i2++) {
            if (buffer2.bitValues[i2] != buffer.bitValues[i2]) {
                return false;
            }
        }

        return true;
    }

    private static byte[] toNormalizedBytes(String str) throws InvalidCtfFormatException, InvalidParameterException {
        if (str == null) {
            throw new InvalidParameterException();
        }

        String trimmed = str.trim();
        byte[] result = null;

        String upper = trimmed.toUpperCase();
        StringBuffer sb = new StringBuffer(upper);
        int i = 0;
        // i is not advanced after a deletion because the next character has shifted into position
        // i.
        while (i < sb.length()) {
            if (Character.isUpperCase(sb.charAt(i)) || Character.isDigit(sb.charAt(i))) {
                i++;
            } else {
                sb.deleteCharAt(i);
            }
        }
        result = new byte[sb.length()];
        for (i = 0; i < sb.length(); i++) {
            result[i] = (byte) sb.charAt(i);
        }

        return result;
    }

    private boolean matchesDevice(String deviceId) {
        // Lays the normalized identifier into a zero-filled 40-byte buffer and tests it against
        // the 15-bit device check field; a null identifier never matches.
        byte[] checksumBytes = parsedData.packBits(174, 15);

        byte[] deviceData = new byte[40];
        boolean result = false;
        if (deviceId != null) {
            String normalized = normalizeAlnum(deviceId);
            for (int i = 0; i < 40; i++) {
                deviceData[i] = 0;
            }

            for (int i = 0; i < normalized.length(); i++) {
                deviceData[i] = (byte) normalized.charAt(i);
            }

            if (CtfUtils.checksumMatches(deviceData, checksumBytes)) {
                result = true;
            }
        }

        return result;
    }

    private boolean isPasswordFlagSet() {
        return parsedData.bitValues[130];
    }

    /**
     * Only ASCII A-Z and 0-9 survive, so "ab-12:x" becomes "AB12X".
     */
    private static String normalizeAlnum(String str) {
        String upper = str.toUpperCase();
        String result = "";

        for (int i = 0; i < upper.length(); i++) {
            char ch = upper.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                result += ch;
            }
        }

        return result;
    }

    private boolean isDeviceBound() {
        return parsedData.bitValues[131];
    }

    private byte[] getSalt() {
        return parsedData.packBits(0, 128);
    }

    private byte[] getChecksum() {
        return parsedData.packBits(159, 15);
    }

    /**
     * Reads bits 144-157 as a 14-bit number, weights 8192 down to 1 (range 0 to 16383), and
     * returns CtfUtils.dayNumberToMillis of it; only bits 144 and 157 set gives 8193.
     */
    public final long getTokenNumber() {
        int value = 0;
        int multiplier = 8192;
        int startPos = 144;
        for (int i = 13; i >= 0; i--) {
            if (parsedData.bitValues[startPos]) {
                value += multiplier;
            }
            startPos++;
            multiplier /= 2;
        }
        long duration = CtfUtils.dayNumberToMillis(value);

        return duration;
    }

    /**
     * An unbound code succeeds without reading identifiers. A bound one tries the device ID,
     * Android ID and the map entry keyed imei - 1 in that order, keeps the first match, returns
     * false if none matches, and throws only when all three are null.
     */
    public final boolean resolveDevice() throws DeviceIDInaccessibleException {
        boolean success = false;

        if (isDeviceBound()) {
            String[] deviceIds = new String[3];
            deviceIds[0] = deviceSource.getDeviceId();
            deviceIds[1] = deviceSource.getAndroidId();
            int deviceType = DeviceIdType.imei;
            deviceIds[2] = (String) deviceSource.getIdentifierMap().get(new Integer(deviceType - 1));
            if (deviceIds[0] == null && deviceIds[1] == null && deviceIds[2] == null) {
                throw new DeviceIDInaccessibleException();
            }

            for (int i = 0; i < 3; i++) {
                if (deviceIds[i] != null) {
                    if (matchesDevice(deviceIds[i])) {
                        matchedDeviceId = deviceIds[i];
                        success = true;
                        break;
                    }
                }
            }

        } else {
            success = true;
        }

        return success;
    }

    public final byte[] recoverKey() throws DeviceIDInaccessibleException, CtfPasswordIncorrectException, InvalidParameterException, EncryptFailException, DecryptFailException {
        int deviceType = DeviceIdType.imei;
        String imeiId = (String) deviceSource.getIdentifierMap().get(new Integer(deviceType - 1));
        // The identifier-map entry is tried only when present, so there are two or three attempts.
        int numIds = imeiId == null ? 2 : 3;
        String[] deviceIds = new String[numIds];
        deviceIds[0] = deviceSource.getDeviceId();
        deviceIds[1] = deviceSource.getAndroidId();
        if (imeiId != null) {
            deviceIds[2] = imeiId;
        }

        // Try each device identifier until the derived key matches the stored checksum
        for (int i = 0; i < numIds; i++) {
            try {
                String currentDeviceId = deviceIds[i];
                byte[] keyMaterial = keyProvider.decrypt();
                String normalizedId = currentDeviceId == null ? "" : normalizeAlnum(currentDeviceId);
                // Seed is key material if the password flag is set, then the normalized identifier
                // if bound, then the six suffix bytes; 4 key bytes and identifier "ab-12" give 4 +
                // 4 + 6 = 14.
                int seedLength = 0;
                if (isPasswordFlagSet()) {
                    seedLength += keyMaterial.length;
                }
                if (isDeviceBound()) {
                    seedLength += normalizedId.length();
                }
                seedLength += CtfConstants.magicBytes.length;
                byte[] seed = new byte[seedLength];
                int offset = 0;
                if (isPasswordFlagSet()) {
                    System.arraycopy(keyMaterial, 0, seed, 0, keyMaterial.length);
                    offset = keyMaterial.length;
                }
                // The key material is decrypted again on each attempt because this copy is wiped
                // as soon as it is in the seed.
                SecureBytes.wipe(keyMaterial);
                if (isDeviceBound()) {
                    System.arraycopy(normalizedId.getBytes(), 0, seed, offset, normalizedId.length());
                    offset += normalizedId.length();
                }
                seed[offset++] = CtfConstants.magicBytes[0];
                seed[offset++] = CtfConstants.magicBytes[1];
                seed[offset++] = CtfConstants.magicBytes[2];
                seed[offset++] = CtfConstants.magicBytes[3];
                seed[offset++] = CtfConstants.magicBytes[4];
                seed[offset++] = CtfConstants.magicBytes[5];
                byte[] key = new CmacGenerator().computeCmac(seed);
                AesEngine aes = new AesEngine();
                aes.expandKey(key, 0, false);
                byte[] output = new byte[16];
                byte[] salt = getSalt();
                // The 16-byte result for the 128-bit salt block is the candidate key, checked by
                // only 15 bits.
                aes.tables.processBlock(salt, 0, output, 0);
                if (CtfUtils.checksumMatches(output, getChecksum())) {
                    return output;
                }
                throw new CtfPasswordIncorrectException();
            } catch (CtfPasswordIncorrectException e) {
                if (i == numIds - 1) {
                    throw e;
                }
            }
        }
        // Not reached: the last attempt either returns or rethrows.
        return null;
    }
}
