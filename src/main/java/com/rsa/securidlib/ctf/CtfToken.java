/*
 * Parses a CTF token string into decoded bytes, reads token fields from them, checks whether the
 * token is bound to one of this device's identifiers, and recovers the seed. The constructor
 * URL-decodes and then Base64-decodes the string into decodedData. bindDevice and decrypt read
 * sections of decodedData located by CtfOffsets.getOffset, while the field getters read
 * decodedBytes at CtfOffsets.getSectionLength positions. The constructor leaves decodedBytes null,
 * so it must be filled before any getter is called. bindDevice records the matching identifier in
 * boundDeviceId, and buffers holding key material are wiped in finally blocks.
 */
package com.rsa.securidlib.ctf;

import com.rsa.crypto.SeedDecryptor;
import com.rsa.securidlib.ClientContext;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Maps the data held in a CTF token string.
 * 
 * The class can be used to get the token details, to check the device
 * binding and to decrypt the token seed.
 */
public final class CtfToken implements CtfLayout {
    private String rawCtf;
    private SecureBytes tokenKey;
    private ClientContext deviceInfo;
    
    String boundDeviceId;
    /**
     * Base64-decoded bytes of the URL-decoded CTF string; bindDevice and decrypt read their
     * sections from here.
     */
    byte[] decodedData;
    /**
     * Read by every field getter; it stays null until something outside the constructor assigns
     * it.
     */
    byte[] decodedBytes;

    public CtfToken(String ctfString, SecureBytes tokenControlKey,
            ClientContext clientContext) throws InvalidCtfFormatException,
            InvalidParameterException, CtfTypoChecksumException,
            UnsupportedEncodingException, DecryptFailException {
        SdkSettings.getInstance();
        if ((ctfString == null) || (tokenControlKey == null)
                || (clientContext == null)) {
            throw new InvalidParameterException();
        }
        // The limit applies to the raw string before URL decoding, so an escape such as %2B counts
        // as three characters here.
        if (ctfString.length() < 275) {
            SdkSettings.getInstance();
            throw new InvalidCtfFormatException();
        }
        rawCtf = ctfString;
        tokenKey = tokenControlKey;
        deviceInfo = clientContext;
        // Stays empty until bindDevice finds a match, so it is still empty if binding fails or is
        // never tried.
        boundDeviceId = "";

        // rawCtf is replaced by the URL-decoded text, and only that text is Base64-decoded.
        rawCtf = CtfCodec.urlDecode(ctfString);
        decodedData = CtfCodec.decodeBase64(rawCtf);
        decodedBytes = null;
        SdkSettings.getInstance();
        SdkSettings.getInstance();
    }
    
    public final int getFlagOne() {
        int offset;

        offset = CtfOffsets.getSectionLength(8);
        int result = 0;
        // Returns 1 only when the byte is exactly 1; any other value, including 4 or a negative
        // byte, yields 0.
        if (1 == decodedBytes[offset]) {
            result = decodedBytes[offset];
        }
        return result;
    }

    public final int getFlagFour() {
        int offset;

        offset = CtfOffsets.getSectionLength(9);
        int result = 0;
        // Returns 4 only when the byte is exactly 4; every other value yields 0.
        if (4 == decodedBytes[offset]) {
            result = decodedBytes[offset];
        }
        return result;
    }

    public final int getCheckByte() throws InvalidCtfFormatException {
        int offset;

        offset = CtfOffsets.getSectionLength(17);
        // Reads the byte one past the section 17 position; Java bytes are signed, so a stored 0xF0
        // comes back as -16.
        return (decodedBytes[offset + 1]);
    }

    public final int getPeriodCode() {
        int offset;

        offset = CtfOffsets.getSectionLength(13);
        // Only 30, 60 and 90 pass through; any other byte, for example 45, gives 0.
        return ((30 == decodedBytes[offset]
                || 60 == decodedBytes[offset]
                || 90 == decodedBytes[offset]) ? decodedBytes[offset]
                : 0);
    }

    public final int getCodeKind() {
        int offset;

        offset = CtfOffsets.getSectionLength(12);
        // Values 31, 32 and 33 pass through; anything else falls back to 30, so a stored 0 also
        // reads as 30.
        return ((32 != decodedBytes[offset]
                && 31 != decodedBytes[offset] && 33 != decodedBytes[offset]) ? 30
                : decodedBytes[offset]);
    }

