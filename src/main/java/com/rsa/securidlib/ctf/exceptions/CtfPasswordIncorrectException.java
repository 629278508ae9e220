/*
 * SecurIDLib error for a wrong CT-F import password.
 */
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtfPasswordIncorrectException extends SecurIDLibException
{
	public CtfPasswordIncorrectException()
	{
	}
}
