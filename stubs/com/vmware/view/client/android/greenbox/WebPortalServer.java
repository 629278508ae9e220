/*
 * Starts on a free loopback port at construction, over https only when an SSLContext is given, and
 * runs until stop(); origin() gives the base URL. Registration maps a new authorization code to a
 * new activation code whose client is still empty. Activation accepts only such an empty code and
 * fills in the new client id. The authorization_code grant removes the code, so it works once, and
 * checks Basic auth against that client's secret. A refresh_token grant keeps the same device key
 * and adds a session key. No key is ever removed, so expires_in is not enforced. An .ica request
 * needs an HZN cookie holding any issued session key. Form pairs with no name or no '=' are
 * dropped.
 */
package com.vmware.view.client.android.greenbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web portal server of the greenbox screen (this machine has none), on loopback.
 * It answers the requests of greenbox/request and the registration page the screen opens:
 * - GET /SAAS/API/1.0/GET/user/devices/register (with user_device, redirect_uri, state): issues
 *   an authorization code and an activation code and redirects to redirect_uri with both;
 * - POST /SAAS/API/1.0/REST/oauth2/activate (activation_code, once): a new client id and secret;
 * - POST /SAAS/auth/oauthtoken: grant authorization_code (Basic auth of the code's client) or
 *   refresh_token; answers access_token, expires_in and refresh_token (400 for an unknown grant,
 *   401 for a wrong client);
 * - GET of a path ending in .ica with a valid HZN session cookie: an ICA file (else 401);
 * - GET of any other path: a portal page.
 */
public final class WebPortalServer {
    private final HttpServer server;
    /** authorization code -> activation code, and activation code -> client id, of the registration */
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    private final Map<String, String> activations = new ConcurrentHashMap<>();
    /** client id -> secret */
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    /** refresh tokens (device keys) and access tokens (session keys) handed out */
    public final Map<String, Boolean> deviceKeys = new ConcurrentHashMap<>();
    public final Map<String, Boolean> sessionKeys = new ConcurrentHashMap<>();

    public WebPortalServer() throws IOException {
        this(null);
    }

    /** Over https with the certificate of tls when it is given. */
    public WebPortalServer(SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (tls != null) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** origin of the portal, e.g. http://127.0.0.1:PORT */
    public String origin() {
        return (server instanceof HttpsServer ? "https://" : "http://")
                + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String issueTokens(String deviceKey) {
        String sessionKey = UUID.randomUUID().toString();
        sessionKeys.put(sessionKey, true);
        return "{\"access_token\":\"" + sessionKey + "\",\"expires_in\":3600,\"refresh_token\":\""
                + deviceKey + "\"}";
    }

    private boolean hasSession(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return false;
        }
        for (String part : cookie.split(";")) {
            String[] nameValue = part.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("HZN")
                    && sessionKeys.containsKey(nameValue[1])) {
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/SAAS/API/1.0/GET/user/devices/register") && method.equals("GET")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String redirect = query.get("redirect_uri");
            if (redirect == null || query.get("user_device") == null) {
                send(exchange, 400, "text/plain", "missing parameters");
                return;
            }
            String code = UUID.randomUUID().toString();
            String activationCode = UUID.randomUUID().toString();
            pendingCodes.put(code, activationCode);
            activations.put(activationCode, "");
            exchange.getResponseHeaders().set("Location", redirect + "?code=" + code
                    + "&activation_code=" + activationCode
                    + "&state=" + URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8"));
            send(exchange, 302, "text/plain", "");
        } else if (path.equals("/SAAS/API/1.0/REST/oauth2/activate") && method.equals("POST")) {
            String activationCode = form(body(exchange)).get("activation_code");
            if (activationCode == null || !"".equals(activations.get(activationCode))) {
                send(exchange, 400, "application/json", "{\"error\":\"invalid_activation_code\"}");
                return;
            }
            String clientId = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            clients.put(clientId, secret);
            activations.put(activationCode, clientId);
            send(exchange, 200, "application/json",
                    "{\"client_id\":\"" + clientId + "\",\"client_secret\":\"" + secret + "\"}");
        } else if (path.equals("/SAAS/auth/oauthtoken") && method.equals("POST")) {
            Map<String, String> values = form(body(exchange));
            if ("authorization_code".equals(values.get("grant_type"))) {
                String activationCode = pendingCodes.remove(String.valueOf(values.get("code")));
                if (activationCode == null) {
                    send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String clientId = activations.get(activationCode);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        (clientId + ":" + clients.get(clientId)).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(auth)) {
                    send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
                    return;
                }
                String deviceKey = UUID.randomUUID().toString();
                deviceKeys.put(deviceKey, true);
                send(exchange, 200, "application/json", issueTokens(deviceKey));
            } else if ("refresh_token".equals(values.get("grant_type"))
                    && deviceKeys.containsKey(String.valueOf(values.get("refresh_token")))) {
                send(exchange, 200, "application/json", issueTokens(values.get("refresh_token")));
            } else {
                send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            }
        } else if (path.endsWith(".ica") && method.equals("GET")) {
            if (!hasSession(exchange)) {
                send(exchange, 401, "text/plain", "");
                return;
            }
            send(exchange, 200, "application/x-ica", "[ApplicationServers]\r\n" + path + "=\r\n");
        } else {
            send(exchange, 200, "text/html",
                    "<html><head><title>Portal</title></head><body></body></html>");
        }
    }
}
