/*
 * Reads token fields from an SDTID buffer through an XmlReader, which parses the buffer once in
 * the constructor; the getters then look up values by tag. Birth and death dates fall back to the
 * Def-prefixed tags when the value is missing or shorter than ten characters, and are parsed as
 * yyyy/MM/dd at UTC midnight. Any failure in the constructor becomes an XmlParseException.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

public final class SdtidParser
{
	String encoding = "UTF-8";
	XmlReader r = null;
	
	/**
	 * Parse a SDTID file.
	 * 
	 * @param inBytes
	 * @param r
	 * @throws InvalidParameterException
	 * @throws XmlParseException
	 */
	
	public SdtidParser(byte inBytes[], XmlReader r) throws InvalidParameterException, XmlParseException
	{
		if (null == inBytes || null == r) {
			throw new InvalidParameterException();
		}
		
		try {
			this.r = r;
			r.parse(inBytes);
			// The encoding reported by the reader replaces the UTF-8 default.
			encoding = this.r.getEncoding();
		}
		catch(Exception ex) {
			throw new XmlParseException();
		}
	}

	public final long getDeathDate() throws XmlParseException
	{
		try {
			String d = r.getValue("Death");
			// Ten characters is the length of a full yyyy/MM/dd value.
			if (d == null || d.length() < 10) {
				d = r.getValue("DefDeath");
			}
			if (d == null) {
				throw new XmlParseException();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			return sdf.parse(d).getTime();
		}
		catch(ParseException ex) {
			throw new XmlParseException();
		}
	}

	public final Vector findElements(String tagName, String[] subTagNames, boolean includeName) throws InvalidParameterException
	{
		// Only null is rejected; TokenImporter passes an empty tag name.
		if (tagName == null) {
			throw new InvalidParameterException();
		}
		return r.findElements(tagName, subTagNames, includeName);
	}

	public final String getSerialNumber()
	{
		return r.getValue("SN");
	}

	public final String getName()
	{
		return r.getValue("Name");
	}

	public final long getBirthDate() throws XmlParseException
	{
		try {
			String d = r.getValue("Birth");
			if (d == null || d.length() < 10) {
				d = r.getValue("DefBirth");
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			return sdf.parse(d).getTime();
		}
		catch(ParseException ex) {
			throw new XmlParseException();
		}
	}
}
