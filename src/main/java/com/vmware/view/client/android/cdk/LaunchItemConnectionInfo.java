package com.vmware.view.client.android.cdk;

/**
 * Details of a launch that the native library hands out with a LaunchItemConnection and takes
 * back when the launch is redirected to another server (Client.redirectToBackendLaunchItem).
 * Only the library reads it.
 */
public class LaunchItemConnectionInfo {
}
