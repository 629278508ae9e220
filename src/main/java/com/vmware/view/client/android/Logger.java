package com.vmware.view.client.android;

import android.util.Log;

/**
 * The {@code Logger} is a static helper class that wraps the
 * {@link Log}, and debug and info output will only appear if {@code Logger}
 * was enabled by calling the {@code setEnabled()} method. Otherwise
 * it only shows logs of error and warning.
 */
public class Logger {
    /**
     * Off by default, so debug and info output is dropped until setEnabled(true). Warn and error
     * always reach the Android log.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void debug(String target, String message) {
        if (enabled) {
            Log.d(target, message);
        }
    }

    public static void debugWithThrowable(String target, String message, Throwable t) {
        if (enabled) {
            Log.d(target, message, t);
        }
    }

    public static void info(String target, String message) {
        if (enabled) {
            Log.i(target, message);
        }
    }

    public static void warn(String target, String message) {
        Log.w(target, message);
    }

    public static void warnWithThrowable(String target, String message, Throwable t) {
        Log.w(target, message, t);
    }

    /**
     * Logs only the throwable under the tag, with no message.
     */
    public static void warnThrowable(String target, Throwable t) {
        Log.w(target, t);
    }

    public static void error(String target, String message) {
        Log.e(target, message);
    }

    public static void errorWithThrowable(String target, String message, Throwable t) {
        Log.e(target, message, t);
    }
}
