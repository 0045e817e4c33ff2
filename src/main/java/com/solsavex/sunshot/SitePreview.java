/*
 * Renders supplied website HTML inside a sandboxed iframe, either in a full-screen live-preview
 * dialog or in an off-screen WebView that is snapshotted to a watermarked PNG. A capture runs
 * screenshot, render, onPageFinished, a height probe and resize, awaitFrame, then captureFrame,
 * which writes the file on a worker thread and reports an asset URL on FILE_HOST through result.
 * resource later serves those files, and save followed by saveResult copies one into a user-chosen
 * document. The fields capture and captureId allow one capture at a time, export allows one
 * pending save, and every async callback rechecks capture to notice cancellation.
 */
package com.solsavex.sunshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

final class SitePreview {
    /**
     * Request code that save passes to startActivityForResult; results carrying it belong in
     * saveResult.
     */
    static final int SAVE_IMAGE = 106;
    /**
     * Host of the asset URLs built in captureFrame; resolve and resource answer for it from files
     * in directory().
     */
    private static final String FILE_HOST = "assets.sunshot.invalid";
    private static final int SOURCE_LIMIT = 200_000;
    /**
     * 48 MiB cap on the preview directory, checked before each write, so a single new file can
     * push the total past it.
     */
    private static final long STORAGE_LIMIT = 48L * 1024L * 1024L;
    /**
     * Injected into the framed document: scripts and styles are inline only, images and media come
     * only from data: or blob:, and connections, frames, forms and workers are all refused.
     */
    private static final String CHILD_CSP =
            "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: blob:; font-src data:; media-src data: blob:; connect-src 'none'; frame-src 'none'; object-src 'none'; worker-src 'none'; form-action 'none'; base-uri 'none'";
    private final MainActivity activity;
    private final FrameLayout container;
    private Dialog viewer;
    /**
     * The off-screen capture WebView, null when idle; callbacks compare it with their own view and
     * stop on a mismatch.
     */
    private WebView capture;
    private String captureId;
    /**
     * Preview file waiting for the save dialog's result.
     */
    private File export;
    SitePreview(MainActivity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }
    /**
     * Escapes text for a double-quoted attribute. The & goes first so the entities added
     * afterwards are not escaped again, e.g. <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }
    /**
     * JavaScript stays on for the page's own scripts, while file and content access, network
     * loads, DOM storage, geolocation and popups are off. Downloads go to an empty listener. The
     * caller owns the view and must destroy it.
     */
    private WebView isolatedView() {
        WebView web = new WebView(activity);
        web.setBackgroundColor(Color.WHITE);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setBlockNetworkImage(true);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        web.setDownloadListener((u, m, c, t, l) -> {});
        web.setWebViewClient(new PreviewPolicy());
        return web;
    }
    private void render(WebView web, String html) {
        boolean capturing = web == capture;
        // Puts a doctype, the charset, the CSP meta and a viewport ahead of the page, and strips
        // one leading doctype from the supplied HTML (case-insensitive) so it does not come after
        // the meta tags.
        html = "<!doctype html><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" content=\""
                + CHILD_CSP + "\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + html.replaceFirst("(?is)^\\s*<!doctype[^>]*>", "");
        if (capturing) {
            // Capture only: footers become static so they sit at the end of the tall snapshot, and
            // once load and fonts are ready the frame posts its scrollHeight to the parent.
            html += "<style>footer{position:static!important}</style><script>"
                    + "addEventListener('load',()=>document.fonts.ready.then(()=>parent.postMessage(document.documentElement.scrollHeight,'*')))</script>";
        }
        // The iframe fills the wrapper page; allow-scripts without allow-same-origin gives it an
        // opaque origin. Only finite numbers from that frame are kept, rounded up and clamped to
        // 0..8192, e.g. 1234.2 becomes 1235 and 10000 becomes 8192, in window.pageHeight.
        String wrapper = "<!doctype html><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body,iframe{width:100%;height:100%;margin:0;border:0;display:block;background:white}</style>"
                + (capturing ? "<script>addEventListener('message',e=>{if(e.source===frames[0]&&Number.isFinite(e.data))window.pageHeight=Math.max(0,Math.min(8192,Math.ceil(e.data)))})</script>" : "")
                + "<iframe title=\"Site preview\" sandbox=\"allow-scripts\" srcdoc=\"" + escape(html) + "\"></iframe>";
        web.loadDataWithBaseURL(null, wrapper, "text/html", "UTF-8", null);
    }
    void open(String html) {
        if (!valid(html) || activity.isFinishing()) return;
        // A dialog's dismiss listener clears viewer only while viewer is still that dialog, so
        // dismissing the old one here cannot null out its replacement.
        if (viewer != null) viewer.dismiss();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close live preview");
        close.setOnClickListener(v -> dialog.dismiss());
        // The WebView gets height 0 with weight 1, so it fills the rest.
        layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        WebView web = isolatedView();
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);
        viewer = dialog;
        dialog.setOnDismissListener(d -> {
            layout.removeView(web);
            web.destroy();
            if (viewer == dialog) viewer = null;
        });
        dialog.show();
        render(web, html);
    }
    /**
     * Each outcome, success or failure, is reported once through result under the given id.
     */
    void screenshot(String id, String html) {
        if (!valid(html) || activity.isFinishing()) {
            result(id, null, "There is no supported website code to render.");
            return;
        }
        if (capture != null) {
            result(id, null, "A preview is already rendering.");
            return;
        }
        WebView web = isolatedView();
        // Sizes follow the container, capped at 1000 by 1800; a 1080x2200 container gives
        // 1000x1800. An unlaid-out container measures 0, is raised to 1, and then fails the
        // 50-pixel check below.
        int width = Math.min(1000, Math.max(1, container.getWidth()));
        int height = Math.min(1800, Math.max(1, container.getHeight()));
        if (width < 50 || height < 50) {
            web.destroy();
            result(id, null, "Open SunShot before capturing the website.");
            return;
        }
        capture = web;
        captureId = id;
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Added at index 0, behind the container's other children, and hidden from accessibility
        // services.
        container.addView(web, 0, new FrameLayout.LayoutParams(width, height));
        WebViewClient policy = new PreviewPolicy();
        // Delegates to a PreviewPolicy so the same request filtering applies while onPageFinished
        // is added.
        web.setWebViewClient(new WebViewClient() {
            private boolean queued;
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return policy.shouldOverrideUrlLoading(v, r); }
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return policy.shouldInterceptRequest(v, r); }
            public void onPageFinished(WebView v, String url) {
                // onPageFinished can fire more than once; queued lets only the first call schedule
                // the measurement.
                if (queued || capture != web) return;
                queued = true;
                web.postDelayed(() -> {
                        if (capture != web) return;
                        // After 300 ms, if the frame has not posted a height yet, this yields 0
                        // and the view keeps its first height.
                        web.evaluateJavascript("window.pageHeight || 0", value -> {
                            if (capture != web) return;
                            int pageHeight = 0;
                            try {
                                pageHeight = Integer.parseInt(value);
                            } catch (NumberFormatException ignored) {}
                            // Converts CSS pixels to view pixels: a pageHeight of 1235 at scale
                            // 2.0 needs 2470.
                            int requiredHeight = (int) Math.ceil(pageHeight * web.getScale());
                            // The limit is min(8192, 6,000,000 / width), about 6 million pixels. A
                            // 1000-wide view allows 6000 rows, and a 500-wide view allows 12000,
                            // so 8192 applies.
                            if (requiredHeight > Math.min(8192, 6_000_000 / Math.max(1, web.getWidth()))) {
                                resetCapture();
                                result(id, null, "Page too tall for a single PNG. Open Live Preview to scroll.");
                                return;
                            }
                            // The view only grows; a short page keeps the initial height.
                            if (requiredHeight > web.getHeight()) {
                                ViewGroup.LayoutParams parameters = web.getLayoutParams();
                                parameters.height = requiredHeight;
                                web.setLayoutParams(parameters);
                            }
                            web.postOnAnimation(() -> awaitFrame(web, id));
                        });
                }, 300);
            }
        });
        render(web, html);
        // Watchdog: if this view is still capturing after 9.5 s, the capture is aborted and
        // reported as timed out.
        web.postDelayed(() -> {
            if (capture != web) return;
            resetCapture();
            result(id, null, "The site preview took too long to render.");
        }, 9500);
    }
    private void awaitFrame(WebView web, String id) {
        if (capture != web) return;
        // The visual-state callback fires once content as of now is ready to draw; one more
        // animation frame then passes before the draw.
        web.postVisualStateCallback(1, new WebView.VisualStateCallback() {
            public void onComplete(long frame) {
                if (capture == web) web.postOnAnimation(() -> captureFrame(web, id));
            }
        });
    }
    /**
     * Draws on the UI thread, then clears capture at once, so a new screenshot can start while
     * this bitmap is written. The worker thread recycles the bitmap on every path.
     */
    private void captureFrame(WebView web, String id) {
        if (capture != web) return;
        Bitmap bitmap;
        try {
            // A zero width or height makes createBitmap throw IllegalArgumentException, which is
            // caught below.
            bitmap = Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            web.draw(canvas);
        } catch (RuntimeException e) {
            resetCapture();
            result(id, null, "Could not render the website preview.");
            return;
        }
        resetCapture();
        new Thread(() -> {
            File temp = null;
            try {
                File dir = directory();
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException();
                File[] files = dir.listFiles();
                long stored = 0;
                // The total includes every file in the directory, leftover .part files as well.
                if (files != null) for (File file : files) stored += file.length();
                if (stored >= STORAGE_LIMIT) {
                    result(id, null, "SunShot’s preview storage is full.");
                    return;
                }
                watermark(bitmap);
                String name = UUID.randomUUID() + ".png";
                // The PNG goes to a .part file first and is renamed only when complete, so resolve
                // never matches a half-written image. On failure, the finally block deletes the
                // partial file.
                temp = File.createTempFile("preview-", ".part", dir);
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                        throw new IllegalStateException();
                }
                if (!temp.renameTo(new File(dir, name))) throw new IllegalStateException();
                result(id, "https://" + FILE_HOST + "/previews/" + name, null);
            } catch (Exception e) {
                result(id, null, "Could not save the website preview.");
            } finally {
                if (temp != null) temp.delete();
                bitmap.recycle();
            }
        }, "sunshot-site-capture").start();
    }
    /**
     * The mark spans 9.5% of the shorter side, keeps its aspect ratio, sits 3.5% in from the
     * bottom-right corner and is drawn at alpha 169 of 255. For 1000x1800 and a 200x100 mark: side
     * 95, height 47.5, margin 35, box (870, 1717.5) to (965, 1765).
     */
    private void watermark(Bitmap output) throws Exception {
        try (InputStream input = activity.getAssets().open("site-watermark.png")) {
            Bitmap mark = BitmapFactory.decodeStream(input);
            if (mark == null) throw new IllegalStateException("Watermark missing");
            float side = Math.min(output.getWidth(), output.getHeight()) * .095f;
            float tall = side * mark.getHeight() / mark.getWidth();
            float margin = Math.min(output.getWidth(), output.getHeight()) * .035f;
            RectF box = new RectF(output.getWidth() - margin - side, output.getHeight() - margin - tall,
                    output.getWidth() - margin, output.getHeight() - margin);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(169);
            new Canvas(output).drawBitmap(mark, null, box, paint);
            mark.recycle();
        }
    }
    /**
     * The limit counts UTF-16 characters, not bytes.
     */
    private boolean valid(String html) {
        return html != null && !html.trim().isEmpty() && html.length() <= SOURCE_LIMIT;
    }
    private File directory() { return new File(activity.getFilesDir(), "site-previews"); }
    /**
     * Accepts only https on FILE_HOST with the default port, no query or fragment, and an encoded
     * path of /previews/ plus a lowercase UUID and .png. Percent-encoding or dot segments cannot
     * match. Returns null if the file no longer exists.
     */
    private File resolve(Uri uri) {
        if (!"https".equals(uri.getScheme()) || !FILE_HOST.equals(uri.getHost()) || uri.getPort() != -1
                || uri.getQuery() != null || uri.getFragment() != null) return null;
        String path = uri.getEncodedPath();
        if (path == null || !path.matches("/previews/[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.png"))
            return null;
        File file = new File(directory(), uri.getLastPathSegment());
        return file.isFile() ? file : null;
    }
    /**
     * Returns null for other hosts. A bad or missing file on FILE_HOST gets an empty text response
     * instead, and the open stream passes to the caller.
     */
    WebResourceResponse resource(Uri uri) {
        if (!FILE_HOST.equals(uri.getHost())) return null;
        try {
            File file = resolve(uri);
            if (file != null) return new WebResourceResponse("image/png", null,
                    new FileInputStream(file));
        } catch (Exception ignored) {}
        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
    }
    /**
     * A stale URL produces a notice; a second save while one is pending is ignored silently.
     * export is set before the picker opens and cleared if it cannot open.
     */
    void save(String source) {
        File file = resolve(Uri.parse(source));
        if (file == null) { activity.post("notice", "This preview image is unavailable."); return; }
        if (export != null) return;
        export = file;
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/png")
                    .putExtra(Intent.EXTRA_TITLE, "SunShot-website-preview.png"), SAVE_IMAGE);
        } catch (Exception e) {
            export = null;
            activity.post("notice", "Could not open the save dialog.");
        }
    }
    void saveResult(int code, Intent data) {
        File file = export;
        export = null;
        // export is cleared whatever the outcome, so a cancelled dialog never blocks later saves.
        if (code != Activity.RESULT_OK || data == null || data.getData() == null || file == null) return;
        new Thread(() -> {
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = activity.getContentResolver().openOutputStream(data.getData(), "wt")) {
                if (output == null) throw new IllegalArgumentException();
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                activity.post("notice", "Website preview saved.");
            } catch (Exception e) { activity.post("notice", "Could not save the website preview."); }
        }, "sunshot-site-export").start();
    }
    private void result(String id, String asset, String error) {
        try {
            // JSONObject.put with a null value removes the key, so a success message lacks error
            // and a failure lacks asset.
            activity.post("siteResult", new JSONObject().put("id", id)
                    .put("asset", asset).put("error", error).toString());
        } catch (Exception ignored) {}
    }
    /**
     * Aborts only when id names the current capture; results for older ids are not affected.
     */
    void cancel(String id) { if (id.equals(captureId)) resetCapture(); }
    void close() {
        if (viewer != null) viewer.dismiss();
        resetCapture();
    }
    /**
     * The fields are cleared before destroy, so pending callbacks that compare capture with their
     * view stop early.
     */
    private void resetCapture() {
        WebView web = capture;
        capture = null;
        captureId = null;
        if (web != null) {
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.stopLoading();
            web.destroy();
        }
    }
    /**
     * Returning true from shouldOverrideUrlLoading cancels a navigation, so every main-frame
     * navigation is refused.
     */
    private static final class PreviewPolicy extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Only about: navigations inside subframes (the srcdoc frame) may proceed.
            return request.isForMainFrame() || !"about".equals(uri.getScheme());
        }
        /**
         * A null return lets about:, data: and blob: load normally. Every other URL, FILE_HOST
         * assets included, gets an empty response.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();
            if ("about".equals(scheme) || "data".equals(scheme) || "blob".equals(scheme)) return null;
            return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
        }
    }
}
