package com.rsa.ctkip.common.util;

/**
 * AES key schedule for the CT-KIP CMAC: the S-box and the round-constant words (computed from
 * their FIPS-197 definitions) and the schedule that CmacUtil fills.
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
			int inv = 0;
			for (int y = 1; y < 256 && x != 0; y++) {
				if (gmul(x, y) == 1) {
					inv = y;
					break;
				}
			}
			int s = inv;
			for (int i = 1; i <= 4; i++) {
				s ^= ((inv << i) | (inv >>> (8 - i))) & 0xff;
			}
			sbox[x] = s ^ 0x63;
		}
		int r = 1;
		for (int i = 0; i < 10; i++) {
			rcon[i] = r << 24;
			r = gmul(r, 2);
		}
	}

	private static int gmul(int a, int b) {
		int p = 0;
		while (b != 0) {
			if ((b & 1) != 0) {
				p ^= a;
			}
			a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
			b >>= 1;
		}
		return p;
	}
}
