/*
 * Covers the update flow of UpdateController. It checks the release channel, reports through
 * updateState messages, polls only while the activity is visible, asks once for notification
 * permission, and downloads, verifies and hands a release to the installer. StandIns.UPDATES sets
 * what the channel publishes; by default that is UPDATE, which the launch reports as versionCode
 * 2, name 1.1. UpdateChannel.Release is also built directly to test its field limits. The download
 * tests show that a short file, a changed byte, an oversize file or a different signing key each
 * end with no ready file, an empty ready folder and no installer.
 */
package com.solsavex.sunshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import com.solsavex.sunshot.stubs.SignerCheck;
import com.solsavex.sunshot.stubs.StandIns;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class UpdateControllerTest extends AppTest {
    /**
     * The APK the channel serves unless a test publishes something else.
     */
    static final File UPDATE = new File(StandIns.DIR, "update.apk");

    @Test public void checkOnRequestReportsEachOutcome() throws Exception {
        page.checkUpdates();
        await("updateState", "\"checking\"");
        // The message's value is itself JSON text, so it is parsed a second time.
        JSONObject release = new JSONObject(awaitJson("updateState", "\"available\"").getString("value"));
        assertEquals(2, release.getLong("versionCode"));
        assertEquals("1.1", release.getString("versionName"));
        assertEquals(UPDATE.length(), release.getLong("bytes"));
        // The posted release leaves out its sha256.
        assertFalse(release.has("sha256"));

        // This file is published as release 1.0 build 1, not newer than the installed app, so the
        // check reports uptodate with that version.
        StandIns.UPDATES.publish(new File(StandIns.DIR.getParentFile(), "sunshot.ap_"));
        page.checkUpdates();
        assertEquals("No newer update. Latest release: 1.0 (build 1).", awaitJson("updateState", "uptodate").getString("value"));
        // Publishing null leaves the channel without a release.
        StandIns.UPDATES.publish(null);
        page.checkUpdates();
        assertEquals("No release is published on this channel.", awaitJson("updateState", "uptodate").getString("value"));

        // With the hosts unreachable the state is error, not uptodate.
        hostsDown();
        page.checkUpdates();
        assertEquals("Could not check for updates. Try again.", awaitJson("updateState", "error").getString("value"));
    }

    @Test public void releaseRefusesFieldsOutOfRange() throws Exception {
        String sha = "0123456789abcdef".repeat(4);
        // Every field sits at its allowed edge: versionCode 1, a four-part name, bytes equal to
        // MAX_LENGTH, 64 lowercase hex digits, 1400 characters of notes.
        JSONObject valid = new JSONObject().put("versionCode", 1).put("versionName", "1.0.0.1")
            .put("bytes", UpdateChannel.MAX_LENGTH).put("sha256", sha).put("notes", "n".repeat(1400));
        new UpdateChannel.Release(valid);
        // Each entry steps one field just past its edge: zero versionCode, 0 or MAX_LENGTH + 1
        // bytes, 1401 characters of notes, a one-part or five-part name, an uppercase or 63-digit
        // hash.
        Object[][] bad = {{"versionCode", 0}, {"bytes", 0}, {"bytes", UpdateChannel.MAX_LENGTH + 1},
            {"notes", "n".repeat(1401)}, {"versionName", "1"}, {"versionName", "1.0.0.0.1"},
            {"sha256", sha.toUpperCase()}, {"sha256", sha.substring(1)}};
        for (Object[] field : bad) {
            // The valid object is copied through toString so each case changes only its own field.
            JSONObject release = new JSONObject(valid.toString()).put((String) field[0], field[1]);
            assertThrows(field[0] + "=" + field[1], IllegalArgumentException.class, () -> new UpdateChannel.Release(release));
        }
    }

    @Test public void pollsOnlyWhileVisibleAndQuietOnceShown() throws Exception {
        // The launch's check was just made: a resume right after it is throttled.
        controller.pause().resume();
        assertTrue(after(Duration.ZERO).isEmpty());
        controller.pause();
        // Paused for five minutes, no poll runs.
        assertTrue(after(Duration.ofMinutes(5)).isEmpty());
        controller.resume();
        // Resuming after that gap checks again and finds release 2.
        await("updateState", "\"available\"");
        // shown(1) is below the published 2, so the next poll within 121 s still posts. shown(2)
        // matches it, and later polls stay quiet.
        page.shown(1);
        assertEquals(1, after(Duration.ofSeconds(121)).size());
        page.shown(2);
        assertTrue(after(Duration.ofSeconds(121)).isEmpty());
    }

    @Test public void alertsAreAskedForOnceAndTurnOnWithThePermission() throws Exception {
        // Alerts start off; the permission request is made during a manual check that finds
        // nothing new.
        assertFalse(page.alertsEnabled());
        StandIns.UPDATES.publish(null);
        page.checkUpdates();
        await("updateState", "uptodate");
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(UpdateController.NOTIFICATION_REQUEST, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        // enableAlerts opens the app's notification settings. The grant only takes effect once the
        // routed permission result reaches permissionChanged, which posts alerts_on.
        page.enableAlerts();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.onRequestPermissionsResult(UpdateController.NOTIFICATION_REQUEST,
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        await("updateState", "alerts_on");
        assertTrue(page.alertsEnabled());
    }

    @Test public void downloadsVerifiesAndOpensTheInstaller() throws Exception {
        // While installs from this app are not allowed, installUpdate opens the install-source
        // settings for a result.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        page.installUpdate();
        ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(UpdateController.INSTALL_REQUEST, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        await("updateState", "Allow SunShot as an install source to continue.");

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The same cancelled result now continues to the download, so the controller rereads the
        // permission rather than trusting the result code.
        shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        await("updateState", "\"downloading\",\"value\":\"0\"");
        await("updateState", "\"downloading\",\"value\":\"100\"");
        await("updateState", "\"ready\"");
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content Uri with a read grant, and the ready file is byte-for-byte
        // UPDATE.
        assertEquals("content://com.solsavex.sunshot.update/verified.apk", installer.getDataString());
        assertEquals(UpdateFileProvider.APK_TYPE, installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(UPDATE.toPath()), Files.readAllBytes(UpdateChannel.readyFile(app).toPath()));
    }

    @Test public void aDownloadThatDoesNotMatchItsReleaseIsRefused() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File served = new File(app.getCacheDir(), "served.apk");
        Files.copy(UPDATE.toPath(), served.toPath());
        StandIns.UPDATES.publish(served);
        // Three changes to the served file: one byte short and one flipped bit at offset 100 fail
        // verification, and one byte too many fails as a download error.
        try (RandomAccessFile file = new RandomAccessFile(served, "rw")) {
            file.setLength(served.length() - 1);
            refused("Update verification failed. Nothing was installed.");
            file.setLength(UPDATE.length());
            file.seek(100);
            file.write(file.readByte() ^ 1);
            refused("Update verification failed. Nothing was installed.");
            file.setLength(UPDATE.length() + 1);
            refused("Could not download the update. Try again.");
        }
        // Right size and hash, but signed by another key than the installed app.
        Files.copy(UPDATE.toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Gives the installed app a different signing certificate, so an update signed with the
        // usual key no longer matches it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            SignerCheck.signingInfo(new Signature[]{new Signature("30820001")});
        refused("Update verification failed. Nothing was installed.");
    }

    /**
     * A refusal posts the message, leaves neither a ready file nor anything else in its folder,
     * and starts no activity.
     */
    private void refused(String message) throws Exception {
        page.installUpdate();
        await("updateState", message);
        assertFalse(UpdateChannel.readyFile(app).exists());
        assertEquals(0, UpdateChannel.readyFile(app).getParentFile().list().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
