/*
 * Checks launch URIs both ways. A URI built by ViewUriParser.buildUri parses back into the same
 * ConnectionInfo. Query keys match without regard to case, with the last repeat winning.
 * LaunchUriHelper refuses a start-session link that names no item, with a ServiceException whose
 * message id is the no-launch-item string.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUriParserTest {

    @Test
    public void shortcutUriParsesBackToItsConnection() throws Exception {
        // The host:port argument comes back split into host and port 8443, and tunnelPort comes
        // back as the upper-cased display name.
        Uri uri = ViewUriParser.buildUri("server.example.com:8443", "Win Desktop", "j@doe",
                "Corp", true);

        ConnectionInfo info = ViewUriParser.parse(uri);

        assertEquals("server.example.com", info.host);
        assertEquals(8443, info.port);
        assertEquals("j@doe", info.username);
        assertEquals("Win Desktop", info.type);
        assertEquals("Corp", info.displayName);
        assertEquals("CORP", info.tunnelPort);
        assertTrue(info.isSecure);
        assertEquals("server.example.com:8443", info.getHostPort());
    }

    @Test
    public void repeatedQueryKeyTakesItsLastValueWhateverTheCase() throws Exception {
        // domainName appears twice in different case, so the second value wins; "action" has no
        // value and leaves type null.
        ConnectionInfo info = ViewUriParser.parse(Uri.parse(
                "vmware-view://server.example.com/?domainName=FIRST&DOMAINNAME=second&action"));

        assertEquals("second", info.displayName);
        assertEquals("SECOND", info.tunnelPort);
        assertNull(info.type);
    }

    @Test
    public void startSessionLinkWithoutItemIsRefusedWithItsMessage() {
        try {
            LaunchUriHelper.parseLaunchUri(
                    Uri.parse("vmware-view://server.example.com/?action=start-session"));
            // Reached only if parsing does not throw.
            fail();
        } catch (ServiceException e) {
            assertEquals(R.string.connection_url_error_no_launch_item,
                    LaunchUriHelper.getErrorMessageId(e));
        }
    }
}
