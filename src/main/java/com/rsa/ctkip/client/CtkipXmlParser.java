package com.rsa.ctkip.client;

/**
 * Reader of a parsed CT-KIP server message.
 */
public interface CtkipXmlParser {
	public String getAttribute(String name);

	public String getElement(String name);
}
