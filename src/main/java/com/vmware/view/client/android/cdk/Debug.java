package com.vmware.view.client.android.cdk;

/**
 * Logging of the native client library into its own log file.
 */
public class Debug {

    public static native void initLogRuntime();

    public static native void openLog(String path);

    public static native void closeLog();

    public static native void enableDebugLogging(boolean enable);
}
