package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.util.Vector;

/**
 * Reader of a token file's XML.
 */
public interface XmlReader {
	public void parse(byte[] xmlBody) throws InvalidParameterException, XmlParseException;

	public String getEncoding();

	/** text of the first element with the name, or null */
	public String getValue(String elementName);

	/** XmlValue of every text element under the named elements */
	public Vector findElements(String path, String[] elementNames, boolean all) throws InvalidParameterException;
}
