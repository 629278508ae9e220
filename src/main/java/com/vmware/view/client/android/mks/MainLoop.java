package com.vmware.view.client.android.mks;

import android.os.HandlerThread;

/**
 * Loads the native client library and holds the one thread its main loop runs on.
 */
public class MainLoop extends HandlerThread {

    private static MainLoop sharedMainLoop;

    private MainLoop() {
        super("MainLoop");
    }

    /**
     * @return whether the native library could be loaded.
     */
    public static boolean loadLibrary() {
        try {
            System.loadLibrary("cdk");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static synchronized MainLoop getSharedMainLoop() {
        if (sharedMainLoop == null) {
            sharedMainLoop = new MainLoop();
        }
        return sharedMainLoop;
    }
}
