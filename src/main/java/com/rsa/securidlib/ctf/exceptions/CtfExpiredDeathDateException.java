/*
 * SecurIDLib error for a CT-F token whose death date has passed.
 */
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtfExpiredDeathDateException extends SecurIDLibException
{
	public CtfExpiredDeathDateException()
	{
	}
}
