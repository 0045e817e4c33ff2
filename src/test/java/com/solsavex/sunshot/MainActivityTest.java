/*
 * Checks MainActivity's wiring at start and at destroy. The first test confirms several things:
 * the page came from assets, the only message so far is the launch's update check,
 * UpdateJob.schedule leaves exactly one periodic persisted job, and each SunShot call written in
 * index.html names a public Bridge method annotated for JavaScript. The second test opens a
 * preview and starts a capture, then destroys the activity. It checks that the dialog is gone and
 * that nothing reaches the page over the next five simulated minutes.
 */
package com.solsavex.sunshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.webkit.JavascriptInterface;

import com.solsavex.sunshot.stubs.Renderer;
import com.solsavex.sunshot.stubs.StandIns;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
    @Test public void startLoadsThePageChecksOnceAndSchedulesTheJob() throws Exception {
        // The launch itself awaited the first check's release; it was the only check.
        assertEquals("file:///android_asset/index.html", ((Renderer) Shadow.extract(StandIns.page(app))).getLastLoadedUrl());
        // That one message is the "available" updateState awaited in launch; a second check would
        // have added more.
        assertEquals(1, StandIns.messages(app).size());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        UpdateJob.schedule(app);
        assertEquals(1, jobs.getAllPendingJobs().size());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic() && job.isPersisted());

        // Every bridge call the page makes reaches a method the bridge offers to pages.
        String html;
        try (InputStream input = app.getAssets().open("index.html")) { html = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
        // Finds each "SunShot.name(" in the page; getMethods lists public methods only, so a
        // private or unannotated one fails the match.
        Matcher call = Pattern.compile("SunShot\\.(\\w+)\\(").matcher(html);
        int calls = 0;
        for (; call.find(); calls++) {
            boolean offered = false;
            for (Method method : MainActivity.Bridge.class.getMethods()) {
                offered |= method.getName().equals(call.group(1)) && method.isAnnotationPresent(JavascriptInterface.class);
            }
            assertTrue(call.group(1), offered);
        }
        // At least 16 call sites, so a regex that matched nothing cannot let the loop pass empty.
        assertTrue(calls >= 16);
    }

    @Test public void destroyClosesThePreviewAndStopsCapturesAndPolls() throws Exception {
        page.preview("<p>preview</p>");
        Dialog preview = ShadowDialog.getLatestDialog();
        page.capture("c1", "<p>capture</p>");
        // Destroy goes through pause and stop first, as the system does.
        controller.pause().stop().destroy();
        assertFalse(preview.isShowing());
        // after() advances the main looper five minutes, then gives worker threads a real second
        // to post.
        assertTrue(after(Duration.ofMinutes(5)).isEmpty());
    }
}
