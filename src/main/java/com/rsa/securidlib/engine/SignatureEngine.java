/*
 * Joins the vector's arrays into one message and derives K1 and K2 from the key. It then masks or
 * pads the final block and chains the other blocks through AES under the key.
 */
package com.rsa.securidlib.engine;

import com.rsa.securidlib.errors.DerivationException;
import com.rsa.securidlib.errors.InvalidInputException;
import com.rsa.securidlib.errors.KdfException;
import com.rsa.securidlib.errors.ProcessingException;

import java.util.Vector;

/**
 * AES-CMAC (NIST SP 800-38B) over the concatenated byte[] blocks of a vector, with the subkeys
 * made by CmacUtil. computeKey and computeMac are the same MAC; computeKey names its use as a key.
 */
public final class SignatureEngine
{
	private final String serialNumber;
	private final String label;

	public SignatureEngine(String serialNumber, String label) {
		this.serialNumber = serialNumber;
		this.label = label;
	}

	final byte[] computeKey(Vector blocks, byte[] key) throws InvalidInputException, KdfException, ProcessingException, DerivationException {
		return computeMac(blocks, key);
	}

	public final byte[] computeMac(Vector blocks, byte[] key) throws InvalidInputException, KdfException, ProcessingException, DerivationException {
		int length = 0;
		for (int i = 0; i < blocks.size(); i++) {
			length += ((byte[]) blocks.elementAt(i)).length;
		}
		byte[] msg = new byte[length];
		int offset = 0;
		for (int i = 0; i < blocks.size(); i++) {
			byte[] b = (byte[]) blocks.elementAt(i);
			System.arraycopy(b, 0, msg, offset, b.length);
			offset += b.length;
		}
		// K1 is the shifted encryption of the zero block; K2 is K1 shifted once more.
		byte[] k1 = CmacUtil.shiftLeft(CmacUtil.encrypt(new byte[16], key));
		// An empty message still yields one block: length 0 gives n = 1, and length 20 gives n =
		// 2.
		int n = Math.max(1, (length + 15) / 16);
		byte[] last = new byte[16];
		// Bytes that fall in the final block: a 20-byte message leaves 4, a 32-byte message leaves
		// 16.
		int lastLength = length - (n - 1) * 16;
		System.arraycopy(msg, (n - 1) * 16, last, 0, lastLength);
		if (lastLength == 16) {
			last = CmacUtil.xor(last, k1);
		} else {
			// A partial or empty final block gets 0x80 right after its data, zeros after that, and
			// is then XORed with K2.
			last[lastLength] = (byte) 0x80;
			last = CmacUtil.xor(last, CmacUtil.shiftLeft(k1));
		}
		byte[] state = new byte[16];
		byte[] block = new byte[16];
		for (int i = 0; i < n - 1; i++) {
			System.arraycopy(msg, i * 16, block, 0, 16);
			state = CmacUtil.encrypt(CmacUtil.xor(state, block), key);
		}
		// The final block is folded in here, after the loop has chained every full block before
		// it.
		return CmacUtil.encrypt(CmacUtil.xor(state, last), key);
	}
}
