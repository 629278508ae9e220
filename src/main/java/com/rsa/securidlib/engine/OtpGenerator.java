/*
 * Turns a 16-byte seed, a serial number and a time into a passcode block by AES over a 16-byte
 * working block. The constructor places serial bytes in that block. generateCode first passes the
 * block, with its time bytes zeroed, to SignatureEngine.computeKey to get an intermediate key. It
 * then writes the BCD time and encrypts either once (SINGLE) or in four chained steps (TREE). The
 * low nibble of byte 15 is a step counter raised before each encryption, so each step encrypts a
 * different block.
 */
package com.rsa.securidlib.engine;

import com.rsa.securidlib.errors.DerivationException;
import com.rsa.securidlib.errors.InvalidInputException;
import com.rsa.securidlib.errors.KdfException;
import com.rsa.securidlib.errors.ProcessingException;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

final class OtpGenerator
{
	/**
	 * Layout: bytes 0-4 hold BCD time, 5-7 filler, 8-13 the serial, byte 14 and the high nibble of
	 * 15 come from DerivationBlock, and the low nibble of 15 is the counter.
	 */
	private byte[] block;
	private byte[] seed;
	
	private String serialNumber;
	private DerivationParams treeType;
	
	private final static byte zeros[] = { 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private OtpGenerator(){
		block = new byte[16];
		seed = new byte[16];
		java.lang.System.arraycopy(zeros, 0, block, 0, 16);
		java.lang.System.arraycopy(zeros, 0, seed, 0, 16);
	}

	/**
	 * Constructor
	 * 
	 * @param seed_in
	 * @param serialNumber
	 * @param treeType
	 * @throws InvalidInputException
	 */
	public OtpGenerator(byte seed_in[], String serialNumber, DerivationParams treeType) throws InvalidInputException
	{
		this();  // defaults
		
		if (seed_in == null || seed_in.length != 16) {
			throw new InvalidInputException("Null or invalid length seed");
		}
		java.lang.System.arraycopy(seed_in, 0, seed, 0, 16);

		if (serialNumber == null) {
			throw new InvalidInputException("Null Serial Number");
		}
		this.serialNumber = serialNumber;
		// The serial is converted to bytes, six are copied to offsets 8-13, and the temporary
		// array is zeroed.
		byte sn[] = HexUtil.hexToBytesWithPadding(serialNumber, 6, 1, 15);
		java.lang.System.arraycopy(sn, 0, block, 8, 6);
		Arrays.fill(sn, (byte)0);
		this.treeType = treeType;
	}


	/**
	 * One time passcode generation
	 * 
	 * @param time
	 * @param kt
	 * @return p8OTP
	 * @throws InvalidInputException
	 * @throws ProcessingException
	 * @throws DerivationException
	 * @throws KdfException
	 */
	public final byte[] generateCode(Date time, KeyType kt) throws InvalidInputException, ProcessingException, DerivationException, KdfException
	{
		DerivationBlock dp = new DerivationBlock(kt, treeType);
		byte b[] = dp.block;
		// Exactly two derivation bytes are required.
		if (b == null || b.length!= 2 ){
			throw new InvalidInputException("input invalid");
		}
		block[14] = b[0];
		// Keeps the counter nibble and takes the high nibble of b[1], so 0x03 combined with 0x5A
		// gives 0x53.
		block[15] &= 0xf;
		block[15] |= (b[1] & 0xf0);
		byte p8Otp[] = null;

		setCounter((byte) 1);

		// Time bytes are cleared so the intermediate key does not depend on the time.
		java.lang.System.arraycopy(zeros, 0, block, 0, 8);
		
		Vector vec = new Vector();
		vec.add(block);
		SignatureEngine se = new SignatureEngine(serialNumber, (String) null);
		byte x[] = se.computeKey(vec, seed);

		if (time == null) {
			throw new InvalidInputException("Null time input");
		}
		
		// The 14-digit yyyyMMddHHmmss string gives 7 BCD bytes; only the first 5, year through
		// hour, are copied.
		b = BcdConverter.dateToBcd(time, TokenClock.utcZone);
		java.lang.System.arraycopy(b, 0, block, 0, 5);

		block[5] = (byte) 0xaa;
		block[6] = (byte) 0xaa;
		block[7] = (byte) 0xaa;

		Arrays.fill(b, (byte)0);
		
		if (treeType == DerivationParams.SINGLE) {
			
			// The counter goes from 1 to 2 before the single encryption under key x.
			setCounter((byte) (getCounter() + 1));
			p8Otp = AesBlockCipher.aesEncryptBlock(block, x);
		}
		else if ( treeType == DerivationParams.TREE) {
			p8Otp = deriveTreeKey(x);
		}
		else {
			throw new InvalidInputException("Unrecognized Kdf TreeType: "+treeType);
		}
		
		return p8Otp;
	}

	/**
	 * Encrypts the block four times, putting back one of the masked bytes 2..4 before each further step.
	 * 
	 * @param x
	 * @return
	 * @throws ProcessingException
	 */
	private byte[] deriveTreeKey(byte x[]) throws ProcessingException
	{
		setCounter((byte) (getCounter() + 1));

		try {
			// Month, day and hour bytes are saved and masked with 0xaa. Each later step restores
			// one more of them and encrypts under the previous result, with the counter running
			// from 2 to 5.
			byte packed[] = new byte[3];
	
			packed[0] = block[2];
			packed[1] = block[3];
			packed[2] = block[4];
	
			block[4] = (byte) 0xaa;
			block[3] = (byte) 0xaa;
			block[2] = (byte) 0xaa;
			
			byte e1[] = AesBlockCipher.aesEncryptBlock(block, x);
	
			for (int i=0; i<3; i++) {
				
				block[i+2] = packed[i];
				setCounter((byte) (getCounter() + 1));
				e1 = AesBlockCipher.aesEncryptBlock(block, e1);
			}
	
			return e1;
		}
		catch(InvalidInputException ex) {
			throw new ProcessingException(ex.getMessage());
		}
		catch(KdfException ex) {
			throw new ProcessingException(ex.getMessage());
		}
		catch(DerivationException ex) {
			throw new ProcessingException(ex.getMessage());
		}
	}

	private byte getCounter()
	{
		return(byte) (block[15] & 0xf);
	}

	private void setCounter(byte c)
	{
		// Only the low four bits are kept, so 17 is stored as 1.
		byte b = (byte) (c & 0x0f);
		block[15] &= 0xf0;
		block[15] |= b;
	}
}
