/*
 * Configures SessionActivity in onPreInit with its log tag, a prefix built from that tag, and
 * broadcast action ending in 1.
 */
package com.vmware.view.client.android;

public class SessionActivity1 extends SessionActivity {
    
    @Override
    protected void onPreInit() {
        logTag = "SessionActivity1";
        packagePrefix = "com.vmware.view.client.android." + logTag;
        internalBroadcastAction = "ACTION_SESSION_ALIVE_RESPONSE1";
    }

}
