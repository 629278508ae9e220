/*
 * Turns a Base64 string or byte array into a byte array through one shared Base64DecoderImpl,
 * wrapping stream errors in an unchecked exception.
 */
package app.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final public class Base64Util {
    private static final Base64Decoder decoder = new Base64DecoderImpl();

    public static byte[] decodeString(String orig) {
        ByteArrayOutputStream bout;
        // The capacity estimate is three bytes per four characters, e.g. 8 characters give 6; the
        // buffer grows if more bytes are written.
        bout = new ByteArrayOutputStream(orig.length() / 4 * 3);
        try {
            decoder.decode(orig, bout);
        } catch (IOException ex) {
            throw new RuntimeException("exception decoding base64 string: " + ex);
        }
        return bout.toByteArray();
    }

    public static byte[] decodeBytes(final byte[] orig) {
        ByteArrayOutputStream bout;
        // Decodes the whole array, so its full length is passed as the count.
        bout = new ByteArrayOutputStream(orig.length / 4 * 3);
        try {
            decoder.decode(orig, orig.length, bout);
        } catch (IOException ex) {
            throw new RuntimeException("exception decoding base64 string: " + ex);
        }
        return bout.toByteArray();
    }
}
