package com.vmware.view.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** .sdtid import through RSAHelper; the files are written as sdtid.TokenDecoder reads them. */
public class TokenFileImportTest extends TokenTestBase {
    private static byte[] aes(byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(block);
    }

    private static byte[] subKey(byte[] fileKey, String label, String serial) throws Exception {
        byte[] block = new byte[16];
        System.arraycopy(label.getBytes(), 0, block, 0, Math.min(8, label.length()));
        System.arraycopy(serial.getBytes(), serial.length() - 7, block, 8, 7);
        block[15] = 1;
        return aes(fileKey, block);
    }

    private static String mac(byte[] key, String path, String[][] elements) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String[] e : elements) {
            text.append(path).append('.').append(e[0]).append('=').append(e[1]).append('\n');
        }
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(Arrays.copyOf(hmac.doFinal(text.toString().getBytes("UTF-8")), 16));
    }

    private static String xml(String path, String[][] elements) {
        StringBuilder s = new StringBuilder();
        for (String[] e : elements) {
            s.append("<").append(e[0]).append(">").append(e[1]).append("</").append(e[0]).append(">\n");
        }
        return s.toString();
    }

    private File sdtid(String name, String serial, String password) throws Exception {
        byte[] secret = "file-secret-0001".getBytes();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(secret);
        sha.update(password.getBytes());
        byte[] fileKey = Arrays.copyOf(sha.digest(), 16);
        String[][] header = {{"Secret", Base64.getEncoder().encodeToString(secret)}, {"Name", "Batch1"},
                {"BatchCertificate", "Batch1"}, {"DefBirth", "2020/01/01"}, {"DefDeath", "2040/12/31"},
                {"DefDigits", "8"}, {"DefInterval", "60"}, {"DefAlg", "1"}, {"DefMode", "0"},
                {"DefAddPIN", "1"}, {"DefPinType", "0"}, {"DefFormFactor", "20000001"}};
        String seed = Base64.getEncoder().encodeToString(aes(subKey(fileKey, "TokenEncrypt", serial), SEED));
        String[][] token = {{"SN", serial}, {"Nickname", "file token"}, {"Seed", seed}};
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TKNBatch>\n<TKNHeader>\n" + xml("", header)
                + "<HeaderMAC>" + mac(subKey(fileKey, "TKNHeader", serial), "TKNHeader", header) + "</HeaderMAC>\n"
                + "</TKNHeader>\n<TKN>\n" + xml("", token)
                + "<TokenMAC>" + mac(subKey(fileKey, "TKN", serial), "TKN", token) + "</TokenMAC>\n</TKN>\n</TKNBatch>\n";
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void fileTokenImportWithAndWithoutPassword() throws Exception {
        String serial = helper.importFileToken(sdtid("a.sdtid", "000987654321", "secret").getPath(), "secret");
        assertEquals("000987654321", serial);
        assertEquals("file token", helper.getTokenMetadata(serial).getNickname());
        assertPasscode(serial, "1234");

        assertEquals("000987654322", helper.importFileToken(sdtid("b.sdtid", "000987654322", "").getPath(), ""));
        assertEquals(2, helper.getTokenCount());
    }

    @Test
    public void fileTokenImportErrors() throws Exception {
        assertNull(helper.importFileToken(sdtid("a.sdtid", "000987654321", "secret").getPath(), "wrong"));
        assertTrue(lastImportError().contains("DecryptFailException"));
        assertNull(helper.importFileToken(sdtid("a.txt", "000987654321", "secret").getPath(), "secret"));
        assertTrue(lastImportError().contains("TokenImportFailureException"));
        File bad = sdtid("c.sdtid", "000987654321", "");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a token file".getBytes());
        }
        assertNull(helper.importFileToken(bad.getPath(), ""));
        assertTrue(lastImportError().contains("SdtidFileParseException"));
        assertEquals(0, helper.getTokenCount());
    }
}
