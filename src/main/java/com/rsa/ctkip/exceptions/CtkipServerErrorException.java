/*
 * CT-KIP error reporting that the server answered with an error.
 */
package com.rsa.ctkip.exceptions;

public class CtkipServerErrorException extends CTKIPException
{
	public CtkipServerErrorException()
	{
	}
}