    public final int getLengthCode() {
        int offset;

        offset = CtfOffsets.getSectionLength(11);
        // Only 6 or 8 is kept; a stored 7 gives 0.
        return ((6 != decodedBytes[offset] && 8 != decodedBytes[offset]) ? 0 : decodedBytes[offset]);
    }

    public final int getPinFlag() {
        int offset;

        offset = CtfOffsets.getSectionLength(10);
        // Any nonzero byte maps to 9, and zero maps to 0.
        return ((0 == decodedBytes[offset]) ? 0 : 9);
    }

    final byte[] getSeed() {
        int offset;
        byte[] dataField;

        offset = CtfOffsets.getSectionLength(7);
        // Returns a fresh 16-byte copy, so changes to it leave decodedBytes untouched.
        dataField = new byte[16];
        System.arraycopy(decodedBytes, offset, dataField, 0, 16);
        return (dataField);
    }

    public final long getIssueDate() throws InvalidCtfFormatException {
        long dateValue;
        int offset;
        byte[] dateField;

        offset = CtfOffsets.getSectionLength(14);
        dateField = new byte[8];
        System.arraycopy(decodedBytes, offset, dateField, 0, 8);
        // 8 bytes, big-endian
        dateValue = (long) (dateField[0] & 0xff) << 56;
        // Masking with 0xff stops sign extension: byte 0x80 would otherwise widen to a negative
        // long and set every upper bit. Example: bytes 00 00 00 00 00 00 01 02 give 258.
        dateValue |= (long) (dateField[1] & 0xff) << 48;
        dateValue |= (long) (dateField[2] & 0xff) << 40;
        dateValue |= (long) (dateField[3] & 0xff) << 32;
        dateValue |= (long) (dateField[4] & 0xff) << 24;
        dateValue |= (long) (dateField[5] & 0xff) << 16;
        dateValue |= (long) (dateField[6] & 0xff) << 8;
        dateValue |= (long) (dateField[7] & 0xff) << 0;
        return (dateValue);
    }

    public final long getSeedValue() {
        long dataValue;
        int offset;
        byte[] dataField;

        offset = CtfOffsets.getSectionLength(15);
        dataField = new byte[8];
        System.arraycopy(decodedBytes, offset, dataField, 0, 8);
        // 8 bytes, big-endian
        dataValue = (long) (dataField[0] & 0xff) << 56;
        // Same big-endian assembly as getIssueDate, read from the section 15 position.
        dataValue |= (long) (dataField[1] & 0xff) << 48;
        dataValue |= (long) (dataField[2] & 0xff) << 40;
        dataValue |= (long) (dataField[3] & 0xff) << 32;
        dataValue |= (long) (dataField[4] & 0xff) << 24;
        dataValue |= (long) (dataField[5] & 0xff) << 16;
        dataValue |= (long) (dataField[6] & 0xff) << 8;
        dataValue |= (long) (dataField[7] & 0xff) << 0;
        return (dataValue);
    }

    public final long getStartDate() {
        long dateValue;
        int offset;
        byte[] dateField;

        offset = CtfOffsets.getSectionLength(16);
        dateField = new byte[8];
        System.arraycopy(decodedBytes, offset, dateField, 0, 8);
        // 8 bytes, big-endian
        dateValue = (long) (dateField[0] & 0xff) << 56;
        // Same big-endian assembly again, read from the section 16 position.
        dateValue |= (long) (dateField[1] & 0xff) << 48;
        dateValue |= (long) (dateField[2] & 0xff) << 40;
        dateValue |= (long) (dateField[3] & 0xff) << 32;
        dateValue |= (long) (dateField[4] & 0xff) << 24;
        dateValue |= (long) (dateField[5] & 0xff) << 16;
        dateValue |= (long) (dateField[6] & 0xff) << 8;
        dateValue |= (long) (dateField[7] & 0xff) << 0;
        return (dateValue);
    }

