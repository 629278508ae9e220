/*
 * Runs from construction on a free loopback port until stop(); url() gives the endpoint for the
 * client. Each ClientHello opens a session and its ClientNonce removes it, so a session ID can
 * finish once. A body with neither element gets 400, and any failure while answering, such as an
 * unknown session ID, gets 500. After a ServerFinished, tokenKey holds the derived key for
 * comparison with the client's. Every reply carries the serial as both TokenID and KeyID, with
 * fixed expiry and OTP settings.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.common.util.Base64Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stand-in for a CT-KIP token provisioning server, on loopback (this machine has none). It
 * answers ClientHello with a ServerHello (a fresh RSA key and nonce per session) and ClientNonce
 * with a ServerFinished: it decrypts the client's nonce, derives the token key and MAC 2 with the
 * same AES-CMAC PRF the client uses (CmacUtil), and hands out the token it was started with.
 * Requests must carry the activation code in the "ActivationCode" header, else 401.
 */
public final class CtkipTestServer {
    private static final String NS = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#";

    private final HttpServer server;
    private final String activationCode;
    private final String serial;
    private final Map<String, Object[]> sessions = new HashMap<String, Object[]>();
    private final SecureRandom random = new SecureRandom();
    /** the token key handed out, once provisioned */
    public volatile byte[] tokenKey;

    public CtkipTestServer(String activationCode, String serial) throws IOException {
        this.activationCode = activationCode;
        this.serial = serial;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ctkip", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/ctkip";
    }

    public void stop() {
        server.stop(0);
    }

    private static String field(String xml, String pattern) {
        Matcher m = Pattern.compile(pattern, Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), "UTF-8");
        }
        String reply;
        int status = 200;
        try {
            if (!activationCode.equals(exchange.getRequestHeaders().getFirst("ActivationCode"))) {
                status = 401;
                reply = "";
            } else if (body.contains("<ClientHello")) {
                reply = serverHello();
            } else if (body.contains("<ClientNonce")) {
                reply = serverFinished(body);
            } else {
                status = 400;
                reply = "";
            }
        } catch (Exception e) {
            status = 500;
            reply = "";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String serverHello() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        byte[] modulus = pub.getModulus().toByteArray();
        String id = "S" + sessions.size();
        sessions.put(id, new Object[] {keys, nonce, modulus});
        return "<ServerHello Status=\"Continue\" Version=\"1.0\" SessionID=\"" + id + "\" xmlns=\"" + NS + "\">"
                + "<EncryptionKey><ds:KeyValue xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:RSAKeyValue>"
                + "<ds:Modulus>" + Base64Util.encode(modulus) + "</ds:Modulus>"
                + "<ds:Exponent>" + Base64Util.encode(pub.getPublicExponent().toByteArray()) + "</ds:Exponent>"
                + "</ds:RSAKeyValue></ds:KeyValue></EncryptionKey>"
                + "<Payload><Nonce>" + Base64Util.encode(nonce) + "</Nonce></Payload><Extensions></Extensions></ServerHello>";
    }

    private synchronized String serverFinished(String body) throws Exception {
        Object[] session = sessions.remove(field(body, "SessionID=\"([^\"]*)\""));
        KeyPair keys = (KeyPair) session[0];
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] clientSecret = rsa.doFinal(Base64Util.decode(field(body, "<EncryptedNonce[^>]*>([^<]*)<")));
        byte[] key = CmacUtil.computeCmac(clientSecret,
                concat((byte[]) session[2], "Key generation".getBytes("US-ASCII"), (byte[]) session[1]));
        byte[] mac = CmacUtil.computeCmac(key, concat("MAC 2 Computation".getBytes("US-ASCII"), clientSecret));
        tokenKey = key;
        return "<ServerFinished Status=\"Success\" xmlns=\"" + NS + "\">"
                + "<TokenID>" + Base64Util.encode(serial.getBytes("US-ASCII")) + "</TokenID>"
                + "<KeyID>" + Base64Util.encode(serial.getBytes("US-ASCII")) + "</KeyID>"
                + "<KeyExpiryDate>2040-12-31T00:00:00Z</KeyExpiryDate>"
                + "<Extensions><Extension><Data><OTPFormat>Decimal</OTPFormat><OTPLength>8</OTPLength>"
                + "<OTPMode><Time TimeInterval=\"60\"/></OTPMode></Data></Extension></Extensions>"
                + "<Mac>" + Base64Util.encode(mac) + "</Mac></ServerFinished>";
    }
}
