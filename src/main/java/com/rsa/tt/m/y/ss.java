package com.rsa.tt.m.y;

import com.rsa.tt.m.h.pp;
import com.rsa.tt.m.s_2;
import com.rsa.tt.m.z_2;

public final class ss implements com.rsa.tt.m.ss
{
	@Override
	public final int
	b()
	{
		// Rounds up to whole bytes: 1024 gives 128, 1025 gives 129. When encrypting, the input
		// block is one byte shorter than this.
		int	input_block_size = (key.cc.b() + 7) / 8;

		if (encrypting) {
			return input_block_size - 1;
		} else {
			return input_block_size;
		}
	}

	@Override
	public final int
	cc()
	{
		// Mirror of b(): with 1024, encrypting reads 127 bytes and writes 128, and decrypting
		// reads 128 and writes 127.
		int	output_block_size = (key.cc.b() + 7) / 8;

		if (encrypting) {
			return output_block_size;
		} else {
			return output_block_size - 1;
		}
	}

	@Override
	public final void
	b(boolean encrypt, s_2 keyParams)
	{
		key = (pp)keyParams;
		encrypting = encrypt;

		// some_bits counts unused high bits in the leading byte. 1023 leaves 7 partial bits, so
		// some_bits is 1, and a multiple of 8 gives 0.
		int	partial_bits = key.cc.b() % 8;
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
	b(byte[] block, int offset, int len)
	{
		// Check the input block size, make sure it's either
		// right, or one byte too large with a zero high bit

		if (len > (b() + 1)) {
			throw new z_2("input too large for RSA cipher.\n");
		}

		// An input one byte longer than b() passes only when the bit at 128 >> some_bits in its
		// first byte is clear. With some_bits 1 that is mask 64.
		if (len == (b() + 1)) {
			if ((block[offset] & (128 >> some_bits)) != 0) {
				throw new z_2("input too large for RSA cipher.\n");
			}
		}

		// Copy input if we need to
		if ((offset != 0) || (len != block.length)) {
			// The copy makes the array handed on hold exactly len bytes, taken from offset.
			byte[]	tmp = new byte[len];
			System.arraycopy(block, offset, tmp, 0, len);
			block = tmp;
		}

		com.rsa.y.m.ss	input     = new com.rsa.y.m.ss(1, block);
		com.rsa.y.m.ss	exponent  = key.pp;
		com.rsa.y.m.ss	modulus   = key.cc;
		com.rsa.y.m.ss	r         = null;
		int[]		result    = null;
		int[]		expanded  = null;
		int[]		work      = null;
		// Montgomery arithmetic needs an odd modulus, so the low bit of the last word of modulus.b
		// picks the path.
		boolean		use_montg = (modulus.b[modulus.b.length - 1] & 1) == 1;
		long		mod_inv   = 0;

		if (use_montg == true) {
			mod_inv = modulus.cc;

			// modulus.cc caches mod_inv, and -1 marks it as not yet computed. The first
			// computation is stored there for later calls.
			if (mod_inv == -1) {
				if ((modulus.b[modulus.b.length - 1] & 1) == 0) {
					mod_inv = -1;
				} else {
					long b = (~modulus.b[modulus.b.length - 1] | 1) & 0xffffffffL;
					long[] t = new long[2];
					if (com.rsa.y.m.ss.b(b, t) != 1) {
						throw new ArithmeticException("Numbers not relatively prime.");
					} else {
						// A negative t[0] is brought into the unsigned 32-bit range by adding
						// 2^32.
						if (t[0] < 0) {
							t[0] += 4294967296L;
						}
						mod_inv = modulus.cc = t[0];
					}
				}
			}

			r = input.b(modulus.b.length * 32).b(modulus);
			work = r.b;

			// If r has more words than modulus.b, the plain path below runs instead.
			if (work.length <= modulus.b.length) {
				expanded = new int[modulus.b.length + 1];
				if (work.length < modulus.b.length) {
					int[] w = new int[modulus.b.length];
					// The offset equals modulus.b.length - work.length, so work ends up
					// right-aligned behind leading zero words.
					System.arraycopy(work, 0, w, expanded.length - 1 - work.length, work.length);
					work = w;
				}
			} else {
				use_montg = false;
			}
		}

		if (use_montg == false) {
			if (input.b.length > modulus.b.length) {
				r = input.cc(modulus);
				work = new int[modulus.b.length];
				System.arraycopy(r.b, 0, work, work.length - r.b.length, r.b.length);
			} else {
				work = new int[modulus.b.length];
				System.arraycopy(input.b, 0, work, work.length - input.b.length, input.b.length);
			}
			expanded = new int[modulus.b.length * 2];
		}

		// powmod

		result = new int[modulus.b.length];
		int b;
		int t;
		// Exponent bits are read from the top, 32 per word. b counts the bits consumed in the
		// current word, so the trailing loop runs one step per remaining zero bit.
		for (int i = 0; i < exponent.b.length; i++) {
			// In the first word, leading zero bits are shifted off, work is loaded into result,
			// and the top set bit is dropped. For exponent word 5, 29 zeros are shifted and the
			// one is dropped. Then two steps run, and the last one adds a work step.
			if (i == 0) {
				t = exponent.b[0];
				b = 0;
				while (t > 0) {
					t <<= 1;
					b++;
				}
				System.arraycopy(work, 0, result, 0, work.length);
				t <<= 1;
				b++;

			} else {
				t = exponent.b[i];
				b = 0;
			}
			while (t != 0) {
				if (use_montg == true) {
					com.rsa.y.m.ss.b(expanded, result, result, modulus.b, mod_inv);
				} else {
					com.rsa.y.m.ss.b(expanded, result);
					input.cc(expanded, modulus.b);
					System.arraycopy(expanded, expanded.length - modulus.b.length, result, 0, modulus.b.length);
					com.rsa.y.m.ss.b(expanded);
				}
				b++;
				// t < 0 means the current top bit is set, which adds a step with work.
				if (t < 0) {
					if (use_montg == true) {
						com.rsa.y.m.ss.b(expanded, result, work, modulus.b, mod_inv);
					} else {
						com.rsa.y.m.ss.b(expanded, result, work);
						input.cc(expanded, modulus.b);
						System.arraycopy(expanded, expanded.length - modulus.b.length, result, 0, modulus.b.length);
						com.rsa.y.m.ss.b(expanded);
					}
				}
				t <<= 1;
			}
			while (b < 32) {
				if (use_montg == true) {
					com.rsa.y.m.ss.b(expanded, result, result, modulus.b, mod_inv);
				} else {
					com.rsa.y.m.ss.b(expanded, result);
					input.cc(expanded, modulus.b);
					System.arraycopy(expanded, expanded.length - modulus.b.length, result, 0, modulus.b.length);
					com.rsa.y.m.ss.b(expanded);
				}
				b++;
			}
		}
		// On the Montgomery path, one more step runs with the last word of work set to 1.
		if (use_montg == true) {
			com.rsa.y.m.ss.b(work);
			work[work.length - 1] = 1;
			com.rsa.y.m.ss.b(expanded, result, work, modulus.b, mod_inv);
		}


		// convert to byte str
		com.rsa.y.m.ss output_num = new com.rsa.y.m.ss(1 , result);
		byte[] output = output_num.cc();

		// Now, strip or add the leading zero byte,
		// depending on whether we are encoding or
		// decoding.

		if (encrypting) {
			// A leading zero byte is dropped only when the output is longer than cc(). A shorter
			// output is left-padded to cc() bytes.
			if (output[0] == 0 && output.length > cc()) {
				byte[] tmp = new byte[output.length-1];
				System.arraycopy(output, 1, tmp, 0, tmp.length);
				output = tmp;
			} else if(output.length < cc()) {
				//Output shorter than the output block size
				//is left-padded with zero bytes
				byte[] tmp = new byte[cc()];
				System.arraycopy(output, 0, tmp, tmp.length-output.length, output.length);
				output = tmp;
			}  
		} else {
			// Decrypting drops one leading zero byte and never pads, so the length can be below
			// cc().
			if (output[0] == 0) {
				byte[] tmp = new byte[output.length-1];
				System.arraycopy(output, 1, tmp, 0, tmp.length);
				output = tmp;
			}
		}

		return output;
	}

	private pp		key;
	private boolean		encrypting;
	private int		some_bits;
}
