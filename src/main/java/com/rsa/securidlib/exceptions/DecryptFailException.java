/*
 * SecurIDLib error for data that cannot be decrypted; KeyUpgrader moves on to the next key slot on
 * it.
 */
package com.rsa.securidlib.exceptions;

public class DecryptFailException extends SecurIDLibException
{
	public DecryptFailException()
	{
	}
}
