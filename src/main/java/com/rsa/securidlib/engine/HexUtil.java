package com.rsa.securidlib.engine;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Collection of methods for managing arrays of bytes, especially hex digits.
 */
public final class HexUtil {

    private final static char[] hexDigitChars = {
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F'};
    
    private static final byte[] hexDigitBytes = {'0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F'};
    
    private static final String[] hexDigitStrings = new String[]{
        "0", "1", "2", "3",
        "4", "5", "6", "7",
        "8", "9", "A", "B",
        "C", "D", "E", "F"};

    /**
     * Maps lowercase two-digit strings "00" to "ff" to bytes, so "c8" maps to (byte) 0xC8, which
     * is -56.
     */
    private static Hashtable hexByteLookup;
    static {
        //create the Hashtable that does the lookup
        hexByteLookup = new Hashtable();
        for (int i = 0; i < 256; ++i) {
            //NOTE: this is done to get round the fact that java byte is signed...
            Byte B = new Byte((byte) i);
            String tmpStr = Integer.toHexString(i);
            //if this string is 1 char long
            if (i < 16) {
                tmpStr = "0" + tmpStr;
            }
            //now put the lookup string into the hashtable
            hexByteLookup.put(tmpStr.toLowerCase(), B);
        }
    }
    
    /**
     * Extract a nibble from an array of nibbles packed within an array of bytes.
     * This could be one of two nibbles (four bits) within a byte.
     * @param nibbles
     *                  The array from which to get the nibble.
     * @param nibbleIndex
     *                  The index of the nibble, counted from zero.
     * @return
     *                  The value of the nibble, which is in the range [0,15].
     */
    public final static int getNibble(byte[] nibbles, int nibbleIndex) {
        int t;
        /*
         * When nibbleIndex is an even number, we retrieve the most significant nibble;
         * and the least significant nibble for an odd nibbleIndex value.
         */
        if ((nibbleIndex & 0x01) == 1) {    // is it an odd nibble
            t = 0x0FF & nibbles[nibbleIndex / 2];
        } else {                            // even nibble
            // The shift binds tighter than the mask, so the byte is sign-extended before shifting;
            // the final & 0x0F still leaves the high nibble. Example: 0xA7 yields 0xFFFFFFA7 >>>
            // 4, masked to 0xA.
            t = 0x0FF & nibbles[nibbleIndex / 2] >>> 4;
        }

        // keep only the four low bits
        t = t & 0x0F;

        return t;
    }

    private final static char[] hexCharTable = { '0', '1', '2', '3',
						 '4', '5', '6', '7',
						 '8', '9', 'A', 'B',
						 'C', 'D', 'E', 'F' };

    /**
     * Convert a sequence of nibbles packed inside an array of bytes
     * into a hex string.
     * 
     * @param nibbles 
     *          The array with the nibbles inside.
     * @param nibbleStart 
     *          The index of the first nibble, counted from zero.
     * @param nibbleCount
     *          The number of nibbles.
     * @return String 
     *          A string representing the sequence of nibbles.
     */
    public final static String toHexString(byte[] nibbles, int nibbleStart, int nibbleCount) {
        // Digits are uppercase: {0x12, 0x34} with start 1 and count 2 gives "23". Any nibble past
        // the array throws ArrayIndexOutOfBoundsException.
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < nibbleCount; ++i) {
            int value = getNibble(nibbles, nibbleStart + i);
            char hexChar = hexCharTable[value];
            sb.append(hexChar);
        }

        return sb.toString();
    }

    /**
     * Store a numerical value into each byte of a range inside an array of bytes.
     * 
     * @param nibbles 
     *          The array where the values are stored.
     * @param nibbleStart
     *          The index of the first byte, counted from zero.
     * @param value 
     *          The value to be stored.
     * @param nibbleCount
     *          The number of bytes.
     */
    public final static void fillNibble(byte[] nibbles, int nibbleStart, int value, int nibbleCount) {
        // Indexes are byte indexes, and only the low eight bits of value are stored, so 0x1AB
        // writes 0xAB into each byte.
        for (int i = nibbleStart; i < nibbleStart + nibbleCount; i++) {
            nibbles[i] = (byte) (value & 0xFF);
        }
    }

    /**
     * Convert a hex string into an array of bytes.
     *
     * @param val The hex string.
     * @param requiredArraySize The size of the array.
     * @param msbMode 0 for LSB, 1 for MSB.
     * @return byte [] The array with the data.
     */
    public static byte[] hexToBytes(String val, int requiredArraySize, int msbMode) {
        //call the function with a padding value set to zero
        return hexToBytesWithPadding(val, requiredArraySize, msbMode, 0);
    }

