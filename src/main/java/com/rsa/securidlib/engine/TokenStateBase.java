package com.rsa.securidlib.engine;

import java.util.Date;

/**
 * Seed, clock and code settings of a token, and the code of the interval at an offset from the
 * clock's time.
 */
abstract class TokenStateBase {
    protected boolean extendedMode;
    protected int intervalType;
    private int codeLength;
    private byte[] seed;
    private TokenClock clock;

    protected final void setCodeLength(int length) {
        codeLength = length;
    }

    public void setConfig(TokenClock tokenClock) {
        clock = tokenClock.copy();
    }

    public void setSeed(byte[] tokenSeed) {
        seed = tokenSeed.clone();
    }

    /**
     * Intervals are 60 seconds, or 30 with intervalType 1; offset counts intervals from the
     * clock's time.
     */
    public String getCodeAt(int offset) {
        int interval = intervalType == 1 ? 30 : 60;
        long seconds = ((long) clock.getEpochSeconds() / interval + offset) * interval;
        try {
            byte[] raw = new OtpGenerator(seed, "000000000000", DerivationParams.SINGLE)
                    .generateCode(new Date(seconds * 1000), extendedMode ? KeyType.EXTENDED : KeyType.STANDARD);
            long value = ((raw[0] & 0xffL) << 24) | ((raw[1] & 0xff) << 16) | ((raw[2] & 0xff) << 8) | (raw[3] & 0xff);
            String code = Long.toString(value % 1000000000L);
            while (code.length() < codeLength) {
                code = "0" + code;
            }
            return code.substring(code.length() - codeLength);
        } catch (com.rsa.securidlib.errors.CryptoException e) {
            throw new IllegalStateException(e);
        }
    }
}
