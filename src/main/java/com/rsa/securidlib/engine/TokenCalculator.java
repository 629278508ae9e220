/*
 * Turns one TokenRecord into time-based codes, transaction signatures and decrypted transaction
 * data. Each of these paths builds an OtpGenerator from the record's code-source plaintext and the
 * serial padded to 12 digits, then derives bytes for a date with a chosen KeyType. STANDARD bytes
 * go to LocalTransactionSigner.computeOtp for codes, EXTENDED bytes to
 * LocalTransactionSigner.sign, ADVANCED bytes to an AES-CBC cipher, and generate returns the
 * PREMIUM bytes as they are. The record is read afresh on each call, and signPayload writes its
 * transaction counter and sync time back to it. The public methods translate internal errors into
 * the caller-facing exception types.
 */
package com.rsa.securidlib.engine;

import com.rsa.securidlib.context.TokenCryptoContext;
import com.rsa.securidlib.otp.source.OtpSource;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.models.ITokenMetadata;
import com.rsa.securidlib.models.TokenRecord;
import com.rsa.securidlib.txsigning.TransactionData;

import app.base64.Base64Util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenCalculator implements OtpSource {

    /**
     * Keeps the reference itself, so every later call sees changes made to the record.
     */
    public TokenCalculator(TokenRecord tokenRecord) {
        record = tokenRecord;
    }

    /**
     * Left-pads with '0' to 12 characters and leaves longer strings unchanged; for example,
     * "123456" becomes "000000123456". A null serial fails with NullPointerException.
     */
    private static String padSerial(String inval) {
        String msg = inval;

        while (msg.length() < 12) {
            msg = "0" + msg;
        }

        return msg;
    }

    private String getPaddedSerial() {
        return padSerial(record.getMetadata().getSerialNumber());
    }

    /**
     * Synchronized twin of getPaddedSerial for outside callers; decryptData also goes through it.
     */
    public final synchronized String getPaddedSerialNumber() {
        return padSerial(record.getMetadata().getSerialNumber());
    }

    public final synchronized int getTxCount() {
        return record.getMetadata().getTxCount();
    }

    /**
     * Source of zeros for wiping. Each wiped buffer must be at most 512 bytes, or System.arraycopy
     * throws IndexOutOfBoundsException.
     */
    private static final byte[] zeroBuffer = new byte[512];

    static {
        Arrays.fill(zeroBuffer, (byte) 0);
    }
    private int windowStart = 0;
    private int windowEnd = 0;
    public TokenRecord record;

    /**
     * Splits 16 raw bytes into four codes, one per 4-byte group. Each group is read as an unsigned
     * big-endian number, cut to the record's code length with a modulus and left-padded with
     * zeros. For a length of 6, the group 00 00 01 00 gives 256 and then "000256".
     */
    private String[] convertRawOtpToCodes(byte[] otp)
            throws com.rsa.securidlib.errors.InvalidInputException {
        String values[];

        if (null == otp || 16 != otp.length) {
            throw new com.rsa.securidlib.errors.InvalidInputException(
                    "invalid input array for convertRawOtpToCodes");
        }

        values = new String[4];

        for (int i = 0; i < 4; ++i) {
            byte[] tk = new byte[4];
            System.arraycopy(otp, 4 * i, tk, 0, 4);

            long tmpVal = 0;

            for (int j = 0; j < 4; ++j) {
                tmpVal = tmpVal * 256;

                // Adds 256 to a negative byte so it counts as unsigned; for example, 0xFF (-1)
                // becomes 255.
                if (tk[j] < 0) {
                    tmpVal += 256 + (int) tk[j];
                } else {
                    tmpVal += (int) tk[j];
                }
            }
            // getLength() must be 0 to 9 to index powersOfTen. The long keeps the full unsigned 32
            // bits before the modulus is applied.
            values[i] = String.valueOf(tmpVal
                    % powersOfTen[this.record.getMetadata().getLength()]);

            while (values[i].length() < this.record.getMetadata().getLength()) {
                values[i] = "0" + values[i];
            }
        }
        return values;

    }

    private static int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000,
        1000000, 10000000, 100000000, 1000000000};

    /**
     * Reads the first four bytes as an unsigned big-endian number and keeps its last eight decimal
     * digits, so tk needs at least four bytes. For example, 05 F5 E1 00 is 100000000 and gives
     * "00000000".
     */
    public static String formatEightDigits(byte[] tk)
            throws com.rsa.securidlib.errors.InvalidInputException {
        if (tk == null || 8 >= powersOfTen.length) {
            throw new com.rsa.securidlib.errors.InvalidInputException("");
        }
        if (tk.length <= 0) {
            throw new com.rsa.securidlib.errors.InvalidInputException("");
        }
        String code;
        int i;
        long tmpVal = 0;
        for (i = 0; i < 4; ++i) {
            if (tk[i] < 0) {
                tmpVal = (256 * tmpVal) + (256 + tk[i]);
            } else {
                tmpVal = (256 * tmpVal) + tk[i];
            }
        }
        code = Long.toString(tmpVal % powersOfTen[8]);
        while (code.length() < 8) {
            code = "0" + code;
        }
        return code;
    }

    /**
     * Zero-fills each byte[] in the vector in place, just as wipeBufferVector does. Any other
     * element type throws ClassCastException.
     */
    public static void clearBufferList(Vector bufferList) {
        byte[] tmpBuf;
        for (int i = 0; i < bufferList.size(); ++i) {
            tmpBuf = (byte[]) bufferList.elementAt(i);
            System.arraycopy(zeroBuffer, 0, tmpBuf, 0, tmpBuf.length); // Overwrite
            // buffer
        }
    }

    /**
     * Derives the ADVANCED key for date, decodes the Base64 IV and ciphertext, and decrypts with
     * AES-CBC and PKCS5 padding. It returns null when no key comes back. Any failure inside the
     * try, such as a bad key or IV length or wrong padding, is rethrown as ProcessingException
     * naming the original class.
     */
    private byte[] decryptData(String encryptedData, String b64IvStr, Date date)
            throws com.rsa.securidlib.errors.ProcessingException,
            com.rsa.securidlib.errors.InvalidInputException, DecryptFailException, InvalidParameterException {
        // key derivation is set up from the token's code source
        TokenCryptoContext codeSrcContext = record.getCodeSource();

        OtpGenerator kdfMgr = new OtpGenerator(
               codeSrcContext.getPlainText(), getPaddedSerialNumber(), DerivationParams.DEFAULT);

        try {
            byte[] tdpKey, tdpData = null,
                    iv = Base64Util.decodeString(b64IvStr);

            // derive the key
            tdpKey = kdfMgr.generateCode(date, KeyType.ADVANCED);

            // ensure the key was created, if so then decrypt the TDP data
            if (tdpKey != null) {
                byte[] data = Base64Util.decodeString(encryptedData);
                Cipher cpr = Cipher.getInstance("AES/CBC/PKCS5Padding");

                // get a cipher key object
                cpr.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(tdpKey, "AES"),
                        new IvParameterSpec(iv));

                // decrypt!
                tdpData = cpr.doFinal(data);
            }

            //return results
            return tdpData;
        } catch (Exception ex) {
            throw new com.rsa.securidlib.errors.ProcessingException("failed to decrypt data: type["
                    + ex.getClass().getName() + "] message:" + ex.getMessage());
        }

    }

    /**
     * Derives the EXTENDED key for date and has a LocalTransactionSigner, set up with the padded
     * serial and transactionSig, sign payload with it. Parameter and decryption failures are
     * narrowed to InvalidInputException and ProcessingException; the other declared errors pass
     * through unchanged.
     */
    private byte[] computeSignature(Date date, int counter,
            String transactionSig, int windowEnd, int windowStart,
            byte[] payload) throws com.rsa.securidlib.errors.InvalidInputException, com.rsa.securidlib.errors.ProcessingException, com.rsa.securidlib.errors.DerivationException, com.rsa.securidlib.errors.KdfException {

        byte[] retval = null;
        String sn = getPaddedSerial();
        try {
            byte[] generatedCode;
            TokenCryptoContext tkContext;

            // get crypto context
            tkContext = record.getCodeSource();

            // instantiate a KDF manager with the serial
            OtpGenerator kdf = new OtpGenerator(
                    tkContext.getPlainText(), sn, DerivationParams.DEFAULT);

            generatedCode = kdf.generateCode(date, KeyType.EXTENDED);
            LocalTransactionSigner ts = new LocalTransactionSigner(getPaddedSerial(), transactionSig);

            // compute the signature
            retval = ts.sign(generatedCode, date, counter, windowEnd, windowStart, payload);
        } catch (InvalidParameterException ex) {
            throw new com.rsa.securidlib.errors.InvalidInputException(ex.getMessage());
        } catch (DecryptFailException ex) {
            throw new com.rsa.securidlib.errors.ProcessingException(ex.getMessage());
        }

        return retval;
    }

    private static void wipeBufferVector(Vector bufferList) {
        for (int i = 0; i < bufferList.size(); ++i) {
            byte[] tmp = (byte[]) bufferList.elementAt(i);
            System.arraycopy(zeroBuffer, 0, tmp, 0, tmp.length); // Overwrite
            // buffer
        }
    }

    /**
     * Computes the code shown at unixTime, given in milliseconds. Time is grouped into blocks of
     * four intervals: one STANDARD derivation and one computeOtp call yield four codes for the
     * whole block, and the interval within the block picks one of them. It returns null when
     * computeOtp yields nothing.
     */
    public final String getTokenCode(long unixTime, byte[] pass) throws com.rsa.securidlib.errors.ParameterException, com.rsa.securidlib.errors.BlockCipherException, com.rsa.securidlib.errors.RangeException, com.rsa.securidlib.errors.KeyException {
        String returnStr = null;
        Vector bufferList = new Vector();

        try {
            LocalTransactionSigner localSig = new LocalTransactionSigner(record.getMetadata().getSerialNumber(), pass);

            // add various things to wipe
            bufferList.addAll(localSig.getSecretBuffers());

            // compute the time window
            int roundCoeff = 60L == record.getMetadata().getInterval() ? 4 : 2;
            // Worked for a 60-second interval (roundCoeff 4): unixTime 1000000000 gives 1000000 s.
            // The block starts at 999840, a multiple of 240, and the interval starts at 999960, so
            // codeBin is 120 and code index 2 is chosen.
            long windowSize = record.getMetadata().getInterval();
            long tcThresh = record.getMetadata().getInterval() * 4;
            long unixInSeconds = unixTime / 1000;
            long unixInWindow = unixInSeconds / tcThresh * tcThresh;
            long codeBin = (unixInSeconds / windowSize * windowSize) - unixInWindow;
            Date binDate = new Date(unixInWindow * 1000);
            // With a UTC zone, the example block start of 999840 s is minute 44, and 44 / 4 * 16 =
            // 176 goes to computeTimeBlock. For any interval other than 60 the divisor is 2.
            Calendar c = Calendar.getInstance(TokenClock.utcZone);
            c.setTime(binDate);

            // compute the block for the window's time
            byte[] tcBlock = localSig.computeTimeBlock(binDate, (c.get(Calendar.MINUTE) / roundCoeff) * 16);
            // Added to the list right away so the finally block zeroes it as well.
            bufferList.add(tcBlock);

            TokenCryptoContext codeSrcContext = record.getCodeSource();
            OtpGenerator kdfMgr = new OtpGenerator(codeSrcContext.getPlainText(), getPaddedSerial(), DerivationParams.DEFAULT);

            byte[] binEncodedTime = kdfMgr.generateCode(binDate, KeyType.STANDARD);

            byte[] finalDigits = localSig.computeOtp(bufferList, binEncodedTime);

            // pick the code for the requested time
            if (null != finalDigits && finalDigits.length > 0) {
                String[] otps = convertRawOtpToCodes(finalDigits);

                // codeBin / windowSize is always 0 to 3, matching the four codes. A result that is
                // not 16 bytes throws InvalidInputException, which is reported as KeyException.
                returnStr = otps[(int) (codeBin / windowSize)];
            }
        } catch (com.rsa.securidlib.errors.DerivationException ex) {
            throw new com.rsa.securidlib.errors.ParameterException();
        } catch (com.rsa.securidlib.errors.InvalidInputException ex) {
            throw new com.rsa.securidlib.errors.KeyException();
        } catch (com.rsa.securidlib.errors.ProcessingException ex) {
            throw new com.rsa.securidlib.errors.RangeException();
        } catch (com.rsa.securidlib.errors.KdfException ex) {
            throw new com.rsa.securidlib.errors.BlockCipherException();
        } catch (UnsupportedEncodingException ex) {
            throw new com.rsa.securidlib.errors.KeyException();
        } catch (DecryptFailException ex) {
            throw new com.rsa.securidlib.errors.RangeException();
        } catch (InvalidParameterException ex) {
            throw new com.rsa.securidlib.errors.KeyException();
        } finally {
            // Runs on every exit, including the translated exceptions above, so the collected
            // buffers are zeroed before the caller sees a result or an error.
            wipeBufferVector(bufferList);
        }
        return returnStr;
    }

    /**
     * Runs setSigned, setSigner(this) and parse on data, in that order, before reading any field, so
     * data must not be null. The map holds the UTF-8 bytes of version, key time, serial and
     * transaction ID. Under "tdpTransactionData" it holds the decrypted bytes, which are null when
     * no key was derived. Failures inside the try all surface as CryptoException.
     */
    public final HashMap buildTdpData(byte[] key, TransactionData data)
            throws com.rsa.securidlib.errors.CryptoException, InvalidParameterException {
        byte[] tmpValue;
        HashMap retVal = new HashMap();

        //validate input parameters
        if (key == null || key.length <= 0) {
            throw new com.rsa.securidlib.errors.InvalidInputException("");
        }//end if 
        //validate the data parameters
        data.setSigned();
        data.setSigner(this);
        data.parse();

        String version = data.getVersion();
        String keytime = data.getKeyTime(); //generate key time now
        String tdpTransactionData = data.getEncryptedData();
        String tdpSerialNumber = data.getSerialNumber();
        String tdpTransactionID = data.getPayloadName();
        String b64IVstr = data.getInitVector();

        try {
            // build the final data structure of the TDP package
            retVal.put("tdpVersion", version.getBytes("UTF-8"));
            retVal.put("tdpKeytime", keytime.getBytes("UTF-8"));
            retVal.put("tdpSerialNumber", tdpSerialNumber.getBytes("UTF-8"));
            retVal.put("tdpTransactionID", tdpTransactionID.getBytes("UTF-8"));

            // data.getKeyTimeDate() is the only call in this try that can raise the ParseException
            // handled below. The IV and ciphertext come straight from the parsed package.
            tmpValue = decryptData(tdpTransactionData, b64IVstr, data.getKeyTimeDate());
            retVal.put("tdpTransactionData", tmpValue);
        } catch (UnsupportedEncodingException ex) {
            throw new com.rsa.securidlib.errors.CryptoException("cannot convert TDP data to UTF-8");
        } catch (ParseException ex) {
            throw new com.rsa.securidlib.errors.CryptoException("Error converting TDP Key Time to binary");
        } catch (Exception ex) {
            throw new com.rsa.securidlib.errors.CryptoException("Error retrieving data from TDP: " + ex.getMessage());
        }

        return retVal;

    }//end build tdp data

    /**
     * Signs the whole package bytes at the package's own key time with the fixed counter 32768.
     * Unlike signPayload, it neither checks nor updates the record's transaction count. Any error
     * without its own mapping ends as ParameterException.
     */
    public final byte[] signTransactionData(String pass, TransactionData data)
            throws com.rsa.securidlib.errors.ParameterException, com.rsa.securidlib.errors.KeyException, com.rsa.securidlib.errors.RangeException {
        if (null == data) {
            throw new com.rsa.securidlib.errors.KeyException();
        }
        try {
            return computeSignature(data.getKeyTimeDate(), 32768,
                    pass, windowEnd, windowStart, data.getPackageBytes());
        } catch (com.rsa.securidlib.errors.KdfException ex) {
            throw new com.rsa.securidlib.errors.KeyException();
        } catch (com.rsa.securidlib.errors.DerivationException ex) {
            throw new com.rsa.securidlib.errors.ParameterException("error: " + ex.getMessage());
        } catch (com.rsa.securidlib.errors.ProcessingException ex) {
            throw new com.rsa.securidlib.errors.RangeException();
        } catch (com.rsa.securidlib.errors.InvalidInputException ex) {
            throw new com.rsa.securidlib.errors.KeyException();
        } catch (Exception ex) {
            throw new com.rsa.securidlib.errors.ParameterException();
        }
    }

    /**
     * Returns the PREMIUM bytes for date, or null on any failure, because every exception is
     * swallowed; callers must test for null.
     */
    @Override
    public final byte[] generate(Date date) {
        byte[] retVal = null;
        try {

            TokenCryptoContext codeSrcContext = record.getCodeSource();
            OtpGenerator kdfMgr = new OtpGenerator(codeSrcContext.getPlainText(), getPaddedSerial(), DerivationParams.DEFAULT);
            retVal = kdfMgr.generateCode(date, KeyType.PREMIUM);

        } catch (Exception ex) {
            //Do nothing
        }
        return retVal;
    }

    /**
     * Signs payload at the current time and limits how many signatures fall in one clock hour,
     * with hours counted as milliseconds / 3600000 since the epoch. A later hour than the last
     * transaction resets the counter. In the same hour, a call is refused once getTxCount() + 1
     * would exceed getMaxTxCount(). An earlier hour is refused outright.
     */
    public final byte[] signPayload(byte[] payload, String pass)
            throws com.rsa.securidlib.errors.ParameterException, com.rsa.securidlib.errors.KeyException, com.rsa.securidlib.errors.RangeException {
        //validate parameters
        if (payload == null || pass == null || payload.length <= 0) {
            throw new com.rsa.securidlib.errors.KeyException();
        }

        try {
            //compare the current hour with the hour of the last transaction
            long currentTx = Calendar.getInstance().getTime().getTime() / (60 * 60 * 1000); // current hour
            long lastTxHour = record.getMetadata().getLastTxTime() / (60 * 60 * 1000); // hour of the last transaction

            // within the same hour the transaction count is limited
            if (currentTx == lastTxHour) {
                //check on the last transaction count and if we need to reject the transaction
                if (record.getMetadata().getTxCount() + 1 > record.getMetadata().getMaxTxCount()) {
                    // With a limit of 5 and a count of 5, 6 > 5, so the call is refused.
                    throw new com.rsa.securidlib.errors.SequenceException();
                }
            } else if (currentTx > lastTxHour) {
                record.setCounter(0);              
            } else {
                throw new com.rsa.securidlib.errors.DerivationException("Invalid clock time for signature");
            }

            //compute the signature
            ITokenMetadata tm = record.getMetadata();
            Date dt = new Date();
            // The counter passed is 32768 plus the count read from the metadata; for example, with
            // counts 0, 1 and 2 in one hour, the third signature uses 32770.
            byte[] retval = computeSignature(dt, 32768 + tm.getTxCount(), pass, windowEnd, windowStart, payload);

            // Only reached after a successful signature, so a failure does not use up the hour's
            // allowance.
            int newCountValue = record.getMetadata().getTxCount() + 1;
            record.setCounter(newCountValue);
            record.setLastSync(dt.getTime());

            return retval;
        } catch (com.rsa.securidlib.errors.KdfException ex) {
            throw new com.rsa.securidlib.errors.KeyException();
        } catch (com.rsa.securidlib.errors.DerivationException ex) {
            throw new com.rsa.securidlib.errors.ParameterException("error: " + ex.getMessage());
        } catch (com.rsa.securidlib.errors.ProcessingException ex) {
            throw new com.rsa.securidlib.errors.RangeException();
        } catch (com.rsa.securidlib.errors.InvalidInputException ex) {
            throw new com.rsa.securidlib.errors.KeyException();
        }

    }
}
