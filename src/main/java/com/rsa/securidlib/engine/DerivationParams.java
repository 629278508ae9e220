package com.rsa.securidlib.engine;

/**
 * How OtpGenerator derives a code key: one encryption, or a tree of four. DEFAULT is TREE.
 * Technically not an enum, but a constant set like KeyType.
 */
final class DerivationParams
{
	final int value;

	private DerivationParams(int x) {
		this.value = x;
	}

	public static final DerivationParams
		SINGLE = new DerivationParams(1),
		TREE = new DerivationParams(2),
		DEFAULT = TREE;
}
