/*
 * Wraps a JCE HMAC-SHA-256 Mac: the constructor binds the key, update can be called any number of
 * times to feed data, and finish returns the 32-byte tag. JCE failures at each step are reported
 * as CryptoInitializationException.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * create an HMAC-SHA-256 from key and data supplied to constructor
 */
public final class HmacSha256 {
   /**
    * jsafe algorithm implementation, must be initialized to be used
    */
   private Mac mac;
   
   /**
    * key for use with generic interface
    */
   private SecretKeySpec keySpec;
   
   /**
    * A null or empty key is rejected up front, since SecretKeySpec would otherwise throw
    * IllegalArgumentException on an empty array.
    */
   public HmacSha256(byte[] key) throws CryptoInitializationException {
      if (key == null || key.length == 0) {
          throw new CryptoInitializationException();
      }
      
      try {
          this.mac = Mac.getInstance("HmacSHA256");
      } catch (NoSuchAlgorithmException e) {
          throw new CryptoInitializationException();
      }
      
      try {
          this.keySpec = new SecretKeySpec(key, "HmacSHA256");
      } catch (java.lang.IllegalArgumentException iae) {
          throw new CryptoInitializationException();
      }
      
      try {
    	  // update and finish assume an initialized Mac, so any exception here, such as an
    	  // unusable key, stops construction with CryptoInitializationException.
    	  this.mac.init(this.keySpec);
      } catch (java.lang.Exception e) {
    	  throw new CryptoInitializationException();
      }
   }
   
   /**
    * add to current hmac calculation 
    */
   public void update(byte[] data) throws CryptoInitializationException, InvalidParameterException {
      // Null data is reported as a parameter error, distinct from the initialization failures
      // mapped below.
      if (data == null) {
         throw new InvalidParameterException();
      }
      
      try {
          this.mac.update(data);
      } catch (java.lang.IllegalStateException e) {
          throw new CryptoInitializationException();
      }
   }
   
   /**
    * compute hmac-sha-256 and return result
    */
   public byte[] finish() throws CryptoInitializationException {
      try {
          // doFinal also resets the Mac to its keyed starting state, so later update calls begin a
          // new HMAC under the same key.
          return this.mac.doFinal();
      } catch (java.lang.IllegalStateException e) {
          throw new CryptoInitializationException();
      }
   }

}
