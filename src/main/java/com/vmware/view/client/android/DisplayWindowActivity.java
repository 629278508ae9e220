package com.vmware.view.client.android;

/**
 * A window of the launcher's own desktop session on another display (the second screen of DeX),
 * in the launcher's process, opened by {@link SessionActivity#startOnDisplay}.
 */
public class DisplayWindowActivity extends SessionActivity {

    @Override
    protected void onPreInit() {
        logTag = "DisplayWindowActivity";
        packagePrefix = "com.vmware.view.client.android." + logTag;
        internalBroadcastAction = "";
    }
}
