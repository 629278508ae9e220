/*
 * Base of the CT-KIP client errors, a SecurIDLibException built without arguments.
 */
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CTKIPException extends SecurIDLibException
{
	public CTKIPException()
	{
	}
}
