/*
 * Gives token tests a shared base. Before each test it clears the static self-typed fields of the
 * helper and library classes by reflection, then gets a fresh RSAHelper for the Robolectric
 * application. The static builders produce import input for the library: ctf packs an encrypted
 * seed, flag bits, a day count and a seed check into bits, writes them as octal and appends a
 * check over the text. sdtid writes an XML token file whose seed and MACs use keys derived from a
 * file key. The assertion helpers recompute the expected 8-digit code from the stored TokenEntry
 * and compare it with the one given.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.rsa.securidlib.TokenManager;
import com.rsa.securidlib.engine.CmacGenerator;
import com.rsa.securidlib.engine.TokenCalculator;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Fresh library singletons per test, and token data made the way the library reads it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TokenTestBase {
    Application app;
    RSAHelper helper;

    @Before
    public void setUp() throws Exception {
        // the library keeps singletons; each test starts from an empty store in its own app
        for (Class<?> c : new Class<?>[] {RSAHelper.class, TokenManager.class,
                com.rsa.securidlib.android.storage.TokenDatabaseHelper.class,
                com.rsa.securidlib.context.engine.CryptoProvider.class}) {
            // Only a static field whose declared type is the class itself is cleared, so
            // getInstance on each class builds a new instance; other statics keep their values.
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Must come after the reset, or getInstance would hand back the instance left by an
        // earlier test.
        app = RuntimeEnvironment.getApplication();
        helper = RSAHelper.getInstance(app);
    }

    /** A version 2 CT-F string, built the way CtfCode reads one. */
    static String ctf(String serial, byte[] seed, String password, int day, boolean pinless) throws Exception {
        boolean[] bits = new boolean[189];
        // Key material is the password's bytes followed by six zero bytes, CMACed into the 16-byte
        // AES key that encrypts the seed.
        byte[] material = new byte[password.length() + 6];
        System.arraycopy(password.getBytes(), 0, material, 0, password.length());
        byte[] key = new CmacGenerator().computeCmac(material);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The 16-byte seed encrypts to one AES block whose 128 bits fill positions 0 to 127.
        setBits(bits, 0, aes.doFinal(seed), 128);
        bits[129] = true;
        // Set exactly when the password is non-empty; bit 141 likewise carries the pinless
        // argument, while the other bits set here are fixed.
        bits[130] = password.length() > 0;
        bits[134] = true;
        bits[135] = true;
        bits[136] = true;
        bits[137] = true;
        bits[141] = pinless;
        bits[143] = true;
        // The day is written as 14 bits, most significant first, into 144 to 157; day 5 (binary
        // 101) sets only bits 155 and 157, and days above 16383 lose their high bits.
        for (int i = 0; i < 14; i++) {
            bits[144 + i] = ((day >> (13 - i)) & 1) != 0;
        }
        // Bits 159 to 173 take the top 15 bits of the CMAC over the plain seed.
        setBits(bits, 159, new CmacGenerator().computeCmac(seed), 15);
        // The body is the version digit, the serial and 189 bits as 63 octal digits; the first 15
        // bits of the CMAC over that ASCII body are appended as 5 more digits.
        String body = "2" + serial + octal(bits);
        boolean[] check = new boolean[15];
        setBits(check, 0, new CmacGenerator().computeCmac(body.getBytes("US-ASCII")), 15);
        return body + octal(check);
    }

    /**
     * Copies the first count bits of data, most significant bit of each byte first, starting at
     * index at; with data[0] = 0xA0 the first three bits are true, false, true.
     */
    private static void setBits(boolean[] bits, int at, byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            bits[at + i] = ((data[i / 8] >> (7 - i % 8)) & 1) != 0;
        }
    }

    /**
     * Each three booleans become one digit with the first as the high bit, so true, false, true
     * gives '5'; the length must be a multiple of three, as 189 and 15 are, or the last group
     * reads past the end.
     */
    private static String octal(boolean[] bits) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bits.length; i += 3) {
            s.append((char) ('0' + (bits[i] ? 4 : 0) + (bits[i + 1] ? 2 : 0) + (bits[i + 2] ? 1 : 0)));
        }
        return s.toString();
    }

    static final byte[] SEED = "0123456789abcdef".getBytes();
    static final int DAY_2041 = 15000;

    String lastImportError() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is taken as the import result; the extra is null when it carries
        // no error, and with no broadcast at all get(-1) throws.
        return sent.get(sent.size() - 1).getStringExtra("com.vmware.view.client.android.ImportTokenException");
    }

    void assertPasscode(String serial, String pin) throws Exception {
        // The clock is read before getOtp, so the code returned was made between this reading and
        // the one taken in the check.
        long before = System.currentTimeMillis();
        assertPasscode(serial, pin, helper.getOtp(serial, pin == null ? null : pin.getBytes()).getOtp(), before);
    }

    /** otp was made between the time before and this call. */
    void assertPasscode(String serial, String pin, String otp, long before) throws Exception {
        TokenEntry entry = TokenManager.getInstance().findEntry(serial);
        byte[] pinBytes = pin == null ? new byte[0] : pin.getBytes();
        // Codes change with time, so the expected code is computed for the moment before and, if
        // that differs, again for now; this passes when a code boundary falls between the two.
        // Each call gets its own copy of the PIN bytes, so both see the same PIN.
        String expected = new TokenCalculator(entry).getTokenCode(before, pinBytes.clone());
        if (!otp.equals(expected)) {
            expected = new TokenCalculator(entry).getTokenCode(System.currentTimeMillis(), pinBytes.clone());
        }
        assertEquals(expected, otp);
        assertEquals(8, otp.length());
    }

    private static byte[] aes(byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(block);
    }

    /**
     * Builds one 16-byte block and encrypts it under the file key: up to 8 label bytes,
     * zero-padded, so "TKN" leaves bytes 3 to 7 zero and "TokenEncrypt" is cut to "TokenEnc"; then
     * the serial's last 7 bytes at 8 to 14 and 1 in byte 15. A serial under 7 characters makes
     * arraycopy throw.
     */
    private static byte[] subKey(byte[] fileKey, String label, String serial) throws Exception {
        byte[] block = new byte[16];
        System.arraycopy(label.getBytes(), 0, block, 0, Math.min(8, label.length()));
        System.arraycopy(serial.getBytes(), serial.length() - 7, block, 8, 7);
        block[15] = 1;
        return aes(fileKey, block);
    }

    /**
     * Each element adds a line path.name=value, for example "TKN.SN=123" and a newline; the
     * HMAC-SHA256 of that text is cut to 16 bytes and Base64-encoded to 24 characters.
     */
    private static String mac(byte[] key, String path, String[][] elements) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String[] e : elements) {
            text.append(path).append('.').append(e[0]).append('=').append(e[1]).append('\n');
        }
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(Arrays.copyOf(hmac.doFinal(text.toString().getBytes("UTF-8")), 16));
    }

    /**
     * Writes each element as <name>value</name> on its own line, with the value exactly as given.
     */
    private static String xml(String path, String[][] elements) {
        StringBuilder s = new StringBuilder();
        for (String[] e : elements) {
            s.append("<").append(e[0]).append(">").append(e[1]).append("</").append(e[0]).append(">\n");
        }
        return s.toString();
    }

    /** A .sdtid file, written as sdtid.TokenDecoder reads it. */
    File sdtid(String name, String serial, String password) throws Exception {
        return sdtid(name, serial, password, "2040/12/31");
    }

    /** The same with this default death date, or with none when it is null. */
    File sdtid(String name, String serial, String password, String death) throws Exception {
        byte[] secret = "file-secret-0001".getBytes();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(secret);
        sha.update(password.getBytes());
        // The file key is the first 16 bytes of SHA-256 over the secret followed by the password.
        byte[] fileKey = Arrays.copyOf(sha.digest(), 16);
        String[][] header = {{"Secret", Base64.getEncoder().encodeToString(secret)}, {"Name", "Batch1"},
                {"BatchCertificate", "Batch1"}, {"DefBirth", "2020/01/01"}, {"DefDeath", death},
                {"DefDigits", "8"}, {"DefInterval", "60"}, {"DefAlg", "1"}, {"DefMode", "0"},
                {"DefAddPIN", "1"}, {"DefPinType", "0"}, {"DefFormFactor", "20000001"}};
        // Drops any element whose value is null, so a null death date leaves DefDeath out of both
        // the XML and the header MAC.
        header = Arrays.stream(header).filter(e -> e[1] != null).toArray(String[][]::new);
        // SEED is exactly one AES block, encrypted under the subkey made with label TokenEncrypt
        // and this serial.
        String seed = Base64.getEncoder().encodeToString(aes(subKey(fileKey, "TokenEncrypt", serial), SEED));
        String[][] token = {{"SN", serial}, {"Nickname", "file token"}, {"Seed", seed}};
        // Each MAC is computed over the same array that is written into its section, so the XML
        // and its MAC always agree, and both subkeys are tied to the token's serial.
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TKNBatch>\n<TKNHeader>\n" + xml("", header)
                + "<HeaderMAC>" + mac(subKey(fileKey, "TKNHeader", serial), "TKNHeader", header) + "</HeaderMAC>\n"
                + "</TKNHeader>\n<TKN>\n" + xml("", token)
                + "<TokenMAC>" + mac(subKey(fileKey, "TKN", serial), "TKN", token) + "</TokenMAC>\n</TKN>\n</TKNBatch>\n";
        // The file goes in the app's files directory and replaces any earlier file of the same
        // name.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
