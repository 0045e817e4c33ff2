/*
 * Runs UpdateJob as the scheduler would and checks the notifications it posts. Without
 * POST_NOTIFICATIONS the job declines to start. Once the permission is granted, the job posts one
 * notification for the 1.1 release, and a second run after cancelAll posts none. The saved tap
 * intent from that notification is passed to controller.newIntent, and the page's updateState then
 * goes through checking to available.
 */
package com.solsavex.sunshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class UpdateJobTest extends AppTest {
    /**
     * Returns false when the job does not start; otherwise it blocks until the job has reported
     * that it finished.
     */
    private boolean run() throws Exception {
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        JobParameters params = new JobParameters(null, null, 7261, new PersistableBundle(), new Bundle(),
            null, 0, false, false, false, null, null, null);
        // When onStartJob returns false, no work is still running, so there is nothing to wait
        // for.
        if (!job.onStartJob(params)) return false;
        // Polls every 10 ms until the shadow records jobFinished, and fails the test once 10
        // seconds have passed.
        for (long end = System.currentTimeMillis() + 10_000; !shadowOf(job).getIsJobFinished(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        return true;
    }

    @Test public void announcesEachReleaseOnceAndItsTapShowsTheUpdate() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Alerts are off until the permission is granted: the job skips its check.
        assertFalse(run());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(run());
        Notification shown = notifications.getNotification(UpdateJob.NOTIFICATION);
        assertEquals("SunShot 1.1 is available", shown.extras.getString(Notification.EXTRA_TITLE));
        manager.cancelAll();
        // This release was already announced, so this run posts nothing, even though the earlier
        // notification was cancelled.
        assertTrue(run());
        assertEquals(0, notifications.size());

        // getSavedIntent returns the Intent that the notification's PendingIntent wraps, so the
        // tap can be replayed without the system UI.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra(UpdateJob.OPEN_UPDATE, false));
        controller.newIntent(tap);
        await("updateState", "\"checking\"");
        await("updateState", "\"available\"");
    }
}
