/*
 * Imports .sdtid token files through the shared helper and checks what each import gives: the
 * serial, the stored nickname and passcode, or, when importFileToken returns null, the error
 * recorded for it. One test shows that a password-protected file and an unprotected one are both
 * accepted, each adding a token. The other shows that each kind of failure adds none, leaving the
 * count at zero.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/** .sdtid import through RSAHelper, on files made by TokenTestBase.sdtid. */
public class TokenFileImportTest extends TokenTestBase {
    @Test
    public void fileTokenImportWithAndWithoutPassword() throws Exception {
        // On success importFileToken returns the serial of the imported token.
        String serial = helper.importFileToken(sdtid("a.sdtid", "000987654321", "secret").getPath(), "secret");
        assertEquals("000987654321", serial);
        assertEquals("file token", helper.getTokenMetadata(serial).getNickname());
        assertPasscode(serial, "1234");

        // An empty password opens a file written with no password, and the second import brings
        // the count to 2.
        assertEquals("000987654322", helper.importFileToken(sdtid("b.sdtid", "000987654322", "").getPath(), ""));
        assertEquals(2, helper.getTokenCount());
    }

    @Test
    public void fileTokenImportErrors() throws Exception {
        // A wrong password gives null and a decrypt failure; lastImportError is read straight
        // after each call, since only the latest error is checked.
        assertNull(helper.importFileToken(sdtid("a.sdtid", "000987654321", "secret").getPath(), "wrong"));
        assertTrue(lastImportError().contains("DecryptFailException"));
        // A name that does not end in .sdtid fails even with the right password.
        assertNull(helper.importFileToken(sdtid("a.txt", "000987654321", "secret").getPath(), "secret"));
        assertTrue(lastImportError().contains("TokenImportFailureException"));
        // The file is made first and then overwritten with plain text, so only parsing can fail.
        File bad = sdtid("c.sdtid", "000987654321", "");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a token file".getBytes());
        }
        assertNull(helper.importFileToken(bad.getPath(), ""));
        assertTrue(lastImportError().contains("SdtidFileParseException"));
        // Written with a null last argument, the file is refused by the parser as well.
        assertNull(helper.importFileToken(sdtid("d.sdtid", "000987654321", "", null).getPath(), ""));
        assertTrue(lastImportError().contains("SdtidFileParseException"));
        assertEquals(0, helper.getTokenCount());
    }
}
