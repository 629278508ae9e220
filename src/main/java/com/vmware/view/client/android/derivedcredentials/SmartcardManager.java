/*
 * Keeps app-wide virtual smart-card state on top of CardDatabase and a native layer. Card ids
 * arrive as strings; each lookup parses the id and reloads every card through findCard. Only the
 * selected and locked sets and the active card are held in memory. Native methods are given the
 * PC/SC daemon socket path and whether a card is present. Status codes and cert-type ids are read
 * from native code when the class loads. Certificates and signatures are served only for the
 * active card, whose private keys come from Android KeyChain by each KeySlot's label.
 */
package com.vmware.view.client.android.derivedcredentials;

import app.task.CryptoHelper;
import smartcard2.KeyRole;
import smartcard2.KeySlot;
import smartcard2.VirtualSmartCard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.text.TextUtils;
import android.widget.Toast;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.util.Utility;

import java.io.File;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public final class SmartcardManager
{
   private static final String         TAG                    = "SmartcardManager";
   /**
    * Created on the first getInstance call and kept afterwards; the Context passed first is the
    * one every later call uses.
    */
   private static SmartcardManager     instance;
   private Context                     context;
   private String                      pcscdSocketPath;
   private boolean                     loggingEnabled;

   /**
    * These static initializers call native methods, so the native library must be loaded before
    * this class is first used, or initialization fails with UnsatisfiedLinkError.
    */
   private static final int            successCode            = getVMWScardSuccessID();
   private static final int            generalErrorCode       = getVMWScardGeneralErrorID();
   private static final int            wrongPinCode           = getVMWScardWrongPinID();
   private static final int            invalidPinLengthCode   = getVMWScardInvalidPinLengthID();
   private static final int            invalidPinCharCode     = getVMWScardInvalidPinCharacterID();
   private static final int            duplicateItemCode      = getVMWScardDuplicatedItemID();

   public static final int             nidSha256              = getNIDSHA256Value();
   public static final int             nidSha384              = getNIDSHA384Value();

   private static final int            certTypePivAuth        = getVMWScardCertTypePivAuth();
   private static final int            certTypeDigitSign      = getVMWScardCertTypeDigitSign();
   private static final int            certTypeKeyMgt         = getVMWScardCertTypeKeyMgt();

   /**
    * findCard returns fresh objects on each call, so membership here rests on VirtualSmartCard's
    * equals and hashCode, not on object identity.
    */
   private Set<VirtualSmartCard>       selectedCards          = new HashSet<VirtualSmartCard>();
   /**
    * A card enters this set on a wrong PIN. It leaves on a correct PIN, on
    * resetCardSecurityStatus, or when it is deleted after too many failures.
    */
   private Set<VirtualSmartCard>       lockedCards            = new HashSet<VirtualSmartCard>();

   private VirtualSmartCard            activeCard;

   private static native int getNIDSHA256Value();
   private static native int getNIDSHA384Value();

   private static native int getVMWScardCertTypePivAuth();
   private static native int getVMWScardCertTypeDigitSign();
   private static native int getVMWScardCertTypeKeyMgt();

   private static native int getVMWScardSuccessID();
   private static native int getVMWScardGeneralErrorID();
   private static native int getVMWScardWrongPinID();
   private static native int getVMWScardInvalidPinLengthID();
   private static native int getVMWScardInvalidPinCharacterID();
   private static native int getVMWScardDuplicatedItemID();

   private native void nativeEnableVirtualSC(boolean enable);

   private native void nativeSetPcscdSocketName(String name);

   private native void setCardPresentedCDKAuth(boolean present);

   private native void setCardPresentedVMWScard(boolean present);

   private native boolean nativeStartPcscd(String pcscdSocketPath, String viewclientPath);

   /**
    * Maps the three native cert-type ids to roles; any other value throws IllegalStateException.
    */
   private KeyRole getCertType(int certType)
   {
      if (certTypePivAuth == certType)
         return KeyRole.AUTHENTICATION;
      else if (certTypeDigitSign == certType)
         return KeyRole.SIGNATURE;
      else if (certTypeKeyMgt == certType)
         return KeyRole.ENCRYPTION;
      else
         throw new IllegalStateException();
   }

   /**
    * Loads all cards and scans them linearly, returning null when no card has the id.
    */
   private VirtualSmartCard findCard(long cardId)
   {
      List<VirtualSmartCard> allCards = CardDatabase.getAllCards(context);
      for (int i = 0; i < allCards.size(); i++)
      {
         VirtualSmartCard card = allCards.get(i);
         if (cardId == card.getCardId())
            return card;
      }
      return null;
   }

   private SmartcardManager(Context context)
   {
      this.context = context;
      pcscdSocketPath = buildSocketPath(context);
   }

   public static SmartcardManager getInstance(Context context)
   {
      if (null == instance)
         instance = new SmartcardManager(context);
      return instance;
   }

   /**
    * The socket path is handed to native code before the enable flag, in that order.
    */
   public void configureVirtualSC(boolean enabled)
   {
      nativeSetPcscdSocketName(pcscdSocketPath);
      nativeEnableVirtualSC(enabled);
   }

   private String buildSocketPath(Context context)
   {
      ApplicationInfo appInfo = context.getApplicationInfo();
      // Resolves to PCSCD.sock inside the app's private data directory; startPcscd and
      // configureVirtualSC both use this path.
      return new File(appInfo.dataDir, "PCSCD.sock").getAbsolutePath();
   }

   /**
    * The no-argument Handler constructor binds to the Looper of the thread that built this
    * singleton. verifyPin sends message 1 so that the removal toast appears on that thread. Other
    * codes are ignored.
    */
   Handler messageHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
         switch(msg.what) {
            case 1:
               Toast.makeText(context, R.string.vsc_smart_card_removed, 
                     Toast.LENGTH_SHORT).show();
               break;
            default:
         }
      }
   };

   public int getMaxPinRetryCount()
   {
      return 5;
   }

   public List<VirtualSmartCard> listCards()
   {
      return CardDatabase.getAllCards(context);
   }

   /**
    * Any string that Long.valueOf rejects counts as non-numeric, including null, empty text and
    * values outside the long range.
    */
   private boolean isNumeric(String cardId)
   {
      try
      {
         Long.valueOf(cardId);
         return true;
      }
      catch (NumberFormatException e)
      {
         return false;
      }
   }

   public boolean getLoggingEnabled()
   {
      return loggingEnabled;
   }

   public void setLoggingEnabled(boolean enabled)
   {
      loggingEnabled = enabled;
   }

   public native void enableDebugLogging(boolean enabled);

   public boolean isCardValid(String cardId)
   {
      if (!isNumeric(cardId))
         return false;
      return true;
   }

   public boolean isCardApplicationSelected(String cardId)
   {
      if (!isNumeric(cardId))
         return false;
      VirtualSmartCard card = findCard(Long.valueOf(cardId));
      if (null == card)
         return false;
      return selectedCards.contains(card);
   }

   /**
    * True for a stored card that is not locked; unknown or non-numeric ids give false.
    */
   public boolean isCardInSecurityStatus(String cardId)
   {
      if (!isNumeric(cardId))
         return false;
      VirtualSmartCard card = findCard(Long.valueOf(cardId));
      if (null == card)
         return false;
      return !lockedCards.contains(card);
   }

   public void selectCard(String cardId)
   {
      if (!isNumeric(cardId))
         return;
      VirtualSmartCard card = findCard(Long.valueOf(cardId));
      if (null != card)
         selectedCards.add(card);
   }

   public void resetCardSecurityStatus(String cardId)
   {
      if (!isNumeric(cardId))
         return;
      VirtualSmartCard card = findCard(Long.valueOf(cardId));
      if (null == card)
         return;
      lockedCards.remove(card);
   }

   public void clearSession()
   {
      CardDatabase.deleteAll(context);
      selectedCards.clear();
      lockedCards.clear();
      this.activeCard = null;
   }

   /**
    * Checks stop at the first failure: an empty or null PIN gives the general error, then length
    * is checked, then character content.
    */
   public int nativeCallback_isPinFormatValid(String cardId, String pin)
   {
      int retCode = successCode;
      if (TextUtils.isEmpty(pin))
         retCode = generalErrorCode;
      else if (!Utility.isValidPinLength(pin))
         retCode = invalidPinLengthCode;
      else if (!Utility.isAlphanumeric(pin))
         retCode = invalidPinCharCode;
      return retCode;
   }

   /**
    * The id is parsed without the isNumeric guard, so a non-numeric id throws
    * NumberFormatException to the caller. The PIN is stored encrypted, in the same form
    * PinCodeInputPrompt saves.
    */
   public int nativeCallback_updatePin(String cardId, String pin)
   {
      VirtualSmartCard card = findCard(Long.valueOf(cardId));
      if (null == card)
         return generalErrorCode;
      return SmartcardManager.getInstance(this.context).updatePin(card, CryptoHelper.encrypt(pin, CryptoHelper.getSecret())) ? successCode : generalErrorCode;
   }

   public long addCard(String cardName, String pin, Map<KeyRole, KeySlot> keys)
   {
      return CardDatabase.insertCard(this.context, cardName, pin, keys);
   }

   public boolean updatePin(VirtualSmartCard card, String pin)
   {
      return CardDatabase.updatePin(this.context, card, pin);
   }

   public boolean setPinFailedCount(VirtualSmartCard card, int pinFailedCount)
   {
      return CardDatabase.updatePinFailedCount(this.context, card, pinFailedCount);
   }

   public boolean removeCard(VirtualSmartCard card)
   {
      return CardDatabase.deleteCard(this.context, card);
   }

   public VirtualSmartCard getActiveCard()
   {
      return activeCard;
   }

   /**
    * Native code is told a card is present exactly when card is non-null, and both flags are set
    * before the field changes.
    */
   public void setActiveCard(VirtualSmartCard card)
   {
      setCardPresentedCDKAuth(card != null ? true : false);
      setCardPresentedVMWScard(card != null ? true : false);
      this.activeCard = card;
   }

   public String getActiveCardID()
   {
      if (null == activeCard)
         return null;
      return String.valueOf(activeCard.getCardId());
   }

   public String getCardHash(String cardId)
   {
      if ((activeCard == null) || (!isNumeric(cardId)) || (activeCard.getCardId() != Long.valueOf(cardId)))
      {
         Logger.warn("SmartcardManager", "Can not get current actived card hash string");
         return null;
      }
      // Encoded certificates are joined in the fixed order authentication, signature, encryption,
      // skipping absent ones, and hashed once; changing the order changes the result. With no
      // certificates the list stays empty, toPrimitive yields null, and Utility.sha1Hex receives
      // that null inside the try.
      ArrayList<Byte> data = new ArrayList<Byte>();
      try
      {
         Certificate certToHash = activeCard.getCertificate(KeyRole.AUTHENTICATION);
         Byte[] bytes;
         if (certToHash != null)
         {
            bytes = toBoxed(certToHash.getEncoded());
            if (bytes != null)
               data.addAll(Arrays.asList(bytes));
         }

         certToHash = activeCard.getCertificate(KeyRole.SIGNATURE);
         if (null != certToHash)
         {
            bytes = toBoxed(certToHash.getEncoded());
            if (null != bytes)
               data.addAll(Arrays.asList(bytes));
         }

         certToHash = activeCard.getCertificate(KeyRole.ENCRYPTION);
         if (null != certToHash)
         {
            bytes = toBoxed(certToHash.getEncoded());
            if (null != bytes)
               data.addAll(Arrays.asList(bytes));
         }
         return Utility.sha1Hex(toPrimitive(data.toArray(new Byte[data.size()])));
      }
      catch (Exception e)
      {
         Logger.warnWithThrowable("SmartcardManager", "Error when calculating hash of the certificate", e);
         return null;
      }
   }

   public byte[] getCert(String cardId, int certType)
   {
      if ((activeCard == null) || (!isNumeric(cardId)) || (activeCard.getCardId() != Long.valueOf(cardId)))
         return null;

      // getCertType runs outside the try, so its IllegalStateException for an unknown type reaches
      // the caller.
      Certificate cert = activeCard.getCertificate(getCertType(certType));
      if (cert == null)
      {
         Logger.warn("SmartcardManager", "cert is empty when fetch cert type: " + certType);
         return null;
      }

      try
      {
         return cert.getEncoded();
      }
      catch (CertificateEncodingException e)
      {
         Logger.warnWithThrowable("SmartcardManager", "Error when getting encoded format of the certificate", e);
         return null;
      }
   }

   /**
    * Only the active card can be verified. A wrong PIN locks the card in memory and persists the
    * raised count. At the limit the card is deleted from the database, dropped from every set and
    * from activeCard, and a toast is posted. A correct PIN unlocks the card and resets the stored
    * count to zero.
    */
   public boolean verifyPin(String cardId, String pin)
   {
      if ((activeCard == null) || (!isNumeric(cardId)) || (activeCard.getCardId() != Long.valueOf(cardId)))
         return false;

      // Re-reads the card from the database, so the counter starts from the persisted failure
      // count.
      VirtualSmartCard card = findCard(Long.valueOf(cardId));
      if (null == card)
         return false;

      boolean valid = CryptoHelper.isPinMatch(pin, card.getManufacturer());
      if (!valid)
      {
         lockedCards.add(card);
         card.incrementCounter();
         CardDatabase.updatePinFailedCount(this.context, card, card.getCounter());
         // Example: a stored count of 4 becomes 5 and reaches getMaxPinRetryCount(), so the card
         // is deleted.
         if (card.getCounter() >= getMaxPinRetryCount())
         {
            CardDatabase.deleteCard(this.context, card);
            selectedCards.remove(card);
            lockedCards.remove(card);
            setActiveCard(null);
            messageHandler.sendEmptyMessage(1);
            return false;
         }
      }
      else
      {
         lockedCards.remove(card);
         CardDatabase.updatePinFailedCount(this.context, card, 0);
      }

      return valid;
   }

   public int getAvailablePinRetryCount(String cardId)
   {
      if (!isNumeric(cardId))
         return 0;
      VirtualSmartCard card = findCard(Long.valueOf(cardId));
      if (null == card)
         return 0;
      // Example: a counter of 2 leaves 3 tries; unknown or non-numeric ids report 0.
      return getMaxPinRetryCount() - card.getCounter();
   }

   public boolean startPcscd()
   {
      ApplicationInfo appInfo = context.getApplicationInfo();
      // Native code gets the full path of libviewclient.so in the app's native library directory,
      // along with the socket path.
      File file = new File(appInfo.nativeLibraryDir, "libviewclient.so");
      return nativeStartPcscd(pcscdSocketPath, file.getAbsolutePath());
   }

   public byte[] signWithCertType(String cardId, int signType, int algorithm, byte[] signData)
   {
      if ((activeCard == null) || (!isNumeric(cardId)) || (activeCard.getCardId() != Long.valueOf(cardId)))
         return null;

      // Accepts 0 through certTypeKeyMgt. An in-range value matching none of the three ids makes
      // getCertType throw IllegalStateException, which this method does not catch.
      if ((signType < 0) || (signType > certTypeKeyMgt))
      {
         Logger.warn(TAG, "cert type invalid");
         return null;
      }

      byte[] signedBuffer = null;
      KeyRole role = getCertType(signType);
      String alias = activeCard.getKey(role).getLabel();
      try
      {
         // For the two SHA-2 ids, the private key is applied raw with no padding, so signData must
         // already be a padded block the size of the RSA modulus. For any other algorithm,
         // NONEwithRSA adds PKCS#1 v1.5 padding to signData as given.
         if ((algorithm == nidSha256) || (algorithm == nidSha384))
         {
            // KeyChain.getPrivateKey blocks and throws if called on the main thread. That and any
            // other failure is caught below, leaving null as the result.
            PrivateKey privateKey = KeyChain.getPrivateKey(this.context, alias);
            Cipher sign = Cipher.getInstance("RSA/NONE/NoPadding");
            sign.init(Cipher.DECRYPT_MODE, privateKey);
            signedBuffer = sign.doFinal(signData);
         }
         else
         {
            PrivateKey privateKey =  KeyChain.getPrivateKey(this.context, alias);
            Signature signService = Signature.getInstance("NONEwithRSA");
            signService.initSign(privateKey);
            signService.update(signData);
            signedBuffer = signService.sign();
         }
      }
      catch (Exception e)
      {
         Logger.warnWithThrowable("SmartcardManager", "Error when signing data", e);
      }
      return signedBuffer;
   }

   /**
    * Null or empty input gives null rather than an empty array, which getCardHash checks for
    * before adding bytes.
    */
   private static Byte[] toBoxed(byte[] stringByteArray)
   {
      if (null == stringByteArray || stringByteArray.length == 0)
         return null;

      Byte[] byteObjectArray = new Byte[stringByteArray.length];
      int i = 0;
      for (byte b : stringByteArray)
         byteObjectArray[i++] = b;
      return byteObjectArray;
   }

   private static byte[] toPrimitive(Byte[] byteObjectArray)
   {
      if (null == byteObjectArray || byteObjectArray.length == 0)
         return null;

      byte[] byteArray = new byte[byteObjectArray.length];
      int i = 0;
      for (Byte object : byteObjectArray)
         byteArray[i++] = object;
      return byteArray;
   }
}
