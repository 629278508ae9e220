package com.rsa.securidlib.sdtid;

/**
 * One text element of a token file: its element name (tag), its text, and the dotted path of
 * its parents (data).
 */
public final class XmlValue {
	public final String tag;
	public final String text;
	public final String data;

	public XmlValue(String path, String name, String value) {
		this.data = path;
		this.tag = name;
		this.text = value;
	}
}
