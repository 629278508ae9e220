package com.vmware.view.client.android.cdk;

/**
 * One icon of a launch item: Client.getPreferredIcon picks among them by size and depth, and
 * Client.OnLaunchItemPromptListener.onLaunchItemIconReady reports where a fetched icon was saved.
 */
public class IconInfo {

    public String id;
    public String path;
    public int width;
    public int height;
    public int bitDepth;
}
