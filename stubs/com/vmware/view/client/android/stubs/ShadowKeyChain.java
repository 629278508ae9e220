package com.vmware.view.client.android.stubs;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the system key store behind android.security.KeyChain (a Robolectric shadow;
 * registered in robolectric.properties). On a device the key store holds the client certificates
 * that an agent or a derived-credential provider installed, and its chooser is a system screen
 * where the user picks one; these machines have neither. Here the key store is the PKCS#12 file
 * stubs/keychain.p12 (password "standin"), its entries' aliases the key store's aliases. A chooser
 * request lists the aliases of the file whose key is of an asked type and waits until
 * {@link #choose} answers it, as the user picking in the system chooser; the chain and the private
 * key of an alias come from the file, and an alias the file does not hold has none.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    private static final File KEY_STORE_FILE = new File("stubs/keychain.p12");
    private static final char[] PASSWORD = "standin".toCharArray();

    /** The aliases the open chooser lists; empty while no chooser is open. */
    private static final List<String> choices = new ArrayList<>();
    private static KeyChainAliasCallback response;

    @Resetter
    public static void reset() {
        choices.clear();
        response = null;
    }

    private static KeyStore keyStore() throws KeyChainException {
        try (InputStream in = new FileInputStream(KEY_STORE_FILE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            return keyStore;
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
            String[] keyTypes, Principal[] issuers, String host, int port, String alias)
            throws KeyChainException {
        KeyStore keyStore = keyStore();
        choices.clear();
        try {
            for (String entry : Collections.list(keyStore.aliases())) {
                Key key = keyStore.getKey(entry, PASSWORD);
                if (key instanceof PrivateKey && (keyTypes == null
                        || Arrays.asList(keyTypes).contains(key.getAlgorithm()))) {
                    choices.add(entry);
                }
            }
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
        ShadowKeyChain.response = response;
    }

    /**
     * Answers the open chooser as the user does: with one of the listed aliases, or null when
     * nothing is picked.
     */
    public static void choose(String alias) {
        if (response == null || (alias != null && !choices.contains(alias))) {
            throw new IllegalArgumentException("the chooser does not list " + alias);
        }
        KeyChainAliasCallback callback = response;
        reset();
        callback.alias(alias);
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias)
            throws KeyChainException {
        try {
            Certificate[] chain = keyStore().getCertificateChain(alias);
            return chain == null ? null
                    : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        } catch (KeyStoreException e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias)
            throws KeyChainException {
        try {
            return (PrivateKey) keyStore().getKey(alias, PASSWORD);
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }
}
