/*
 * Communication error narrowed to a server certificate that is not trusted.
 */
package com.rsa.ctkip.exceptions;

public class CtkipUntrustedCertException extends CtkipCommunicationException
{
	public CtkipUntrustedCertException()
	{
	}
}
