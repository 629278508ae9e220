/*
 * CT-KIP error for communication failures; CtkipUntrustedCertException is a subtype of it.
 */
package com.rsa.ctkip.exceptions;

public class CtkipCommunicationException extends CTKIPException
{
	public CtkipCommunicationException()
	{
	}
}
