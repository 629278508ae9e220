package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.ctkip.client.CtkipSession;
import com.rsa.ctkip.client.CtkipTokenImporter;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TokenManager;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.CryptoFacade;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.android.crypto.aes.CipherFactory;
import com.rsa.securidlib.android.crypto.engine.SecureCipher;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.android.session.SessionHolder;
import com.rsa.securidlib.android.storage.TokenDatabase;
import com.rsa.securidlib.android.tdp.TransactionParser;
import com.rsa.securidlib.android.transport.HttpTransport;
import com.rsa.securidlib.android.xml.XmlParser;
import com.rsa.securidlib.ctf.CtfFormatChecker;
import com.rsa.securidlib.ctf.CtfTokenImporter;
import com.rsa.securidlib.ctf.CtfTokenImporter2;
import com.rsa.securidlib.ctf.TokenImporter;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.engine.TokenCalculator;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.StorageInitializationException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Entry point of the SecurID library on Android.
 */
public final class AndroidSecurIDLib
{
	/* Library version: major.minor.patch. */
	public static final int MAJOR_VERSION = 2;
	public static final int MINOR_VERSION = 3;
	public static final int PATCH_VERSION = 2;

	/**
	 * Upper bound on stored tokens, enforced by isTokenListFull before every import.
	 */
	public static final int SECURIDLIB_MAX_TOKEN_COUNT = 10;
	/**
	 * Upper bound on the untrimmed length of a path passed to importTokenFromFile.
	 */
	public static final int SECURIDLIB_MAX_FILEPATH_LEN = 256;

	private Context context;
	private CryptoFacade cipher;
	private TokenManager tokenManager;
	private DeviceIdentifier deviceIdSource;
	private TokenMetadataValidator cryptoHelper;

	/**
	 *
	 * Initializes the SecurIDLib, Class Initialization method.
	 * Must be called prior to any other SecurIDLib method.
	 *
	 * @param context Application context.
	 *
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 *
	 * */
	public AndroidSecurIDLib(Context context)
		throws InvalidParameterException, SecurIDLibException
	{
		if (context == null)
			throw new InvalidParameterException();

		this.context = context;

		// deviceIdSource is created first because CryptoFacade takes it as a constructor argument.
		this.deviceIdSource = new DeviceIdentifier(context);
		this.cryptoHelper = new TokenMetadataValidator(this.context);
		this.cipher = new CryptoFacade(this.context, this.deviceIdSource,
				CipherMode.CBC, PaddingMode.PKCS5Padding);

		CryptoProvider engine = CryptoProvider.getInstance();

		// The CryptoProvider engine is installed only while it is not ready, so every later
		// instance keeps the engine set by the first one instead of its own cipher.
		if (!engine.isReady())
			engine.setEngine(cipher);

		TokenDatabase database = new TokenDatabase(context);
		// TokenManager comes from getInstance and is shared by all instances of this class. A null
		// result aborts construction with SecurIDLibException.
		this.tokenManager = TokenManager.getInstance();

		if (this.tokenManager == null)
			throw new SecurIDLibException();

		TokenStore old = this.tokenManager.tokenStore;

		if (database == old)
		{
			throw new StorageInitializationException();
		}

		// Only the first instance installs its TokenDatabase. TokenManager is shared, so later
		// instances keep the store already set and leave the database built above unused.
		if (old == null) // this is firstInit - not double-init
		{
			this.tokenManager.tokenStore = database;
		}

	}

	/**
	 * Generates an OTP for an already existing token in the storage.
	 * @param serial Token serial number.
	 * @param pin User PIN value.
	 * @param bNextOtp true to generate the OTP of the next interval.
	 *
	 * @return Otp object with generated OTP.
	 *
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws ExpiredTokenException Token is already expired.
	 * @throws InvalidPinException Pin is incorrect for specified token.
	 * @throws InvalidPinLengthException Pin length is invalid.
	 * @throws TokenNotFoundException Token with specified serial does not exist.
	 *
	 * */
	private Otp computeOtp(String serial, byte[] pin, boolean bNextOtp)
			throws SecurIDLibException, InvalidParameterException,
			ExpiredTokenException, InvalidPinException, InvalidPinLengthException,
			TokenNotFoundException
	{
		// The serial must be 1 to 12 characters and the PIN must be non-null.
		if (serial == null || pin == null || 0 == serial.length() || serial.length() > 12)
			throw new InvalidParameterException();

		if (null == this.tokenManager)
			throw new SecurIDLibException();

		SessionHolder.getCtfSession();
		SessionHolder.getCtfSession();

		SecureBytes activationCode = new SecureBytes(pin);
		// The caller's PIN array goes to SecureBytes.wipe right after being wrapped, so callers
		// must not expect to reuse it after this call.
		SecureBytes.wipe(pin);

		TokenMetadata metadata = this.tokenManager.getTokenMetadata(serial);

		// For the next OTP the expiry test moves forward by one token interval. With an interval
		// of 60, a token expiring 30 seconds from now still yields a current OTP, but the next OTP
		// is refused. Null metadata skips this check.
		if ((metadata != null) && metadata.isTokenExpired(System.currentTimeMillis()
		    + (true == bNextOtp ? metadata.getInterval() * 1000L : 0L)))
			throw new ExpiredTokenException();

		Otp otp = this.tokenManager.generateOtp(serial,
				activationCode, System.currentTimeMillis(), bNextOtp);

		activationCode.destroy();

		return otp;
	}
	/**
	 * Generates an OTP for an already existing token in the storage.
	 * @param serial Token serial number.
	 * @param pin User PIN value.
	 *
	 * @return Otp object with generated OTP.
	 *
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws ExpiredTokenException Token is already expired.
	 * @throws InvalidPinException Pin is incorrect for specified token.
	 * @throws InvalidPinLengthException Pin length is invalid.
	 * @throws TokenNotFoundException Token with specified serial does not exist.
	 *
	 * */
	public final Otp getOtp(String serial, byte[] pin)
			throws SecurIDLibException, InvalidParameterException,
			ExpiredTokenException, InvalidPinException, InvalidPinLengthException,
			TokenNotFoundException
	{
		return computeOtp(serial, pin, false);
	}

