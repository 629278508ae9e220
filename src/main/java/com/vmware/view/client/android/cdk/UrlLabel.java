package com.vmware.view.client.android.cdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * A server address as a user types it ("server", "server:8443", "http://server", ...) and its two
 * written forms: the broker URL that the app stores and connects to ("https://server:8443"), and
 * the short label shown to the user ("server:8443"), which parses back to the same URL. A missing
 * scheme means https; a missing port is the scheme's default and is left out of both forms.
 */
public class UrlLabel {

    private String brokerUrl;
    private String label;
    private String hostname;
    private int port;
    private boolean secure;

    public UrlLabel(String url) {
        if (url == null) {
            return;
        }
        String text = url.trim();
        int schemeEnd = text.indexOf("://");
        String scheme = "https";
        if (schemeEnd >= 0) {
            scheme = text.substring(0, schemeEnd).toLowerCase(Locale.US);
            text = text.substring(schemeEnd + 3);
        }
        if (!scheme.equals("https") && !scheme.equals("http")) {
            return;
        }
        URI uri;
        try {
            uri = new URI(scheme + "://" + text);
        } catch (URISyntaxException e) {
            return;
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return;
        }
        secure = scheme.equals("https");
        hostname = uri.getHost().toLowerCase(Locale.US);
        port = (uri.getPort() > 0) ? uri.getPort() : defaultPort();
        brokerUrl = scheme + "://" + hostname + portSuffix();
        updateLabel();
    }

    private int defaultPort() {
        return secure ? 443 : 80;
    }

    private String portSuffix() {
        return (port == defaultPort()) ? "" : ":" + port;
    }

    /**
     * Sets the label again from the parsed address.
     */
    public void updateLabel() {
        if (brokerUrl == null) {
            return;
        }
        label = (secure ? "" : "http://") + hostname + portSuffix();
    }

    /**
     * @return the broker URL, or null if the text is no server address.
     */
    public String getBrokerUrl() {
        return brokerUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean getSecure() {
        return secure;
    }
}
