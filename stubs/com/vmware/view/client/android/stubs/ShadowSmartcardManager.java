package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.derivedcredentials.SmartcardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the smart-card part of the native session library behind the native methods of
 * SmartcardManager (a Robolectric shadow; registered in robolectric.properties). That part runs a
 * PC/SC daemon over the virtual cards for the remote side, a device that is not rebuilt here: its
 * codes are distinct numbers (the OpenSSL ids of SHA-256 and SHA-384, the card's result codes and
 * certificate types), the daemon counts as started, and the card state it is told is dropped.
 */
@Implements(SmartcardManager.class)
public class ShadowSmartcardManager {

    @Implementation protected static int getNIDSHA256Value() { return 672; }
    @Implementation protected static int getNIDSHA384Value() { return 673; }
    @Implementation protected static int getVMWScardCertTypePivAuth() { return 1; }
    @Implementation protected static int getVMWScardCertTypeDigitSign() { return 2; }
    @Implementation protected static int getVMWScardCertTypeKeyMgt() { return 3; }
    @Implementation protected static int getVMWScardSuccessID() { return 0; }
    @Implementation protected static int getVMWScardGeneralErrorID() { return 1; }
    @Implementation protected static int getVMWScardWrongPinID() { return 2; }
    @Implementation protected static int getVMWScardInvalidPinLengthID() { return 3; }
    @Implementation protected static int getVMWScardInvalidPinCharacterID() { return 4; }
    @Implementation protected static int getVMWScardDuplicatedItemID() { return 5; }

    @Implementation
    protected boolean nativeStartPcscd(String pcscdSocketPath, String viewclientPath) {
        return true;
    }
}
