package com.rsa.tt.m.y;

import com.rsa.tt.m.h.RsaKeyParameters;
import com.rsa.tt.m.CipherParameters;
import com.rsa.tt.m.DataLengthException;

public final class RsaBlockCipher implements com.rsa.tt.m.AsymmetricBlockCipher
{
	@Override
	public final int
	getInputBlockSize()
	{
		// Rounds up to whole bytes: 1024 gives 128, 1025 gives 129. When encrypting, the input
		// block is one byte shorter than this.
		int	input_block_size = (key.modulus.bitLength() + 7) / 8;

		if (encrypting) {
			return input_block_size - 1;
		} else {
			return input_block_size;
		}
	}

	@Override
	public final int
	getOutputBlockSize()
	{
		// Mirror of getInputBlockSize(): with 1024, encrypting reads 127 bytes and writes 128, and
		// decrypting reads 128 and writes 127.
		int	output_block_size = (key.modulus.bitLength() + 7) / 8;

		if (encrypting) {
			return output_block_size;
		} else {
			return output_block_size - 1;
		}
	}

	@Override
	public final void
	init(boolean encrypt, CipherParameters keyParams)
	{
		key = (RsaKeyParameters)keyParams;
		encrypting = encrypt;

		// some_bits counts unused high bits in the leading byte. 1023 leaves 7 partial bits, so
		// some_bits is 1, and a multiple of 8 gives 0.
		int	partial_bits = key.modulus.bitLength() % 8;
		if (partial_bits == 0) {
			some_bits = 0;
		} else {
			some_bits = 8 - partial_bits;
		}
	}

	/**
	  * Perform the actual cipher operation
	  */

