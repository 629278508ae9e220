package com.rsa.securidlib.android.tdp;

import android.util.Xml;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.engine.SignatureEngine;
import com.rsa.securidlib.engine.TokenClock;
import com.rsa.securidlib.engine.TokenCalculator;
import com.rsa.securidlib.errors.InvalidInputException;
import com.rsa.securidlib.otp.source.OtpSource;
import com.rsa.securidlib.txsigning.TransactionData;

import app.base64.Base64Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The Class TransactionParser.
 */
public final class TransactionParser implements TransactionData, ContentHandler, ErrorHandler {
	
	/**
	 * The character buffer.
	 */
	private static char[] charBuffer = new char[1024];
	
	/**
	 * The TDP decoded as UTF-8 text.
	 */
	private String xmlText;
		
	/**
	 * The in transaction package.
	 */
	private boolean inTransactionPackage;
	
	/**
	 * The serial number.
	 */
	public String serialNumber = null;
	
	/**
	 * The payload name.
	 */
	private String payloadName = null;
	
	/**
	 * The text buffer.
	 */
	private StringBuilder textBuffer;
	
	/**
	 * The encrypted data.
	 */
	private String encryptedData = null;
	
	/**
	 * The init vector.
	 */
	private String initVector = null;
	
	/**
	 * The key time.
	 */
	private String keyTime = null;
	
	/**
	 * The mac.
	 */
	private String mac = null;
	
	/**
	 * The in init vector.
	 */
	private boolean inInitVector;
	
	/**
	 * The in key time.
	 */
	private boolean inKeyTime;
	
	/**
	 * The in encrypted data.
	 */
	private boolean inEncryptedData;
	
	/**
	 * The in serial no.
	 */
	private boolean inSerialNumber;
	
	/**
	 * The in payload name.
	 */
	private boolean inPayloadName;
	
	/**
	 * The in mac.
	 */
	private boolean inMac;
	
	/**
	 * The signed.
	 */
	public boolean signed;
	
	/**
	 * The signer.
	 */
	private OtpSource signer;
	
	/**
	 * The tdp output buffer.
	 */
	private StringBuilder output;	
	
	/**
	 * The tdp version.
	 */
	private String version;
	
	/**
	 * The tdp raw.
	 */
	private byte[] raw;
	
	/**
	 * The Constructor.
	 *
	 * @param data the tdp raw data
	 * @throws InvalidParameterException the invalid parameter exception
	 */
	public TransactionParser(byte[] data) throws InvalidParameterException {
		if (null == data) {
			throw new InvalidParameterException();
		}
		else if (data.length > 4096 ) {
			throw new InvalidTdpLengthException();
		}
		raw = data;
	}
	
	/**
	 * Search the version.
	 *
	 * @param packageBytes the package
	 * @return the string
	 * @throws InvalidInputException the invalid input exception
	 */
	private String extractVersion( final byte[] packageBytes) throws InvalidInputException {
		String ret = "";
		try {
			int i = 0;
			// The version is read by plain text splitting, not by the XML parser. Only the first
			// tag whose text starts with p:TransactionDataPayload is examined, and its first token
			// starting with version= wins, with every double quote removed: version="2.1" gives
			// 2.1. If the tag or the attribute is missing, the result is an empty string.
			xmlText = new String(packageBytes, "UTF-8");
			String[] parts = xmlText.split("[<>]");
						
			while (i < parts.length) {
				if( parts[i].startsWith("p:TransactionDataPayload")) {
						parts = parts[i].split("\\s");
						int j = 0;
						while (j < parts.length) {
							if (parts[j].startsWith("version=")) {
								ret = parts[j].replace("version=", "").replace("\"", "");
								break;
							}
							j++;
						}
						break;
				}
				i++;
			}
		} catch (UnsupportedEncodingException e) {
			throw new InvalidInputException("cannot convert TDP to UTF-8");
		}		
		return ret;	
	}
	
	/**
	 * Method will append data into buffer.
	 *
	 * @param strData the text
	 */
	private void appendText(String strData) {
		// Null or empty text is dropped, and nothing is written while output is null.
		if (null != output && null != strData && strData.length() > 0){
			output.append(strData);
		}
	}
	
	/**
	 * Append pair.
	 *
	 * @param strName the name
	 * @param strValue the value
	 */
	private void appendPair(String strName, String strValue) {
		// attribute with content
		appendText(strName);
		appendText(strValue);
		appendText(strName);
	}
	
	/**
	 * Wrap value.
	 * 
	 * @param strName the element name
	 * @param strValue the value
	 *
	 * @return the string
	 */
	private static String wrapValue(String strName, String strValue) {
		// Wrap a value with attribute name
		return (strName + strValue + strName);
	}
	
