package com.vmware.view.client.android.cdk;

/**
 * This device as Client.setClientInfo tells the server about it. Only the library reads it.
 */
public class ClientInfo {
}
