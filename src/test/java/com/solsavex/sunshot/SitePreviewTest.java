/*
 * Exercises SitePreview through the bridge and through the main page's WebViewClient. A capture
 * renders HTML and writes a PNG under files/site-previews. It then posts a siteResult message
 * holding either an asset URL or an error. The page loads that URL, which shouldInterceptRequest
 * answers from the file, and saveCapture copies the file through a create-document picker. The
 * tests cover the live preview dialog, the image's size and watermark, and the refusals: empty
 * code, a page too tall, a second concurrent capture, full storage, and no frame for 20 seconds.
 * They also cover cancellation and which URLs are served or saved.
 */
package com.solsavex.sunshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsavex.sunshot.stubs.Renderer;
import com.solsavex.sunshot.stubs.StandIns;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

public class SitePreviewTest extends AppTest {
    @Test public void livePreviewOpensAndItsButtonClosesIt() {
        page.preview("<h1>Hello</h1>");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The close control is taken as the first child of the dialog's own layout; clicking it
        // dismisses the dialog.
        layout.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test public void capturedPngIsShownInThePageAndSaved() throws Exception {
        page.capture("c1", "<div style=\"height:600px\">Hello</div>");
        JSONObject done = awaitJson("siteResult", "\"c1\"");
        String asset = done.getString("asset");
        // The asset URL has a fixed https host, a previews/ path and a lowercase UUID with .png as
        // its file name.
        assertTrue(asset, asset.matches("https://assets\\.sunshot\\.invalid/previews/[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\.png"));
        File png = new File(app.getFilesDir(), "site-previews/" + Uri.parse(asset).getLastPathSegment());
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        // The view grew from the container's 320x470 to the page's height.
        assertEquals(320, image.getWidth());
        assertEquals(600, image.getHeight());
        // The watermark darkens the bottom-right corner of the white page.
        assertEquals(0xffffffff, image.getPixel(10, 10));
        // Checks the low (blue) byte at (300, 580), 20 pixels in from the bottom-right corner; the
        // top-left pixel stays pure white.
        assertTrue((image.getPixel(300, 580) & 0xff) < 0xc0);

        WebView view = StandIns.page(app);
        // The same client that serves the main page returns the PNG file's bytes unchanged for its
        // asset URL.
        WebResourceResponse shown = ((Renderer) Shadow.extract(view)).getWebViewClient().shouldInterceptRequest(view, request(asset));
        assertEquals("image/png", shown.getMimeType());
        assertArrayEquals(Files.readAllBytes(png.toPath()), shown.getData().readAllBytes());

        page.saveCapture(asset);
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File saved = new File(app.getCacheDir(), "saved.png");
        // The picker's result Uri is where the copy is written; here it is a file Uri in the cache
        // directory.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        await("notice", "Website preview saved.");
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(saved.toPath()));
    }

    /** At density 2 a 640-pixel-wide view takes pages up to 4096 CSS pixels tall. */
    @Config(qualifiers = "xhdpi")
    @Test public void captureRefusalsAndCancel() throws Exception {
        page.capture("empty", "  ");
        assertEquals("There is no supported website code to render.", awaitJson("siteResult", "empty").getString("error"));
        // 2000 + 2100 = 4100 CSS pixels, just over the 4096 a density-2 view allows.
        page.capture("tall", "<div style=\"height:2000px\"></div><div style=\"height:2100px\"></div>");
        page.capture("second", "<p>b</p>");
        // "second" arrives while "tall" is still rendering, and its refusal is posted before
        // tall's own error.
        assertEquals("A preview is already rendering.", awaitJson("siteResult", "second").getString("error"));
        assertEquals("Page too tall for a single PNG. Open Live Preview to scroll.", awaitJson("siteResult", "tall").getString("error"));

        page.capture("cancelled", "<p>a</p>");
        page.cancelCapture("cancelled");
        page.capture("after", "<p>b</p>");
        assertTrue(awaitJson("siteResult", "after").has("asset"));
        assertTrue(messages(), !messages().contains("cancelled"));

        File previews = new File(app.getFilesDir(), "site-previews");
        // 48L << 20 = 50,331,648 bytes (48 MiB) in a .part file inside the previews folder is
        // enough for the next capture to report full storage.
        try (RandomAccessFile full = new RandomAccessFile(new File(previews, "full.part"), "rw")) { full.setLength(48L << 20); }
        page.capture("full", "<p>d</p>");
        assertEquals("SunShot\u2019s preview storage is full.", awaitJson("siteResult", "full").getString("error"));

        // No frame comes within 20 s: the watchdog ends the capture.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofSeconds(20));
        page.capture("slow", "<p>c</p>");
        assertEquals("The site preview took too long to render.", awaitJson("siteResult", "slow").getString("error"));
    }

    @Test public void onlyPreviewAssetUrlsAreServedOrSaved() throws Exception {
        page.capture("c2", "<p>x</p>");
        String asset = awaitJson("siteResult", "c2").getString("asset");
        WebView view = StandIns.page(app);
        WebViewClient client = ((Renderer) Shadow.extract(view)).getWebViewClient();
        // A foreign URL gets null, so the WebView loads it as usual.
        assertNull(client.shouldInterceptRequest(view, request("https://example.com/a.png")));
        // Variants of the asset URL: an added query, http, an uppercased path, a dot segment, an
        // explicit port 443. Each gets a text/plain response instead of null, and saving it posts
        // the unavailable notice.
        for (String bad : new String[]{asset + "?x=1", asset.replace("https:", "http:"), asset.toUpperCase().replace("HTTPS://ASSETS.SUNSHOT.INVALID", "https://assets.sunshot.invalid"),
                asset.replace("/previews/", "/previews/../previews/"), asset.replace("invalid/", "invalid:443/")}) {
            WebResourceResponse response = client.shouldInterceptRequest(view, request(bad));
            assertEquals(bad, "text/plain", response.getMimeType());
            page.saveCapture(bad);
            await("notice", "This preview image is unavailable.");
        }
        // None of the variants started a save picker.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    /**
     * MainActivity's client reads only getUrl, so the other answers are fixed values.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
