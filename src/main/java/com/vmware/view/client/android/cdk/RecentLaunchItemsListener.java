package com.vmware.view.client.android.cdk;

import java.io.File;

/**
 * The native listener that records launched items as recent items, in a cache file it keeps.
 */
public class RecentLaunchItemsListener {

    private final long peer;

    public RecentLaunchItemsListener(long peer) {
        this.peer = peer;
    }

    public void setCacheFile(File file) {
        setCacheFile(peer, file.getAbsolutePath());
    }

    protected static native void setCacheFile(long peer, String path);
}
