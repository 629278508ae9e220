package com.vmware.view.client.android.cdk;

/**
 * What Client.getLaunchItems asks for: the launch items of the server at brokerUrl.
 */
public class LaunchItemInfo {

    public String brokerUrl;

    public LaunchItemInfo(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }
}
