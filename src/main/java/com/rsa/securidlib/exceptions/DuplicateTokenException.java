/*
 * SecurIDLib error for adding a token whose serial already exists.
 */
package com.rsa.securidlib.exceptions;

public class DuplicateTokenException extends SecurIDLibException
{
	public DuplicateTokenException()
	{
	}
}
