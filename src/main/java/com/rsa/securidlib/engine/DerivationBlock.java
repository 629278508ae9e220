package com.rsa.securidlib.engine;

/**
 * The two bytes that mark a derivation in OtpGenerator's block: the key type in the first byte,
 * the derivation kind in the high nibble of the second.
 */
final class DerivationBlock
{
	final byte[] block;

	DerivationBlock(KeyType keyType, DerivationParams params) {
		block = new byte[] {(byte) (0x10 + keyType.value), (byte) (params.value << 4)};
	}
}
