/*
 * Activation code error narrowed to a code of unacceptable length.
 */
package com.rsa.ctkip.exceptions;

public class CtkipInvalidActivationCodeLengthException extends CtkipInvalidActivationCodeException
{
	public CtkipInvalidActivationCodeLengthException()
	{
	}
}
