/*
 * Holds one stored token's attributes in fields the constructor fills, with getters for all of
 * them and setters only for the nickname and the disabled flag. The transaction count and the last
 * transaction time are public fields, so they can change after construction, and getTxCount and
 * getLastTxTime read them directly. serialize writes every field in one fixed order, so its bytes
 * change whenever any field changes, including those two.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.models.ITokenMetadata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Attributes of one stored token. Dates are milliseconds since the epoch, UTC.
 */
public final class TokenMetadata implements ITokenMetadata {
	private String nickname;
	private String serialNumber;
	private long birthDate;
	private long expirationDate;
	private int length;
	private int interval;
	private int mode;
	private int type;
	private String deviceBindingData;
	private int algorithm;
	private int maxTxCount;
	private int disabled;
	private int deviceCompliance;

	/** transaction count, written by TokenEntry.setCounter */
	public int counter;
	/** time of the last transaction, written by TokenEntry.setLastSync */
	public long lastSync;

	/**
	 * The parameters txCount and lastTxTime fill counter and lastSync. The parameter order differs
	 * from the field order: deviceCompliance comes before disabled.
	 */
	public TokenMetadata(String nickname, String serialNumber, long birthDate, long expirationDate,
			int length, int interval, int mode, int type, String deviceBindingData, int algorithm,
			int maxTxCount, int txCount, long lastTxTime, int deviceCompliance, int disabled) {
		this.nickname = nickname;
		this.serialNumber = serialNumber;
		this.birthDate = birthDate;
		this.expirationDate = expirationDate;
		this.length = length;
		this.interval = interval;
		this.mode = mode;
		this.type = type;
		this.deviceBindingData = deviceBindingData;
		this.algorithm = algorithm;
		this.maxTxCount = maxTxCount;
		this.counter = txCount;
		this.lastSync = lastTxTime;
		this.deviceCompliance = deviceCompliance;
		this.disabled = disabled;
	}

	public final String getNickname() { return nickname; }
	public final void setNickname(String nickname) { this.nickname = nickname; }
	@Override
	public final String getSerialNumber() { return serialNumber; }
	public final long getBirthDate() { return birthDate; }
	public final long getExpirationDate() { return expirationDate; }
	@Override
	public final int getLength() { return length; }
	@Override
	public final int getInterval() { return interval; }
	public final int getMode() { return mode; }
	public final int getType() { return type; }
	public final String getDeviceBindingData() { return deviceBindingData; }
	public final int getAlgorithm() { return algorithm; }
	@Override
	public final int getMaxTxCount() { return maxTxCount; }
	@Override
	public final int getTxCount() { return counter; }
	@Override
	public final long getLastTxTime() { return lastSync; }
	public final int getDeviceCompliance() { return deviceCompliance; }
	public final int getDisabled() { return disabled; }
	public final void setDisabled(int disabled) { this.disabled = disabled; }

	/**
	 * A token counts as expired only strictly after expirationDate: with expirationDate 1000, time
	 * 1000 is not expired and 1001 is.
	 */
	public final boolean isTokenExpired(long timeMillis) {
		return timeMillis > expirationDate;
	}

	/**
	 * Fixed-order bytes of every attribute, the input of the record hash.
	 */
	public final byte[] serialize() throws SerializationException {
		// writeUTF throws UTFDataFormatException, an IOException, when a string encodes to more
		// than 65535 bytes; that case surfaces here as SerializationException.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// A null string is written as "", so null and empty produce identical bytes.
			out.writeUTF(nickname == null ? "" : nickname);
			out.writeUTF(serialNumber == null ? "" : serialNumber);
			// Reordering or adding writes changes the bytes for every existing token, and with
			// them the record hash.
			out.writeLong(birthDate);
			out.writeLong(expirationDate);
			out.writeInt(length);
			out.writeInt(interval);
			out.writeInt(mode);
			out.writeInt(type);
			out.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
			out.writeInt(algorithm);
			out.writeInt(maxTxCount);
			// Because the mutable counter and lastSync are included, every transaction update
			// changes the serialized bytes.
			out.writeInt(counter);
			out.writeLong(lastSync);
			out.writeInt(deviceCompliance);
			out.writeInt(disabled);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new SerializationException();
		}
	}
}
