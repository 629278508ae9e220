package com.crittercism.app;

/**
 * Stand-in for the crash-reporting service's client library (main compile path and tests only).
 * It keeps the user's opt-out choice; no report is sent anywhere.
 */
public final class Crittercism {
    private static volatile boolean optOut;

    private Crittercism() {
    }

    public static void setOptOutStatus(boolean optOutStatus) {
        optOut = optOutStatus;
    }
}
