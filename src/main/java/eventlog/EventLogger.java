/*
 * Writes each record to logcat. When a pipeline logger is set and reports it is loggable, the
 * record goes to that logger as well. The public methods differ only in the level they pass: log
 * and notice are INFO, and warning is WARN.
 */
package eventlog;

import android.util.Log;

import logging.Logger;

/**
 * The SDK's log facade: each record goes to logcat and, once set, to the SDK's log pipeline.
 */
public final class EventLogger {

    /**
     * Volatile so a logger set on one thread is seen by others; while it is null, records reach
     * logcat only.
     */
    private static volatile Logger<String, String> logger;

    private EventLogger() {
    }

    public static void setLogger(Logger<String, String> pipelineLogger) {
        logger = pipelineLogger;
    }

    public static void verbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void log(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void notice(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void warning(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    private static void log(int level, String tag, String message, Throwable throwable) {
        // Logcat gets the stack trace appended to the message; the pipeline gets the throwable on
        // its own.
        Log.println(level, tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        // Read once, so a concurrent setLogger(null) cannot null it between the check and the
        // call.
        Logger<String, String> pipeline = logger;
        if (pipeline != null && pipeline.isLoggable()) {
            pipeline.log(level, tag, message, throwable);
        }
    }
}
