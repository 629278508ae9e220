/*
 * A checked SecurIDLibException subtype with no message or cause; only its type carries meaning.
 */
package com.rsa.securidlib.exceptions;

public class InvalidPinException extends SecurIDLibException
{
	public InvalidPinException()
	{
	}
}
