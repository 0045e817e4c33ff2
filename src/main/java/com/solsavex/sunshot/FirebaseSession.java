/*
 * Signs users in to Firebase Authentication through its REST endpoints and keeps the resulting ID
 * token and its expiry in memory. signIn and refresh store the token and return a session JSON
 * object holding the API key, refresh token, uid, email and name. The email and name come from the
 * new token's payload claims. The synchronized methods serialize access to the shared token
 * fields. All network calls go through one HTTPS POST helper that turns credential rejections into
 * Rejected.
 */
package com.solsavex.sunshot;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FirebaseSession {
    /**
     * An empty token with a zero expiry means signed out. expiresAt is in epoch milliseconds.
     */
    private String token = ""; private long expiresAt;

    void requestPasswordReset(String key, String email) throws Exception {
        // The key is checked before it is placed in the query string, so only letters, digits, '_'
        // and '-' can appear there.
        if (!key.matches("[A-Za-z0-9_-]{30,80}")) throw new IOException("Invalid Firebase configuration");
        JSONObject body = new JSONObject().put("requestType","PASSWORD_RESET").put("email",email);
        post("https://identitytoolkit.googleapis.com/v1/accounts:sendOobCode?key="+key,
            "application/json", body.toString());
    }
    synchronized JSONObject signIn(String key,String email,String password,boolean create) throws Exception {
        if (!key.matches("[A-Za-z0-9_-]{30,80}")) throw new IOException("Invalid Firebase configuration");
        String endpoint = create ? "signUp" : "signInWithPassword";
        JSONObject response = post("https://identitytoolkit.googleapis.com/v1/accounts:"+endpoint+"?key="+key,
            "application/json", new JSONObject().put("email",email).put("password",password)
            .put("returnSecureToken",true).toString());
        setToken(response.getString("idToken"), response.getLong("expiresIn"));
        // profile must run after setToken, because it reads claims from the token just stored.
        return profile(new JSONObject().put("key", key).put("refresh", response.getString("refreshToken")), response.getString("localId"));
    }
    synchronized JSONObject refresh(JSONObject session) throws Exception {
        String key = session.getString("key");
        if (!key.matches("[A-Za-z0-9_-]{30,80}")) throw new IOException("Invalid Firebase configuration");
        String body = "grant_type=refresh_token&refresh_token=" +
            URLEncoder.encode(session.getString("refresh"), "UTF-8");
        JSONObject response = post("https://securetoken.googleapis.com/v1/token?key="+key,
            "application/x-www-form-urlencoded", body);
        setToken(response.getString("id_token"), response.getLong("expires_in"));
        // The given session object is changed in place: its refresh token is replaced and it is
        // returned.
        return profile(session.put("refresh", response.getString("refresh_token")), response.getString("user_id"));
    }
    private JSONObject profile(JSONObject session, String uid) throws Exception {
        if (!uid.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("Invalid Firebase account");
        // The JWT's middle segment is its payload, and a token without a dot throws here. Missing
        // claims fall back to the values already in the session.
        String payload = token.split("\\.")[1];
        JSONObject claims = new JSONObject(new String(
            Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
        return session.put("uid", uid).put("email", claims.optString("email", session.optString("email")))
            .put("name", claims.optString("name", session.optString("name")));
    }
    /**
     * Treats the token as absent during its last minute. With expires_in 3600 it is returned for
     * about 59 minutes after setToken, then "" after that.
     */
    synchronized String currentToken() { return System.currentTimeMillis()+60000<expiresAt ? token : ""; }
    /**
     * An empty value never matches, even when the stored token is also empty.
     */
    synchronized boolean hasToken(String value) { return !value.isEmpty() && token.equals(value); }
    synchronized void clear() { token = ""; expiresAt = 0; }
    private void setToken(String value, long seconds) {
        token = value; expiresAt = System.currentTimeMillis() + seconds*1000;
    }

    private static JSONObject post(String address,String type,String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", type);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            int status = connection.getResponseCode();
            // These statuses throw Rejected, so callers can tell a rejected request apart from an
            // outage, which covers every other non-200 status.
            if (status == 400 || status == 401 || status == 403) throw new Rejected();
            if (status != 200) throw new IOException("Firebase service unavailable");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] data = new byte[4096]; int count;
                while ((count = in.read(data)) != -1) {
                    // The response is capped at 65,536 bytes, and a larger body throws before it
                    // is fully buffered.
                    if (out.size()+count>65536) throw new IOException("Firebase response too large");
                    out.write(data,0,count);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    static final class Rejected extends IOException {}
}
