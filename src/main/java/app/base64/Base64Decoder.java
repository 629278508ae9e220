/*
 * Decodes Base64 from a string or byte array into a stream, returning the byte count.
 */
package app.base64;

import java.io.IOException;
import java.io.OutputStream;

public interface Base64Decoder {
	int decode(String orig, OutputStream out) throws IOException;
	int decode(byte[] orig, int length, OutputStream out) throws IOException;
}
