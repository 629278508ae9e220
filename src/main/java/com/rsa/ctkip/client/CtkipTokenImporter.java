/*
 * Imports a token through a two-message CT-KIP exchange and stores it. importToken first makes
 * sure the global crypto provider has an engine and builds a CtkipClient over the session's
 * provider. It then posts the client hello, followed by the message the client built from the
 * first reply, and reads the key fields parsed from the second reply. post runs each round trip on
 * the shared Transport and maps statuses and I/O errors to CT-KIP exceptions. The resulting
 * TokenEntry goes to the TokenHandler and is returned.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.ClientContext;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.engine.CryptoEngine;
import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

/**
 * Runs one CT-KIP exchange with a provisioning server: ClientHello, then ClientNonce, each POSTed
 * to the URL with the activation code in the "ActivationCode" request header. The server's
 * ServerFinished gives the token: KeyID (the serial), KeyExpiryDate, OTPLength and TimeInterval;
 * the seed is the session key both sides derive.
 */
public final class CtkipTokenImporter
{
  private CtkipSession session;
  private CtkipXmlParser xmlParser;
  private Transport transport;
  private CryptoEngine cryptoEngine;
  private ClientContext clientContext;
  private TokenHandler tokenHandler;

  public CtkipTokenImporter(CtkipSession session, CtkipXmlParser xmlParser, Transport transport,
          CryptoEngine cryptoEngine, ClientContext clientContext, TokenHandler tokenHandler)
  {
    this.session = session;
    this.xmlParser = xmlParser;
    this.transport = transport;
    this.cryptoEngine = cryptoEngine;
    this.clientContext = clientContext;
    this.tokenHandler = tokenHandler;
  }

  /**
   * The transport is closed in finally after every outcome, and a failure while closing is
   * ignored.
   */
  private String post(String url, String activationCode, String message) throws CTKIPException
  {
    try {
      this.transport.sendMessage(url);
      this.transport.sendHeaderAndMessage("Content-Type", "text/xml; charset=UTF-8");
      this.transport.sendHeaderAndMessage("ActivationCode", activationCode);
      this.transport.flushOutput();
      OutputStream out = this.transport.openOutputStream();
      out.write(message.getBytes("UTF-8"));
      out.close();
      int status = this.transport.readByte();
      // Statuses 401 and 403 mean the activation code was refused. Any other status besides 200,
      // such as 500, becomes a server error.
      if (status == 401 || status == 403) {
        throw new CtkipInvalidActivationCodeException();
      }
      if (status != 200) {
        throw new CtkipServerErrorException();
      }
      InputStream in = this.transport.openInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) > 0) {
        body.write(buffer, 0, n);
      }
      in.close();
      return body.toString("UTF-8");
    } catch (SSLException e) {
      throw new CtkipUntrustedCertException();
    } catch (IOException e) {
      throw new CtkipCommunicationException();
    } finally {
      try {
        this.transport.close();
      } catch (IOException e) {
        // nothing was opened
      }
    }
  }

  public final TokenEntry importToken(String url, String activationCode) throws SecurIDLibException
  {
    CryptoProvider provider = CryptoProvider.getInstance();
    // This importer's engine is installed only when the global provider is not ready, so an engine
    // already in place is kept.
    if (!provider.isReady()) {
      try {
        provider.setEngine(this.cryptoEngine);
      } catch (CryptoInitializationException e) {
        throw new TokenImportFailureException();
      }
    }

    CtkipClient client = new CtkipClient(this.session.cryptoProvider);
    String extensions = new DeviceExtensions(null, this.clientContext).toString();

    // The first reply yields the text sent as the second message. Parsing the second reply fills
    // the client's token fields, and its return value is not used.
    String clientNonce = client.parseServerResponse(post(url, activationCode, client.buildClientHello(extensions)));
    client.parseServerResponse(post(url, activationCode, clientNonce));

    // A missing key or serial, or an OTP length of 0, means the exchange gave no usable token.
    if (client.sessionKey == null || client.keyId == null || client.otpLength == 0) {
      throw new TokenImportFailureException();
    }
    long expiry;
    try {
      // The expiry must be a UTC timestamp ending in Z. A missing date makes parse throw
      // NullPointerException, which fails the import just like a malformed date.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      expiry = format.parse(client.keyExpiryDate).getTime();
    } catch (ParseException e) {
      throw new TokenImportFailureException();
    } catch (NullPointerException e) {
      throw new TokenImportFailureException();
    }
    String serial = new String(client.keyId);
    // A defaultInterval of 1 forces an interval of 60. Otherwise the server's TimeInterval is
    // used, so 30 stays 30.
    int interval = client.defaultInterval == 1 ? 60 : client.timeInterval;

    SecureBytes seed = new SecureBytes(client.sessionKey);
    // The raw session key array is wiped only after the seed has been built from it.
    SecureBytes.wipe(client.sessionKey);
    TokenEntry entry = new TokenEntry(seed, "", serial, expiry, client.otpLength, interval, 0, 31, "");
    this.tokenHandler.process(entry);
    return entry;
  }
}
