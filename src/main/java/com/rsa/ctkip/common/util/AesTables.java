package com.rsa.ctkip.common.util;

/**
 * AES key schedule for the CT-KIP CMAC: the S-box and the round-constant words (from the token
 * engine's AesTables, as ints) and the schedule that CmacUtil fills.
 */
public final class AesTables {
	public static final int[] sbox = new int[256];
	public static final int[] rcon = new int[10];

	public int keyWords;
	public int rounds;
	public int scheduleLength;
	public int[] encryptKeys;
	public int[] decryptKeys;

	static {
		for (int x = 0; x < 256; x++) {
			sbox[x] = com.rsa.securidlib.engine.AesTables.sbox[x] & 0xff;
		}
		int r = 1;
		for (int i = 0; i < 10; i++) {
			rcon[i] = r << 24;
			r = com.rsa.securidlib.engine.AesTables.gmul(r, 2);
		}
	}
}
