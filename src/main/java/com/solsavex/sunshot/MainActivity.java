/*
 * The app's start: a WebView shows the page from assets/index.html, which reaches the native parts
 * through the "SunShot" JavaScript bridge and hears back through post(kind, value). Bridge calls
 * arrive on the WebView's own thread: UI work is moved to the UI thread and Firebase calls to a
 * worker thread. Activity results and the lifecycle are routed to the part that asked for them.
 */
package com.solsavex.sunshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * Builds the preview, chat and update parts in onCreate and keeps them for the activity's life;
 * each is constructed with this activity, and lifecycle and result callbacks are passed on to
 * them.
 */
public class MainActivity extends Activity {
    /**
     * One session shared by signIn, refreshSession, token and signOut, so a sign-out through the
     * bridge changes what later token() calls return.
     */
    private final FirebaseSession firebase = new FirebaseSession();
    private WebView page;
    private SitePreview site;
    private ChatProtection chats;
    private UpdateController updates;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout container = new FrameLayout(this);
        page = new WebView(this);
        container.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        // The parts exist before the bridge, the WebViewClient and loadUrl are set up, because
        // those callbacks dereference site and updates at once.
        site = new SitePreview(this, container);
        chats = new ChatProtection(this);
        updates = new UpdateController(this);
        page.getSettings().setJavaScriptEnabled(true);
        // The page's script calls methods under the name SunShot; MainActivityTest checks that
        // each such call in index.html names an annotated Bridge method.
        page.addJavascriptInterface(new Bridge(), "SunShot");
        page.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request the page makes passes through SitePreview first. A null answer
                // lets the WebView load it normally; otherwise the answer is the stored preview
                // PNG or, for a bad preview URL, a text/plain response.
                return site.resource(request.getUrl());
            }
            // The update check starts when the page has loaded, so the messages it posts find
            // receive() defined.
            @Override public void onPageFinished(WebView view, String url) { updates.boot(); }
        });
        page.loadUrl("file:///android_asset/index.html");
    }

    /** Hands one message to the page's receive(kind, value); callable from any thread. */
    void post(String kind, String value) {
        // evaluateJavascript needs the UI thread, and post is called from bridge and worker
        // threads. JSONObject.quote makes each string a quoted, escaped literal: kind "notice"
        // with value a"b becomes receive("notice","a\"b").
        runOnUiThread(() -> page.evaluateJavascript(
            "receive(" + JSONObject.quote(kind) + "," + JSONObject.quote(value) + ")", null));
    }

    /**
     * The controller polls only while visible, so resumed follows super.onResume and paused comes
     * before super.onPause.
     */
    @Override protected void onResume() { super.onResume(); updates.resumed(); }
    @Override protected void onPause() { updates.paused(); super.onPause(); }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        updates.newIntent(intent);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The request code picks which part gets the result, and a code matching none is dropped.
        // The install-settings return passes neither result nor data, so the controller must
        // re-read the permission itself.
        if (request == ChatProtection.REQUEST) chats.result(result);
        else if (request == SitePreview.SAVE_IMAGE) site.saveResult(result, data);
        else if (request == UpdateController.INSTALL_REQUEST) updates.returnedFromInstallSettings();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Only the notification request is routed, and without its grant results, so
        // permissionChanged cannot rely on them.
        if (request == UpdateController.NOTIFICATION_REQUEST) updates.permissionChanged();
    }

    @Override protected void onDestroy() {
        // Closing the preview first dismisses its dialog and ends a running capture;
        // MainActivityTest expects no message from either afterwards.
        site.close();
        updates.dispose();
        super.onDestroy();
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so the lambdas below can let Rejected,
     * JSON and I/O errors reach network's catch.
     */
    private interface Call { void run() throws Exception; }

    /** Runs a Firebase call off the UI thread; a refusal and an outage reach the page apart. */
    private void network(Call call) {
        // Each call gets its own thread with no queue, so two calls close together run side by
        // side and their replies may arrive in either order.
        new Thread(() -> {
            // Any other exception, such as malformed session JSON in refreshSession or a key the
            // session refuses, is reported as the outage message.
            try { call.run(); }
            catch (FirebaseSession.Rejected e) { post("authError", "Firebase did not accept these details."); }
            catch (Exception e) { post("authError", "Firebase is unavailable. Try again."); }
        }, "sunshot-firebase").start();
    }

    /**
     * Only methods annotated with JavascriptInterface reach the page, and they run on a WebView
     * thread, not the UI thread. So most of them hop to the UI thread or to network, while
     * alertsEnabled, token and signOut answer directly because the script needs their return
     * values.
     */
    final class Bridge {
        @JavascriptInterface public void lockChat(String id, String text) {
            runOnUiThread(() -> chats.authenticate(id, true, text));
        }
        @JavascriptInterface public void unlockChat(String id, String stored) {
            runOnUiThread(() -> chats.authenticate(id, false, stored));
        }
        @JavascriptInterface public void preview(String html) { runOnUiThread(() -> site.open(html)); }
        @JavascriptInterface public void capture(String id, String html) {
            runOnUiThread(() -> site.screenshot(id, html));
        }
        @JavascriptInterface public void cancelCapture(String id) { runOnUiThread(() -> site.cancel(id)); }
        @JavascriptInterface public void saveCapture(String url) { runOnUiThread(() -> site.save(url)); }
        @JavascriptInterface public void checkUpdates() { runOnUiThread(() -> updates.check(true)); }
        @JavascriptInterface public void shown(long code) { runOnUiThread(() -> updates.shown(code)); }
        @JavascriptInterface public boolean alertsEnabled() { return updates.alertsEnabled(); }
        @JavascriptInterface public void enableAlerts() { runOnUiThread(() -> updates.enableAlerts()); }
        @JavascriptInterface public void installUpdate() { runOnUiThread(() -> updates.update()); }
        @JavascriptInterface public void signIn(String key, String email, String password, boolean create) {
            // create picks account creation over sign-in; the session's text is posted as kind
            // "session".
            network(() -> post("session", firebase.signIn(key, email, password, create).toString()));
        }
        @JavascriptInterface public void resetPassword(String key, String email) {
            network(() -> {
                firebase.requestPasswordReset(key, email);
                // The notice is posted only when requestPasswordReset returned without throwing.
                post("notice", "Password reset email sent.");
            });
        }
        @JavascriptInterface public void refreshSession(String session) {
            network(() -> post("session", firebase.refresh(new JSONObject(session)).toString()));
        }
        /**
         * Returns "" when signed out, or when the token has a minute or less left (see
         * FirebaseSessionTest).
         */
        @JavascriptInterface public String token() { return firebase.currentToken(); }
        /** Signs out only the session whose token the page holds. */
        @JavascriptInterface public boolean signOut(String token) {
            // A stale or empty token gets false and leaves the session in place;
            // FirebaseSessionTest shows "" is refused even after sign-out.
            if (!firebase.hasToken(token)) return false;
            firebase.clear();
            return true;
        }
    }
}
