package com.rsa.ctkip.common.util;

/**
 * Base64 of CT-KIP message fields (the XML encoding of binary values).
 */
public final class Base64Util {
	private Base64Util() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** white space inside the text is ignored */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}
}
