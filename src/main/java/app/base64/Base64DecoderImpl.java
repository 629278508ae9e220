/*
 * Decodes Base64 text, given as a String or a byte array, into an OutputStream and returns how
 * many bytes were written. Both decode methods trim trailing whitespace, decode each complete
 * four-character group before the last four characters while skipping whitespace between
 * characters, and then hand those last four characters to writeFinalGroup, which handles '='
 * padding. A 128-entry table built from the alphabet at construction maps each character to its
 * 6-bit value.
 */
package app.base64;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64DecoderImpl implements Base64Decoder {
	/**
	 * The index of each character is the 6-bit value it stands for, e.g. 'A' is 0, 'a' is 26 and
	 * '/' is 63.
	 */
	protected final byte[] ALPHABET = {
            'A', 'B', 'C', 'D',  'E',  'F',  'G',  'H',  'I',  'J',  'K',  'L',  'M',
            'N', 'O', 'P', 'Q',  'R',  'S',  'T',  'U',  'V',  'W',  'X',  'Y',  'Z',
            'a', 'b', 'c', 'd',  'e',  'f',  'g',  'h',  'i',  'j',  'k',  'l',  'm',
            'n', 'o', 'p', 'q',  'r',  's',  't',  'u',  'v',  'w',  'x',  'y',  'z',
            '0', '1', '2', '3',  '4',  '5',  '6',  '7',  '8',  '9',  '+',  '/'
    };

    protected byte padding = (byte) '=';
    /**
     * Indexed by character code 0 to 127; characters outside the alphabet, '=' included, keep the
     * default value 0.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64DecoderImpl() {
        initDecodeTable();
    }

    /**
     * Decodes the last group: "xx==" gives one byte, "xxx=" two and four data characters three;
     * e.g. "TQ==" gives (19 << 2) | (16 >> 4) = 76 | 1 = 77.
     */
    private int writeFinalGroup(OutputStream out, char cc0, char cc1, char cc2, char cc3) throws IOException {
        if (cc2 == padding) {
            byte b0, b1;
            b0 = decodeTable[cc0];
            b1 = decodeTable[cc1];
            out.write((byte) (((b0 & 0xFF) << 2) | ((b1 & 0xFF) >> 4)));
            return 1;
        } else if (cc3 == padding) {
            byte b0, b1, b2;

            b0 = decodeTable[cc0];
            b1 = decodeTable[cc1];
            b2 = decodeTable[cc2];
            out.write((byte) (((b0 & 0xFF) << 2) | ((b1 & 0xFF) >> 4)));
            out.write((byte) (((b1 & 0xFF) << 4) | ((b2 & 0xFF) >> 2)));
            return 2;
        } else {
            byte b0, b1, b2, b3;
            b0 = decodeTable[cc0];
            b1 = decodeTable[cc1];
            b2 = decodeTable[cc2];
            b3 = decodeTable[cc3];
            out.write((byte) (((b0 & 0xFF) << 2) | ((b1 & 0xFF) >> 4)));
            out.write((byte) (((b1 & 0xFF) << 4) | ((b2 & 0xFF) >> 2)));
            out.write((byte) (((b2 & 0xFF) << 6) | (b3 & 0xFF)));
            return 3;
        }
    }

    /**
     * Returns the first index from i that is not whitespace, or e when there is none, so scanning
     * stops at e.
     */
    private static int skipWhitespace(String in, int i, int e) {
        while (i < e) {
            if (isWhitespace(in.charAt(i)))
                i++;
            else
                break;
        }
        return i;
    }

    private static int skipWhitespaceBytes(byte[] in, int i, int e) {
        while (i < e) {
            if (isWhitespace((char) in[i]))
                i++;
            else
                break;
        }
        return i;
    }

    private void initDecodeTable() {
        for (int i = 0; i < ALPHABET.length; i++)
            decodeTable[ALPHABET[i]] = (byte) i;
    }

    /**
     * Only these four characters count as whitespace; any other non-alphabet character decodes as
     * 0.
     */
    private static boolean isWhitespace(char cc) {
        return (cc == '\n' || cc == '\r' || cc == '\t' || cc == ' ');
    }

    @Override
    public final int decode(String orig, OutputStream out) throws IOException {
        int tot = 0;
        int j;
        int end;

        // Moves end back over trailing whitespace, so the final group is the last four characters
        // that are not whitespace.
        for (end = orig.length(); end > 0; end--) {
            if (!isWhitespace(orig.charAt(end - 1))) {
                break;
            }
        }

        /* ensure each 4 byte block, but the last, contains 4 bytes */
        int e = end - 4;
        // Each pass reads four non-whitespace characters starting at i; the next pass begins after
        // the fourth.
        for (int i = skipWhitespace(orig, 0, e); i < e; i = skipWhitespace(orig, j + 1, e)) {
            byte b0, b1, b2, b3;

            b0 = decodeTable[orig.charAt(i)];
            j = skipWhitespace(orig, i + 1, e);
            b1 = decodeTable[orig.charAt(j)];
            j = skipWhitespace(orig, j + 1, e);
            b2 = decodeTable[orig.charAt(j)];
            j = skipWhitespace(orig, j + 1, e);
            b3 = decodeTable[orig.charAt(j)];
            // Four 6-bit values pack into three bytes, and the byte cast drops bits shifted past
            // bit 7; "TWFu" gives 19, 22, 5, 46 and so 77, (352 & 0xFF) | 1 = 97 and (320 & 0xFF)
            // | 46 = 110.
            out.write((byte) (((b0 & 0xFF) << 2) | ((b1 & 0xFF) >> 4)));
            out.write((byte) (((b1 & 0xFF) << 4) | ((b2 & 0xFF) >> 2)));
            out.write((byte) (((b2 & 0xFF) << 6) | (b3 & 0xFF)));
            tot += 3;
        }

        // The final group is read from the four positions just before end, so those four must be
        // contiguous with no whitespace between them.
        tot += writeFinalGroup(out, orig.charAt(e), orig.charAt(end - 3),
                orig.charAt(end - 2), orig.charAt(end - 1));

        return tot;
    }

    @Override
    public final int decode(byte[] orig, int length, OutputStream out) throws IOException {
        int tot = 0;
        int j;
        int end;

        // Works like the String version, but only the first length bytes are read and each byte is
        // used as a character code.
        for (end = length + 0; end > 0; end--) {
            if (!isWhitespace((char) orig[(end - 1)])) {
                break;
            }
        }

        /* ensure each 4 byte block, but the last, contains 4 bytes */
        int e = end - 4;
        for (int i = skipWhitespaceBytes(orig, 0, e); i < e; i = skipWhitespaceBytes(orig, j + 1, e)) {
            byte b0, b1, b2, b3;

            b0 = decodeTable[orig[i]];
            j = skipWhitespaceBytes(orig, i + 1, e);
            b1 = decodeTable[orig[j]];
            j = skipWhitespaceBytes(orig, j + 1, e);
            b2 = decodeTable[orig[j]];
            j = skipWhitespaceBytes(orig, j + 1, e);
            b3 = decodeTable[orig[j]];
            out.write((byte) (((b0 & 0xFF) << 2) | ((b1 & 0xFF) >> 4)));
            out.write((byte) (((b1 & 0xFF) << 4) | ((b2 & 0xFF) >> 2)));
            out.write((byte) (((b2 & 0xFF) << 6) | (b3 & 0xFF)));
            tot += 3;
        }

        tot += writeFinalGroup(out, (char) orig[e], (char) orig[(end - 3)],
                (char) orig[(end - 2)], (char) orig[(end - 1)]);

        return tot;
    }
}