    public final boolean bindDevice(byte[] csCtfKey)
            throws DeviceIDInaccessibleException {
        boolean boundTo = false;
        int deviceIndex;
        // Candidates are tried in order: device ID, Android ID, then the identifier map entry. The
        // first one that passes the MAC check wins.
        String[] deviceIds = new String[3];
        deviceIds[0] = deviceInfo.getDeviceId();
        deviceIds[1] = deviceInfo.getAndroidId();
        deviceIds[2] = (String) deviceInfo
                .getIdentifierMap().get(
                        new Integer(DeviceIdType.imei - 1));

        // Null candidates are skipped one by one, but if all three are null, binding cannot be
        // attempted at all.
        if ((deviceIds[0] == null)
                && (deviceIds[1] == null)
                && (deviceIds[2] == null)) {
            throw (new DeviceIDInaccessibleException());
        }

        deviceIndex = 0;
        while (deviceIndex < 3) {
            if (deviceIds[deviceIndex] != null) {
                byte[] paddedId = null;
                try {
                    paddedId = CtfCodec.toPaddedBytes(deviceIds[deviceIndex]);
                    if (checkMac(paddedId, csCtfKey)) {
                        boundTo = true;
                        boundDeviceId = deviceIds[deviceIndex];
                        break;
                    }
                } finally {
                    // The padded ID is wiped whether or not it matched, even when the loop breaks;
                    // wipe failures are ignored.
                    if (paddedId != null) {
                        try {
                            SecureBytes.wipe(paddedId);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            deviceIndex = deviceIndex + 1;
        }
        // This is false when no candidate matches, and boundDeviceId then keeps its previous
        // value.
        return (boundTo);
    }

    public final byte[] decrypt(byte[] deviceBoundKey, byte[] obfuscator,
            byte[] salt) throws DecryptFailException, InvalidParameterException,
            CtfPasswordIncorrectException, InvalidDeviceBindingException {
        byte[] dataField = null;
        byte[] tempKey;
        byte[] seed;
        int offset;

        tempKey = null;
        try {
            // Decryption reads a 176-byte block from decodedData at getOffset(6), not from
            // decodedBytes.
            offset = CtfOffsets.getOffset(6);
            dataField = new byte[176];
            System.arraycopy(decodedData, offset, dataField, 0, 176);
            SdkSettings.getInstance();
            SdkSettings.getInstance();
            // The temporary key is derived from a fixed CtfLayout input plus the three caller
            // arrays. It is then passed to SeedDecryptor together with deviceBoundKey.
            tempKey = CtfCodec.deriveKey(CtfLayout.KEY_DERIVATION_INPUT, deviceBoundKey,
                    obfuscator, salt);
            SdkSettings.getInstance();
            SdkSettings.getInstance();
            seed = new SeedDecryptor().decrypt(dataField, deviceBoundKey, tempKey);
            SdkSettings.getInstance();
            SdkSettings.getInstance();
        } finally {
            try {
                if (dataField != null) {
                    SecureBytes.wipe(dataField);
                }
                // The caller's deviceBoundKey array is wiped on every exit, normal or exceptional,
                // so its contents are gone after this call.
                SecureBytes.wipe(deviceBoundKey);
                if (tempKey != null) {
                    SecureBytes.wipe(tempKey);
                }
            } catch (Exception e) {
            }
        }
        return (seed);
    }

    /**
     * Checks the 32 bytes stored in the CTF against the value derived from
     * the two given byte arrays.
     */
    private boolean checkMac(byte[] csCtfKey, byte[] csDeviceBoundKey) {
        boolean flag = false;

        byte[] data = null;
        byte[] compare = null;

        // Any exception, such as the stored range holding fewer than 32 bytes, leaves the result
        // false.
        try {
            final int checkLength = 32;
            final int version = 3;

            data = new byte[checkLength];
            // The expected 32-byte value sits at getOffset(3) in decodedData.
            System.arraycopy(decodedData, CtfOffsets.getOffset(version), data,
                    0, checkLength);
            compare = CtfCodec.hashPair(csDeviceBoundKey, csCtfKey);
            // Arrays.equals also requires equal lengths, so a hash that is not 32 bytes long never
            // matches.
            flag = Arrays.equals(data, compare);
        } catch (Exception e) {
        } finally {
            try {
                if (data != null) {
                    SecureBytes.wipe(data);
                }
                if (compare != null) {
                    SecureBytes.wipe(compare);
                }
            } catch (Exception e) {
            }
        }
        return (flag);
    }

    public final String getSerialNumber() {
        String stringField;
        final int length = 96;
        int idx;
        int offset;

        stringField = "";
        offset = CtfOffsets.getSectionLength(18);
        idx = 0;
        // Collects at most 96 bytes and stops at the first zero byte; for example, 'A', 'B', 0
        // gives "AB".
        while (idx < length) {
            if (0 == decodedBytes[offset + idx]) {
                break;
            }
            // Each byte is cast straight to char, so a negative byte becomes a char from U+FF80
            // upward rather than a Latin-1 letter.
            stringField = stringField + (char) decodedBytes[offset + idx];
            idx = idx + 1;
        }
        return (stringField);
    }
}
