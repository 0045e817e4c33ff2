/*
 * Runs a periodic, network-bound job that fetches the latest UpdateChannel release on a worker
 * thread and posts a single tap-to-open notification when its code is higher than the installed
 * version. schedule registers the job once, onStartJob gates on enabled and hands the work to a
 * thread, and onStopJob clears the shared volatile running field. The worker announces and calls
 * jobFinished only while running still holds its own params. announce dedupes through the
 * "notified" preference, so each release code is announced at most once.
 */
package com.solsavex.sunshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Periodic background update check: a JobScheduler job fetches the latest channel release and,
 * only when a <i>newer</i> release exists, posts a single reusable info-notification (deduped per
 * release). Tapping it opens MainActivity with {@link #OPEN_UPDATE} set. Nothing is downloaded
 * from the background job.
 */
public final class UpdateJob extends JobService {

    private static final int JOB = 7261;
    private static final String CHANNEL = "sunshot_app_updates";
    /** single reusable update-info notification id (one release at a time) */
    static final int NOTIFICATION = 7262;
    /** intent extra the update-info tap sets */
    static final String OPEN_UPDATE = "open_sunshot_update";

    /**
     * Holds the params of the in-flight run, or null when none is running; the worker compares it
     * by identity, so a stopped run neither announces nor finishes.
     */
    private volatile JobParameters running;

    /** Schedules the periodic, persisted update check unless it is already pending. */
    static void schedule(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        // The pending check keeps repeated calls from replacing the existing job, which would
        // restart its periodic schedule.
        if (js == null || js.getPendingJob(JOB) != null) return;
        js.schedule(new JobInfo.Builder(JOB,
                        new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(2L * 60 * 60 * 1000) // ≤ one check per 2 hours
                .setPersisted(true)
                .build());
    }

    /** Update-info notifications are on by default, but stay silent when nothing can be surfaced:
     *  app-level notifications off, POST_NOTIFICATIONS not granted on API 33+, or the CHANNEL
     *  itself muted (importance NONE) on 26+. Nothing is cached, so re-enabling takes effect on
     *  the next check. */
    static boolean enabled(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        // A null channel means announce has not created it yet, and that case counts as enabled.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /** Post the reusable info-notification for {@code release} — once per release
     *  ({@code notified} >= code dedupes). */
    static void announce(Context context, UpdateChannel.Release release) {
        if (!enabled(context)) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        SharedPreferences preferences = context.getSharedPreferences(UpdateChannel.PREFS, Context.MODE_PRIVATE);
        // Defaults to 0, so any positive code posts the first time; with 42 stored, a release with
        // code 42 returns here while 43 posts and then stores 43.
        if (preferences.getLong("notified", 0) >= release.code) return;
        Notification.Builder nb;
        // The channel is created on every post; recreating an existing id leaves the user's
        // importance setting untouched.
        if (Build.VERSION.SDK_INT >= 26) {
            // importance DEFAULT ⇒ soft sound + status-bar icon
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "SunShot app updates", NotificationManager.IMPORTANCE_DEFAULT));
            nb = new Notification.Builder(context, CHANNEL);
        } else {
            nb = new Notification.Builder(context);
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across releases;
        // CLEAR_TOP with SINGLE_TOP delivers the tap to an existing MainActivity instead of
        // stacking a new one.
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION,
                new Intent(context, MainActivity.class).putExtra(OPEN_UPDATE, true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTIFICATION, nb
                .setSmallIcon(R.drawable.ic_update)
                .setContentTitle("SunShot " + release.version + " is available")
                .setContentText("Tap to see what\u2019s new and update.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
        // Written only after notify, so a return from the enabled check leaves the release
        // eligible at the next check.
        preferences.edit().putLong("notified", release.code).apply();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // user turned update notifications off system-side: skip the check entirely
        if (!enabled(this)) return false;
        // Set before the thread starts so the worker's identity checks see this run.
        running = params;
        new Thread(() -> {
            try {
                // Runs on the worker thread because JobService callbacks arrive on the main
                // thread; for example, with version 41 installed and latest code 42, the check
                // below announces.
                UpdateChannel.Release release = UpdateChannel.latest();
                // only announce if this job wasn't stopped while fetching
                if (running == params && release != null && release.code > UpdateChannel.installedVersion(this)) {
                    announce(this, release);
                }
                // no download happens here
            } catch (Exception ignored) {
                // unreachable / malformed manifest: try again at the next run
            } finally {
                // If onStopJob already cleared running, the system has ended the job, so
                // jobFinished is skipped; false asks for no retry because the next periodic run
                // checks again.
                if (running == params) {
                    running = null;
                    jobFinished(params, false);
                }
            }
        }, "sunshot-update-check").start();
        // True tells the scheduler the work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Clearing running makes the worker skip both announce and jobFinished.
        if (running == params) {
            running = null;
        }
        return false; // no reschedule needed — the periodic job repeats anyway
    }
}
