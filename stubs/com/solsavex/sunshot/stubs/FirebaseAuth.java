/*
 * Stand-in for Firebase Authentication's REST hosts, identitytoolkit.googleapis.com and
 * securetoken.googleapis.com (reached through StandIns): accounts:signUp,
 * accounts:signInWithPassword, accounts:sendOobCode and v1/token, with accounts kept in memory.
 * It answers 400 for a wrong password, an unknown email, an email already taken or a refresh token
 * it did not issue. ID tokens are HS256 JWTs whose payload carries the uid and email.
 */
package com.solsavex.sunshot.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class FirebaseAuth implements HttpHandler {
    /** email to {uid, password} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** refresh token to email */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /**
     * Each instance draws its own random HMAC key. Real Firebase ID tokens are signed with RS256
     * using Google's keys, not with a shared secret.
     */
    private final byte[] secret = new byte[32];
    /** The addresses password-reset mails were sent to, in order. */
    public final List<String> outbox = new CopyOnWriteArrayList<>();
    /** Lifetime of the ID tokens it issues, in seconds. */
    public volatile long seconds = 3600;

    FirebaseAuth() { new SecureRandom().nextBytes(secret); }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            StandIns.send(exchange, 200, answer(exchange.getRequestURI().getPath(), body).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception refused) {
            String error = "{\"error\":{\"code\":400,\"message\":\"" + refused.getMessage() + "\"}}";
            StandIns.send(exchange, 400, error.getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, String body) throws Exception {
        switch (path) {
            case "/v1/accounts:signUp": {
                JSONObject in = new JSONObject(body);
                String email = in.getString("email"), password = in.getString("password");
                if (password.length() < 6) throw new IllegalArgumentException("WEAK_PASSWORD");
                String[] account = {UUID.randomUUID().toString().replace("-", ""), password};
                if (accounts.putIfAbsent(email, account) != null) throw new IllegalArgumentException("EMAIL_EXISTS");
                return signedIn(email, account[0]);
            }
            case "/v1/accounts:signInWithPassword": {
                JSONObject in = new JSONObject(body);
                String[] account = account(in.getString("email"));
                if (!account[1].equals(in.getString("password"))) throw new IllegalArgumentException("INVALID_PASSWORD");
                return signedIn(in.getString("email"), account[0]);
            }
            case "/v1/accounts:sendOobCode": {
                JSONObject in = new JSONObject(body);
                if (!"PASSWORD_RESET".equals(in.optString("requestType"))) throw new IllegalArgumentException("INVALID_REQ_TYPE");
                account(in.getString("email"));
                outbox.add(in.getString("email"));
                return new JSONObject().put("email", in.getString("email"));
            }
            case "/v1/token": {
                String refresh = null;
                for (String pair : body.split("&")) {
                    if (pair.startsWith("refresh_token=")) refresh = URLDecoder.decode(pair.substring(14), StandardCharsets.UTF_8);
                }
                // grant_type is only searched for anywhere in the body as a substring; it is not
                // parsed as its own form field.
                String email = refresh == null || !body.contains("grant_type=refresh_token") ? null : refreshTokens.get(refresh);
                if (email == null) throw new IllegalArgumentException("INVALID_REFRESH_TOKEN");
                String uid = account(email)[0];
                return new JSONObject().put("id_token", idToken(email, uid)).put("refresh_token", refresh)
                    .put("expires_in", String.valueOf(seconds)).put("token_type", "Bearer").put("user_id", uid);
            }
            default:
                throw new IllegalArgumentException("NOT_FOUND");
        }
    }

    private String[] account(String email) {
        String[] account = accounts.get(email);
        if (account == null) throw new IllegalArgumentException("EMAIL_NOT_FOUND");
        return account;
    }

    private JSONObject signedIn(String email, String uid) throws Exception {
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, email);
        return new JSONObject().put("idToken", idToken(email, uid)).put("email", email)
            .put("refreshToken", refresh).put("expiresIn", String.valueOf(seconds)).put("localId", uid);
    }

    private String idToken(String email, String uid) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        // The payload holds only sub, email, iat and exp, without the iss, aud and other claims
        // that a real Firebase ID token carries.
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + base64.encodeToString(new JSONObject().put("sub", uid).put("email", email).put("iat", now)
                .put("exp", now + seconds).toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }
}
