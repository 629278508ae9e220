package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ClientContext;
import com.rsa.securidlib.context.SecureBytes;
import com.rsa.securidlib.context.engine.CryptoEngine;
import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

/**
 * Imports the token held in a CTF string into a TokenEntry object and
 * passes it to the registered token handler.
 */
public final class CtfTokenImporter2 extends TokenImporter {

    public CtfTokenImporter2(ClientContext containerKey,
            CryptoEngine cryptoProvider, TokenHandler tokenStore)
            throws InvalidParameterException {
        super(containerKey, cryptoProvider, tokenStore);
    }

    /**
     * Imports the token held in a CTF string.
     * 
     * If the CTF is bound to this device, a TokenEntry object is created with
     * the recovered seed and handed to the token handler registered with the
     * importer.
     *  
     * @param ctfString - Complete CTF string
     * @param inKey - Key handed to the CTF parser
     * @return A TokenEntry object on success
     * @throws InvalidParameterException - if a null string is passed
     * @throws InvalidCtfFormatException
     * @throws CtfTypoChecksumException
     * @throws InvalidDeviceBindingException - If the CTF is not bound to this device
     * @throws CtfPasswordIncorrectException
     * @throws DeviceIDInaccessibleException
     * @throws UnsupportedTokenFormatException - If the token format is not supported
     * @throws TokenImportFailureException - If the seed could not be recovered
     * @throws ExpiredTokenException
     * @throws DecryptFailException
    */
    @Override
    public final TokenEntry importToken(String ctfString,
            SecureBytes inKey) throws InvalidParameterException,
            InvalidCtfFormatException, CtfTypoChecksumException,
            InvalidDeviceBindingException, CtfPasswordIncorrectException,
            DeviceIDInaccessibleException, 
            UnsupportedTokenFormatException, TokenImportFailureException, ExpiredTokenException, DecryptFailException {

        CtfCode ctfCode;
        boolean[] flags;
        int idx;
        String serialNumber;
        int pinFlag;
        int periodCode;
        int numberLength;
        int codeKind;
        long seedValue;
        String boundDeviceId;
        boolean isCrFormat;
        TokenEntry newToken;

        if (ctfString == null) {
            throw new InvalidParameterException();
        }
        // Serial number, flags and device binding below are all read from this parsed CtfCode.
        ctfCode = new CtfCode(ctfString, inKey, clientContext);
        serialNumber = "";
        for (idx = 0; idx < 12; idx++) {
            // The serial number is always the 12 characters starting at index 1 of ctfBytes.
            serialNumber = serialNumber + ((char) ctfCode.ctfBytes[1 + idx]);
        }
        seedValue = ctfCode.getTokenNumber();
        flags = ctfCode.parsedData.bitValues;
        // Flag 135 selects a base of 5 or 1; flag 136 adds 2 and flag 137 adds 1. For example, 135
        // and 137 set give 6, and all three set give 8.
        numberLength = flags[135] ? 5 : 1;
        numberLength += flags[136] ? 2 : 0;
        numberLength += flags[137] ? 1 : 0;
        // Flag 142 is the high bit and flag 143 the low bit: 0→30, 1→60, 2→90, and 3 falls to the
        // default of 0.
        idx = (flags[142] ? 2 : 0) + 
                  (flags[143] ? 1 : 0);
        switch (idx) {
        case 0:
            periodCode = 30;
            break;
        case 1:
            periodCode = 60;
            break;
        case 2:
            periodCode = 90;
            break;
        default:
            periodCode = 0;
            break;
        }
        pinFlag = flags[134] ? 0 : 9;
        // Flag 141 takes priority over flag 139; if neither is set the value is 31.
        codeKind = flags[141] ? 32 : (flags[139] ? 33 : 31);
        isCrFormat = flags[129];
        if (!ctfCode.resolveDevice()) {
            throw (new InvalidDeviceBindingException());
        }
        boundDeviceId = ctfCode.matchedDeviceId;
        CryptoProvider provider = CryptoProvider.getInstance();
        // If setting the engine fails, import goes on with the provider in whatever state it
        // already has.
        if (!provider.isReady()) {
            try {
                provider.setEngine(cryptoProvider);
            } catch (CryptoInitializationException e) {
            }
        }
        byte[] recoveredKey = null;
        SecureBytes extractedToken;
        try {
            // The raw recovered bytes are wiped in every case, whether wrapping succeeds or key
            // recovery throws.
            recoveredKey = ctfCode.recoverKey();
            extractedToken = new SecureBytes(recoveredKey);
        } catch (EncryptFailException e) {
            throw new TokenImportFailureException();
        } finally {
            if (recoveredKey != null) {
                try {
                    SecureBytes.wipe(recoveredKey);
                } catch (EncryptFailException e) {
                }
            }
        }
        // The format check happens only after the key has been recovered, so an unsupported token
        // still goes through decryption first and is then rejected.
        if (!isCrFormat) {
            throw new UnsupportedTokenFormatException();
        }
        newToken = new TokenEntry(extractedToken, "", serialNumber,
                seedValue, numberLength, periodCode, pinFlag, codeKind,
                boundDeviceId);
        // The handler receives the entry before it is returned to the caller.
        tokenStore.process(newToken);
        return newToken;
    }
}
