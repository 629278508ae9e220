/*
 * SecurIDLib error for CT-F data that is not in the expected layout.
 */
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class InvalidCtfFormatException extends SecurIDLibException
{
	public InvalidCtfFormatException()
	{
	}
}