	/**
	 * Generates the next OTP for an already existing token in the storage.
	 * @param serial Token serial number.
	 * @param pin User PIN.
	 *
	 * @return Otp object with generated OTP.
	 *
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws ExpiredTokenException Token is already expired.
	 * @throws InvalidPinException Pin is incorrect for specified token.
	 * @throws InvalidPinLengthException Pin length is invalid.
	 * @throws TokenNotFoundException Token with specified serial does not exist.
	 *
	 * */
	public final Otp getNextOtp(String serial, byte[] pin)
			throws SecurIDLibException, InvalidParameterException,
			ExpiredTokenException, InvalidPinException, InvalidPinLengthException,
			TokenNotFoundException
	{
		return computeOtp(serial, pin, true);
	}

	/**
	 * Signs a TDP record with the token it names.
	 * @param pin Token PIN value.
	 * @param tdp TDP to be signed.
	 *
	 * @return Transaction signature.
	 *
	 * @throws InvalidTokenOperationException Invalid token operation.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws InvalidPinException Pin is incorrect for specified token.
	 * @throws InvalidPinLengthException Pin length is invalid.
	 * @throws TokenNotFoundException Token with specified serial does not exist.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidTdpLengthException Invalid TDP length.
	 *
	 * */
	public final TransactionSignature generateSignatureForTdp(
			byte[] pin, byte[] tdp) throws InvalidTokenOperationException,
			InvalidParameterException, InvalidPinException,
			InvalidPinLengthException, TokenNotFoundException,
			InvalidTdpLengthException, SecurIDLibException
	{
		// The PIN is wrapped and wiped before any check, so the caller's array is cleared even
		// when the call fails.
		SecureBytes activationCode = new SecureBytes(pin);
		SecureBytes.wipe(pin);

		String serial;

		try
		{
			if (null == this.tokenManager)
				throw new SecurIDLibException();

			// The serial that selects the signing token comes from the TDP itself, not from the
			// caller.
			TransactionParser parser = new TransactionParser(tdp);
			parser.signed = false; // considered as unsigned initially
			parser.parse();

			serial = parser.serialNumber;

			return this.tokenManager.signTdp(serial, activationCode, tdp, parser);
		}
		catch (TransactionSigningException e)
		{
			// Each catch throws a new exception of the mapped type. The original cause and message
			// are not kept.
			throw new InvalidTokenOperationException();
		}
		catch (InvalidPinException e)
		{
			throw new InvalidPinException();
		}
		catch (InvalidPinLengthException e)
		{
			throw new InvalidPinLengthException();
		}
		catch (InvalidParameterException e)
		{
			throw new InvalidParameterException();
		}
		catch (TokenNotFoundException e)
		{
			throw new TokenNotFoundException();
		}
		catch (Exception e)
		{
			// Any other exception, including runtime ones from parsing, surfaces as a new
			// SecurIDLibException with no cause attached.
			throw new SecurIDLibException();
		}
		finally
		{
			// The activation code is destroyed on every path, including failures inside parsing or
			// signing.
			activationCode.destroy();
		}
	}
	/**
	 * Extracts the data of a TDP record.
	 * @param tdp Transaction data package bytes.
	 *
	 * @return Hash map of extracted TDP data.
	 *
	 * @throws InvalidTokenOperationException Invalid token operation.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws TokenNotFoundException Token with specified serial does not exist.
	 * @throws InvalidParameterException If any parameter is invalid.
	 *
	 * */
	public final HashMap getDataFromTdp(byte[] tdp)
			throws InvalidTokenOperationException, SecurIDLibException,
			TokenNotFoundException, InvalidParameterException
	{
		if (tdp == null)
			throw new InvalidParameterException();

		String serial;

		try
		{
			if (null == this.tokenManager)
				throw new SecurIDLibException();

			// As with signing, the serial inside the TDP picks the token. No PIN is taken to read
			// the data.
			TransactionParser parser = new TransactionParser(tdp);
			parser.signed = false; // considered as unsigned initially
			parser.parse();

			serial = parser.serialNumber;

			return this.tokenManager.extractTdpData(serial, tdp, parser);
		}
		catch (TransactionSigningException e)
		{
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException e)
		{
			throw new TokenNotFoundException();
		}
		catch (Exception e)
		{
			throw new SecurIDLibException();
		}
	}
	/**
	 * Gets the token list saved in secure storage.
	 *
	 * @return Enumeration obj with all tokens in secure storage.
	 *
	 * @throws DatabaseException If the storage returns invalid token data.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 *
	 * */
	public final Enumeration getTokenList()
	  throws DatabaseException, InvalidParameterException, SecurIDLibException
	{
		if (null == this.tokenManager)
			throw new SecurIDLibException();

		// The store is opened before listTokens is called.
		this.tokenManager.ensureOpen();

		Enumeration rawList = this.tokenManager.tokenStore.listTokens();
		Vector<TokenMetadata> metadataList = new Vector<TokenMetadata>();

		metadataList.clear();

		while (rawList.hasMoreElements())
		{
			Object next = rawList.nextElement();

			// One element that is not TokenMetadata aborts the whole listing with
			// DatabaseException. No partial list is returned.
			if (! (next instanceof TokenMetadata))
				throw new DatabaseException();

			metadataList.add((TokenMetadata) next);
		}

		// The enumeration runs over a local Vector, so later changes to the store do not affect
		// it.
		return metadataList.elements();
	}
	/**
	 * Imports token to secure storage.
	 *
	 * @param ctfData CTF data string
	 * @param pin user PIN
	 *
	 * @return token serial number
	 *
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws InvalidCtfFormatException Invalid CTF format.
	 * @throws CtfTypoChecksumException Invalid checksum.
	 * @throws CtfPasswordIncorrectException Invalid activation code.
	 * @throws UnsupportedTokenFormatException Invalid token format.
	 * @throws DeviceIDInaccessibleException Device ID cannot be read.
	 * @throws InvalidDeviceBindingException Wrong device.
	 * @throws ExpiredTokenException Token is already expired.
	 * @throws DatabaseFullException Storage is full.
	 * @throws DatabaseException Any database error.
	 * @throws TokenImportFailureException Token import failed.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws CtfExpiredDeathDateException CTF death date has passed.
	 *
	 * */
	public final String importTokenFromCtf(String ctfData, byte[] pin)
			throws InvalidParameterException, InvalidCtfFormatException,
			CtfTypoChecksumException, CtfPasswordIncorrectException,
			UnsupportedTokenFormatException, DeviceIDInaccessibleException,
			InvalidDeviceBindingException, ExpiredTokenException,
			DatabaseFullException, DatabaseException, TokenImportFailureException,
			SecurIDLibException, CtfExpiredDeathDateException
	{
		if (ctfData == null || pin == null)
			throw new InvalidParameterException();

		if (null == this.tokenManager)
			throw new SecurIDLibException();

		// Capacity is checked before the PIN is wrapped, so when the store is full the caller's
		// PIN array is left as it was.
		boolean isExist = isTokenListFull();
		if (true == isExist)
			throw new DatabaseFullException();

		SecureBytes activationCode = new SecureBytes(pin);
		SecureBytes.wipe(pin);

		TokenEntry newToken = null;
		TokenImporter importer = null;

		DeviceIdentifier devSource = this.deviceIdSource;
		CryptoFacade cipher = this.cipher;
		TokenMetadataValidator cryptoHelper = this.cryptoHelper;

		// Format versions 1 and 2 share CtfTokenImporter2, and version 3 uses CtfTokenImporter.
		int ver = CtfFormatChecker.detectFormatVersion(ctfData);

		// the importer depends on the detected CTF format version
		switch (ver)
		{
			case 1:
			case 2:
				importer = new CtfTokenImporter2(devSource, cipher, cryptoHelper);
				break;
			case 3:
				importer = new CtfTokenImporter(devSource, cipher, cryptoHelper);
				break;
			default:
				break;
		}

		newToken = importer.importToken(ctfData, activationCode);
		// The duplicate check runs after the import but before addToken, so a serial already in
		// the store is never added a second time.
		boolean bIsSerialDuplicated = this.tokenManager.containsSerial(newToken.metadata.getSerialNumber());
		if (true == bIsSerialDuplicated)
			throw new DuplicateTokenException();

		this.tokenManager.addToken(newToken);

		return newToken.metadata.getSerialNumber();
	}
	/**
	 * Imports token to secure storage.
	 *
	 * @param url CTK-IP challenge
	 * @param pin user PIN
	 * @param isTrustServer boolean value for checking server trust
	 *
	 * @return token serial number
	 *
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws CtkipInvalidUrlException Invalid URI.
	 * @throws CtkipInvalidUrlLengthException Invalid URI length.
	 * @throws CtkipInvalidActivationCodeLengthException Invalid activation code length.
	 * @throws ExpiredTokenException Token already expired.
	 * @throws CtkipServerErrorException CTK-IP server internal error.
	 * @throws CtkipInvalidActivationCodeException Invalid activation code.
	 * @throws CtkipUntrustedCertException Untrusted server cert.
	 * @throws CtkipCommunicationException CTK-IP server communication failed.
	 * @throws DeviceIDInaccessibleException Device ID cannot be read.
	 * @throws InvalidDeviceBindingException Wrong device.
	 * @throws DatabaseException Any database error.
	 * @throws DatabaseFullException Storage is full.
	 * @throws UnsupportedTokenFormatException Invalid token format.
	 * @throws CTKIPException Any CTK-IP internal error.
	 * @throws TokenImportFailureException Token import failed.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 *
	 * */
	public final String importTokenFromCtkip(String url, String pin,
			boolean isTrustServer) throws
			InvalidParameterException, CtkipInvalidUrlException,
			CtkipInvalidUrlLengthException, CtkipInvalidActivationCodeLengthException,
			ExpiredTokenException, CtkipServerErrorException,
			CtkipInvalidActivationCodeException, CtkipUntrustedCertException,
			CtkipCommunicationException, DeviceIDInaccessibleException,
			InvalidDeviceBindingException, DatabaseException, DatabaseFullException,
			UnsupportedTokenFormatException, CTKIPException,
			TokenImportFailureException, SecurIDLibException
	{
		if (url == null || pin == null)
			throw new InvalidParameterException();

		if (null == this.tokenManager)
			throw new SecurIDLibException();

		// The URL must be 1 to 1024 characters and the activation code 1 to 40. These checks come
		// before the scheme check, so an empty URL reports a length error, not
		// CtkipInvalidUrlException.
		if (url.length() == 0 || url.length() > 1024)
			throw new CtkipInvalidUrlLengthException();

		if (pin.length() == 0 || pin.length() > 40)
			throw new CtkipInvalidActivationCodeLengthException();

		String urlLowerCase = url.toLowerCase();
		boolean bStartsWithHttp = (urlLowerCase.startsWith("http://")
		    || urlLowerCase.startsWith("https://"));

		if (!bStartsWithHttp)
			throw new CtkipInvalidUrlException();

		/* throw DatabaseFull excetpion if full */
		boolean isExist = isTokenListFull();
		if (true == isExist) // full
			throw new DatabaseFullException();

		CtkipSession ctkipSession = CtkipSession.getInstance();
		XmlParser ctxp = new XmlParser();
		// isTrustServer is passed only to HttpTransport.
		HttpTransport transport = new HttpTransport(isTrustServer);

		SecureCipher engine = new SecureCipher();

		if (!ctkipSession.isReady())
		{
			try
			{
				if (ctkipSession.isReady())
					throw new CryptoInitializationException();

				if (ctkipSession.cryptoProvider != engine)
					ctkipSession.cryptoProvider = engine;
			}
			catch (CryptoInitializationException e)
			{
				throw new TokenImportFailureException();
			}
		}

		CtkipTokenImporter importer = new CtkipTokenImporter(
				ctkipSession, ctxp, transport,
				cipher, deviceIdSource, cryptoHelper);

		TokenEntry newToken;
		newToken = importer.importToken(url, pin);

		// As with the other imports, a serial already stored is refused before addToken.
		boolean bIsTokenDuplicated = this.tokenManager.containsSerial(newToken.metadata.getSerialNumber());

		if (true == bIsTokenDuplicated)
			throw new DuplicateTokenException();

		this.tokenManager.addToken(newToken);

		return newToken.metadata.getSerialNumber();
	}
	/**
	 * Imports token to secure storage.
	 *
	 * @param data protected data
	 * @param pin user PIN
	 *
	 * @return token serial number
	 *
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws DecryptFailException Decrypt failed.
	 * @throws DeviceIDInaccessibleException Device ID cannot be read.
	 * @throws InvalidDeviceBindingException Wrong device.
	 * @throws WrongFormFactorException Wrong form factor.
	 * @throws UnsupportedTokenFormatException Invalid token format.
	 * @throws ExpiredTokenException Token already expired.
	 * @throws DatabaseException Any database error.
	 * @throws DatabaseFullException Storage is full.
	 * @throws TokenImportFailureException Token import failed.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 *
	 * */
	public final String importTokenFromData(byte[] data, byte[] pin)
			throws InvalidParameterException, DecryptFailException,
			DeviceIDInaccessibleException, InvalidDeviceBindingException,
			WrongFormFactorException, UnsupportedTokenFormatException,
			ExpiredTokenException, DatabaseException, DatabaseFullException,
			TokenImportFailureException, SecurIDLibException
	{
		// The PIN may be empty but must be at most 24 bytes. The data must not be empty.
		if ((null == data) || (null == pin)
				|| (24 < pin.length)
				|| (0 == data.length))
		{
			throw new InvalidParameterException();
		}

		SecureBytes activationCode = new SecureBytes(pin);
		SecureBytes.wipe(pin);

		// The finally block below is not yet in force, so the early exits from here on destroy the
		// activation code themselves.
		if (null == this.tokenManager)
		{
			activationCode.destroy();
			throw new SecurIDLibException();
		}

		boolean isExist = isTokenListFull();
		if (true == isExist)
		{
			activationCode.destroy();

			throw new DatabaseFullException();
		}

		CipherFactory cipherFactory = new CipherFactory();

		TokenEntry newToken = null;

		try
		{
			// Only a DecryptFailException from the UTF-8 attempt triggers the ISO-8859-1 retry.
			// Any other failure propagates at once, and a second decrypt failure propagates from
			// the retry.
			try
			{
				// FIRST, try UTF-8
				XmlParser xpUtf8 = new XmlParser("UTF-8");
				com.rsa.securidlib.sdtid.TokenImporter sdtidImport;

				sdtidImport = new com.rsa.securidlib.sdtid.TokenImporter(xpUtf8,
						cipherFactory, cipher, cryptoHelper);

				newToken = sdtidImport.importToken(data, activationCode);
			}
			catch (DecryptFailException e)
			{
				// SECOND, try ISO-8859-1
				XmlParser xpIso = new XmlParser("ISO-8859-1");
				com.rsa.securidlib.sdtid.TokenImporter sdtidImport;

				sdtidImport = new com.rsa.securidlib.sdtid.TokenImporter(xpIso,
						cipherFactory, cipher, cryptoHelper);

				newToken = sdtidImport.importToken(data, activationCode);
			}

			boolean bIsTokenDuplicated = this.tokenManager.containsSerial(newToken.metadata.getSerialNumber());

			if (true == bIsTokenDuplicated)
				throw new DuplicateTokenException();

			this.tokenManager.addToken(newToken);
		}
		finally
		{
			// These run on every path, including a duplicate serial, so the caller's data array is
			// wiped whether or not the import succeeds.
			activationCode.destroy();
			SecureBytes.wipe(data);
		}

		return newToken.metadata.getSerialNumber();
	}
	/**
	 * Imports token to secure storage.
	 *
	 * @param path Token file path
	 * @param pin user PIN
	 *
	 * @return token serial number
	 *
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws DecryptFailException Decrypt failed.
	 * @throws DeviceIDInaccessibleException Device ID cannot be read.
	 * @throws InvalidDeviceBindingException Wrong device.
	 * @throws WrongFormFactorException Wrong form factor.
	 * @throws UnsupportedTokenFormatException Invalid token format.
	 * @throws ExpiredTokenException Token already expired.
	 * @throws DatabaseException Any database error.
	 * @throws DatabaseFullException Storage is full.
	 * @throws TokenImportFailureException Wrong file extension or file unreadable.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 *
	 * */
	public final String importTokenFromFile(String path, byte[] pin)
			throws InvalidParameterException, DecryptFailException,
			DeviceIDInaccessibleException, InvalidDeviceBindingException,
			WrongFormFactorException, UnsupportedTokenFormatException,
			ExpiredTokenException, DatabaseException, DatabaseFullException,
			TokenImportFailureException, SecurIDLibException
	{
		// The length limits apply to the untrimmed path, which must be 1 to 256 characters. The
		// PIN must be at most 24 bytes.
		if ((null == path) || (null == pin)
				|| (24 < pin.length)
				|| (0 >= path.length())
				|| (SECURIDLIB_MAX_FILEPATH_LEN < path.length()))
		{
			throw new InvalidParameterException();
		}

		SecureBytes activationCode = new SecureBytes(pin);
		SecureBytes.wipe(pin);

		if (null == tokenManager)
			throw new SecurIDLibException();

		boolean isExist = isTokenListFull();
		if (true == isExist)
			throw new DatabaseFullException();

		String fPath = path.trim();

		// A path of only spaces, such as "   ", passes the length check above and is rejected here
		// after trimming.
		if (0 == fPath.length())
		{
			throw new InvalidParameterException();
		}

		// The test runs on the lowercased path, so the extension check ignores case: "TOKEN.SDTID"
		// and "a.RsaTs" are both accepted.
		String extUpperCase = fPath.toLowerCase();
		boolean bIsValidExt = (true == extUpperCase.endsWith(".sdtid") || true == extUpperCase
				.endsWith(".rsats"));

		if (!bIsValidExt)
		{
			throw new TokenImportFailureException();
		}

		CipherFactory cipherFactory = new CipherFactory();

		byte[] fBuffer = null;

		TokenEntry newToken = null;

		try
		{
			// The file is read with the same encoding the parser is built with. On a
			// DecryptFailException it is read again as ISO-8859-1 for the second attempt.
			try
			{
				// FIRST, try UTF-8
				fBuffer = readFileBytes(fPath, "UTF-8");

				XmlParser xpUtf8 = new XmlParser("UTF-8");
				com.rsa.securidlib.sdtid.TokenImporter sdtidImport;

				sdtidImport = new com.rsa.securidlib.sdtid.TokenImporter(xpUtf8,
						cipherFactory, cipher, cryptoHelper);

				newToken = sdtidImport.importToken(fBuffer, activationCode);
			}
			catch (DecryptFailException e)
			{
				fBuffer = readFileBytes(fPath, "ISO-8859-1");

				// SECOND, try ISO-8859-1
				XmlParser xpIso = new XmlParser("ISO-8859-1");
				com.rsa.securidlib.sdtid.TokenImporter sdtidImport;

				sdtidImport = new com.rsa.securidlib.sdtid.TokenImporter(xpIso,
						cipherFactory, cipher, cryptoHelper);

				newToken = sdtidImport.importToken(fBuffer, activationCode);
			}

			boolean bIsTokenDuplicated = this.tokenManager.containsSerial(newToken.metadata.getSerialNumber());
			if (true == bIsTokenDuplicated)
				throw new DuplicateTokenException();

			this.tokenManager.addToken(newToken);
		}
		finally
		{
			// The activation code and the last buffer read are cleared on every path, success or
			// failure.
			activationCode.destroy();

			if (fBuffer != null)
				SecureBytes.wipe(fBuffer);
		}

		return newToken.metadata.getSerialNumber();
	}
	/**
	 * Deletes specified token on the storage.
	 * @param serial serial number of token to be deleted
	 *
	 * @throws DatabaseException Any database error.
	 * @throws TokenNotFoundException Token is not existing.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * */
	public final void deleteToken(String serial)
			throws DatabaseException, TokenNotFoundException,
			InvalidParameterException, SecurIDLibException
	{
		// Serials are 1 to 12 characters, the same limit applied in the OTP, disable and nickname
		// calls.
		if ((null == serial) || (0 >= serial.length()) || (12 < serial.length()))
		{
			throw new InvalidParameterException();
		}

		if (null == tokenManager)
			throw new SecurIDLibException();

		this.tokenManager.ensureOpen();

		TokenManager.checkTokenId(serial);

		this.tokenManager.tokenStore.deleteToken(serial);
	}
	/**
	 * Validates a CTF.
	 *
	 * @param ctf CTF data string
	 *
	 * @return boolean value indicating whether CTF format is
	 * right or not
	 *
	 * */
	public final boolean isValidCtfFormat(String ctf)
	{
		URI ctfUri = null;
		// A null argument is mapped to an empty string because the URI constructor does not accept
		// null. Syntax errors give false instead of an exception.
		String ctfText = (null == ctf) ? "" : ctf;

		try
		{
			ctfUri = new URI(ctfText);
		}
		catch (URISyntaxException e)
		{
			return false;
		}

		boolean bIsCtfURI = TokenImportDataValidator.isCtfUri(ctfUri);

		if (!bIsCtfURI) return false;

		String query = ctfUri.getQuery();
		boolean bIsValidCtfQuery = TokenImportDataValidator.isValidCtfQuery(query);

		if (!bIsValidCtfQuery) return false;

		return true;
	}
	/**
	 * Validates a CTK-IP URI string.
	 *
	 * @param ctkip CTK-IP URI value
	 *
	 * @return boolean value indicating whether CTK-IP url format
	 * is right or not
	 *
	 * */
	public final boolean isValidCtkipFormat(String ctkip)
	{
		URI ctkipUri = null;
		// Same null mapping and false-on-syntax-error rule as isValidCtfFormat.
		String ctkipText = (null == ctkip) ? "" : ctkip;

		try
		{
			ctkipUri = new URI(ctkipText);
		}
		catch (URISyntaxException e)
		{
			return false;
		}

		boolean bIsCtkipURI = TokenImportDataValidator.isCtkipUri(ctkipUri);

		if (!bIsCtkipURI) return false;

		String query = ctkipUri.getQuery();
		boolean bIsValidCtkipQuery = TokenImportDataValidator.isValidCtkipQuery(query);

		if (!bIsValidCtkipQuery) return false;

		return true;
	}
	/**
	 * Checks whether the first token with the given serial uses algorithm 4,
	 * which supports transaction signing.
	 *
	 * @param serial Token serial number
	 *
	 * @return true if the token supports transaction signing
	 *
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidParameterException If any parameter is invalid.
	 *
	 * */
	public final boolean supportsTransactionSigning(String serial)
			throws SecurIDLibException, InvalidParameterException
	{
		if (serial == null)
			throw new InvalidParameterException();

		Enumeration tokens = getTokenList();

		while (tokens.hasMoreElements())
		{
			TokenMetadata element = (TokenMetadata) tokens.nextElement();

			// The first token with a matching serial decides the result. An unknown serial yields
			// false, not TokenNotFoundException.
			if (element.getSerialNumber().equals(serial))
			{
				return 4 == element.getAlgorithm();
			}
		}

		return false;
	}
	/**
	 * Gets token last Tx time.
	 *
	 * @param serial Token serial number
	 *
	 * @return long value indicating last Tx time
	 *
	 * @throws InvalidTokenOperationException Invalid token operation.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws TokenNotFoundException Token is not existing.
	 * @throws InvalidParameterException If serial is null.
	 *
	 * */
	public final long getTokenLastSignatureDate(String serial)
			throws InvalidTokenOperationException, SecurIDLibException,
			TokenNotFoundException, InvalidParameterException
	{
		if (serial == null)
			throw new InvalidParameterException();

		try
		{
			if (null == this.tokenManager)
				throw new SecurIDLibException();

			TokenEntry entry = this.tokenManager.findEntry(serial);
			TokenManager.checkEntry(entry);

			return entry.metadata.getLastTxTime();
		}
		catch (TransactionSigningException e)
		{
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException e)
		{
			throw new TokenNotFoundException();
		}
		catch (Exception e)
		{
			// Everything besides the two mapped types becomes a new SecurIDLibException, including
			// the state check above.
			throw new SecurIDLibException();
		}
	}
	/**
	 * Gets token max transaction count.
	 *
	 * @param serial Token serial number
	 *
	 * @return int value indicating max transaction count
	 *
	 * @throws InvalidTokenOperationException Invalid token operation.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidParameterException Invalid parameter.
	 * @throws TokenNotFoundException Token is not existing.
	 *
	 * */
	public final int getTokenMaxTxCount(String serial)
	  throws InvalidTokenOperationException, SecurIDLibException,
		InvalidParameterException, TokenNotFoundException
	{
		if (serial == null)
			throw new InvalidParameterException();

		try
		{
			if (null == tokenManager)
				throw new SecurIDLibException();

			TokenEntry entry = this.tokenManager.findEntry(serial);
			TokenManager.checkEntry(entry);

			TokenCalculator calculator = new TokenCalculator(entry);

			// The maximum comes from the token's metadata, while getTokenSignatureCount takes the
			// current count from TokenCalculator.getTxCount.
			int signatureMaxCount = calculator.record.getMetadata().getMaxTxCount();

			return signatureMaxCount;
		}
		catch (TransactionSigningException e)
		{
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException e)
		{
			throw new TokenNotFoundException();
		}
		catch (Exception e)
		{
			// Everything besides the two mapped types becomes a new SecurIDLibException, including
			// the state check above.
			throw new SecurIDLibException();
		}
	}
	/**
	 * Gets token transaction count.
	 *
	 * @param serial Token serial number
	 *
	 * @return int value indicating transaction count
	 *
	 * @throws InvalidTokenOperationException Invalid token operation.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidParameterException Invalid parameter.
	 * @throws TokenNotFoundException Token is not existing.
	 *
	 * */
	public final int getTokenSignatureCount(String serial)
			throws InvalidTokenOperationException, SecurIDLibException,
			TokenNotFoundException, InvalidParameterException
	{
		if (serial == null)
			throw new InvalidParameterException();

		try
		{
			if (null == tokenManager)
				throw new SecurIDLibException();

			TokenEntry entry = this.tokenManager.findEntry(serial);
			TokenManager.checkEntry(entry);

			TokenCalculator calculator = new TokenCalculator(entry);

			int signatureCount = calculator.getTxCount();

			return signatureCount;
		}
		catch (TransactionSigningException e)
		{
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException e)
		{
			throw new TokenNotFoundException();
		}
		catch (Exception e)
		{
			// Everything besides the two mapped types becomes a new SecurIDLibException, including
			// the state check above.
			throw new SecurIDLibException();
		}
	}
	/**
	 * Generates signature of existing token in secure storage.
	 *
	 * @param serial Token serial number
	 * @param pin User PIN value
	 * @param challenge Challenge data
	 *
	 * @return About all Token Tx information
	 *
	 * @throws InvalidTokenOperationException Invalid token operation.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * @throws InvalidPinLengthException Invalid pin length.
	 * @throws InvalidPinException Invalid pin value.
	 * @throws TokenNotFoundException Token does not exist.
	 *
	 * */
	public final TransactionSignature generateSignature(
			String serial, byte[] pin, byte[] challenge)
			throws InvalidTokenOperationException, InvalidParameterException,
			SecurIDLibException, InvalidPinLengthException, InvalidPinException,
			TokenNotFoundException
	{
		SecureBytes activationCode = null;
		TransactionSignature txInfo = null;

		// With no general catch here, other exceptions from signTransaction pass through
		// unchanged.
		try
		{
			if (null == tokenManager)
				throw new SecurIDLibException();

			// The PIN is wrapped only after the state check. So activationCode can still be null
			// in finally, and the caller's array is left untouched when that check fails.
			activationCode = new SecureBytes(pin);
			SecureBytes.wipe(pin);

			txInfo = this.tokenManager.signTransaction(
					serial, activationCode, challenge);
		}
		catch (TransactionSigningException e)
		{
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException e)
		{
			throw new TokenNotFoundException();
		}
		finally
		{
			if (null != activationCode)
				activationCode.destroy();
		}

		return txInfo;
	}
	/**
	 * Disables specified token on the storage.
	 * @param serial Serial number of token to be disabled
	 *
	 * @throws DatabaseException If there is any exception not treated properly.
	 * @throws TokenNotFoundException Token does not exist.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws SecurIDLibException If there is any exception not treated properly.
	 * */
	public final void disableToken(String serial)
			throws DatabaseException, TokenNotFoundException,
			InvalidParameterException, SecurIDLibException
	{
		if ((null == serial)
				|| (0 >= serial.length()) || (12 < serial.length()))
		{
			throw new InvalidParameterException();
		}

		if (null == this.tokenManager)
			throw new SecurIDLibException();

		TokenManager.checkTokenId(serial);
		this.tokenManager.ensureOpen();

		TokenEntry tk = this.tokenManager.findEntry(serial);

		if ((null == tk))
			throw new TokenNotFoundException();

		TokenMetadata tm = tk.metadata;

		// The entry's metadata is changed in place, then written back with updateToken under the
		// same serial.
		tm.setDisabled(1);
		this.tokenManager.tokenStore.updateToken(serial, tk);
	}
	/**
	 * Changes a token's nickname
	 * @param serial Token serial number
	 * @param nickname new nickname value
	 *
	 * @throws DatabaseException If there is any exception not treated properly.
	 * @throws TokenNotFoundException Token does not exist.
	 * @throws InvalidParameterException If any parameter is invalid.
	 * @throws SecurIDLibException If any exception not handled.
	 * @throws ExpiredTokenException Token is already expired.
	 *
	 * */
	public final void setTokenNickname(String serial, String nickname)
			throws DatabaseException, TokenNotFoundException,
			InvalidParameterException, ExpiredTokenException, SecurIDLibException
	{
		if ((null == serial)
				|| (0 >= serial.length()) || (12 < serial.length())
				|| (null == nickname))
		{
			throw new InvalidParameterException();
		}

		// The nickname is trimmed first and must be 1 to 32 characters after trimming. "  Work  "
		// is stored as "Work", and a blank nickname is rejected.
		String inputNickname = nickname.trim();
		if ((0 == inputNickname.length()) || (32 < inputNickname.length()))
		{
			throw new InvalidParameterException();
		}


		if (null == this.tokenManager)
		{
			throw new SecurIDLibException();
		}

		TokenMetadata metaData = this.tokenManager.getTokenMetadata(serial);
		long baseTimeMillis = System.currentTimeMillis();

		// An expired token cannot be renamed. Null metadata skips this test, and the lookup below
		// reports a missing token.
		if ((metaData != null) && metaData.isTokenExpired(baseTimeMillis))
		{
			throw new ExpiredTokenException();
		}

		TokenManager.checkTokenId(serial);
		this.tokenManager.ensureOpen();

		TokenEntry tk = this.tokenManager.findEntry(serial);

		if ((null == tk))
		{
			throw new TokenNotFoundException();
		}

		TokenMetadata tm = tk.metadata;

		// The trimmed nickname is stored, then the entry is written back under the same serial.
		tm.setNickname(inputNickname);
		this.tokenManager.tokenStore.updateToken(serial, tk);
	}
	/**
	 * Gets SDK version value.
	 *
	 * @return sdk version value
	 *
	 * */
	public final String getLibraryInfo()
	{
		// With the constants above this yields "2.3.2".
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION;
	}
	/**
	 * Gets device ID value.
	 *
	 * @return device id value
	 *
	 * @throws DeviceIDInaccessibleException device ID inaccessible
	 *
	 * */
	public final String getDeviceId() throws DeviceIDInaccessibleException
	{
		return deviceIdSource.getDeviceId();
	}
	/**
	 * Detects if the token store already holds the maximum number of tokens.
	 *
	 * @return true if already full, false otherwise
	 *
	 * */
	private boolean isTokenListFull() throws SecurIDLibException
	{
		// The store counts as full at SECURIDLIB_MAX_TOKEN_COUNT tokens. With 10 stored this
		// returns true and every import is refused; with 9, one more is allowed.
		Enumeration enumTokens = this.getTokenList();
		ArrayList vecTokens = Collections.list(enumTokens);

		int iTokenSize = vecTokens.size();

		return (SECURIDLIB_MAX_TOKEN_COUNT <= iTokenSize);
	}
	/**
	 * Reads data from a file and returns as byte array.
	 *
	 * @return byte array
	 *
	 * @throws TokenImportFailureException if any exception happens
	 *
	 * */
	private static byte[] readFileBytes(String path, String encoding)
		throws TokenImportFailureException
	{
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		try
		{
			InputStream fis = new FileInputStream(path);

			try
			{
				if (encoding.equals(""))
				{
					br = new BufferedReader(new InputStreamReader(fis));
				}

				else
				{
					br = new BufferedReader(new InputStreamReader(fis, encoding));
				}

				String line = null;

				while (null != (line = br.readLine()))
				{
					// readLine drops line terminators, so every line gets a single "\n". CRLF
					// input becomes LF, and the result always ends with a newline even if the file
					// did not.
					sb.append(line).append("\n");
				}
			}
			finally
			{
				// Closing the stream in finally releases the file even when reading or decoding
				// fails part way.
				fis.close();
			}
		}
		catch (IOException e)
		{
			// Any IOException becomes TokenImportFailureException. That includes a missing file
			// and an unsupported encoding name, since UnsupportedEncodingException is an
			// IOException.
			throw new TokenImportFailureException();
		}

		String result = sb.toString();

		byte[] resultBytes = null;

		try
		{
			resultBytes = result.getBytes(encoding);
		}
		catch(UnsupportedEncodingException e)
		{
			// Default encoding
			resultBytes = result.getBytes();
		}
		return resultBytes;
	}
}
