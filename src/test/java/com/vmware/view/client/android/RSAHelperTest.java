/*
 * Exercises the token helper from TokenTestBase against CTF token strings built by the base's ctf
 * helper and by CtfV3Writer. It covers import with and without a password, passcode and
 * time-remaining reads, nickname changes, deletion, and the error each failed import leaves
 * behind. A failed import returns null, and its reason is read back with lastImportError. Each
 * null check is therefore paired with the exception name it expects.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rsa.securidlib.ctf.CtfV3Writer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RSAHelperTest extends TokenTestBase {
    @Test
    public void ctfTokenImportPasscodeRenameDelete() throws Exception {
        // Import returns the token's serial when the given password matches the one the string was
        // built with.
        String serial = helper.importCtfToken(ctf("000123456789", SEED, "pass", DAY_2041, false), "pass");
        assertEquals("000123456789", serial);

        assertPasscode(serial, null);
        assertPasscode(serial, "1234");
        // The time left in the current code window lies in (0, 60], matching the 60-second
        // interval checked below.
        int left = helper.getTimeRemaining(serial);
        assertTrue(left > 0 && left <= 60);
        // A PIN of "12" yields no code.
        assertNull(helper.getOtp(serial, "12".getBytes()));

        assertEquals(1, helper.getTokenCount());
        // Surrounding spaces are trimmed before the nickname is stored.
        assertTrue(helper.setTokenNickname(serial, "  Work  "));
        assertEquals("Work", helper.getTokenMetadata(serial).getNickname());
        assertEquals(60, helper.getTokenList().get(0).getInterval());

        assertTrue(helper.deleteToken(serial));
        assertEquals(0, helper.getTokenCount());
        assertNull(helper.findTokenBySerial(serial));
    }

    @Test
    public void ctfImportErrors() throws Exception {
        assertNull(helper.importCtfToken(ctf("000123456789", SEED, "pass", DAY_2041, false), "wrong"));
        assertTrue(lastImportError().contains("CtfPasswordIncorrectException"));

        // An expiry of 100 in place of DAY_2041 makes the token already expired.
        assertNull(helper.importCtfToken(ctf("000123456789", SEED, "", 100, true), ""));
        assertTrue(lastImportError().contains("ExpiredTokenException"));

        String good = ctf("000123456789", SEED, "", DAY_2041, true);
        // Swapping the character at index 80 between 0 and 1 leaves the string well formed but
        // breaks its checksum.
        assertNull(helper.importCtfToken(good.substring(0, 80) + (good.charAt(80) == '0' ? '1' : '0'), ""));
        assertTrue(lastImportError().contains("CtfTypoChecksumException"));
        // "2abc" is rejected as malformed.
        assertNull(helper.importCtfToken("2abc", ""));
        assertTrue(lastImportError().contains("InvalidCtfFormatException"));

        assertNotNull(helper.importCtfToken(good, ""));
        // Importing the same string a second time fails as a duplicate, and the count stays at 1.
        assertNull(helper.importCtfToken(good, ""));
        assertTrue(lastImportError().contains("DuplicateTokenException"));
        assertEquals(1, helper.getTokenCount());
    }

    @Test
    public void ctfVersion3Import() throws Exception {
        // One day in milliseconds: 24*60*60*1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // A version 3 string carries its own nickname, so "phone" becomes the token's nickname
        // after import.
        String v3 = CtfV3Writer.build("000222333444", "phone", SEED, "pw", now + 999 * day, now + 999 * day);
        assertNull(helper.importCtfToken(v3, "bad"));
        assertTrue(lastImportError().contains("CtfPasswordIncorrectException"));
        assertEquals("000222333444", helper.importCtfToken(v3, "pw"));
        assertEquals("phone", helper.getTokenMetadata("000222333444").getNickname());
        assertPasscode("000222333444", null);

        // The last date lies one day in the past, which gives the death-date error even though the
        // other date is still ahead.
        assertNull(helper.importCtfToken(CtfV3Writer.build("000222333445", "", SEED, "", now + day, now - day), ""));
        assertTrue(lastImportError().contains("CtfExpiredDeathDateException"));
    }

    @Test
    public void unknownSerial() throws Exception {
        assertNotNull(helper.importCtfToken(ctf("000123456789", SEED, "", DAY_2041, true), ""));
        // Every lookup by an unknown serial fails: no code, no rename, no delete, no metadata.
        assertNull(helper.getOtp("999999999999", null));
        assertFalse(helper.setTokenNickname("999999999999", "x"));
        // The failed rename posts a toast, which only appears once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.rsa_token_not_found_exception), ShadowToast.getTextOfLatestToast());
        assertFalse(helper.deleteToken("999999999999"));
        assertNull(helper.getTokenMetadata("999999999999"));
    }
}
