package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.mks.MainLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for loading the native client library (mks/MainLoop): the library is ShadowClient,
 * which is always there, so loading it succeeds.
 */
@Implements(MainLoop.class)
public class ShadowMainLoop {

    @Implementation
    protected static boolean loadLibrary() {
        return true;
    }
}
