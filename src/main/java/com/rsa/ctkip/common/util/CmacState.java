package com.rsa.ctkip.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * State of one AES-CMAC (NIST SP 800-38B) computation: subkey K1, the running block, the bytes
 * still free in it, and status (0 running, 1 finished). The block cipher is AES under the key
 * whose schedule starts the AesTables given.
 */
public final class CmacState {
	public final int blockSize = 16;
	public final int polynomial = 0x87;
	public final byte[] subkey = new byte[16];
	public final byte[] buffer = new byte[16];
	public int remaining;
	public int status;
	public final BlockEncryptor cipher;

	/** AES encryption of one block, in place allowed */
	public static final class BlockEncryptor {
		private final Cipher aes;

		BlockEncryptor(AesTables tables) {
			byte[] key = new byte[tables.keyWords * 4];
			for (int i = 0; i < tables.keyWords; i++) {
				int w = tables.encryptKeys[i];
				key[4 * i] = (byte) (w >>> 24);
				key[4 * i + 1] = (byte) (w >>> 16);
				key[4 * i + 2] = (byte) (w >>> 8);
				key[4 * i + 3] = (byte) w;
			}
			try {
				aes = Cipher.getInstance("AES/ECB/NoPadding");
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void encryptBlock(byte[] in, byte[] out) {
			try {
				byte[] result = aes.doFinal(in, 0, 16);
				System.arraycopy(result, 0, out, 0, 16);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public CmacState(AesTables tables) {
		cipher = new BlockEncryptor(tables);
	}

	public static void clear(byte[] data) {
		java.util.Arrays.fill(data, (byte) 0);
	}

	/**
	 * Ends the MAC: a full last block takes K1, a partial one 0x80 padding and K2; then the
	 * block is encrypted into buffer.
	 */
	public void finish() {
		byte[] key = subkey.clone();
		if (remaining > 0) {
			buffer[blockSize - remaining] ^= (byte) 0x80;
			int carry = key[0] & 0x80;
			for (int i = 0; i < blockSize - 1; i++) {
				key[i] = (byte) ((key[i] << 1) | ((key[i + 1] & 0xff) >>> 7));
			}
			key[blockSize - 1] = (byte) ((key[blockSize - 1] << 1) ^ (carry != 0 ? polynomial : 0));
		}
		for (int i = 0; i < blockSize; i++) {
			buffer[i] ^= key[i];
		}
		cipher.encryptBlock(buffer, buffer);
		status = 1;
	}
}
