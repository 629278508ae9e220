/*
 * SecurIDLib error for a CT-F whose typo checksum does not match.
 */
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtfTypoChecksumException extends SecurIDLibException
{
	public CtfTypoChecksumException()
	{
	}
}
