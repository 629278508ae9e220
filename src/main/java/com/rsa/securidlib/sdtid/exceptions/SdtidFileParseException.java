/*
 * A checked SecurIDLibException subtype with no message or cause.
 */
package com.rsa.securidlib.sdtid.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class SdtidFileParseException extends SecurIDLibException
{
	public SdtidFileParseException()
	{
	}
}
