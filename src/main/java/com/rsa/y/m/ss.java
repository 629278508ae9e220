package com.rsa.y.m;

import java.math.BigInteger;

/**
 * Stands in for the outside crypto toolkit's multi-precision integer (not in this source tree),
 * with the members the RSA block cipher com.rsa.tt.m.y.ss calls. The arithmetic is handed to
 * java.math.BigInteger. Numbers are arrays of 32-bit words, most significant first.
 */
public final class ss {
	/** the magnitude, most significant word first */
	public int[] b;
	/** cached Montgomery inverse of the modulus, -1 until computed */
	public long cc = -1;

	public ss(int sign, byte[] magnitude) {
		this(new BigInteger(sign, magnitude));
	}

	public ss(int sign, int[] words) {
		this(sign < 0 ? big(words).negate() : big(words));
	}

	private ss(BigInteger value) {
		int n = Math.max(1, (value.bitLength() + 31) / 32);
		b = new int[n];
		put(value, b);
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
	public final int b() {
		return big(b).bitLength();
	}

	/** this shifted left by the given number of bits */
	public final ss b(int bits) {
		return new ss(big(b).shiftLeft(bits));
	}

	/** this modulo m */
	public final ss b(ss m) {
		return new ss(big(b).mod(big(m.b)));
	}

	/** this modulo m */
	public final ss cc(ss m) {
		return b(m);
	}

	/** big-endian bytes, with a leading zero byte when the top bit is set */
	public final byte[] cc() {
		return big(b).toByteArray();
	}

	/** reduces the number in x modulo m, in place */
	public final void cc(int[] x, int[] m) {
		put(big(x).mod(big(m)), x);
	}

	/** inverse of a modulo 2^32 into t[0]; returns gcd(a, 2^32) */
	public static int b(long a, long[] t) {
		BigInteger r = BigInteger.ONE.shiftLeft(32);
		BigInteger v = BigInteger.valueOf(a);
		int gcd = v.gcd(r).intValue();
		if (gcd == 1) {
			t[0] = v.modInverse(r).longValue();
		}
		return gcd;
	}

	/** zeroes x */
	public static void b(int[] x) {
		java.util.Arrays.fill(x, 0);
	}

	/** out = x * x */
	public static void b(int[] out, int[] x) {
		BigInteger v = big(x);
		put(v.multiply(v), out);
	}

	/** out = x * y */
	public static void b(int[] out, int[] x, int[] y) {
		put(big(x).multiply(big(y)), out);
	}

	/** x = x * y / R mod m, with R = 2^(32 * m.length) (Montgomery product); work is scratch */
	public static void b(int[] work, int[] x, int[] y, int[] m, long inverse) {
		BigInteger mod = big(m);
		BigInteger rInv = BigInteger.ONE.shiftLeft(32 * m.length).modInverse(mod);
		put(big(x).multiply(big(y)).multiply(rInv).mod(mod), x);
	}
}