	/**
	 * Verify signature.
	 *
	 * @param signer the signer
	 * @return true, if successful
	 */
	private boolean verifySignature(final OtpSource signer) {
		boolean ret = false;
		try {
			TokenCalculator calculator = ((TokenCalculator)signer);
			byte [] data = getPackageBytes();
			if(data == null || data.length <= 0){
				throw new InvalidInputException("padNChunk invalid dataInput");
			}
			Vector /*byte[] */dataBlockList = new Vector();
			int offset = 0;
			int length = data.length;
			while(length > 0)
			{
				byte[] dataBlock = new byte[ 16 ];
				Arrays.fill(dataBlock, (byte)0);

				int temp = length > 16 ?
				16 : length;
				if(length >= 16){
					System.arraycopy(data, offset, dataBlock, 0, temp);	
				}else{
					/* Pad with (16-n) bytes of value 16-n */
					Arrays.fill(dataBlock,(byte) ( ( 16 ) - length ));
					// A short final block of n bytes is first filled with the value 16-n. For
					// example, 20 bytes give one full block, then 4 data bytes followed by twelve
					// bytes of value 12.
					System.arraycopy(data, offset, dataBlock, 0, length);
				}
				dataBlockList.add(dataBlock);
				/*
				 * A final full block is followed by a block of zero bytes.
				 */
				if((length) == 16){
					byte[] specialDataBlock = new byte[16];
					Arrays.fill(specialDataBlock, (byte)0);
					dataBlockList.add(specialDataBlock);
				}				
				
				offset += 16;
				length -= 16;
			}
			String paddedSerialNumber = calculator.getPaddedSerialNumber();
			
			SignatureEngine signatureEngine = 
					new SignatureEngine(paddedSerialNumber,null);
			// Keying material is generated for the time parsed from p:KeyTime.
			final Date kt = getKeyTimeDate();			
			byte[] keyingMaterial = (signer.generate(kt));
			data =  signatureEngine.computeMac( dataBlockList, keyingMaterial);
			/*
			 * compare the Signature(XMLsignature) data with 
			 * calculated signature data.
			 */
			final boolean matches = Arrays.equals(data ,(Base64Util.decodeString(mac) ));
																																																				
			/*
			 * clear the padded data list 
			 */
			TokenCalculator.clearBufferList(dataBlockList);
			ret = matches;
							
		}catch (Exception e ) {
			ret = false;			 
		}	 
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#parse()
	 */
	@Override
	public final void parse() throws InvalidParameterException {
		try {
			// Extract the version first.
			version = extractVersion(raw);
			if(xmlText == null) {
				xmlText = new String(raw, "UTF-8");
			}
			Xml.parse(xmlText, this);
			// The signature is checked only when setSigned was called before parse. A failed check
			// is reported as InvalidParameterException, like any parse error.
			if (true == signed) {
				// Validate signature if the tdp is signed.
				if( !verifySignature(signer) ) {
					throw new InvalidParameterException();
				}
			}
		} catch (InvalidInputException e) {
		    throw new InvalidParameterException();
		} catch (IOException e) {
		    throw new InvalidParameterException();
		} catch (SAXException ex) {
			throw new InvalidParameterException();
		}
		
	}  // parse 
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#setSigner(com.rsa.securidlib.otp.source.OtpSource)
	 */
	@Override
	public final void setSigner(OtpSource signer) {
		this.signer = signer;		 
	}
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#setSigned()
	 */
	@Override
	public final void setSigned() {
		this.signed = true;		 
	}
			

	/**
	 * The package text used for the signature.
	 */
	StringBuffer tdp = new StringBuffer();

	/**
	 * Whether the closing package tag was appended.
	 */
	boolean packageClosed = false;
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public final void characters(char[] ch, int start, int length)
			throws SAXException {
		// One text node may arrive in several chunks, so the chunks are appended.
		textBuffer.append(ch, start, length);
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	@Override
	public final void endDocument() throws SAXException {
		//ignore
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */	
	@Override
	public final void endElement(String nameSpaceURI, String localName,
			String qName) throws SAXException {
		
		final String data = textBuffer.toString();
						
		// The signed text starts with the package tag name at the first closed element. It ends
		// with that name once the package element closes, so it reads p:TransactionPackage, then
		// the fields in document order, then p:TransactionPackage again.
		if (tdp.length() == 0) {
			tdp.append("p:TransactionPackage");
		}
		
		if (true == inKeyTime) {
			if (null == keyTime) {
				// Only the first occurrence of a field goes into the signed text and is stored, so
				// a repeat changes neither. Each field is wrapped as name, value, name: serial 123
				// gives p:SerialNumber123p:SerialNumber.
				tdp.append(wrapValue("p:KeyTime", data));
				keyTime = data;
			}
			appendPair(qName, data); // attribute with content
		} else if (true == inInitVector) {
			if (null == initVector) {
				tdp.append(wrapValue("p:InitializationVector", data));
				initVector = data;
			}
			appendPair(qName, data);
		} else if (true == inMac) {
			// The MAC stays out of the signed text because it is the value compared against.
			mac = data;			
		} else if (true == inPayloadName) {
			// An empty payload name adds nothing to the signed text, but it is still stored, so a
			// later payload name is neither added nor stored.
			if (null == payloadName) {
				if (null != data && data.length() > 0) {
					tdp.append(wrapValue("p:PayloadName", data));
				}
				payloadName = data;
			}			
			if (null != payloadName && payloadName.length() > 0) {
				appendPair(qName, payloadName); // attribute with content
			}

		} else if (true == inSerialNumber) {
			if (null == serialNumber) {
				tdp.append(wrapValue("p:SerialNumber", data));
				serialNumber = data;
			}
			appendPair(qName, serialNumber); // attribute with content
		} else if (true == inEncryptedData) {
			if (null == encryptedData) {
				tdp.append(wrapValue("p:EncryptedTransactionData", data));
				encryptedData = data;
			}
			appendPair(qName, encryptedData); // attribute with content
		} else if (true == qName.equals("p:TransactionPackage")) {
			if (!packageClosed) {
				tdp.append("p:TransactionPackage");
				packageClosed = true;
			}

		}
		// All flags are cleared at each end tag, so text that follows a nested child is not
		// assigned to the parent field.
		inKeyTime = inEncryptedData = inInitVector = inSerialNumber =
				inPayloadName = inMac = inTransactionPackage = false;

		textBuffer.setLength(0);
		 		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	@Override
	public final void endPrefixMapping(String s) throws SAXException {
		//ignore		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public final void error(SAXParseException exception) throws SAXException {
		//ignore
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	@Override
	public final void fatalError(SAXParseException exception)
			throws SAXException {
		//ignore			
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	@Override
	public final void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		//ignore				
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getKeyTimeDate()
	 */
	@Override
	public final Date getKeyTimeDate() throws ParseException {
		// The key time must be in UTC, to the second, with a literal Z; any other form throws
		// ParseException. If there is no key time, the result is null.
		DateFormat dateFmt = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
		dateFmt.setTimeZone( TokenClock.utcZone );
		if ( null != keyTime ) {
			return dateFmt.parse( keyTime );
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getVersion()
	 */
	@Override
	public final String  getVersion() {
		return version;
	}
		
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public final void processingInstruction(String target, String data)
			throws SAXException {
		//ignore				
	}
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getEncryptedData()
	 */
	@Override
	public final String getEncryptedData() {
		return encryptedData;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public final void setDocumentLocator(Locator locator) {
		//ignore				
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	@Override
	public final void skippedEntity(String name) throws SAXException {
		//ignore				
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public final void startDocument() throws SAXException {

		// The buffer is created once and then reused.
		if (null == textBuffer)
			textBuffer = new StringBuilder();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public final void startElement(String nameSpaceURI, String localName,
			String qName, Attributes attributes) throws SAXException {
				
		// Elements are matched by qualified name, so fields are recognised only with the p:
		// prefix.
		inKeyTime = qName.equals("p:KeyTime");
		inEncryptedData = qName.equals("p:EncryptedTransactionData");
		inInitVector = qName.equals("p:InitializationVector");
		inSerialNumber = qName.equals("p:SerialNumber");
		inPayloadName = qName.equals("p:PayloadName");
		inMac = qName.equals("p:MAC");
		inTransactionPackage = qName.equals("p:TransactionPackage");
						
		// Text is reset at every element start and end, so a field holds only the text of its own
		// leaf element.
		textBuffer.setLength(0);
		// Start a new field
								
		if (true == inTransactionPackage) {
			appendText(qName);			
		} 
		
	}
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getPackageBytes()
	 */
	@Override
	public final byte[] getPackageBytes() throws UnsupportedEncodingException {
		// The MAC is computed over these UTF-8 bytes of the signed text.
		return tdp.toString().getBytes("UTF-8");
	}
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getInitVector()
	 */
	@Override
	public final String getInitVector() {
		return initVector;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public final void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		//ignore				
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	@Override
	public final void warning(SAXParseException exception) throws SAXException {
		//ignore				
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getKeyTime()
	 */
	@Override
	public final String getKeyTime() {
		return keyTime;
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getSerialNumber()
	 */
	@Override
	public final String getSerialNumber() {
		return serialNumber;
	}
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.txsigning.TransactionData#getPayloadName()
	 */
	@Override
	public final String getPayloadName() {
		return payloadName;
	}


}
