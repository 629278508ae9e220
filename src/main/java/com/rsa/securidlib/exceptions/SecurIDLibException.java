/*
 * The checked base class that the library's other exception types extend, either directly or
 * through InvalidParameterException.
 */
package com.rsa.securidlib.exceptions;

public class SecurIDLibException extends Exception
{
	public SecurIDLibException()
	{
	}
}
