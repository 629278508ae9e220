package com.rsa.securidlib.engine;

import com.rsa.securidlib.errors.DerivationException;
import com.rsa.securidlib.errors.InvalidInputException;
import com.rsa.securidlib.errors.KdfException;
import com.rsa.securidlib.errors.ProcessingException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

/**
 * Turns a time-derived key into raw code bytes, bound to the serial and to the PIN (or the
 * transaction password). Every step is AES-CMAC through SignatureEngine.
 */
final class LocalTransactionSigner
{
	private final byte[] serial;
	private final byte[] secret;
	private byte[] timeBlock;

	LocalTransactionSigner(String serialNumber, byte[] pin) throws UnsupportedEncodingException {
		this.serial = serialNumber.getBytes("US-ASCII");
		this.secret = pin == null ? new byte[0] : pin.clone();
	}

	LocalTransactionSigner(String serialNumber, String password) {
		this.serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
		this.secret = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The buffers holding secrets, for the caller to wipe.
	 */
	final Vector getSecretBuffers() {
		Vector buffers = new Vector();
		buffers.add(secret);
		return buffers;
	}

	/**
	 * 16 bytes: BCD date and time (UTC, to the minute), the slot index, the serial's last 8 bytes.
	 */
	final byte[] computeTimeBlock(Date date, int slot) {
		byte[] block = new byte[16];
		byte[] bcd = BcdConverter.dateToBcd(date, TokenClock.utcZone);
		System.arraycopy(bcd, 0, block, 0, Math.min(5, bcd.length));
		block[6] = (byte) slot;
		int n = Math.min(8, serial.length);
		System.arraycopy(serial, serial.length - n, block, 16 - n, n);
		timeBlock = block;
		return block;
	}

	/**
	 * 16 bytes: CMAC under the time key of the time block, then of that with the PIN when there
	 * is one.
	 */
	final byte[] computeOtp(Vector buffers, byte[] key) throws InvalidInputException, KdfException, ProcessingException, DerivationException {
		if (timeBlock == null || key == null)
			throw new InvalidInputException("time block not computed");
		Vector input = new Vector();
		input.add(timeBlock);
		byte[] out = new SignatureEngine(new String(serial, StandardCharsets.US_ASCII), null).computeMac(input, key);
		if (secret.length > 0) {
			input.add(secret);
			out = new SignatureEngine(null, null).computeMac(input, out);
		}
		buffers.add(out);
		return out.clone();
	}

	/**
	 * CMAC under the key of time, counter, window and payload.
	 */
	final byte[] sign(byte[] key, Date date, int counter, int windowEnd, int windowStart, byte[] payload) throws InvalidInputException, KdfException, ProcessingException, DerivationException {
		Vector input = new Vector();
		input.add(computeTimeBlock(date, 0));
		input.add(new byte[] {(byte) (counter >> 8), (byte) counter, (byte) windowEnd, (byte) windowStart});
		input.add(secret);
		input.add(payload);
		return new SignatureEngine(null, null).computeMac(input, key);
	}
}
