/*
 * CT-KIP error for a rejected activation code; the length error is a subtype of it.
 */
package com.rsa.ctkip.exceptions;

public class CtkipInvalidActivationCodeException extends CTKIPException
{
	public CtkipInvalidActivationCodeException()
	{
	}
}
