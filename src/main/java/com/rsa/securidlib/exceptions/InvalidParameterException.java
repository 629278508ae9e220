/*
 * A checked exception that TokenDecoder throws when the serial or the seed blob is null.
 */
package com.rsa.securidlib.exceptions;

public class InvalidParameterException extends SecurIDLibException
{
	public InvalidParameterException()
	{
	}
}
