package com.rsa.securidlib.models;

/**
 * Read access to the stored attributes of a token.
 */
public interface ITokenMetadata {
	public String getSerialNumber();

	public int getInterval();

	public int getLength();

	public int getTxCount();

	public int getMaxTxCount();

	public long getLastTxTime();
}
