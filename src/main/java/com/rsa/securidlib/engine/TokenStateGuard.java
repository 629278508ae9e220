/*
 * Tracks with two flags whether setSeed and setConfig have each run. Until both have, getCodeAt
 * throws IllegalArgumentException without a message; after that it defers to TokenStateBase. The
 * constructor starts from code length 0, non-extended mode and interval type 0.
 */
package com.rsa.securidlib.engine;

/**
 * Token state that only produces codes once a seed and a configuration are set.
 */
public final class TokenStateGuard extends TokenStateBase {

    private boolean seedLoaded;
    private boolean configLoaded;

    public TokenStateGuard() {
        // default config
        setCodeLength(0);
        extendedMode = false;
        intervalType = 0;

        seedLoaded = false;
        configLoaded = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setConfig(TokenClock tokenClock) {
        // The flag is set before delegating, so it stays true even if the base call throws.
        configLoaded = true;
        super.setConfig(tokenClock);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setSeed(byte[] tokenSeed) {
        seedLoaded = true;
        super.setSeed(tokenSeed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCodeAt(int offset) {
        if (!seedLoaded) {
            throw new IllegalArgumentException();
        }

        if (!configLoaded) {
            throw new IllegalArgumentException();
        }

        return super.getCodeAt(offset);
    }
}
