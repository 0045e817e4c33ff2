/*
 * Puts the stand-ins in place before MainActivity is launched under Robolectric. One local HTTPS
 * server, with the keytool certificate the build makes for updates.example,
 * identitytoolkit.googleapis.com and securetoken.googleapis.com, carries UpdateServer and
 * FirebaseAuth; a CONNECT tunnel set as this JVM's https proxy brings the app's unchanged URLs to
 * it. KeyStoreProvider is registered, the build's signed update APK is published, and the
 * installed app is given that APK's signer, as a device that installed it would have it. It also
 * reads what the page receives: the scripts that MainActivity.post runs in the page WebView.
 */
package com.solsavex.sunshot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public final class StandIns {
    public static final File DIR = new File(System.getProperty("stubs.dir", "target/stubs"));
    public static final UpdateServer UPDATES = new UpdateServer();
    public static final FirebaseAuth FIREBASE = new FirebaseAuth();
    private static int tunnel;

    private StandIns() {}

    public static synchronized void install() throws Exception {
        if (tunnel == 0) tunnel = tunnel(serve());
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(tunnel));
        File apk = new File(DIR, "update.apk");
        UPDATES.publish(apk);
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreProvider());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
            .signingInfo = SignerCheck.signingInfo(SignerCheck.signers(apk));
    }

    private static int serve() throws Exception {
        char[] password = "sunshot".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(DIR, "stubs.p12"))) { keys.load(input, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/updates/", UPDATES);
        server.createContext("/v1/", FIREBASE);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return server.getAddress().getPort();
    }

    /** Accepts CONNECT requests on a loopback port and joins each to the local HTTPS server. */
    private static int tunnel(int target) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = listener.accept();
                daemon(() -> {
                    try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
                        InputStream input = client.getInputStream();
                        // The request's head ends with the first empty line.
                        for (int breaks = 0, c; breaks < 4; breaks = c == '\r' || c == '\n' ? breaks + 1 : 0) {
                            if ((c = input.read()) < 0) return;
                        }
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        daemon(() -> server.getInputStream().transferTo(client.getOutputStream()));
                        input.transferTo(server.getOutputStream());
                    }
                });
            }
        });
        return listener.getLocalPort();
    }

    private interface Work { void run() throws Exception; }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try { work.run(); } catch (Exception ignored) {}
        }, "stand-in-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { if (body != null) output.write(body); }
    }

    /** The page WebView: the one that holds the app's JavaScript bridge. */
    public static WebView page(Activity activity) {
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof WebView && ((Renderer) Shadow.extract(child)).getJavascriptInterface("SunShot") != null) {
                return (WebView) child;
            }
        }
        throw new IllegalStateException("No page WebView");
    }

    /** Each message the page received, as {kind, value}, oldest first. */
    public static List<String[]> messages(Activity activity) throws Exception {
        List<String[]> messages = new ArrayList<>();
        for (String script : ((Renderer) Shadow.extract(page(activity))).scripts()) {
            if (!script.startsWith("receive(")) continue;
            JSONArray call = new JSONArray("[" + script.substring(8, script.length() - 1) + "]");
            messages.add(new String[]{call.getString(0), call.getString(1)});
        }
        return messages;
    }

    /**
     * Runs the UI thread, 50 ms of its clock at a time, until the page has received a message, at
     * index from or later, that matches, or 20 seconds have passed; returns its index, or -1.
     */
    public static int await(Activity activity, int from, Predicate<String[]> wanted) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<String[]> messages = messages(activity);
            for (int i = from; i < messages.size(); i++) if (wanted.test(messages.get(i))) return i;
        }
        return -1;
    }
}
