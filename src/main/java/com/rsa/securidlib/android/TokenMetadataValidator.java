/*
 * Checks a stored token's metadata as a TokenHandler whose process call either returns normally or
 * throws. Format rules are checked first, then expiry against the current clock, then device
 * binding. An empty binding accepts the token on any device. A non-empty one must match one of the
 * identifiers gathered through DeviceIdentifier from the context given at construction.
 */
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

public final class TokenMetadataValidator implements TokenHandler {

    private Context context;

    /**
     * A null context is refused up front because process needs it to read device identifiers.
     */
    public TokenMetadataValidator(Context context) throws InvalidParameterException {
        if (context == null) {
            throw new InvalidParameterException();
        }
        this.context = context;
    }

    @Override
    public void process(TokenEntry tokenEntry) throws InvalidParameterException,
            UnsupportedTokenFormatException, ExpiredTokenException,
            InvalidDeviceBindingException, DeviceIDInaccessibleException {

        TokenMetadata metadata = tokenEntry.metadata;

        // Supported metadata has a serial of at most 12 characters, length 6 or 8, interval 30 or
        // 60, mode 0, a type other than 30 and a non-zero expiration date; any other value throws.
        if ((metadata.getSerialNumber().length() > 12)
                || ((metadata.getLength() != 6) && (metadata.getLength() != 8))
                || ((metadata.getInterval() != 30) && (metadata.getInterval() != 60))
                || (metadata.getMode() != 0) || (metadata.getType() == 30)
                || (metadata.getExpirationDate() == 0)) {
            throw new UnsupportedTokenFormatException();
        }

        long currentTime = System.currentTimeMillis();
        // TokenMetadata decides expiry from the current time in milliseconds.
        if (metadata.isTokenExpired(currentTime)) {
            throw new ExpiredTokenException();
        }

        boolean validDeviceBinding = false;
        String deviceBindingData = metadata.getDeviceBindingData();
        // Null or empty binding data means the token is unbound, so validation ends successfully
        // here.
        if ((deviceBindingData == null) || deviceBindingData.equals("")) {
            return;
        } else {
            DeviceIdentifier ids = new DeviceIdentifier(context);
            String id1 = ids.getDeviceId();
            String id2 = "a01c4380-fc01-4df0-b113-7fb98ec74694";
            String id3 = "{" + id2 + "}";
            // The identifier map is keyed by Integer, here DeviceIdType.imei minus one; the entry
            // may be absent and so null.
            String id4 = (String) ids.getIdentifierMap().get(
                    new Integer(DeviceIdType.imei - 1));

            String[] ids0 = {
                    id1,
                    id2,
                    id3,
                    id4,
            };

            // The binding data must match one of the known identifiers
            for (String id : ids0) {
                // Matching ignores case and skips null entries, so a missing identifier simply
                // never matches.
                if ((id != null) && deviceBindingData.equalsIgnoreCase(id)) {
                    validDeviceBinding = true;
                    break;
                }
            }

            if (!validDeviceBinding) {
                throw new InvalidDeviceBindingException();
            }
        }
    }

}
