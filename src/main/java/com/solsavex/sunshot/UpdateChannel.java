/*
 * Fetches release metadata from the update server, downloads the matching APK into the app cache,
 * and checks it before anything may install it. latest() reads a small JSON body into a Release,
 * and the Release constructor rejects out-of-range fields. download() streams the file named by
 * that release's SHA-256 into a temporary file, hashing it as it writes. It moves the file to the
 * fixed readyFile() path only after the size, hash, package name, version and signing certificates
 * all match. Both network calls go through connect(), and readyFile() is the one location the
 * controller and the content provider also read.
 */
package com.solsavex.sunshot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateChannel {
  interface Progress { void downloaded(int percent); }

  /**
   * Upper bound for an advertised APK size: 16 × 1024 × 1024 = 16,777,216 bytes; Release rejects
   * anything larger and download() never writes more than the advertised size.
   */
  static final long MAX_LENGTH = 16L * 1024L * 1024L;
  static final String FILE_NAME = "SunShot-update.apk";
  static final String PREFS = "sunshot_updates";
  static final String ORIGIN = "https://updates.example";

  static final class Release {
    final long code;
    final String version;
    final long bytes;
    final String sha;
    final String notes;

    Release(JSONObject value) throws Exception {
      code = value.getLong("versionCode");
      version = value.getString("versionName");
      bytes = value.getLong("bytes");
      sha = value.getString("sha256");
      notes = value.optString("notes", "");
      if (code < 1 || bytes < 1 || bytes > MAX_LENGTH || notes.length() > 1_400
        || !version.matches("[0-9]+(\\.[0-9]+){1,3}") || !sha.matches("[a-f0-9]{64}")) {
        throw new IllegalArgumentException("Invalid release");
      }
    }

    /**
     * The hash is left out, so the page receives only what it displays; download() still uses sha
     * from this object.
     */
    JSONObject summary() throws Exception {
      return new JSONObject().put("versionCode", code).put("versionName", version)
        .put("bytes", bytes).put("notes", notes);
    }
  }

  static HttpsURLConnection connect(String path) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    // With redirects off, a 3xx answer reaches the callers as a non-200 status and fails their
    // checks instead of being followed.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(18_000);
    return connection;
  }

  @SuppressWarnings("deprecation")
  static long versionCode(PackageInfo info) {
    // On API 28+ the long code also carries the major version bits; older releases only have the
    // int field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  static long installedVersion(Context context) throws Exception {
    return versionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
  }

  static File readyFile(Context context) {
    return new File(new File(context.getCacheDir(), "updates"), FILE_NAME);
  }

  static Release latest() throws Exception {
    HttpsURLConnection connection = connect("/updates/v2/latest");
    try {
      // 204 means no release is published.
      if (connection.getResponseCode() == 204) return null;
      if (connection.getResponseCode() != 200) throw new IllegalStateException("Update check failed");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[1_024];
        int count;
        while ((count = input.read(chunk)) != -1) {
          // The size is checked before writing, so the buffer never grows past 8,192 bytes: with
          // 8,000 bytes stored, a further 400-byte read gives 8,400 and throws.
          if (output.size() + count > 8_192) throw new IllegalArgumentException("Oversized release info");
          output.write(chunk, 0, count);
        }
        return new Release(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)));
      }
    } finally { connection.disconnect(); }
  }

  private static String hex(byte[] value) {
    StringBuilder output = new StringBuilder(value.length * 2);
    // Masking with 0xff turns a signed byte such as -1 into 255, which formats as "ff";
    // Locale.ROOT keeps the digits ASCII.
    for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return output.toString();
  }

  @SuppressWarnings("deprecation")
  private static Signature[] signers(PackageInfo info) {
    if (Build.VERSION.SDK_INT >= 28) {
      // A null signingInfo yields null, which verifyPackage treats as a mismatch.
      return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    }
    return info.signatures;
  }

  @SuppressWarnings("deprecation")
  private static void verifyPackage(Context context, File file, Release release) throws Exception {
    int flags = Build.VERSION.SDK_INT >= 28
      ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;
    PackageManager manager = context.getPackageManager();
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
    PackageInfo update = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    if (update == null || !context.getPackageName().equals(update.packageName)
      || versionCode(update) != release.code || versionCode(update) <= versionCode(installed)
      || !release.version.equals(update.versionName)) {
      throw new SecurityException("Package identity mismatch");
    }
    Signature[] expected = signers(installed);
    Signature[] actual = signers(update);
    // An empty installed list is refused so that two empty arrays cannot count as a match.
    if (expected == null || expected.length == 0 || !Arrays.equals(expected, actual)) {
      throw new SecurityException("Package signing certificate mismatch");
    }
  }

  static void download(Context context, Release release, Progress progress) throws Exception {
    // Refuses to fetch a release that is the same as or older than the installed build, before any
    // file is created.
    if (release.code <= installedVersion(context)) throw new IllegalArgumentException("Already up to date");
    File target = readyFile(context);
    File directory = target.getParentFile();
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("Cache unavailable");
    // The temporary file lives in the same directory as the target, so the final step is a rename
    // within one directory.
    File temporary = File.createTempFile("sunshot-", ".apk", directory);
    HttpsURLConnection connection = null;
    try {
      // The APK is addressed by its expected hash, not by version.
      connection = connect("/updates/apk/" + release.sha + ".apk");
      if (connection.getResponseCode() != 200) throw new IllegalStateException("Download unavailable");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long written = 0;
      int lastPercent = -1;
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] chunk = new byte[32 * 1024];
        int count;
        while ((count = input.read(chunk)) != -1) {
          written += count;
          // Stops as soon as the stream exceeds the advertised size, so an overlong body is never
          // fully written.
          if (written > release.bytes) throw new IllegalStateException("Unexpected download size");
          digest.update(chunk, 0, count);
          output.write(chunk, 0, count);
          // For a file of 4,000,000 bytes, 1,000,000 written gives 25. The callback fires only
          // when the integer changes, so at most 101 times, and it runs on the calling thread.
          int percent = (int) (written * 100 / release.bytes);
          if (percent != lastPercent) {
            lastPercent = percent;
            progress.downloaded(percent);
          }
        }
        // Flushes the data to disk before it is verified and moved into place.
        output.getFD().sync();
      }
      // Requiring an exact byte count also rejects a download that ended early.
      if (written != release.bytes || !hex(digest.digest()).equals(release.sha)) {
        throw new SecurityException("Download checksum mismatch");
      }
      verifyPackage(context, temporary, release);
      if (!temporary.renameTo(target)) throw new IllegalStateException("Could not save the update");
    } finally {
      if (connection != null) connection.disconnect();
      // After a successful rename there is nothing left to delete; otherwise the partial file is dropped.
      //noinspection ResultOfMethodCallIgnored
      temporary.delete();
    }
  }
}
