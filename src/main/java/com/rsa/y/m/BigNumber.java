package com.rsa.y.m;

import java.math.BigInteger;

/**
 * Stands in for the outside crypto toolkit's multi-precision integer (not in this source tree),
 * with the members the RSA block cipher com.rsa.tt.m.y.RsaBlockCipher calls. The arithmetic is
 * handed to java.math.BigInteger. Numbers are arrays of 32-bit words, most significant first.
 */
public final class BigNumber {
	/** the magnitude, most significant word first */
	public int[] magnitude;
	/** cached Montgomery inverse of the modulus, -1 until computed */
	public long cachedInverse = -1;

	public BigNumber(int sign, byte[] magnitude) {
		this(new BigInteger(sign, magnitude));
	}

	public BigNumber(int sign, int[] words) {
		this(sign < 0 ? big(words).negate() : big(words));
	}

	private BigNumber(BigInteger value) {
		int n = Math.max(1, (value.bitLength() + 31) / 32);
		magnitude = new int[n];
		put(value, magnitude);
	}

	private static BigInteger big(int[] words) {
		BigInteger v = BigInteger.ZERO;
		for (int w : words) {
			v = v.shiftLeft(32).or(BigInteger.valueOf(w & 0xffffffffL));
		}
		return v;
	}

	/** writes v right-aligned into dest, zero-filling the rest */
	private static void put(BigInteger v, int[] dest) {
		for (int i = dest.length - 1; i >= 0; i--) {
			dest[i] = v.intValue();
			v = v.shiftRight(32);
		}
	}

	/** bit length */
	public final int bitLength() {
		return big(magnitude).bitLength();
	}

	/** this shifted left by the given number of bits */
	public final BigNumber shiftLeft(int bits) {
		return new BigNumber(big(magnitude).shiftLeft(bits));
	}

	/** this modulo m */
	public final BigNumber mod(BigNumber m) {
		return new BigNumber(big(magnitude).mod(big(m.magnitude)));
	}

	/** this modulo m */
	public final BigNumber remainder(BigNumber m) {
		return mod(m);
	}

	/** big-endian bytes, with a leading zero byte when the top bit is set */
	public final byte[] toByteArray() {
		return big(magnitude).toByteArray();
	}

	/** reduces the number in x modulo m, in place */
	public final void reduce(int[] x, int[] m) {
		put(big(x).mod(big(m)), x);
	}

	/** inverse of a modulo 2^32 into t[0]; returns gcd(a, 2^32) */
	public static int invertWord(long a, long[] t) {
		BigInteger r = BigInteger.ONE.shiftLeft(32);
		BigInteger v = BigInteger.valueOf(a);
		int gcd = v.gcd(r).intValue();
		if (gcd == 1) {
			t[0] = v.modInverse(r).longValue();
		}
		return gcd;
	}

	/** zeroes x */
	public static void zero(int[] x) {
		java.util.Arrays.fill(x, 0);
	}

	/** out = x * x */
	public static void square(int[] out, int[] x) {
		BigInteger v = big(x);
		put(v.multiply(v), out);
	}

	/** out = x * y */
	public static void multiply(int[] out, int[] x, int[] y) {
		put(big(x).multiply(big(y)), out);
	}

	/** x = x * y / R mod m, with R = 2^(32 * m.length) (Montgomery product); work is scratch */
	public static void montgomeryMultiply(int[] work, int[] x, int[] y, int[] m, long inverse) {
		BigInteger mod = big(m);
		BigInteger rInv = BigInteger.ONE.shiftLeft(32 * m.length).modInverse(mod);
		put(big(x).multiply(big(y)).multiply(rInv).mod(mod), x);
	}
}
