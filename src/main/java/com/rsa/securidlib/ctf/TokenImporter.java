package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ClientContext;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.engine.CryptoEngine;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

/**
 * <p>The TokenImporter is an abstract base class for importers that will parse 
 * secrets text and store the results in a token store provided by on the 
 * constructor.</p>
 * 
 * <p>The result of a successful import is a TokenEntry object, which contains a 
 * handle to the token portion of the secret.  The CtfTokenImporter implements a concrete
 * importer that will import RSA secret files.</p>
 */
public abstract class TokenImporter {

    /**
     * These fields are package-private and set only by the constructor, so importers in this
     * package read them directly.
     */
    CryptoEngine cryptoProvider;
    TokenHandler tokenStore;
    ClientContext clientContext;

    /**
     * Constructs a TokenImporter with the specified ClientContext instance, CryptoProvider
     * instance, and TokenStore instance.
     *
     * @param ctx ClientContext instance enabling access to device ID and various utility functions
     * @param cryptoProvider Instance enabling basic cryptographic functions using the RSA SecurID engine
     * @param tokenStore TokenStore instance enabling secure storage and retrieval of token entries.
     * @throws InvalidParameterException Any parameter is invalid
     */
    public TokenImporter(ClientContext ctx, CryptoEngine cryptoProvider,
                         TokenHandler tokenStore) throws InvalidParameterException {
        // The context is checked first, so a null context fails before the other two arguments are
        // looked at. All three must be non-null, or the constructor throws
        // InvalidParameterException.
        if (ctx == null)
        {
            throw new InvalidParameterException();
        }
        SdkSettings.getInstance();
        if (cryptoProvider == null || tokenStore == null)
        {
            throw new InvalidParameterException();
        }

        // Set client context
        this.clientContext = ctx;
        this.cryptoProvider = cryptoProvider;
        this.tokenStore = tokenStore;
    }

    /**
     * Imports a token into a token store.
     *
     * @param tokenContents
     *            The contents of a token file
     * @param password
     *            The password used to unlock this token
     * @return A TokenEntry containing handles to the imported token
     * @throws InvalidParameterException Any parameter is invalid
     * @throws DecryptFailException Problem encountered decrypting the token
     * @throws CtfExpiredDeathDateException Import was denied because the token 
     *         has expired
     * @throws CtfPasswordIncorrectException Incorrect password was specified when decrypting the secret
     * @throws ExpiredTokenException Import was denied because the token
     *         has expired prior to import
     * @throws CtfTypoChecksumException The typo check data provided as part of the RSA secret
     *         does not match that of the given token contents
     * @throws DeviceIDInaccessibleException A device ID required to decrypt this token is
     *         not available on the device
     * @throws InvalidDeviceBindingException Attempt to decrypt the secret requires the use of 
     *         device binding data, but binding data contained in the RSA secret was not valid
     * @throws TokenImportFailureException There was an error reading from or storing to the
     *         implementation provided token datastore
     */
    public abstract TokenEntry importToken(String tokenContents, SecureBytes password)
            throws InvalidParameterException,
            InvalidCtfFormatException,
            CtfTypoChecksumException,
            InvalidDeviceBindingException,
            CtfPasswordIncorrectException,
            DeviceIDInaccessibleException,
            UnsupportedTokenFormatException,
            TokenImportFailureException,
            ExpiredTokenException,
            DecryptFailException,
            CtfExpiredDeathDateException;
}
