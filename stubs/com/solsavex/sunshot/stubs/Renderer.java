/*
 * Stand-in for Android's WebView renderer, which Robolectric lacks: no page runs here. Every load
 * finishes (the page's client hears onPageFinished), every script run in a view is kept in order,
 * SitePreview's height probe gets the height that the loaded document declares, the page scale is
 * the display density, and visual-state callbacks complete. Nothing is drawn, so a capture shows
 * the view's white background.
 */
package com.solsavex.sunshot.stubs;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Renderer extends ShadowWebView {
    private static final Pattern HEIGHT = Pattern.compile("height:\\s*(\\d+)px");
    @RealObject private WebView view;
    private final List<String> scripts = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public Renderer() { performSuccessfulPageLoadClientCallbacks(); }

    /** Every script run in this view, oldest first. */
    public List<String> scripts() { return scripts; }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) {
            String value = script.contains("window.pageHeight") ? String.valueOf(pageHeight()) : "null";
            main.post(() -> callback.onReceiveValue(value));
        }
    }

    /**
     * window.pageHeight as the capture wrapper sets it from its frame: the sum of the pixel heights
     * the document declares, clamped to 0..8192 like the wrapper does; 0 where no wrapper listens.
     */
    private int pageHeight() {
        LoadDataWithBaseURL load = getLastLoadDataWithBaseURL();
        if (load == null || !load.data.contains("window.pageHeight=")) return 0;
        int height = 0;
        for (Matcher m = HEIGHT.matcher(load.data); m.find(); ) height += Integer.parseInt(m.group(1));
        return Math.min(8192, height);
    }

    /** Layout reaches the view itself, as the real renderer hands it on. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation @Override
    protected void setLayoutParams(ViewGroup.LayoutParams params) { view.new PrivateAccess().super_setLayoutParams(params); }

    @Implementation
    protected float getScale() { return view.getResources().getDisplayMetrics().density; }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        main.post(() -> callback.onComplete(requestId));
    }
}
