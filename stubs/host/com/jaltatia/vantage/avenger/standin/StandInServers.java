/*
 * Stand-ins for the servers the app reaches, on https://127.0.0.1:443, where the test JVM's hosts
 * file (target/tls/hosts) points their names, with the build's certificate (target/tls):
 *  - the Login with Amazon token endpoint, POST /auth/O2/token: authorization codes that the SDK
 *    stand-in issued (checked against their PKCE challenge, once each) and refresh tokens it
 *    issued are exchanged for tokens; anything else is refused with 400;
 *  - the vendor's constraints server: the constraints JSON and the APK that a run or test gives it,
 *    404 for anything else;
 *  - the vendor's location service, GET /api/1.0/user/location: {"country": CODE} with the
 *    country that a run or test sets.
 * The vendor's servers send only the first half of an answer while a test drops their connections.
 */
package com.jaltatia.vantage.avenger.standin;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
    public static final String CONSTRAINTS_PATH = "/css/P8/documents/101063193";
    public static final String APK_URL = "https://downloads.vendor.example/apk/update.apk";

    private static HttpsServer server;

    /** What the vendor's server serves, by path; null answers 404. */
    public static final Map<String, byte[]> vendorFiles = new ConcurrentHashMap<>();
    /** While true, the vendor's servers drop the connection halfway through an answer. */
    public static volatile boolean vendorDropsMidAnswer;
    /** The country the location service reports; null answers 404. */
    public static volatile String country;
    /** While false, the token endpoint drops connections without an answer. */
    public static volatile boolean tokenEndpointUp = true;
    private static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private StandInServers() {
    }

    /** Forgets what an earlier run gave the servers. */
    public static void reset() {
        vendorFiles.clear();
        vendorDropsMidAnswer = false;
        country = null;
        tokenEndpointUp = true;
    }

    /** Starts the servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/auth/O2/token", StandInServers::token);
        server.createContext("/api/1.0/user/location", exchange -> {
            String code = country;
            JsonObject answer = new JsonObject();
            answer.addProperty("country", code);
            vendorReply(exchange, code == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            vendorReply(exchange, vendorFiles.get(exchange.getRequestURI().getPath()));
        });
        server.start();
    }

    /** Serves the vendor's constraints JSON with these minimal versions. */
    public static void serveConstraints(String firmwareV3, String appVersionCode) {
        String json = "{\"app\": {\"minimalVersion\": \"1.0.0.1\", \"minimalVersionCode\": \"" + appVersionCode + "\", \"url\": \""
                + APK_URL + "\"}, \"firmware\": {\"minimalVersion_v2\": \"10.4.4.0.55\", \"minimalVersion_v3\": \"" + firmwareV3 + "\"}}";
        vendorFiles.put(CONSTRAINTS_PATH, json.getBytes(StandardCharsets.UTF_8));
    }

    /** A refresh token that the token endpoint takes, as if issued at an earlier sign-in. */
    public static String issueRefreshToken() {
        String token = "Atzr|" + UUID.randomUUID();
        refreshTokens.add(token);
        return token;
    }

    /** The access token last issued for a refresh token, or null. */
    public static String accessTokenOf(String refreshToken) {
        return accessTokens.get(refreshToken);
    }

    private static void token(HttpExchange exchange) throws IOException {
        if (!tokenEndpointUp) {
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String refreshToken = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            String[] challenge = AuthorizationManager.ISSUED_CODES.remove(String.valueOf(form.get("code")));
            if (challenge != null && challenge[0] != null && challenge[0].equals(proof(form.get("code_verifier"), challenge[1]))) {
                refreshToken = issueRefreshToken();
            }
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token"))) {
            refreshToken = form.get("refresh_token");
        }
        JsonObject answer = new JsonObject();
        if (refreshToken == null) {
            answer.addProperty("error", "invalid_grant");
        } else {
            String accessToken = "Atza|" + UUID.randomUUID();
            accessTokens.put(refreshToken, accessToken);
            answer.addProperty("access_token", accessToken);
            answer.addProperty("refresh_token", refreshToken);
            answer.addProperty("token_type", "bearer");
            answer.addProperty("expires_in", 3600);
        }
        reply(exchange, refreshToken == null ? 400 : 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The PKCE challenge of a verifier: SHA-256, base64url without padding, or the verifier itself for "plain". */
    private static String proof(String verifier, String method) {
        if (verifier == null || !"S256".equals(method)) {
            return "plain".equals(method) ? verifier : null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers with the body, 404 for none, or the body's first half before the connection drops. */
    private static void vendorReply(HttpExchange exchange, byte[] body) throws IOException {
        if (body != null && vendorDropsMidAnswer) {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            exchange.close();
            return;
        }
        reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
