/*
 * Holds a time in epoch milliseconds, set to the current time at construction, and splits it into
 * UTC calendar fields using its own arithmetic. setTime and alignTo change the instant and
 * recompute the fields. getField reads the fields by Calendar-style numbers, and toBcdDigits packs
 * them into BCD bytes. The fields are refreshed only by computeFields, so code that assigns
 * timeMillis directly must call it afterwards.
 */
package com.rsa.securidlib.engine;

import java.util.Date;
import java.util.SimpleTimeZone;

public final class TokenClock {
    public static final SimpleTimeZone utcZone = new SimpleTimeZone(0, "UTC");
    int millis;
    int day;
    int year;
    int hour;
    /**
     * month is 0-based, with 0 for January, while day is 1-based, as computeFields sets them.
     */
    int month;
    int second;
    int minute;
    long timeMillis = new Date().getTime();

    public TokenClock() {
        computeFields();
    }

    /**
     * Packs a value into one byte with the tens in the high nibble: 59 gives 5·16 + 9 = 0x59.
     * Values outside 0..255 give -1 (0xFF), and values above 99 do not form two BCD digits.
     */
    private static byte toBcd(int i) {
        if (i < 0 || 255 < i) {
            return -1;
        }
        return (byte) ((byte) ((i / 10) * 16) + ((byte) (i % 10)));
    }

    /**
     * Field numbers 1, 2, 5, 11, 12, 13 and 14 match java.util.Calendar's YEAR, MONTH,
     * DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; any other number returns 0.
     */
    final int getField(int i) {
        switch (i) {
            case 1: {
                return year;
            }
            case 2: {
                return month;
            }
            case 5: {
                return day;
            }
            case 11: {
                return hour;
            }
            case 12: {
                return minute;
            }
            case 13: {
                return second;
            }
            case 14: {
                return millis;
            }
        }
        return 0;
    }

    public final TokenClock copy() {
        TokenClock clock;
        // The constructor first computes fields for the current time, and every field is then
        // overwritten, so the copy matches this instance.
        clock = new TokenClock();
        clock.timeMillis = this.timeMillis;
        clock.year = this.year;
        clock.month = this.month;
        clock.day = this.day;
        clock.hour = this.hour;
        clock.minute = this.minute;
        clock.second = this.second;
        clock.millis = this.millis;
        return clock;
    }


    public final void setTime(final long time) {
        timeMillis = time;
        computeFields();
    }

    /**
     * Splits timeMillis by repeated division with no zone offset, so the fields are UTC. For
     * example, 90061001 ms gives millis 1, second 1, minute 1, hour 1 and days 1 + 1 = 2, which
     * stays in the first year and month, giving month 0 and day 2.
     */
    public final void computeFields() {
        long l = timeMillis;
        millis = (int) (l % 1000);
        long l2 = l / 1000;
        second = (int) l2 % 60;
        long l3 = l2 / 60;
        minute = (int) l3 % 60;
        long l4 = l3 / 60;
        hour = (int) l4 % 24;
        // Adding 1 makes days a 1-based day number, which is why the year and month tests use <=
        // and > against each length.
        long days = (l4 / 24)  +1;
        year = 1970;
        for(;;) {
            // A year counts as a leap year exactly when it is divisible by 4.
            int yDays = 365 + (year % 4 == 0? 1:0);
            if(days <= yDays) {
                break;
            }
            ++year;
            days -= yDays;
        }
        month = 0;
        // Each nested test subtracts one more month's length while days still exceeds it, so month
        // ends as the number of whole months passed and days as the day within the month.
        if(days > 31) {
            days -= 31;
            month = 1;
            int m1 = 28 + (year % 4 == 0? 1:0);
            if(days > m1) {
                days -= m1;
                month = 2;
                if(days > 31) {
                    days -= 31;
                    month = 3;
                    if(days > 30) {
                        days -= 30;
                        month = 4;
                        if(days > 31) {
                            days -= 31;
                            month = 5;
                            if(days > 30) {
                                days -= 30;
                                month = 6;
                                if(days > 31) {
                                    days -= 31;
                                    month = 7;
                                    if(days > 31) {
                                        days -= 31;
                                        month = 8;
                                        if(days > 30) {
                                            days -= 30;
                                            month = 9;
                                            if(days > 31) {
                                                days -= 31;
                                                month = 10;
                                                if(days > 30) {
                                                    days -= 30;
                                                    month = 11;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        day = (int)days;
    }

    /**
     * Returns i bytes: the year as hundreds and remainder, then month + 1 so January is 1, then
     * day, hour, minute, second and hundredths of a second. i must be at least 2, and any bytes
     * past the eighth stay 0.
     */
    public final byte[] toBcdDigits(int i) {

        if (i <= 1) {
            throw new IllegalArgumentException("must request at least 1 digits");
        }
        byte[] digits = new byte[i];

        digits[0] = toBcd(getField(1) / 100);
        digits[1] = toBcd(getField(1) % 100);
        if (i < 3) {
            return digits;
        }
        digits[2] = toBcd(getField(2) + 1);
        if (i < 4) {
            return digits;
        }
        digits[3] = toBcd(getField(5));
        if (i < 5) {
            return digits;
        }
        digits[4] = toBcd(getField(11));
        if (i < 6) {
            return digits;
        }
        digits[5] = toBcd(getField(12));
        if (i < 7) {
            return digits;
        }
        digits[6] = toBcd(getField(13));
        if (i < 8) {
            return digits;
        }
        // Milliseconds divided by 10 give hundredths in 0..99, which fit one BCD byte.
        digits[7] = toBcd(getField(14) / 10);

        return digits;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public final int getEpochSeconds() {
        return (int) (timeMillis / 1000);
    }

    /**
     * Rounds down to a multiple of seconds and drops the milliseconds: with seconds 30 and a time
     * of 95.4 s, 95 / 30 * 30 = 90, so the time becomes 90000 ms. A seconds value of 0 throws
     * ArithmeticException.
     */
    public final void alignTo(int seconds) {
        setTime(getEpochSeconds() / seconds * seconds * 1000L);
        computeFields();
    }
}
