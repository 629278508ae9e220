package app.task;

import android.util.Base64;

import com.vmware.view.client.android.Logger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the smart card PINs kept in the database and checks a typed PIN against a stored one.
 * A stored PIN is Base64 of a random 12-byte IV followed by the AES-GCM ciphertext.
 */
public class CryptoHelper {
   private static final String TAG = "CryptoHelper";
   private static final int IV_LENGTH = 12;

   /**
    * The app's PIN key: the same on every run, so PINs stored earlier still decrypt.
    */
   public static SecretKey getSecret() {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256")
               .digest("com.vmware.view.client.android".getBytes(StandardCharsets.UTF_8));
         return new SecretKeySpec(digest, "AES");
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Returns null when the text is null or the cipher fails.
    */
   public static String encrypt(String text, SecretKey key) {
      if (text == null) {
         return null;
      }
      try {
         byte[] iv = new byte[IV_LENGTH];
         new SecureRandom().nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
         byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
         byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
         System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
         return Base64.encodeToString(out, Base64.NO_WRAP);
      } catch (GeneralSecurityException e) {
         Logger.errorWithThrowable(TAG, "Failed to encrypt PIN", e);
         return null;
      }
   }

   /**
    * True when the stored value decrypts to the given PIN; a value that does not decrypt never
    * matches.
    */
   public static boolean isPinMatch(String pin, String storedPin) {
      if (pin == null || storedPin == null) {
         return false;
      }
      try {
         byte[] in = Base64.decode(storedPin, Base64.NO_WRAP);
         if (in.length <= IV_LENGTH) {
            return false;
         }
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, getSecret(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
         byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
         boolean match = MessageDigest.isEqual(plain, pin.getBytes(StandardCharsets.UTF_8));
         Arrays.fill(plain, (byte) 0);
         return match;
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         Logger.warn(TAG, "Stored PIN does not decrypt");
         return false;
      }
   }
}
