/*
 * URL error narrowed to a URL of unacceptable length.
 */
package com.rsa.ctkip.exceptions;

public class CtkipInvalidUrlLengthException extends CtkipInvalidUrlException
{
	public CtkipInvalidUrlLengthException()
	{
	}
}
