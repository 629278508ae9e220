/*
 * A subtype of InvalidParameterException, so any handler that catches that class also catches this
 * one.
 */
package com.rsa.securidlib.exceptions;

public class InvalidTdpLengthException extends InvalidParameterException
{
	public InvalidTdpLengthException()
	{
	}
}
