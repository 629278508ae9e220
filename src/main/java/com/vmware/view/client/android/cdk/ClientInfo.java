package com.vmware.view.client.android.cdk;

/**
 * This device's displays as Client.setClientInfo tells the server about them: the largest
 * logical resolution, the agent DPI and the number of displays.
 */
public class ClientInfo {

    public int width;
    public int height;
    public int dpi;
    public int displayNumber;

    public ClientInfo(int width, int height, int dpi, int displayNumber) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.displayNumber = displayNumber;
    }
}
