/*
 * Reads connection settings from the native library for one Client. The constructor takes the
 * client's native connection handle once, and each getter hands it to a matching static native
 * method. The getters always use the handle the client had at construction.
 */
package com.vmware.view.client.android.cdk;

/**
 * The settings the server gave a client's connection, read from the native library.
 */
public class Connection {

    private final long peer;

    public Connection(Client client) {
        peer = client.getCdkConnectionPeer();
    }

    public boolean isBrokerUDPEnabled() {
        return isBrokerUDPEnabled(peer);
    }

    public int getRemotePort() {
        return getRemotePort(peer);
    }

    public int getUserMode() {
        return getUserMode(peer);
    }

    public String getUserModeStr() {
        return getUserModeStr(peer);
    }

    public int getWebsocketMode() {
        return getWebsocketMode(peer);
    }

    protected static native boolean isBrokerUDPEnabled(long peer);

    protected static native int getRemotePort(long peer);

    protected static native int getUserMode(long peer);

    protected static native String getUserModeStr(long peer);

    protected static native int getWebsocketMode(long peer);
}
