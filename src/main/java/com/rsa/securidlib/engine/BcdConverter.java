package com.rsa.securidlib.engine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Helper class for nunber to binnary-coded-decimal encoding.
 * 
 *
 */
final class BcdConverter
{
	private static HashMap cache = new HashMap();
	private static String[] DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/**
	 * Encode a decimal string to BCD.
	 *
	 * @param number_in
	 * @return b
	 */
	private static synchronized byte[] decimalToBcd(String number_in)
	{
		Long.parseLong(number_in); // rejects non-numeric input
		if (0 == cache.size()) {
			for (int i=0; i<DIGITS.length; i++) {
				cache.put(DIGITS[i], new Byte((byte)i));
			}
		}

		Vector v = new Vector();

		if (null != number_in && number_in.length() > 0) {
			int len = number_in.length();
			for (int i=0; i<len; i++) {
				String str = i < len - 1? 
						number_in.substring(i, i+1):
						number_in.substring(i);
				v.add((Byte)cache.get(str));
			}
		}
		
		int lenParsed = v.size();
		if ((lenParsed % 2) > 0) {
			v.insertElementAt(cache.get("0"), 0);
			lenParsed++;
		}
		
		int len_bcd = lenParsed / 2;
		byte[] bcd = new byte[len_bcd];
		
		for (int i=0; i<len_bcd; i++) {
			int k = i*2;
			bcd[i] = (byte) (
					(int) ((Byte) v.elementAt(k)).byteValue() * 16
					+ (int) ((Byte) v.elementAt(k+1)).byteValue()
			);
		}
		
		return bcd;
	}

	/**
	 * Date is encoded to string by using SimpleDataFormat with pattern "yyyyMMddHHmmss"
	 * 
	 * @param date_in
	 * @param tz
	 * @return
	 */
	public static byte[] dateToBcd(Date date_in, TimeZone tz)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(tz);
		String dat = sdf.format(date_in);
		return decimalToBcd(dat);
	}
}
