/*
 * CT-KIP error for a bad server URL; the length error is a subtype of it.
 */
package com.rsa.ctkip.exceptions;

public class CtkipInvalidUrlException extends CTKIPException
{
	public CtkipInvalidUrlException()
	{
	}
}
