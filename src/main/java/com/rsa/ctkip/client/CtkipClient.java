/*
 * Runs the client side of a CT-KIP key exchange as a small state machine. buildClientHello returns
 * the opening XML and sets state 1. parseServerResponse handles a ServerHello by reading the
 * server's RSA key and nonce, RSA-encrypting a fresh random secret through the CryptoProvider and
 * returning a ClientNonce message (state 2). It handles a ServerFinished by reading the token
 * fields, deriving the session key with CmacUtil from that secret, the modulus and the nonce, and
 * checking the server MAC (state 0, or -2 on failure). XML is read through xmlParser when one is
 * set, otherwise by plain string search.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.common.util.Base64Util;
import com.rsa.ctkip.common.util.PrfAlgorithms;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.math.BigInteger;

public final class CtkipClient
{
  byte[] keyId = null;
  byte[] sessionKey = null;

  private String helloHeader = null;

  private byte[] tokenId = null;

  /**
   * Overwritten with random bytes on each ServerHello and RSA-encrypted for the server, then used
   * as the CMAC key for the session key and as MAC input.
   */
  private byte[] secret = new byte[16];
  /**
   * Replaced by the server's Nonce from ServerHello; it feeds the MAC 1 and session-key inputs.
   */
  private byte[] nonce = new byte[16];
  private String userId = null;
  private String serviceId = null;
  private byte[] mac = null;

  String keyExpiryDate = null;
  private String otpFormat = null;
  int defaultInterval = 0;
  int timeInterval = 0;
  int otpLength = 0;
  int timeoutSeconds = 30;

  private BigInteger exponentKey;
  private BigInteger modulusKey;
  private byte[] modulus;
  private byte[] exponent;
  /**
   * Gates the MAC 1 check on ServerHello; buildClientHello resets it to false.
   */
  private boolean macRequired = false;

  private boolean verifyServer = true;
  private boolean verifyExtensions = true;
  private CtkipXmlParser xmlParser;

  String deviceId = null;
  String deviceClass = null;
  String protocolVersion = "0";
  /**
   * Set to 0 after a successful step, -4 when a response is neither ServerHello nor
   * ServerFinished, and -5 when the MAC 2 check fails.
   */
  private int errorCode = -2;
  /**
   * -1 before any exchange, 1 after ClientHello, 2 after ClientNonce is built, 0 after a verified
   * ServerFinished, -2 after a failure; setters are accepted only in -1 or 0.
   */
  int state = -1;
  private CryptoProvider cryptoProvider;

  /**
   * A provider whose isValid() returns false is rejected with InvalidCryptoException.
   */
  public CtkipClient(CryptoProvider cryptoProvider)
          throws InvalidCryptoException
  {
    this.cryptoProvider = cryptoProvider;

    if (this.cryptoProvider.isValid() == false) {
      throw new InvalidCryptoException();
    }
  }

  /**
   * The value is inserted verbatim, so it may hold markup, as the echoed Extensions do; an empty
   * attr adds no space. For example, name A, attr x="1" and value v give <A x="1">v</A>.
   */
  protected static String buildXmlElement(String name, String attr, String value)
  {
    StringBuffer result = new StringBuffer("<").append(name);

    if (attr.length() != 0)
    {
      result.append(" ").append(attr);
    }

    result.append(">").append(value).append("</").append(name).append(">");

    return result.toString();
  }

  protected static String buildXmlElementBase64(String name, String attr, byte[] value)
  {
    return buildXmlElement(name, attr, Base64Util.encode(value));
  }

  /**
   * With a parser set, the lookup is delegated and response is ignored. Otherwise it returns the
   * text between the first two double quotes after the first occurrence of name anywhere in
   * response, so Status="Continue" yields Continue. It returns null when name is absent.
   */
  private String getAttributeValue(String name, String response)
  {
    if (xmlParser != null) {
      return xmlParser.getAttribute(name);
    }

    int index1 = response.indexOf(name);

    if (-1 == index1)
    {
      return null;
    }

    int index2 = response.indexOf("\"", index1);

    int index3 = response.indexOf("\"", index2 + 1);

    return response.substring(index2 + 1, index3);
  }

  /**
   * Recovers the element name as written, including any namespace prefix: the text from the
   * nearest '<' before the first match through the end of the match, so <x:OTPFormat> with
   * OTPFormat gives x:OTPFormat. Returns null when absent.
   */
  private static String getElementName(String element, String response)
  {
    int index1 = response.indexOf(element);
    if (index1 == -1)
    {
      return null;
    }
    int index2 = response.lastIndexOf('<', index1);

    String result = response.substring(index2 + 1, index1 + element.length());

    return result;
  }

  /**
   * Advertises the SecurID-AES key type, RSA PKCS#1 v1.5 encryption and the CT-KIP AES PRF as MAC;
   * non-null extensions are appended verbatim before the closing tag.
   */
  public final String buildClientHello(String extensions)
  {
    this.macRequired = false;
    byte[] aTokenId = this.tokenId;

    String publicKeyXml = "<ClientHello xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> " +
            "<SupportedKeyTypes xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">" +
            "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</Algorithm> " +
            "</SupportedKeyTypes> " +
            "<SupportedEncryptionAlgorithms xmlns=\"\"> " +
            "<Algorithm xsi:type=\"xsd:anyURI\">http://www.w3.org/2001/04/xmlenc#rsa-1_5</Algorithm> " +
            "</SupportedEncryptionAlgorithms> " +
            "<SupportedMACAlgorithms xmlns=\"\"> " +
            "<Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes</Algorithm> " +
            "</SupportedMACAlgorithms> " + ((extensions == null) ? "" :
            extensions) + "</ClientHello> ";

    this.errorCode = 0;
    this.state = 1;

    return publicKeyXml;
  }

  /**
   * Takes field then buffer, the reverse of getXmlField, and returns the first occurrence's
   * content, or null when any exception is thrown, including for a missing tag.
   */
  protected final String tryGetXmlField(String aXmlField, String aXmlBuffer)
  {
    String result = null;
    try {
      result = getXmlField(aXmlBuffer, aXmlField, 1);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * With a parser set, buffer and occurrence are ignored. Otherwise it returns the text between
   * the '>' closing the aOccurrence-th matching start tag and the next closing tag, so Nonce in
   * <Nonce xmlns="">abc</Nonce> gives abc. Nested same-name elements end at the first closing tag,
   * and a missing tag or '>' throws ERR_FORMAT.
   */
  public final String getXmlField(String aBuffer, String aField, int aOccurrence)
          throws Exception
  {
    //uses an XmlParser to get XML elements if available
    if (xmlParser != null)
    {
      if (xmlParser == null)
        throw new Exception("CTKIPClient.getXmlField> Invalid Xml Parser");

      return xmlParser.getElement(aField);
    }

    String tagStart = "<" + aField;
    String tagEnd = "</" + aField + ">";
    int startIndex = 0;
    int searchIndex = 0;

    // only tags whose name is followed by a space or '>' count as a match
    while (aOccurrence > 0) {
      startIndex = aBuffer.indexOf(tagStart, searchIndex);
      if (startIndex < 0) {
        throw new Exception("ERR_FORMAT");
      }
      // For field Mac, <MacAlgorithm and a self-closing <Mac/> are both skipped; a name at the
      // very end of the buffer makes substring throw.
      char cTmp = aBuffer.substring(startIndex + tagStart.length(), startIndex + 
              tagStart.length() + 1).toCharArray()[0];
      if ((" ".compareTo(Character.toString(cTmp)) == 0) || 
              (">".compareTo(Character.toString(cTmp)) == 0)) {
        aOccurrence--;
      }
      // Moves past this name whether or not it matched, so the next search finds a later tag.
      searchIndex = startIndex + tagStart.length();
    }
    startIndex = aBuffer.indexOf(">", startIndex);
    if (startIndex < 0) {
      throw new Exception("ERR_FORMAT");
    }
    int endIndex = aBuffer.indexOf(tagEnd, startIndex);
    if (endIndex < 0) {
      throw new Exception("ERR_FORMAT");
    }

    return aBuffer.substring(startIndex + 1, endIndex);
  }

  /**
   * Allowed only before an exchange starts (state -1) or after one completes (state 0);
   * mid-exchange it throws CTKIPException.
   */
  public final void setVerifyServer(boolean enable)
          throws CTKIPException
  {
    if ((this.state != 0) && (this.state != -1)) {
      throw new CTKIPException();
    }

    this.verifyServer = enable;
  }

  public final void setVerifyExtensions(boolean enable)
          throws CTKIPException
  {
    if ((this.state != 0) && (this.state != -1)) {
      throw new CTKIPException();
    }

    this.verifyExtensions = enable;
  }

  /**
   * Same state rule as setVerifyServer; the version starts as "0".
   */
  public final void setProtocolVersion(String version)
          throws CTKIPException
  {
    if ((this.state != 0) && (this.state != -1)) {
      throw new CTKIPException();
    }

    this.protocolVersion = version;
  }

  public final void setDeviceId(String deviceId)
          throws CTKIPException
  {
    if ((this.state != 0) && (this.state != -1)) {
      throw new CTKIPException();
    }

    this.deviceId = deviceId;
  }

  public final void setDeviceClass(String deviceClass)
          throws CTKIPException
  {
    if ((this.state != 0) && (this.state != -1)) {
      throw new CTKIPException();
    }

    this.deviceClass = deviceClass;
  }

  /**
   * Base64-decodes the first occurrence of the element; returns null when it cannot be found.
   */
  protected final byte[] getXmlFieldBytes(String aField, String aBuffer)
  {
    byte[] result = null;
    String buffer = tryGetXmlField(aField, aBuffer);

    if (buffer != null)
    {
      result = Base64Util.decode(buffer);
    }

    return result;
  }

  /**
   * Routes on a substring test: a response containing ServerHello is handled as one, otherwise it
   * must contain ServerFinished. ServerHello returns the ClientNonce XML to send, and
   * ServerFinished returns null. The ServerFinished path reads the secret, nonce and modulus set
   * by a preceding ServerHello call on the same instance, so that call must come first.
   */
  protected final String parseServerResponse(String response)
          throws CTKIPException, InvalidParameterException, EncryptFailException
  {

    // The PRF is fixed, so the MAC and key steps below take their AES-CMAC branches.
    String ctkip_prf = PrfAlgorithms.PRF_AES;

    String result = null;
    if (response.indexOf("ServerHello") >= 0)
    {
      // A missing Status gives null, which fails both checks and throws.
      String status = getAttributeValue("Status", response);
      if ((!"Continue".equals(status)) && 
              (!"Success".equals(status)))
      {
        throw new CTKIPException();
      }

      String version = getAttributeValue("Version", response);

      String sessionId = getAttributeValue("SessionID", response);

      this.exponent = getXmlFieldBytes("ds:Exponent", response);

      this.modulus = getXmlFieldBytes("ds:Modulus", response);

      // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80 or
      // more stays positive; a missing element leaves null and the constructor throws
      // NullPointerException.
      this.modulusKey = new BigInteger(1, this.modulus);
      this.exponentKey = new BigInteger(1, this.exponent);

      this.nonce = getXmlFieldBytes("Nonce", response);
      String extensions = null;
      try
      {
        // Extensions are mandatory: the content is echoed verbatim in ClientNonce, and a missing
        // element throws CTKIPException.
        extensions = getXmlField(response, "Extensions", 1);
      }
      catch (Exception e) {
        throw new CTKIPException();
      }

      if (this.macRequired)
      {
        String base64Mac = null;

        try { base64Mac = getXmlField(response, "Mac", 1);
        } catch (Exception e) {
          throw new CTKIPException();
        }
        byte[] mac = Base64Util.decode(base64Mac);
        byte[] data = this.secret;
        byte[] text = this.nonce;
        byte[] key = this.sessionKey;

        byte[] hostMac = null;

        if (ctkip_prf.equals(PrfAlgorithms.PRF_AES))
        {
          if (data != null) {
            // MAC 1 input is the 17-byte label, then secret, then nonce, keyed with sessionKey;
            // the first 16 bytes of the result must equal the server's Mac.
            byte[] mac1Input = new byte[17 + text.length + data.length];

            System.arraycopy("MAC 1 Computation".getBytes(), 0, mac1Input, 0, "MAC 1 Computation".getBytes().length);

            System.arraycopy(data, 0, mac1Input, "MAC 1 Computation".getBytes().length, data.length);

            System.arraycopy(text, 0, mac1Input, "MAC 1 Computation".getBytes().length + data.length, text.length);

            hostMac = CmacUtil.computeCmac(key, mac1Input);
          } else {
            byte[] mac1Input = new byte[17 + text.length];

            System.arraycopy("MAC 1 Computation", 0, mac1Input, 0, "MAC 1 Computation".length());
            System.arraycopy(text, 0, mac1Input, "MAC 1 Computation".length(), 
                    text.length);

            hostMac = CmacUtil.computeCmac(key, mac1Input);
          }
        } else {
          throw new RuntimeException("unhandled PRF");
        }

        boolean success = true;

        // All 16 bytes are compared without stopping early.
        for (int n = 0; n < 16; n++) {
          if (hostMac[n] != mac[n]) {
            success = false;
          }
        }
        if (!success) {
          throw new CTKIPException();
        }
      }

      byte[] encryptedNonce = null;

      try {
        // A fresh random secret is drawn for every ServerHello and encrypted under the server's
        // modulus and exponent; a provider initialization failure becomes EncryptFailException.
        this.cryptoProvider.fillRandom(this.secret);

        encryptedNonce = this.cryptoProvider.encrypt(this.secret, this.modulusKey, this.exponentKey);
      }
      catch (CryptoInitializationException e)
      {
        throw new EncryptFailException();
      }

      String clientNonce = buildXmlElementBase64("EncryptedNonce", "xmlns=\"\"", encryptedNonce);

      clientNonce = clientNonce + buildXmlElement("Extensions", "xmlns=\"\" " + "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", extensions);

      // Version and SessionID are copied from the ServerHello attributes into the reply.
      result = "<ClientNonce xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"" + version + "\" SessionID=\"" + sessionId + "\">" + clientNonce + "</ClientNonce>";

      this.errorCode = 0;
      this.state = 2;
    }
    else
    {
      // A response that is neither message marks the exchange failed with errorCode -4 before
      // throwing.
      int i = response.indexOf("ServerFinished");
      if (i < 0)
      {
        this.state = -2;
        this.errorCode = -4;
        throw new CTKIPException();
      }

      String status = getAttributeValue("Status", response);
      if ((!"Continue".equals(status)) && 
              (!"Success".equals(status)))
      {
        throw new CTKIPException();
      }

      this.mac = getXmlFieldBytes("Mac", response);

      // TokenID and KeyID are Base64-decoded; the remaining fields stay strings and are null when
      // absent.
      this.tokenId = getXmlFieldBytes("TokenID", response);
      this.keyId = getXmlFieldBytes("KeyID", response);
      this.keyExpiryDate = tryGetXmlField("KeyExpiryDate", response);
      this.serviceId = tryGetXmlField("ServiceID", response);
      this.userId = tryGetXmlField("UserID", response);
      // The name is looked up as written, so a namespace prefix on OTPFormat, OTPLength or OTPMode
      // still matches its closing tag.
      String elementName = getElementName("OTPFormat", response);
      this.otpFormat = tryGetXmlField(elementName, response);

      elementName = getElementName("OTPLength", response);
      String intBuffer = tryGetXmlField(elementName, response);
      if (intBuffer != null) {
        // A non-numeric length throws NumberFormatException out of this method.
        this.otpLength = Integer.parseInt(intBuffer);
      }

      elementName = getElementName("OTPMode", response);
      intBuffer = tryGetXmlField(elementName, response);
      if (intBuffer == null) {
        intBuffer = "";
      }

      i = intBuffer.indexOf("TimeInterval");
      // Skips the attribute name and the two characters =" to reach the digits. So
      // TimeInterval="60" puts intervalStart on the 6 and j on the closing quote, giving
      // timeInterval 60. Without the attribute, only defaultInterval is set to 1 and timeInterval
      // keeps its value.
      int intervalStart = i + "TimeInterval".length() + 2;
      int j = intBuffer.indexOf("\"", intervalStart);

      if (i == -1)
      {
        this.defaultInterval = 1;
      } else {
        this.timeInterval = Integer.parseInt(intBuffer.substring(intervalStart, j));
      }

      this.mac = getXmlFieldBytes("Mac", response);

      byte[] hostMac = null;

      byte[] data = this.secret;
      byte[] text = this.nonce;
      // Here the modulus is message data, not a key: the session key is the CMAC, keyed with
      // secret, of the modulus, the 14-byte label Key generation, then nonce.
      byte[] key = this.modulus;
      String prfName = ctkip_prf;

      if (prfName.indexOf("ct-kip-prf-aes") != -1)
      {
        byte[] macInput = new byte[14 + key.length + text.length];

        System.arraycopy(key, 0, macInput, 0, key.length);

        byte[] tmp = "Key generation".getBytes();
        System.arraycopy(tmp, 0, macInput, key.length, 
                tmp.length);

        System.arraycopy(text, 0, macInput, 
                key.length + 14, text.length);

        this.sessionKey = CmacUtil.computeCmac(data, macInput);
      }
      else
      {
        throw new RuntimeException("unhandled PRF");
      }

      key = this.sessionKey;

      byte[] mac2Input = null;
      prfName = ctkip_prf;

      if (prfName.equals(PrfAlgorithms.PRF_AES))
      {
        // MAC 2 input is the 17-byte label followed by secret, keyed with the new session key.
        mac2Input = new byte[17 + data.length];

        byte[] tmp = "MAC 2 Computation".getBytes();

        System.arraycopy(tmp, 0, mac2Input, 0, 
                "MAC 2 Computation".getBytes().length);

        System.arraycopy(data, 0, mac2Input, 
                "MAC 2 Computation".getBytes().length, data.length);

        hostMac = CmacUtil.computeCmac(key, mac2Input);
      }
      else
      {
        throw new RuntimeException("unhandled PRF");
      }

      // A missing Mac fails at once; otherwise the first 16 bytes must match, stopping at the
      // first difference.
      boolean success = this.mac != null;

      for (int n = 0; success && n < 16; n++) {
        if (hostMac[n] != this.mac[n]) {
          success = false;
          break;
        }
      }
      if (!success)
      {
        // On mismatch the derived session key is dropped by nulling sessionKey, with state -2 and
        // errorCode -5.
        this.state = -2;
        this.errorCode = -5;
        this.sessionKey = null;

        throw new CTKIPException();
      }

      // State 0 lets the setters run again; result stays null since nothing more is sent.
      this.errorCode = 0;
      this.state = 0;
    }

    return result;
  }
}
