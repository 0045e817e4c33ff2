/*
 * Drives the update flow for MainActivity and reports each state to the page as {kind, value} JSON
 * through activity.post("updateState", ...). Checks and downloads run on a single background
 * thread, and every result is brought back with runOnUiThread, so the flags are read and written
 * on the main thread only. Nothing is checked until boot() has run once; resumed() and paused()
 * start and stop a two-minute poll while the activity is visible. The "open_sunshot_update" intent
 * extra asks for the next check's result to be shown even when nothing is new, and a found release
 * can then be downloaded, verified and handed to the system installer.
 */
package com.solsavex.sunshot;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateController {
  static final int NOTIFICATION_REQUEST = 104;
  static final int INSTALL_REQUEST = 105;

  private final MainActivity activity;
  /**
   * A single thread means a check and a download never run at the same time; tasks queue in
   * submission order.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final Handler timer = new Handler(Looper.getMainLooper());
  private boolean foreground;
  private boolean initialized;
  private boolean checking;
  private boolean offerOnOpen;
  private boolean downloading;
  private boolean ready;
  private UpdateChannel.Release latest;
  private long lastCheck;
  /**
   * Re-posts itself every 120,000 ms while in the foreground. Silent checks are further limited to
   * one per 30 seconds inside check().
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (!foreground) return;
      if (initialized) check(false);
      timer.postDelayed(this, 120_000);
    }
  };

  UpdateController(MainActivity activity) {
    this.activity = activity;
    UpdateJob.schedule(activity);
    offerOnOpen = activity.getIntent().getBooleanExtra(UpdateJob.OPEN_UPDATE, false);
  }

  void dispose() {
    paused();
    // shutdownNow interrupts a running check or download, and the executor accepts no further
    // tasks.
    network.shutdownNow();
  }

  void resumed() {
    foreground = true;
    // Removing the poll first keeps repeated resumes from stacking several timers.
    timer.removeCallbacks(poll);
    timer.postDelayed(poll, 120_000);
    if (initialized) check(offerOnOpen);
  }

  void paused() {
    foreground = false;
    timer.removeCallbacks(poll);
  }

  void newIntent(Intent intent) {
    if (intent.getBooleanExtra(UpdateJob.OPEN_UPDATE, false)) {
      offerOnOpen = true;
      if (initialized) check(true);
    }
  }

  void boot() {
    if (initialized) return;
    initialized = true;
    check(offerOnOpen);
  }

  private void message(String kind, String value) { activity.post("updateState", data(kind, value)); }

  private String data(String kind, String value) {
    try { return new JSONObject().put("kind", kind).put("value", value).toString(); }
    catch (Exception ignored) { return "{}"; }
  }

  /**
   * Passing offer=true means the user asked, so the outcome is always reported. An active download
   * takes priority. A check already in flight records the request in offerOnOpen, so that check
   * reports it. Silent checks are throttled: a poll 20 s after the last completed check is
   * skipped.
   */
  void check(boolean offer) {
    if (downloading) { if (offer) message("downloading-active", ""); return; }
    if (checking) { if (offer) { offerOnOpen = true; message("checking", ""); } return; }
    if (!offer && lastCheck != 0 && SystemClock.elapsedRealtime() - lastCheck < 30_000) return;
    if (offer) message("checking", "");
    checking = true;
    network.execute(() -> {
      try {
        UpdateChannel.Release release = UpdateChannel.latest();
        long installed = UpdateChannel.installedVersion(activity);
        activity.runOnUiThread(() -> {
          // lastCheck is set only on success, so after a failure the next silent check is not
          // throttled.
          lastCheck = SystemClock.elapsedRealtime();
          checking = false;
          boolean visible = offer || offerOnOpen;
          // The pending request from the intent is consumed by whichever check finishes first.
          offerOnOpen = false;
          if (release == null || release.code <= installed) {
            latest = null;
            ready = false;
            if (visible) message("uptodate", release == null
              ? "No release is published on this channel."
              : "No newer update. Latest release: " + release.version + " (build " + release.code + ").");
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            // Cancels the update notification, since no newer release exists.
            if (manager != null) manager.cancel(UpdateJob.NOTIFICATION);
            promptForAlertsOnce();
            return;
          }
          // A file downloaded for a different hash is no longer treated as ready.
          if (latest == null || !latest.sha.equals(release.sha)) ready = false;
          latest = release;
          SharedPreferences preferences = activity.getSharedPreferences(UpdateChannel.PREFS, Context.MODE_PRIVATE);
          long remembered = preferences.getLong("shown", 0);
          // Silent checks announce a release only once per version code. If the remembered code is
          // 41 and the release is 42, it is announced; after shown(42), polls stay quiet until 43
          // appears.
          if (visible || remembered < release.code) {
            try { message("available", release.summary().toString()); } catch (Exception ignored) {}
          }
        });
      } catch (Exception error) {
        activity.runOnUiThread(() -> {
          checking = false;
          boolean visible = offer || offerOnOpen;
          offerOnOpen = false;
          if (visible) message("error", "Could not check for updates. Try again.");
          else promptForAlertsOnce();
        });
      }
    });
  }

  /**
   * Only the code of the currently known release is stored, so a stale report from the page cannot
   * silence a newer release.
   */
  void shown(long code) {
    if (latest != null && latest.code == code) {
      activity.getSharedPreferences(UpdateChannel.PREFS, Context.MODE_PRIVATE)
        .edit().putLong("shown", code).apply();
    }
  }

  boolean alertsEnabled() { return UpdateJob.enabled(activity); }

  /**
   * Asks for notification permission at most once ever, only on API 33+ and only while visible.
   * The flag is saved before the request, so a denial is not re-prompted.
   */
  private void promptForAlertsOnce() {
    if (!foreground || Build.VERSION.SDK_INT < 33 || alertsEnabled()) return;
    SharedPreferences preferences = activity.getSharedPreferences(UpdateChannel.PREFS, Context.MODE_PRIVATE);
    if (preferences.getBoolean("asked_alerts", false)) return;
    preferences.edit().putBoolean("asked_alerts", true).apply();
    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
  }

  void enableAlerts() {
    if (alertsEnabled()) { message("alerts_on", ""); return; }
    // When Android would show a rationale, a second request can still appear. Otherwise the app
    // settings screen is opened on API 26+, and below 26 nothing happens.
    if (Build.VERSION.SDK_INT >= 33
      && activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
      return;
    }
    if (Build.VERSION.SDK_INT >= 26) {
      Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
      try { activity.startActivity(intent); }
      catch (Exception error) { message("error", "Enable update alerts in Android settings."); }
    }
  }

  void permissionChanged() { if (alertsEnabled()) message("alerts_on", ""); }

  void update() {
    if (downloading || latest == null) return;
    // On API 26+ the app must first be allowed to install packages; the settings screen is started
    // with INSTALL_REQUEST and the download waits.
    if (Build.VERSION.SDK_INT >= 26
      && !activity.getPackageManager().canRequestPackageInstalls()) {
      try {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())), INSTALL_REQUEST);
      } catch (Exception error) { message("error", "Allow SunShot to install app updates in Android settings."); }
      return;
    }
    // The cached file is reused only if it was verified for the current release and still exists,
    // because the cache directory can be cleared.
    if (ready && UpdateChannel.readyFile(activity).isFile()) {
      launchInstaller();
      return;
    }
    // Captured so that a later check replacing latest cannot change what this download verifies
    // against.
    UpdateChannel.Release release = latest;
    downloading = true;
    message("downloading", "0");
    network.execute(() -> {
      try {
        // Progress messages are sent from the background thread as it downloads.
        UpdateChannel.download(activity, release, percent -> message("downloading", Integer.toString(percent)));
        activity.runOnUiThread(() -> {
          downloading = false;
          ready = true;
          message("ready", "");
          // If the activity is no longer visible, ready stays true and the next update() opens the
          // installer from the cached file.
          if (foreground) launchInstaller();
        });
      } catch (Exception error) {
        activity.runOnUiThread(() -> {
          downloading = false;
          // A SecurityException from the size, hash or package checks gets the verification
          // message; any other failure gets the retry message.
          message("error", error instanceof SecurityException
            ? "Update verification failed. Nothing was installed."
            : "Could not download the update. Try again.");
        });
      }
    });
  }

  void returnedFromInstallSettings() {
    if (Build.VERSION.SDK_INT >= 26
      && activity.getPackageManager().canRequestPackageInstalls()) update();
    else message("error", "Allow SunShot as an install source to continue.");
  }

  private void launchInstaller() {
    Uri uri = UpdateFileProvider.apkUri(activity.getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, UpdateFileProvider.APK_TYPE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The URI is also placed in ClipData, where the read-permission flag grants access as well.
    intent.setClipData(ClipData.newRawUri(UpdateChannel.FILE_NAME, uri));
    try { activity.startActivity(intent); }
    catch (Exception error) { message("error", "Android could not open the update installer."); }
  }
}
