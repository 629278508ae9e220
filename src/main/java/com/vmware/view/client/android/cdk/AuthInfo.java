/*
 * Carries one server authentication prompt and its reply as public fields, with authInfoType
 * naming the kind of prompt. The copy constructor copies each field's value, so arrays and
 * certificates stay shared with the source rather than duplicated. Being Serializable lets a whole
 * prompt travel in an intent extra or inside a LaunchItemConnection parcel.
 */
package com.vmware.view.client.android.cdk;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * One authentication request of the server, as the client library presents it through
 * Client.OnAuthInfoPromptListener, and the answer the prompt hands back through
 * Client.submitAuthInfo. The native library reads and writes these fields by name. Prompts pass
 * it on in the intent extra "com.vmware.view.client.android.cdk.authInfo.AuthInfo".
 */
public class AuthInfo implements Serializable {

    /**
     * With a fixed version id, Java serialization can still read a stored AuthInfo after fields
     * are added or removed. Fields the data lacks keep their defaults, and fields the class lacks
     * are ignored.
     */
    private static final long serialVersionUID = 1L;

    // authInfoType: the kind of prompt the server asks for
    public static final int TYPE_DISCLAIMER = 1;
    public static final int TYPE_WINDOWS_PASSWORD = 2;
    public static final int TYPE_WINDOWS_PASSWORD_EXPIRED = 3;
    public static final int TYPE_SECURID_PASSCODE = 4;
    public static final int TYPE_SECURID_NEXT_TOKENCODE = 5;
    public static final int TYPE_SECURID_PIN_CHANGE = 6;
    public static final int TYPE_SECURID_WAIT = 7;
    public static final int TYPE_CERT_AUTH = 8;
    public static final int TYPE_ANONYMOUS = 9;
    public static final int TYPE_PEER_CERTIFICATE = 10;
    public static final int TYPE_SAML = 11;

    // Bits for Client.setHaveAuthTypes: credentials the client already holds
    public static final int HAVE_AUTH_TYPE_SAML = 1;

    // passcodeAuthType
    public static final int PASSCODE_AUTH_TYPE_RSA_SECURID = 0;
    /**
     * These are the values of passcodeAuthType.
     */
    public static final int PASSCODE_AUTH_TYPE_RADIUS = 1;

    /**
     * Holds one of the TYPE_ constants above.
     */
    public int authInfoType;
    public String brokerUrl;
    public String label;
    public String error;
    public boolean readOnly;

    public String username;
    public String domain;
    public String[] domains;
    /**
     * Kept as a byte array. Copies made by the copy constructor share this same array, so
     * overwriting it through one copy changes the other.
     */
    public byte[] secret;
    public boolean savePassword;
    public String credentialType;
    public long clientCredentialTimestamp;
    public int clientCredentialCacheTimeout;

    public int passcodeAuthType;
    public String usernameLabel;
    public String passcodeLabel;

    public int certificateIndex;
    public X509Certificate certificate;
    public String usernameHint;
    public boolean isSmartcardUsernameHintEnabled;

    public X509Certificate[] peerCertificates;
    public int peerCertificatesErrorCode;

    public String anonymousAccount;
    public String[] anonymousAccounts;
    public String anonymousDefaultAccount;

    public boolean publicClient;
    public String codeChallenge;
    public String codeChallengeMethod;
    public String redirectUri;
    public int version;

    public AuthInfo() {
    }

    /**
     * This is a shallow copy: domains, secret, peerCertificates, anonymousAccounts and the
     * certificates refer to the same objects as in other. A field added to the class must also be
     * added here, or copies will lose it.
     */
    public AuthInfo(AuthInfo other) {
        authInfoType = other.authInfoType;
        brokerUrl = other.brokerUrl;
        label = other.label;
        error = other.error;
        readOnly = other.readOnly;
        username = other.username;
        domain = other.domain;
        domains = other.domains;
        secret = other.secret;
        savePassword = other.savePassword;
        credentialType = other.credentialType;
        clientCredentialTimestamp = other.clientCredentialTimestamp;
        clientCredentialCacheTimeout = other.clientCredentialCacheTimeout;
        passcodeAuthType = other.passcodeAuthType;
        usernameLabel = other.usernameLabel;
        passcodeLabel = other.passcodeLabel;
        certificateIndex = other.certificateIndex;
        certificate = other.certificate;
        usernameHint = other.usernameHint;
        isSmartcardUsernameHintEnabled = other.isSmartcardUsernameHintEnabled;
        peerCertificates = other.peerCertificates;
        peerCertificatesErrorCode = other.peerCertificatesErrorCode;
        anonymousAccount = other.anonymousAccount;
        anonymousAccounts = other.anonymousAccounts;
        anonymousDefaultAccount = other.anonymousDefaultAccount;
        publicClient = other.publicClient;
        codeChallenge = other.codeChallenge;
        codeChallengeMethod = other.codeChallengeMethod;
        redirectUri = other.redirectUri;
        version = other.version;
    }

    /**
     * Whether the server offers the given domain, compared without regard to case.
     */
    public boolean isValidDomain(String name) {
        // Having no domain list, or no name, counts as not valid.
        if (domains == null || name == null) {
            return false;
        }
        for (String d : domains) {
            // Calling equalsIgnoreCase on name lets null entries in domains pass harmlessly:
            // "CORP" matches "corp", and a null entry matches nothing.
            if (name.equalsIgnoreCase(d)) {
                return true;
            }
        }
        return false;
    }
}
