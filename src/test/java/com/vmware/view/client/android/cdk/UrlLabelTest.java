/*
 * Pins down how UrlLabel normalises a typed server address. It trims the text, lower-cases it and
 * defaults to https. It drops a port that is the scheme's default, and a label parses back into
 * the same broker URL. Text that is no http or https address gives no URL.
 */
package com.vmware.view.client.android.cdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlLabelTest {

    @Test
    public void addressWithoutSchemeOrPortIsHttpsOnItsDefaultPort() {
        // Surrounding spaces and upper case are removed; with no port, the https default 443 is
        // reported but left out of both strings.
        UrlLabel label = new UrlLabel(" Server.Example.com ");
        assertEquals("https://server.example.com", label.getBrokerUrl());
        assertEquals("server.example.com", label.getHostname());
        assertEquals(443, label.getPort());
        assertTrue(label.getSecure());
        assertEquals("server.example.com", label.getLabel());
    }

    @Test
    public void schemeAndPortAreKeptAndTheLabelParsesBackToTheSameUrl() {
        // The trailing slash is dropped; an http label keeps its scheme, while an https label
        // omits it, as the next case shows.
        UrlLabel plain = new UrlLabel("http://10.1.2.3:8080/");
        assertEquals("http://10.1.2.3:8080", plain.getBrokerUrl());
        assertEquals(8080, plain.getPort());
        assertFalse(plain.getSecure());
        assertEquals("http://10.1.2.3:8080", plain.getLabel());

        UrlLabel port = new UrlLabel("server:8443");
        assertEquals("https://server:8443", port.getBrokerUrl());
        assertEquals("server:8443", port.getLabel());
        // Round trip: parsing the label again gives the same broker URL.
        assertEquals(port.getBrokerUrl(), new UrlLabel(port.getLabel()).getBrokerUrl());

        // 443 for https and 80 for http are dropped, and the scheme is lower-cased.
        assertEquals("https://server", new UrlLabel("HTTPS://server:443").getBrokerUrl());
        assertEquals("http://server", new UrlLabel("http://server:80").getBrokerUrl());
    }

    @Test
    public void textThatIsNoServerAddressHasNoUrl() {
        // Empty text, another scheme, embedded spaces and null all give a null broker URL.
        assertNull(new UrlLabel("").getBrokerUrl());
        assertNull(new UrlLabel("ftp://server").getBrokerUrl());
        assertNull(new UrlLabel("two words").getBrokerUrl());
        assertNull(new UrlLabel(null).getBrokerUrl());
    }
}