	@Override
	public final byte[]
	processBlock(byte[] block, int offset, int len)
	{
		// Check the input block size, make sure it's either
		// right, or one byte too large with a zero high bit

		if (len > (getInputBlockSize() + 1)) {
			throw new DataLengthException("input too large for RSA cipher.\n");
		}

		// An input one byte longer than getInputBlockSize() passes only when the bit at
		// 128 >> some_bits in its first byte is clear. With some_bits 1 that is mask 64.
		if (len == (getInputBlockSize() + 1)) {
			if ((block[offset] & (128 >> some_bits)) != 0) {
				throw new DataLengthException("input too large for RSA cipher.\n");
			}
		}

		// Copy input if we need to
		if ((offset != 0) || (len != block.length)) {
			// The copy makes the array handed on hold exactly len bytes, taken from offset.
			byte[]	tmp = new byte[len];
			System.arraycopy(block, offset, tmp, 0, len);
			block = tmp;
		}

		com.rsa.y.m.BigNumber	input     = new com.rsa.y.m.BigNumber(1, block);
		com.rsa.y.m.BigNumber	exponent  = key.exponent;
		com.rsa.y.m.BigNumber	modulus   = key.modulus;
		com.rsa.y.m.BigNumber	r         = null;
		int[]		result    = null;
		int[]		expanded  = null;
		int[]		work      = null;
		// Montgomery arithmetic needs an odd modulus, so the low bit of the last word of
		// modulus.magnitude picks the path.
		boolean		use_montg = (modulus.magnitude[modulus.magnitude.length - 1] & 1) == 1;
		long		mod_inv   = 0;

		if (use_montg == true) {
			mod_inv = modulus.cachedInverse;

			// modulus.cachedInverse caches mod_inv, and -1 marks it as not yet computed. The first
			// computation is stored there for later calls.
			if (mod_inv == -1) {
				if ((modulus.magnitude[modulus.magnitude.length - 1] & 1) == 0) {
					mod_inv = -1;
				} else {
					long b = (~modulus.magnitude[modulus.magnitude.length - 1] | 1) & 0xffffffffL;
					long[] t = new long[2];
					if (com.rsa.y.m.BigNumber.invertWord(b, t) != 1) {
						throw new ArithmeticException("Numbers not relatively prime.");
					} else {
						// A negative t[0] is brought into the unsigned 32-bit range by adding
						// 2^32.
						if (t[0] < 0) {
							t[0] += 4294967296L;
						}
						mod_inv = modulus.cachedInverse = t[0];
					}
				}
			}

			r = input.shiftLeft(modulus.magnitude.length * 32).mod(modulus);
			work = r.magnitude;

			// If r has more words than modulus.magnitude, the plain path below runs instead.
			if (work.length <= modulus.magnitude.length) {
				expanded = new int[modulus.magnitude.length + 1];
				if (work.length < modulus.magnitude.length) {
					int[] w = new int[modulus.magnitude.length];
					// The offset equals modulus.magnitude.length - work.length, so work ends up
					// right-aligned behind leading zero words.
					System.arraycopy(work, 0, w, expanded.length - 1 - work.length, work.length);
					work = w;
				}
			} else {
				use_montg = false;
			}
		}

		if (use_montg == false) {
			if (input.magnitude.length > modulus.magnitude.length) {
				r = input.remainder(modulus);
				work = new int[modulus.magnitude.length];
				System.arraycopy(r.magnitude, 0, work, work.length - r.magnitude.length, r.magnitude.length);
			} else {
				work = new int[modulus.magnitude.length];
				System.arraycopy(input.magnitude, 0, work, work.length - input.magnitude.length, input.magnitude.length);
			}
			expanded = new int[modulus.magnitude.length * 2];
		}

		// powmod

		result = new int[modulus.magnitude.length];
		int b;
		int t;
		// Exponent bits are read from the top, 32 per word. b counts the bits consumed in the
		// current word, so the trailing loop runs one step per remaining zero bit.
		for (int i = 0; i < exponent.magnitude.length; i++) {
			// In the first word, leading zero bits are shifted off, work is loaded into result,
			// and the top set bit is dropped. For exponent word 5, 29 zeros are shifted and the
			// one is dropped. Then two steps run, and the last one adds a work step.
			if (i == 0) {
				t = exponent.magnitude[0];
				b = 0;
				while (t > 0) {
					t <<= 1;
					b++;
				}
				System.arraycopy(work, 0, result, 0, work.length);
				t <<= 1;
				b++;

			} else {
				t = exponent.magnitude[i];
				b = 0;
			}
			while (t != 0) {
				if (use_montg == true) {
					com.rsa.y.m.BigNumber.montgomeryMultiply(expanded, result, result, modulus.magnitude, mod_inv);
				} else {
					com.rsa.y.m.BigNumber.square(expanded, result);
					input.reduce(expanded, modulus.magnitude);
					System.arraycopy(expanded, expanded.length - modulus.magnitude.length, result, 0, modulus.magnitude.length);
					com.rsa.y.m.BigNumber.zero(expanded);
				}
				b++;
				// t < 0 means the current top bit is set, which adds a step with work.
				if (t < 0) {
					if (use_montg == true) {
						com.rsa.y.m.BigNumber.montgomeryMultiply(expanded, result, work, modulus.magnitude, mod_inv);
					} else {
						com.rsa.y.m.BigNumber.multiply(expanded, result, work);
						input.reduce(expanded, modulus.magnitude);
						System.arraycopy(expanded, expanded.length - modulus.magnitude.length, result, 0, modulus.magnitude.length);
						com.rsa.y.m.BigNumber.zero(expanded);
					}
				}
				t <<= 1;
			}
			while (b < 32) {
				if (use_montg == true) {
					com.rsa.y.m.BigNumber.montgomeryMultiply(expanded, result, result, modulus.magnitude, mod_inv);
				} else {
					com.rsa.y.m.BigNumber.square(expanded, result);
					input.reduce(expanded, modulus.magnitude);
					System.arraycopy(expanded, expanded.length - modulus.magnitude.length, result, 0, modulus.magnitude.length);
					com.rsa.y.m.BigNumber.zero(expanded);
				}
				b++;
			}
		}
		// On the Montgomery path, one more step runs with the last word of work set to 1.
		if (use_montg == true) {
			com.rsa.y.m.BigNumber.zero(work);
			work[work.length - 1] = 1;
			com.rsa.y.m.BigNumber.montgomeryMultiply(expanded, result, work, modulus.magnitude, mod_inv);
		}


		// convert to byte str
		com.rsa.y.m.BigNumber output_num = new com.rsa.y.m.BigNumber(1 , result);
		byte[] output = output_num.toByteArray();

		// Now, strip or add the leading zero byte,
		// depending on whether we are encoding or
		// decoding.

		if (encrypting) {
			// A leading zero byte is dropped only when the output is longer than
			// getOutputBlockSize(). A shorter output is left-padded to getOutputBlockSize() bytes.
			if (output[0] == 0 && output.length > getOutputBlockSize()) {
				byte[] tmp = new byte[output.length-1];
				System.arraycopy(output, 1, tmp, 0, tmp.length);
				output = tmp;
			} else if(output.length < getOutputBlockSize()) {
				//Output shorter than the output block size
				//is left-padded with zero bytes
				byte[] tmp = new byte[getOutputBlockSize()];
				System.arraycopy(output, 0, tmp, tmp.length-output.length, output.length);
				output = tmp;
			}  
		} else {
			// Decrypting drops one leading zero byte and never pads, so the length can be below
			// getOutputBlockSize().
			if (output[0] == 0) {
				byte[] tmp = new byte[output.length-1];
				System.arraycopy(output, 1, tmp, 0, tmp.length);
				output = tmp;
			}
		}

		return output;
	}

	private RsaKeyParameters	key;
	private boolean		encrypting;
	private int		some_bits;
}
