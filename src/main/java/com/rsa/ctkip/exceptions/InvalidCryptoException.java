/*
 * CT-KIP error for invalid cryptographic input or results, built without arguments.
 */
package com.rsa.ctkip.exceptions;

public class InvalidCryptoException extends CTKIPException
{
	public InvalidCryptoException()
	{
	}
}
