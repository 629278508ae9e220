/*
 * Checks CT-KIP token import through the inherited helper. A successful exchange with a local test
 * server stores the server's key under the returned serial and gives a passcode. A wrong
 * activation code, a stopped server and a non-HTTP URL each make the import return null and leave
 * the matching exception name in the last import error, with no token stored.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rsa.ctkip.client.CtkipTestServer;
import com.rsa.securidlib.TokenManager;

import org.junit.Test;

/** CT-KIP import through RSAHelper against the loopback provisioning server in stubs/. */
public class CtkipImportTest extends TokenTestBase {
    @Test
    public void ctkipTokenImport() throws Exception {
        // The server is built with the activation code the import must present and the serial it
        // hands back.
        CtkipTestServer server = new CtkipTestServer("12345678", "000555000111");
        try {
            assertEquals("000555000111", helper.importCtkipToken(server.url(), "12345678", false));
            assertArrayEquals(server.tokenKey, TokenManager.getInstance().findEntry("000555000111").secret.decrypt());
            assertPasscode("000555000111", null);
        } finally {
            server.stop();
        }
    }

    @Test
    public void ctkipImportErrors() throws Exception {
        CtkipTestServer server = new CtkipTestServer("12345678", "000555000111");
        String url = server.url();
        try {
            assertNull(helper.importCtkipToken(url, "87654321", false));
            assertTrue(lastImportError().contains("CtkipInvalidActivationCodeException"));
        } finally {
            server.stop();
        }
        // The server is stopped by now, so the same URL and the right code fail on communication
        // rather than on the code.
        assertNull(helper.importCtkipToken(url, "12345678", false));
        assertTrue(lastImportError().contains("CtkipCommunicationException"));
        assertNull(helper.importCtkipToken(url.replace("http:", "ftp:"), "12345678", false));
        assertTrue(lastImportError().contains("CtkipInvalidUrlException"));
        // None of the three failed attempts left a token behind.
        assertEquals(0, helper.getTokenCount());
    }
}
