/*
 * Stand-in for the update server at https://updates.example (reached through StandIns). GET
 * /updates/v2/latest describes the APK it was given, read from the file when it is published
 * (version by aapt, size and SHA-256 from its bytes), or answers 204 when it has none. GET
 * /updates/apk/<sha256>.apk serves that file as it is now, and 404 for any other hash.
 */
package com.solsavex.sunshot.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UpdateServer implements HttpHandler {
    private static final Pattern VERSION = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'");
    private volatile File apk;
    private volatile JSONObject latest;

    /** Publishes the APK as the latest release; null withdraws it. */
    public void publish(File file) throws Exception {
        if (file == null) { apk = null; return; }
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", file.getPath()).redirectErrorStream(true).start();
        Matcher version = VERSION.matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (aapt.waitFor() != 0 || !version.find()) throw new IllegalArgumentException("Not an APK: " + file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        latest = new JSONObject().put("versionCode", Long.parseLong(version.group(1)))
            .put("versionName", version.group(2)).put("bytes", bytes.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
            .put("notes", "SunShot " + version.group(2) + " (build " + version.group(1) + ")");
        apk = file;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = apk;
        if (path.equals("/updates/v2/latest")) {
            StandIns.send(exchange, file == null ? 204 : 200, file == null ? null : latest.toString().getBytes(StandardCharsets.UTF_8));
        } else if (file != null && path.equals("/updates/apk/" + latest.optString("sha256") + ".apk")) {
            StandIns.send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            StandIns.send(exchange, 404, null);
        }
    }
}
