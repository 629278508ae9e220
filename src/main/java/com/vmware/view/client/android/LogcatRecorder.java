/*
 * Captures the device log into a timestamped file in app storage on a background thread.
 * startLogging clears the logcat buffer, then starts a logcat process in time format and copies
 * its merged output into the file that LogReporter names for that start's timestamp. stopLogging
 * interrupts the thread and destroys the process. The shared logcatProcess field lets stopLogging
 * reach the process the worker started.
 */
package com.vmware.view.client.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatRecorder {
    private static LogcatRecorder sInstance = null;
    private Context context;
    private Thread logThread = null;
    private String logFileTimestamp;
    private volatile Process logcatProcess = null;

    private LogcatRecorder(Context aContext) {
        context = aContext;
    }

    public static synchronized LogcatRecorder getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new LogcatRecorder(aContext);
        }
        return sInstance;
    }

    /**
     * Does nothing while a live, uninterrupted worker exists, so repeated calls share one file.
     * Otherwise a fresh timestamp is taken before the thread starts, because the worker reads it
     * to name the file.
     */
    public void startLogging() {
        if (logThread != null && logThread.isAlive() && ! logThread.isInterrupted()) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        logFileTimestamp = sdf.format(new Date());
        logThread = new Thread(new LogWriterTask());
        logThread.start();
    }

    /**
     * An interrupt alone can't wake the worker while read blocks; destroying the process ends its
     * stream, so the read returns or fails and the worker exits.
     */
    public void stopLogging() {
        if (logThread != null && logThread.isAlive() && ! logThread.isInterrupted()) {
            logThread.interrupt();
            if (logcatProcess != null) {
                logcatProcess.destroy();
                logcatProcess = null;
            }
        }
    }

    class LogWriterTask implements Runnable {
        @Override
        public void run() {
            BufferedReader reader = null;
            BufferedWriter writer = null;
            Process process = null;

            try {
                // The clear command is awaited before capture starts, so the file begins with
                // entries logged after it.
                Process clearProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-c"});
                try {
                    clearProcess.waitFor();
                } finally {
                    clearProcess.destroy();
                }
                process = new ProcessBuilder().command("logcat", "-v", "time")
                                                    .redirectErrorStream(true)
                                                    .start();
                logcatProcess = process;
                reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                File logFileDir = context.getFilesDir();
                File outFile = new File(logFileDir, LogReporter.logFileName(logFileTimestamp));
                writer = new BufferedWriter(new FileWriter(outFile));
                int maxLenThreashold = 1024;
                int actualLen;
                char[] buf = new char[maxLenThreashold];

                // The inner loop drains output in chunks of up to 1024 chars until end of stream.
                // The outer loop then sleeps 50 ms between checks until interrupted, and an
                // interrupt during the sleep throws into the catch.
                while (! Thread.currentThread().isInterrupted()) {
                    while ((actualLen = reader.read(buf)) != -1) {
                        writer.write(buf, 0, actualLen);
                    }
                    Thread.sleep(50);
                }
            } catch (Throwable exp) {
                Logger.errorWithThrowable("LogTask", "Exception in writing log to file", exp);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception exp) {
                        // ignore;
                    }
                }
                if (reader !=  null) {
                    try {
                        reader.close();
                    } catch (Exception exp) {
                        // ignore;
                    }
                }
                if (process != null) {
                    process.destroy();
                    // The shared field is cleared only if it still holds this worker's process, so
                    // a newer worker's process is left in place.
                    if (logcatProcess == process) {
                        logcatProcess = null;
                    }
                }
            }
        }
    }
}
