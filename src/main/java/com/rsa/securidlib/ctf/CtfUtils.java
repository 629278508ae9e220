package com.rsa.securidlib.ctf;

import com.rsa.securidlib.context.BitBuffer;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.engine.CmacGenerator;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collection of utility functions. This class is not intended to be public.
 */
final class CtfUtils {

    // Converts a day number counted from 2000-01-01 to GMT milliseconds
    public static long dayNumberToMillis(int daynumber) {
        // Day 0 is 2000-01-01, and every year divisible by 4 counts as a leap year, which holds
        // through 2099. Example: 59 becomes 60, which fits inside 2000's 366 days. Subtracting
        // January's 31 leaves 29, giving 2000-02-29. Likewise 366 gives 2001-01-01.
        int[] days = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
                30, 31};
        int cyear = 2000;
        long dnumlong = daynumber + 1;

        while (true) {
            int daysInCurrentYear = 366;

            if (cyear % 4 > 0)
                daysInCurrentYear = 365;

            if (dnumlong > daysInCurrentYear) {
                dnumlong = dnumlong - daysInCurrentYear;
                cyear = cyear + 1;
            } else {
                break;
            }
        }

        if (cyear % 4 == 0)
            days[1] = 29;

        int cmonth = 0;
        int cday = 0;

        // Determine the time remaining is within which month
        for (int x = 0; x < 12; x++) {
            if (dnumlong <= days[x]) {
                cmonth = x + 1;
                cday = (int) dnumlong;
                break;
            } else {
                dnumlong = dnumlong - days[x];
            }
        }

        long retmillis = 0;

        // Format integer data as readable date and
        // return in Long data form.
        try {

            DateFormat dftest = new SimpleDateFormat("yyyy-MM-dd");
            dftest.setTimeZone(TimeZone.getTimeZone("GMT-0"));

            NumberFormat nfyear = new DecimalFormat("#0000");
            NumberFormat nfmonth = new DecimalFormat("#00");

            Date resultdate = dftest.parse(nfyear.format(cyear)
                    + "-" + nfmonth.format(cmonth) + "-"
                    + nfmonth.format(cday));
            // On a parse failure the result stays 0. Valid input never yields 0, because all dates
            // fall in 2000 or later.
            retmillis = resultdate.getTime();
        } catch( ParseException pe ) {
            // leave 0 on parse failure
        }

        return retmillis;
    }

    // Converts ASCII octal digits to a bit buffer, three bits per digit
    public static BitBuffer parseOctalBits(byte[] ctfOctalBits)
            throws InvalidCtfFormatException {
        // Each digit yields three bits, most significant first, so '5' gives true, false, true.
        // Any byte outside '0' to '7' aborts with InvalidCtfFormatException. The bits are filled
        // in place in result.bits.
        int arraySize = 3 * (ctfOctalBits.length);

        BitBuffer result = new BitBuffer(arraySize);
        // Store bits that need setting and later return once finished
        boolean[] resultVals = result.bitValues;

        int octdigit;
        int cbit = 0;
        int pwrBase;

        // Convert the file's octal to individual bits
        for (int x = 0; x < (ctfOctalBits.length); x++) {
            // Get the next octal and place it into a placeholder
            octdigit = ctfOctalBits[x];

            // Check that it is an octal number ('0'..'7')
            if (octdigit < 48
                    || octdigit > 55) {
                // Contents are not octal numbers
                throw new InvalidCtfFormatException();
            } else {
                // Convert ascii to well known base 8 digits
                octdigit = octdigit - 48;
            }

            // Start at number base 4
            pwrBase = 4;

            // Continue until you run out of base8 modulo
            while (pwrBase > 0) {
                if (octdigit >= pwrBase) {
                    resultVals[cbit] = true;
                    octdigit = octdigit - pwrBase;
                }

                // Next bit to be set
                cbit++;

                // Adjust base modulo for next digit
                pwrBase = pwrBase / 2;
            }
        }

        // Return binary values of the octal chars
        return result;
    }

    // Checks the checksum user provided with the given data.
    public static boolean checksumMatches(byte[] data, byte[] typo) {
        boolean result = true;

        // Only the first byte and the top 7 bits of the second byte are compared, 15 bits in all.
        // The mask is applied to typo in place, so the caller's array changes. typo must be at
        // least 2 bytes long.
        byte[] checksumGenerated = new CmacGenerator().computeCmac(data);

        if (checksumGenerated[0] != typo[0]) {
            result = false;
        } else {
            checksumGenerated[1] &= 0xFE;
            typo[1] &= 0xFE;
            if (checksumGenerated[1] != typo[1]) {
                result = false;
            }
        }

        return result;
    }
}
