package com.vmware.view.client.android;

import android.text.TextUtils;

/**
 * The {@code ConnectionInfo} is a data structure class for storing information about
 * a connection to a single host.
 */
public final class ConnectionInfo {
    public String tunnelHost;
    public String tunnelPort;
    public String host;
    public boolean hostIsIpv6;
    public int port;
    public boolean isSecure;
    public String username;
    public String domain;
    public String displayName;
    public String protocol;
    public String action;
    public String sessionToken;
    public String launchToken;
    public String sessionId;
    public String sessionToReconnect;
    public String resourceId;
    public String resourceName;
    public String description;
    public String type;

    protected ConnectionInfo() {
    }

    /**
     * Get the host (and port if specified) in the "host:port" string format.
     */
    public String getHostPort() {
        // Returns null, not an empty string, when no host is set.
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        StringBuilder sbr = new StringBuilder();
        // IPv6 literals are bracketed so the port colon stays unambiguous. Host "fe80::1" with
        // port 443 gives "[fe80::1]:443".
        if (hostIsIpv6) {
            sbr.append("[");
            sbr.append(host);
            sbr.append("]");
        } else {
            sbr.append(host);
        }
        // A port of 0 or below is left out.
        if (port > 0) {
            sbr.append(":");
            sbr.append(port);
        }
        return sbr.toString();
    }

    /**
     * Return true if the action is "browse", or if neither action nor type is set.
     */
    public boolean isBrowseMode() {
        // Actions compare case-insensitively. Any action other than "browse" or "start-session"
        // makes both this and isStartSessionMode false.
        boolean isBrowseMode = ! TextUtils.isEmpty(action) && "browse".equalsIgnoreCase(action);
        return isBrowseMode || (TextUtils.isEmpty(action) && TextUtils.isEmpty(type));
    }

    /**
     * Return true if a session id is set.
     */
    public boolean hasSession() {
        return ! TextUtils.isEmpty(sessionId);
    }

    /**
     * Return true if the action is "start-session", or if no action but a type is set.
     */
    public boolean isStartSessionMode() {
        boolean isConnectMode = ! TextUtils.isEmpty(action) && "start-session".equalsIgnoreCase(action);
        // With no action, type alone decides, so this and isBrowseMode are never both true.
        return isConnectMode || (TextUtils.isEmpty(action) && ! TextUtils.isEmpty(type));
    }
}
