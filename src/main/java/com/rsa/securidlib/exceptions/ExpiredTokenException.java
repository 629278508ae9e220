/*
 * A checked SecurIDLibException subtype with no message or cause; only its type carries meaning.
 */
package com.rsa.securidlib.exceptions;

public class ExpiredTokenException extends SecurIDLibException
{
	public ExpiredTokenException()
	{
	}
}
