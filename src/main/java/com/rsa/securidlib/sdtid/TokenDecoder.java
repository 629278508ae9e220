package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import app.base64.Base64Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys and checks of a token file. The file key is the first 16 bytes of SHA-256 over the
 * Base64 "Secret" value followed by the password. From it, AES-ECB over a block naming a label,
 * the serial and the key type gives the header MAC key, the token MAC key and the seed key. A MAC
 * is the first 16 bytes of HMAC-SHA256 over "path.name=text\n" of each element of the block
 * (MAC elements left out), stored in Base64. The seed is AES-ECB encrypted under the seed key.
 */
final class TokenDecoder
{
	static byte[] encryptionKey;
	static byte[] macKey;
	static int keyType = 1;

	final SdtidParser sdtid;
	/** the batch name; a BatchCertificate equal to it means an unsigned batch */
	final String expectedName;
	private final AesCipherFactory ciphers;

	TokenDecoder(SdtidParser sdtid, AesCipherFactory ciphers)
	{
		this.sdtid = sdtid;
		this.ciphers = ciphers;
		this.expectedName = sdtid.getName();
	}

	final byte[] unwrapKey(SecureBytes password) throws DecryptFailException, InvalidParameterException
	{
		String secret = sdtid.r.getValue("Secret");
		if (secret == null)
			throw new DecryptFailException();
		byte[] pass = password.decrypt();
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(Base64Util.decodeString(secret));
			if (pass != null)
				sha.update(pass);
			return Arrays.copyOf(sha.digest(), 16);
		} catch (Exception e) {
			throw new DecryptFailException();
		}
	}

	final byte[] decryptPayload(byte[] k2) throws EncryptFailException, InvalidParameterException
	{
		encryptionKey = new byte[16];
		fillEncryptBlock(encryptionKey, "TKNHeader", sdtid.getSerialNumber(), k2, keyType);
		return elementBytes("TKNHeader");
	}

	final byte[] decryptBody(byte[] k2) throws EncryptFailException, InvalidParameterException
	{
		macKey = new byte[16];
		fillEncryptBlock(macKey, "TKN", sdtid.getSerialNumber(), k2, keyType);
		return elementBytes("TKN");
	}

	private byte[] elementBytes(String tag) throws InvalidParameterException
	{
		StringBuilder text = new StringBuilder();
		Vector values = sdtid.findElements("", new String[] {tag}, false);
		for (int i = 0; i < values.size(); i++) {
			XmlValue v = (XmlValue) values.get(i);
			text.append(v.data).append('.').append(v.tag).append('=').append(v.text).append('\n');
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	final void verifyMac(byte[] block, byte[] key, String tag, String macTag) throws DecryptFailException
	{
		String stored = sdtid.r.getValue(macTag);
		if (stored == null)
			throw new DecryptFailException();
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			byte[] expected = Arrays.copyOf(mac.doFinal(block), 16);
			if (!MessageDigest.isEqual(expected, Base64Util.decodeString(stored)))
				throw new DecryptFailException();
		} catch (DecryptFailException e) {
			throw e;
		} catch (Exception e) {
			throw new DecryptFailException();
		}
	}

	/**
	 * out gets AES-ECB under k2 of: label (8 bytes, zero padded), last 7 serial characters, key type.
	 */
	final void fillEncryptBlock(byte[] out, String label, String serial, byte[] k2, int type) throws EncryptFailException, InvalidParameterException
	{
		if (serial == null)
			throw new InvalidParameterException();
		byte[] block = new byte[16];
		byte[] l = label.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(l, 0, block, 0, Math.min(8, l.length));
		byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
		int n = Math.min(7, s.length);
		System.arraycopy(s, s.length - n, block, 15 - n, n);
		block[15] = (byte) type;
		System.arraycopy(ciphers.newEcbCipher(k2).encrypt(block), 0, out, 0, 16);
	}

	final byte[] buildSeed(String blob, String serial, byte[] seedKey) throws InvalidParameterException, DecryptFailException, EncryptFailException
	{
		if (blob == null || serial == null)
			throw new InvalidParameterException();
		byte[] seed;
		try {
			seed = Base64Util.decodeString(blob);
		} catch (Exception e) {
			throw new DecryptFailException();
		}
		return ciphers.newEcbCipher(seedKey).decrypt(seed);
	}

	final void verifySignedElement(String tag, String text, String path, Signature sig) throws SignatureException
	{
		sig.update((path + "." + tag + "=" + text + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
