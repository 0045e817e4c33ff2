package com.solsavex.sunshot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solsavex.sunshot.stubs.Renderer;
import com.solsavex.sunshot.stubs.StandIns;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Launches MainActivity with the stand-ins as the launcher does, then plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity app;
    MainActivity.Bridge page;
    private int seen;

    @Before public void launch() throws Exception {
        StandIns.install();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        app = controller.get();
        page = (MainActivity.Bridge) ((Renderer) Shadow.extract(StandIns.page(app))).getJavascriptInterface("SunShot");
        await("updateState", "\"available\"");
    }

    /** The value of the next message of this kind, after those already awaited, that contains part. */
    String await(String kind, String part) throws Exception {
        int index = StandIns.await(app, seen, message -> message[0].equals(kind) && message[1].contains(part));
        assertTrue("no " + kind + " message with " + part + " in " + messages(), index >= 0);
        seen = index + 1;
        return StandIns.messages(app).get(index)[1];
    }

    JSONObject awaitJson(String kind, String part) throws Exception { return new JSONObject(await(kind, part)); }

    String messages() throws Exception {
        StringBuilder all = new StringBuilder();
        for (String[] message : StandIns.messages(app)) all.append('\n').append(message[0]).append(": ").append(message[1]);
        return all.toString();
    }

    /** Points the app's hosts at a closed port until the next launch puts the stand-ins back. */
    static void hostsDown() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) { System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort())); }
    }

    /**
     * The page's messages not yet awaited, once the UI thread's clock has moved on by the given
     * time and the work that started has had a second to report.
     */
    List<String[]> after(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String[]> messages = StandIns.messages(app);
        List<String[]> fresh = messages.subList(seen, messages.size());
        seen = messages.size();
        return fresh;
    }
}