    /**
     * Convert a hex string into an array of bytes.
     *
     * @param val The hex string.
     * @param requiredArraySize The size of the array.
     * @param msbMode 0 for LSB, 1 for MSB.
     * @param paddingValue The padding value.
     * @return byte [] The array with the data.
     */
    public static byte[] hexToBytesWithPadding(String val,
            int requiredArraySize, int msbMode, int paddingValue) throws RuntimeException {
        //check on the input parameters
        if ((val == null) || (val.length() == 0)
                || (requiredArraySize <= 1)
                || (paddingValue < 0)
                || ((msbMode != 0) && (msbMode != 1))) {
            // Throws for a null or empty string, a size below 2, a negative padding value, or an
            // msbMode other than 0 or 1.
            throw new RuntimeException("invalid input data");
        }

        //save the creation request size
        int creationSize = requiredArraySize;

        //index of the last array entry to fill
        int lastArrayLocation = creationSize - 1;

        //track the current Array Location
        int arrayLocation = 0;

        //set the current string index
        int stringLocation = 0;

        //find out the string length
        int stringLength = val.length();

        //create the array that we are going to be returning
        byte[] byteArray = new byte[creationSize];

        //set the padding value in both nibbles of each byte of the array
        int padVal = paddingValue % 16;

        // Only paddingValue % 16 is used, in both nibbles, so 17 fills each byte with 0x11. Bytes
        // the string does not reach keep this value.
        Arrays.fill(byteArray, (byte) ((padVal) | (padVal << 4))); //set the pad value

        //if the string length is not an even number, then we are going to need
        //to add a padding value into what we are converting
        if ((stringLength % 2) != 0) {
            if (msbMode == 0) {
                // An odd digit count is completed with the pad digit placed after the string in
                // LSB mode and before it in MSB mode.
                val = val + hexDigitStrings[padVal];
            } else {
                val = hexDigitStrings[padVal] + val;
            }
            //re-compute the string length
            stringLength = val.length();
        }

        //index of the last pair of digits to convert
        int startingStringLocation = stringLength - 2; //count by two

        // Worked examples with padding 0: "ABC" into 3 bytes gives AB C0 00 in LSB mode and 00 0A
        // BC in MSB mode. "123456" into 2 bytes keeps 12 34 in LSB mode and 34 56 in MSB mode.
        int lengthCompare = stringLength / 2;

        //check to see that if the string lengths are the same
        if (creationSize == lengthCompare) {
            //sizes are the same no need to worry...
        } else if (creationSize > lengthCompare) //check to see what mode we are in...
        {
            // Most significant bit mode.
            if (msbMode != 0) {
                //skip the leading entries of the array so that the data
                //ends at the last entry
                arrayLocation = creationSize - (lengthCompare);
            } else {
                //only fill as many entries as the string provides
                arrayLocation = 0; //starting index of the creation loop
                lastArrayLocation = lengthCompare - 1;
            }
        } else {
            //the string is longer than the array, so part of it is dropped
            if (msbMode != 0) {
                //skip the leading digits
                stringLocation = (stringLength) - (creationSize * 2);
            } else {
                //stop after the digits that fit
                startingStringLocation = (creationSize * 2) - 2;
            }

        }

        //we need to he hex string converted into a byte array
        String stringToConvert = val.toLowerCase();

        //now we just need to loop
        String sTmp;
        while (arrayLocation <= lastArrayLocation) {
            sTmp = stringToConvert.substring(stringLocation, stringLocation + 2);

            Object lookupNumberOBJ = hexByteLookup.get(sTmp);
            // A pair that isn't hex stores 0, not the pad value.
            if (null == lookupNumberOBJ) {
                //make it a zero
                byteArray[arrayLocation] = (byte) 0;
            } else {
                //we have found the data
                byteArray[arrayLocation] = ((Byte) lookupNumberOBJ).byteValue();
            }

            //check to make sure that we have not over run the data
            if ((stringLocation + 2) > startingStringLocation) {
                // Stops after the last pair to convert, which ends the loop when the string runs
                // out before the array does.
                break;
            }

            //roll the lengths
            arrayLocation = arrayLocation + 1;
            stringLocation = stringLocation + 2;
        }

        return byteArray;
    }

    /**
     * Set a numerical value as a nibble inside an array of bytes.
     * @param nibbles
     *                  the array where the nibble is stored
     * @param nibbleIndex
     *                  the index of the nibble, counted from zero
     * @param nibbleValue
     *                  the value to store as a nibble
     */
    public final static void setNibble(byte[] nibbles, int nibbleIndex, int nibbleValue) {
        // Replaces only the selected nibble: the high one for an even index, the low one for an
        // odd index. Example: byte 0x12 with index 1 and value 0xF becomes 0x1F.
        byte b = nibbles[nibbleIndex / 2];

        if ((nibbleIndex & 0x01) == 1) {
            b = (byte) ((b & 0xF0) | (nibbleValue & 0xF));
        } else {
            int t = (nibbleValue & 0x0F) << 4;
            b = (byte) ((b & 0x0F) | (t));
        }

        nibbles[nibbleIndex / 2] = b;
    }
}
