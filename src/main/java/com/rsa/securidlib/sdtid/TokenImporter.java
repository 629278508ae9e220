/*
 * Imports one token from SDTID bytes. The caller's key ki is unwrapped, then the header and the
 * token body are each decrypted and MAC-checked. A SHA1withRSA batch signature over the TKNHeader
 * and TKN elements is verified unless the BatchCertificate text matches the decoder's expected
 * value. Attributes are then read, most tags falling back to a Def-prefixed form, and reduced to
 * small integer codes. The seed is rebuilt and wrapped in SecureBytes, algorithm and form factor
 * are enforced, and the resulting TokenEntry goes to the TokenHandler. EncryptFailException and
 * XmlParseException are remapped to import-failure and file-parse exceptions.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.engine.CryptoEngine;
import com.rsa.securidlib.context.engine.CryptoMarker;
import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.exceptions.SdtidFileParseException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;
import com.rsa.securidlib.xml.XmlLookup;

import app.base64.Base64Util;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

public final class TokenImporter
{
    /**
     * Must be an XmlReader, since importToken casts it to one.
     */
    private XmlLookup xmlLookup;
    /**
     * Must be an AesCipherFactory, since importToken casts it to one.
     */
    private CryptoMarker cipherFactory;
    private CryptoEngine cryptoProvider;
    private TokenHandler tokenStore;

    public TokenImporter(XmlLookup xmlLookup, CryptoMarker cipherFactory, 
    		CryptoEngine cryptoProvider, 
            TokenHandler tokenStore) throws InvalidParameterException
    {
        // Only the engine and the store are checked; the lookup and the factory may still be null
        // here.
        if (null == cryptoProvider || null == tokenStore) {
            throw new InvalidParameterException();
        }

        this.xmlLookup = xmlLookup;
        this.cipherFactory = cipherFactory;
        this.cryptoProvider = cryptoProvider;
        this.tokenStore = tokenStore;
    }	    
    
	public final TokenEntry importToken(byte inBytes[], 
			SecureBytes ki) throws InvalidParameterException,
			TokenImportFailureException,
			UnsupportedTokenFormatException,
			WrongFormFactorException,
			SdtidFileParseException,
			DeviceIDInaccessibleException,
			InvalidDeviceBindingException, 
			ExpiredTokenException, 
			DecryptFailException {

		try {
			if (null == inBytes || 0 == inBytes.length) {

				// bad input
				throw new InvalidParameterException();
			}

			AesCipherFactory ciphers = (AesCipherFactory) this.cipherFactory;
			SdtidParser sdtid = new SdtidParser(inBytes, (XmlReader) xmlLookup);
			TokenDecoder td = new TokenDecoder(sdtid, ciphers);

			// unwrap key
			byte k2[] = td.unwrapKey(ki);

			// decrypt payload (i.e. TokenHeader block)
			byte headerBlock[] = td.decryptPayload(k2);

			// A static key read from TokenDecoder after payload decryption; if it is null or empty
			// the import stops before the header MAC check.
			byte encryptionKey[] = TokenDecoder.encryptionKey;
			if (encryptionKey == null || encryptionKey.length == 0) {
				throw new InvalidParameterException();
			}

			// validate it
			td.verifyMac(
					headerBlock,
					encryptionKey,
					"TKNHeader",
					"HeaderMAC");

			// decrypt token block
			byte tokenBlock[] = td.decryptBody(k2);

			// The same check applies to the MAC key used for the token body.
			byte macKey[] = TokenDecoder.macKey;
			if (macKey == null || macKey.length == 0) {
				throw new InvalidParameterException();
			}

			// validate it
			td.verifyMac(
					tokenBlock,
					macKey,
					"TKN",
					"TokenMAC");
			
			// verify tokens' signature, unless the certificate equals the decoder's expected value
			String text = td.sdtid.r.getValue("BatchCertificate");
			if (text == null) throw new DecryptFailException();
			// An exact text match with the decoder's expected value skips the signature check
			// entirely.
			boolean certMatch = (0 == text.compareTo(td.expectedName))? true: false;
			
			if (!certMatch) {
				try {
					// The certificate text is base64 of an X.509 certificate whose public key
					// verifies the batch signature.
					byte inBytes2[] = Base64Util.decodeString(text);
					ByteArrayInputStream bais = new ByteArrayInputStream(inBytes2);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					Certificate cert = cf.generateCertificate(bais);
					
					Signature sig = Signature.getInstance("SHA1withRSA");
					sig.initVerify(cert);
					
					String[] tagNames = { "TKNHeader", "TKN" };
					
					// first get all the elements we have to verify
					Vector contents = td.sdtid.findElements("", tagNames, true);
					for (int i=0; i<contents.size(); i++) {
						XmlValue xe = (XmlValue) contents.get(i);
						td.verifySignedElement(xe.tag, xe.text, xe.data, sig);
					}
					
					// finally, get the signature blob
					text = td.sdtid.r.getValue("BatchSignature");
					if (text == null) throw new DecryptFailException();
					
					inBytes2 = Base64Util.decodeString(text);

					// validate the blob
					if (!sig.verify(inBytes2, 0, inBytes2.length)) {
						
						// bad file
						throw new DecryptFailException();
					}
				}
				catch (CertificateException ex) {
		
					// bad file
					throw new DecryptFailException();
				}
				catch (NoSuchAlgorithmException ex) {
		
					// bad file
					throw new DecryptFailException();
				}
				catch (InvalidKeyException ex) {
		
					// bad file
					throw new DecryptFailException();
				}
				catch (SignatureException ex) {
		
					// bad file
					throw new DecryptFailException();
				}
			}

			// get other optional parameters
			String temp, name, serNo;

			temp = sdtid.r.getValue("Nickname");
			// A missing nickname becomes empty; it is later cut to 32 characters.
			name = temp != null ? temp : "";
			
			serNo = sdtid.getSerialNumber();

			// Throws XmlParseException, remapped below, if neither Death nor DefDeath is present.
			long expires = sdtid.getDeathDate();

			int digits = 0;
			int timeStep = 0;

			// Digits of 6 or 8 are kept; any other number gives 0, and an absent value leaves 0.
			temp = sdtid.r.getValue("Digits");
			if (null == temp || 0 == temp.length()) {
				temp = sdtid.r.getValue("DefDigits");
			}
			if (temp != null && temp.length() > 0) {
				digits = Integer.parseInt(temp);
				if (digits !=6 && digits != 8) {
					digits = 0;
				}
			}

			temp = sdtid.r.getValue("Interval");
			if (temp == null || 0 == temp.length()) {
				temp = sdtid.r.getValue("DefInterval");
			}
			if (temp != null && temp.length() > 0) {
				// The interval is kept only within 1..86400, otherwise it becomes 0.
				timeStep = Integer.parseInt(temp);
				if (timeStep <= 0 || timeStep > 86400) {
					timeStep = 0;
				}
			}

			int mode = 0;

			temp = sdtid.r.getValue("Mode");
			if (temp == null || 0 == temp.length()) {
				temp = sdtid.r.getValue("DefMode");
			}
			if (temp != null && temp.length() > 0) {
				// Modes 0-3 are kept and any other number becomes 9; an absent value leaves 0.
				mode = Integer.parseInt(temp);
				switch (mode) {
				case 1: mode = 1; break;
				case 2: mode = 2; break;
				case 3: mode = 3; break;
				case 0: mode = 0; break;
				default: mode = 9; break;
				}
			}

			// The PIN code comes from AddPIN and PinType, each with a Def fallback, and every
			// branch below overwrites this initial value. If either is missing the code is 30, and
			// PinType 1 gives 32. With PinType empty or 0, AddPIN 0 gives 31 and AddPIN 1 gives
			// 33. An empty AddPIN gives 32 with an empty PinType and 33 with PinType 0. Anything
			// else gives 30. For example, AddPIN "1" with an empty PinType gives 33.
			int pin = 33;
			String addPin = sdtid.r.getValue("AddPIN");

			if (addPin == null || 0 == addPin.length()) {
				addPin = sdtid.r.getValue("DefAddPIN");
			}

			temp = sdtid.r.getValue("PinType");

			if (temp == null || 0 == temp.length()) {
				temp = sdtid.r.getValue("DefPinType");
			}

			if (null == addPin || null == temp) {

				pin = 30;
			}
			else {

				int addPinValue = addPin.length() > 0 ? Integer.parseInt(addPin) : -1;
				int type2 = temp.length() > 0 ? Integer.parseInt(temp) : -1;

				if (type2 == -1) {

					if (addPinValue == -1) {

						pin = 32;
					}
					else if (addPinValue == 0) {

						pin = 31;
					}
					else if (addPinValue == 1) {

						pin = 33;
					}
					else {

						pin = 30;
					}
				}
				else if (type2 == 0) {

					if (addPinValue == -1) {

						pin = 33;
					}
					else if (addPinValue == 0) {

						pin = 31;
					}
					else if (addPinValue == 1) {

						pin = 33;
					}
					else {

						pin = 30;
					}
				}
				else if (type2 == 1) {

					pin = 32;
				}
				else {

					pin = 30;
				}
			}

			// Alg values 0, 1 or 4 are kept, and other numbers or an absent value give 9. Only 1
			// and 4 pass the check further down.
			int algorithm = 9;

			temp = sdtid.r.getValue("Alg");
			if (temp == null || 0 == temp.length()) {
				temp = sdtid.r.getValue("DefAlg");
			}
			if (temp != null && temp.length() > 0) {
				algorithm = Integer.parseInt(temp);
				switch (algorithm) {
				case 0: algorithm = 0; break;
				case 1: algorithm = 1; break;
				case 4: algorithm = 4; break;
				default: algorithm = 9; break;
				}
			}

			int formFactor = 2;

			temp = sdtid.r.getValue("FormFactor");
			if (temp == null || 0 == temp.length()) {
				temp = sdtid.r.getValue("DefFormFactor");
			}
			if (temp != null && temp.length() > 0) {
				// A value starting with 2 maps to 1 and anything else to 2; an absent value stays
				// 2. Only 1 is accepted below, so "20" imports while "1" throws
				// WrongFormFactorException.
				formFactor = temp.startsWith("2") ? 1 : 2;
			}

			long birthDate = sdtid.getBirthDate();
			int maxUse = -1;
			// Algorithm 4 requires MaxTxCounter, with no Def fallback; other algorithms keep -1.
			if (4 == algorithm) {

				temp = sdtid.r.getValue("MaxTxCounter");
				if (null ==	temp) {
					throw new InvalidParameterException();
				}
				maxUse = Integer.parseInt(temp);
			}

			int deviceCompliance = 0;

			temp = sdtid.r.getValue("DeviceCompliance");
			if (temp == null || 0 == temp.length()) {
				temp = sdtid.r.getValue("DefDeviceCompliance");
			}
			if (temp != null && temp.length() > 0) {
				deviceCompliance = Integer.parseInt(temp);
				// Positive values collapse to 1; zero and negatives are kept as they are.
				if (deviceCompliance > 0) deviceCompliance = 1;
			}

			temp = sdtid.r.getValue("DeviceSerialNumber");
			String deviceSerial = temp != null ? temp : "";

			String blob = sdtid.r.getValue("Seed");
			
			// The key is unwrapped again from ki. With the TokenEncrypt label, the serial and
			// TokenDecoder.keyType, it fills the 16-byte key used to rebuild the seed from the
			// Seed blob.
			k2 = td.unwrapKey(ki);

			byte[] seedKey = new byte[16];
			td.fillEncryptBlock(seedKey, "TokenEncrypt",
					td.sdtid.getSerialNumber(),
					k2,
					TokenDecoder.keyType);
			byte[] seed = td.buildSeed(blob, serNo, seedKey);

			// wrap the seed in secure bytes
			CryptoProvider cp = CryptoProvider.getInstance();
			// The engine is installed only on first use; an initialisation failure is ignored and
			// the import continues.
			if (!cp.isReady()) {

				// set the engine if not done already
				try {
				    cp.setEngine(cryptoProvider);
				}
				catch(CryptoInitializationException ex2) {
				    // ignored
				}
			}	
			SecureBytes secureSeed = new SecureBytes(seed);
			// The plain seed array is wiped once it has been wrapped.
			SecureBytes.wipe(seed);
			
			// enforce requirements
			if (4 == algorithm || 1 == algorithm ) {
				
				// supported algorithms
			}
			else {

				// unsupported algorithm
				throw new UnsupportedTokenFormatException();
			}

			if (formFactor != 1) {
			
				// wrong form factor
				throw new WrongFormFactorException();
			}
			
			if (name.length() > 32) {
				
				// truncate to 32 max.
				name = name.substring(0, 32);
			}
			
			// birthDate is passed twice, as the fourth and the thirteenth argument.
			TokenEntry te = new TokenEntry(
					secureSeed, 
					name, 
					serNo, 
					birthDate, 
					expires,
					digits, 
					timeStep, 
					mode, 
					pin, 
					deviceSerial,
					algorithm,
					maxUse,
					birthDate,
					deviceCompliance
			);

			// The store receives the entry before it is returned to the caller.
			tokenStore.process(te);
			
			return te;
		}
		catch (EncryptFailException ex) {

			// decrypt fail
			throw new TokenImportFailureException();
		}
		catch (XmlParseException ex) {

			// invalid file
			throw new SdtidFileParseException();
		}
	}
}
