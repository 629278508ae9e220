/*
 * A checked SecurIDLibException subtype carrying no message or cause, told apart only by type.
 */
package com.rsa.securidlib.exceptions;

public class UnsupportedTokenFormatException extends SecurIDLibException
{
	public UnsupportedTokenFormatException()
	{
	}
}
