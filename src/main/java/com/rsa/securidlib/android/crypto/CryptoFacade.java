package com.rsa.securidlib.android.crypto;

import android.content.Context;

import com.rsa.securidlib.ClientContext;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.android.storage.SettingsStore;
import com.rsa.securidlib.context.engine.CryptoEngine;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.HashMap;
import java.util.Vector;

/**
 * provide stateless access to cryptographic primitives. access to
 * device id provided through client context
 */
public final class CryptoFacade implements CryptoEngine {
   /**
    * obtained through constructor, private access since initialized
    * deterministically.
    */
   private ClientContext config;
   
   /**
    * obtained from counterpart, fully initialized.
    */
   private SecureRandomSource random;
   
   /**
    * cipher for encrypting data
    */
   private AesCipher cipher;
   
   /**
    * obtain a handle. removes previously written native library files
    * (the platform's security providers serve the ciphers).
    * @param context Android context
    * @param config Library configuration
    * @param cipherMode AES mode of operation
    * @param paddingMode AES padding scheme
    * @throws InvalidParameterException if the context or client context information is unknown.
    */
   public CryptoFacade(Context context, ClientContext config,
       CipherMode cipherMode, PaddingMode paddingMode)
       throws InvalidParameterException, SecurIDLibException {
      
      if (context == null) {
         throw new InvalidParameterException();
      }
      
      if (config == null) {
         throw new InvalidParameterException();
      }
      
      NativeLibraries.clearLibraries(context);
      
      cipher = new AesCipher(cipherMode, paddingMode);
      random = SecureRandomSource.getInstance();
      this.config = config;
   }

   private KeyDerivation selectKeyDerivation() {
       if (config instanceof DeviceIdentifier) {
           Context context = ((DeviceIdentifier) config).context;
           String version = SettingsStore.getInstance(context)
               .getPreferences().getString("AppSetting_BIOMETRICKEY_ALG", "");
           if ("PBKDF".equalsIgnoreCase(version)) {
               return new Pbkdf2KeyDerivation();
           }
       }
       return new HashChainKeyDerivation();
   }

   /**
     * Obtain a list of derived keys for each device identifier known
     * to the library
     * @return vector of bytes containing derived attribute keys
     */
   @Override
   public final Vector listIds() throws DeviceIDInaccessibleException {
       Vector vKeys;
       String  key = null;
       int deviceIdType;

       if (config == null) {
           throw new DeviceIDInaccessibleException();
       }

       final HashMap identifiers = config.getIdentifierMap();
       vKeys = new Vector(identifiers.keySet().size());
       for (int type : DeviceIdType.values()) {
           deviceIdType = type;
           if (deviceIdType != DeviceIdType.randomId) {
               // type values start at 1, map keys start at 0
               key = (String) identifiers.get(Integer.valueOf(deviceIdType - 1));
               if (key == null) {
                   vKeys.add(null);
               } else {
                   vKeys.add(selectKeyDerivation().derive(key));
               }
           }
       }

       return vKeys;
   }
   
   /**
    * obtain a derived key for each device identifier known to the
    * library
    * @return vector of bytes containing derived attribute keys
    */
   @Override
   public final Vector listKeyIds() throws DeviceIDInaccessibleException {
       Vector vKeys;
       String  key = null;
       int deviceIdType;
       
       if (config == null) {
           throw new DeviceIDInaccessibleException();
       }
       
       final HashMap identifiers = config.getSettingsMap();
       vKeys = new Vector(identifiers.keySet().size());
       for (int type : DeviceIdType.values()) {
           deviceIdType = type;
           if (deviceIdType != DeviceIdType.randomId) {
               // type values start at 1, map keys start at 0
               key = (String) identifiers.get(Integer.valueOf(deviceIdType - 1));
               if (key == null) {
                   vKeys.add(null);
               } else {
                   vKeys.add(selectKeyDerivation().derive(key));
               }
           }
       }

       return vKeys;
   }
   
   /**
    * erase the contents of the supplied buffer.
    * @param buffer to wipe.
    * @exception EncryptFailException on random number generation failure
    */
   @Override
   public final void wipe(byte[] buffer) throws EncryptFailException {
      if (buffer != null && buffer.length != 0) {
         try {
            random.fill(buffer);
         }
         catch (com.rsa.tt.m.RandomSourceException e) {
            throw new EncryptFailException();
         }
      }
   }
   
   
   /**
    * encrypt data and return encrypted data, if encryption fails
    * then exception is thrown.
    * @param plainText bytes to encrypt
    * @param cipherKey key to use during encryption
    * @return encrypted copy of supplied input
    */
   @Override
   public final byte[] encrypt(byte[] plainText, byte[] cipherKey)
      throws EncryptFailException, InvalidParameterException {
   
       return cipher.encrypt(plainText, cipherKey);
   }
   
   /**
    * decrypt data and return decrypted data, if decryption fails
    * then exception is thrown
    * @param cipherText bytes to decrypt
    * @param cipherKey key for decryption
    */
   @Override
   public final byte[] decrypt(byte[] cipherText, byte[] cipherKey) throws DecryptFailException, InvalidParameterException {
       return cipher.decrypt(cipherText, cipherKey);
   }

   
}
