package com.quavitia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import app.webview.AppConfig;

import com.onesignal.OneSignal;
import com.onesignal.common.events.EventProducer;
import com.onesignal.common.services.IServiceProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Lazy;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A test rule: a local HTTP server standing in for the site, and MainActivity started through its launcher. */
final class AppHarness extends ExternalResource {
    /**
     * Maps a request path to its response body. The server thread reads this while the test writes
     * to it, so the map is concurrent.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Each request is stored as "<URI> cookie=<Cookie header, or null>", in arrival order. Tests
     * match on this shape, e.g. "/push_bind.php?player_id=p1&... cookie=sid=home".
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port. url() reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which means no body. A known path gets 200
            // with exactly its byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // Every test begins online. A test that needs to be offline calls setOnline(false) after
        // this rule has run.
        setOnline(true);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Rules naming this server's home page and push-bind URL, with the given extra JSON members. */
    String rules(String extra) {
        // The extra text goes just before the closing brace, so it must be empty or start with a
        // comma, e.g. ",\"quickActions\":[]".
        return "{\"homeUrl\":\"" + url("/home.html") + "\",\"pushBindUrl\":\"" + url("/push_bind.php") + "\"" + extra + "}";
    }

    /** Points the app's rules_override_urls setting here, then starts MainActivity and lets the rules apply. */
    MainActivity start(String rulesJson) {
        // With null, nothing new is served at this path, so the fetch gets an earlier body or a
        // 404.
        if (rulesJson != null) serve("/rules.json", rulesJson);
        // commit writes synchronously, so the setting is in place before the activity is built.
        prefs().edit().putString("rules_override_urls", url("/rules.json")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The check below compares references, so any new homeTarget object counts as applied,
        // even one equal to this.
        AppConfig before = controller.get().homeTarget;
        controller.start().postCreate(null).resume().visible();
        // rulesRefresh replaces homeTarget once the fetch is back, with the rules or the cached home.
        idleUntil(() -> controller.get().homeTarget != before);
        return controller.get();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A fresh capabilities object starts with none. Offline is therefore a network without
        // INTERNET, not a missing network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("quavitia", Context.MODE_PRIVATE);
    }

    /** A WebView request as the browser hands it to the client. */
    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** The view under root showing exactly this text. */
    static TextView findText(View root, String text) {
        // contentEquals compares characters, so styled text still matches. The search is
        // depth-first and returns the first match, or null.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background work lands there), for up to 10 s. */
    static void idleUntil(BooleanSupplier condition) {
        // This uses the wall clock, not the looper's clock, because the server and background
        // threads run in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                // The pause gives background threads time to post their results to the main looper
                // before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Android's answer to the activity's permission request: its permission dialog, started for a
     * result, returns the user's choice (exactly these allowed, the rest refused) to the activity.
     */
    static void answerPermissions(Activity activity, String... allowed) {
        Intent dialog;
        // Consumes started-for-result entries until it reaches the permission dialog. Any entries
        // skipped here are gone for later checks.
        do dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction()));
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // An empty allowed list, or a name such as "", refuses every permission.
            boolean allow = Arrays.asList(allowed).contains(names[i]);
            // The application's grant state changes too, so later permission checks agree with the
            // results sent back.
            if (allow) system.grantPermissions(names[i]);
            else system.denyPermissions(names[i]);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The result goes back with the dialog's own intent, which ties it to the activity's
        // pending request.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** One of OneSignal's own services, as the SDK holds it (OneSignal hands events in through these). */
    static <T> T oneSignalService(Class<T> type) throws ReflectiveOperationException {
        // This is the static field behind OneSignal's lazy instance. getValue() builds the
        // instance on first use.
        Field delegate = OneSignal.class.getDeclaredField("oneSignal$delegate");
        delegate.setAccessible(true);
        return ((IServiceProvider) ((Lazy<?>) delegate.get(null)).getValue()).getService(type);
    }

    /** Whether the named event producer of a OneSignal service has listeners. */
    static boolean oneSignalHas(Class<?> type, String producer) throws ReflectiveOperationException {
        Object service = oneSignalService(type);
        // getDeclaredField only looks at the service's own class, so the producer must be declared
        // there, not inherited.
        Field field = service.getClass().getDeclaredField(producer);
        field.setAccessible(true);
        return ((EventProducer<?>) field.get(service)).getHasSubscribers();
    }

    @Override
    protected void after() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
