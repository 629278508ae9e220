/*
 * Encrypts strings with an AES-GCM key held in the Android keystore under a fixed alias. The
 * static initializer creates that key when the class loads, if it does not already exist, so
 * encrypt can look it up by the same alias. If setup fails, the error is only logged. encrypt
 * returns a Vector whose first element is the Base64 ciphertext and whose second is the Base64 IV;
 * GCM decryption needs both. The Vector is empty when any step fails.
 */
package app.task;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.vmware.view.client.android.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class KeyStoreUtil{
  /**
   * This alias is used both to create the key and to look it up in encrypt, so the two must match.
   */
  private static String KEY_NAME = "VMWAREVIEWKEY";
  private static String TAG = "KeyStoreUtil";

    static {
        //An AES key should be generated when KeyStoreUtil class is loaded
        try {
            KeyStore keystore = java.security.KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            Key key = keystore.getKey(KEY_NAME, null);

            //If KEY_NAME is not the name of existing key, generate a AES key
            if (key == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key is limited to GCM with no padding, for encryption and decryption.
                // Because no IV is given, the keystore chooses a fresh random IV on each
                // encryption.
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder(KEY_NAME,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build());
                keyGenerator.generateKey();
            }
        } catch (CertificateException | InvalidAlgorithmParameterException | IOException | KeyStoreException
                | NoSuchAlgorithmException | NoSuchProviderException | UnrecoverableKeyException e) {
            // The class still loads after a failure here. Later encrypt calls then fail at key
            // lookup or init and return an empty Vector.
            Logger.error(TAG, "Failed to setup key due to " + e.toString());
        }
    }

    public static Vector<String> encrypt(String string) {
        Vector<String> encryptedString = new Vector<String>();

        try {
            //use KEY_NAME specified earlier to retrieve the key
            KeyStore keystore = java.security.KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);

            Cipher cipher = getCipher();
            if (cipher != null) {
                try {
                    // No IV is passed to init, so the provider generates one; it is read back with
                    // getIV after doFinal.
                    cipher.init(Cipher.ENCRYPT_MODE, keystore.getKey(KEY_NAME, null));
                    // Java's "UTF-16" charset writes a byte-order mark first, so "A" becomes 4
                    // bytes and its ciphertext 20 bytes once the 16-byte GCM tag is added.
                    // Base64.DEFAULT ends the output with a line break. A null input throws
                    // NullPointerException, which none of these catch clauses handle.
                    encryptedString.add(Base64.encodeToString(cipher.doFinal(string.getBytes("UTF-16")), Base64.DEFAULT));
                    encryptedString.add(Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
                } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | UnsupportedEncodingException e) {
                    Logger.error(TAG, "Failed to encrypt data due to " + e.toString());
                }
            }
        } catch (CertificateException | IOException | KeyStoreException
                | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Logger.error(TAG, "Failed to encrypt data due to " + e.toString());
        }

        return encryptedString;
    }

    /**
     * Returns null if the transformation is unavailable, and encrypt then skips encryption.
     */
    private static Cipher getCipher() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Logger.error(TAG, "Failed to create Cipher instance due to " + e.toString());
        }

        return cipher;
    }
}
