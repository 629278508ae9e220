/*
 * Interface for a transaction data package. parse reads the package, and getters return its text
 * fields. getKeyTimeDate converts the key time and can throw ParseException. getPackageBytes
 * encodes the whole package.
 */
package com.rsa.securidlib.txsigning;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.otp.source.OtpSource;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

/**
 * A parsed transaction data package (TDP).
 */
public interface TransactionData {
	public void setSigned();

	public void setSigner(OtpSource signer);

	public void parse() throws InvalidParameterException;

	public String getVersion();

	public String getKeyTime();

	public Date getKeyTimeDate() throws ParseException;

	public String getSerialNumber();

	public String getPayloadName();

	public String getEncryptedData();

	public String getInitVector();

	public byte[] getPackageBytes() throws UnsupportedEncodingException;
}
