package com.vmware.view.client.android;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The desktop session of one slot (SessionActivity1..4 name the slot in onPreInit). Only declared
 * so far: DisplayLayout and the session screen name this type; the session itself comes in with
 * the session screen (DesktopHelper, DesktopView), so the file stays out of the build until then.
 */
public abstract class SessionActivity extends AppCompatActivity {

    protected String logTag;
    protected String packagePrefix;
    protected String internalBroadcastAction;

    /**
     * Sets logTag, packagePrefix and internalBroadcastAction for the slot.
     */
    protected abstract void onPreInit();
}
