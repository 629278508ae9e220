/*
 * A checked exception declared by XmlReader.parse; it carries no message or cause.
 */
package com.rsa.securidlib.exceptions;

public class XmlParseException extends SecurIDLibException
{
	public XmlParseException()
	{
	}
}
