/*
 * Runs as a JUnit test but drives the whole app against a real local server process and reports
 * what ends up on the screen. The server's origin, read from its first output line, feeds both the
 * rules setting and the page URLs. Native graphics mode and the fixed screen qualifiers make the
 * drawn bitmap a real rendering of a 360x640 dp screen, which at xhdpi is 720x1280 px. The server
 * process is destroyed in a finally block even when a step throws.
 */
package com.quavitia.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's launcher in its host (not a test; README's start command runs it): starts the site
 * stand-in from stubs/, points the app's rules_override_urls setting at it, starts MainActivity
 * under Robolectric, lets the rules fetch run, plays the browser's page callbacks for the loaded
 * page (and for -Dpage=/path?query, opened after it), then prints the screen and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The argument 0 is the port handed to the server script. Merging stderr into stdout lets
        // one reader drain all of the server's output.
        Process site = new ProcessBuilder("python3", "stubs/site_server.py", "0").redirectErrorStream(true).start();
        BufferedReader siteOut = new BufferedReader(new InputStreamReader(site.getInputStream()));
        // Blocks until the server prints its first line, which must read "listening on " followed
        // by the origin. If the server exits first, readLine returns null and this line throws.
        String origin = siteOut.readLine().replace("listening on ", "");
        // The daemon thread keeps copying server output so the pipe never fills and stalls the
        // server, and it does not keep the JVM alive.
        Thread echo = new Thread(() -> siteOut.lines().forEach(System.out::println));
        echo.setDaemon(true);
        echo.start();
        try {
            // Set before the activity is built so that its start fetches rules from the local
            // server. commit() makes the write synchronous.
            RuntimeEnvironment.getApplication().getSharedPreferences("quavitia", Context.MODE_PRIVATE).edit()
                    .putString("rules_override_urls", origin + "/rules.json").commit();
            AppHarness.setOnline(true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The home URL starts with the local origin only once the fetched rules have been
            // applied. If they never are, this wait does not end.
            AppHarness.idleUntil(() -> activity.homeTarget.homeUrl.startsWith(origin));
            browse(activity, activity.webView.getUrl());
            // A path from -Dpage is appended to the origin and browsed after the home page.
            String page = System.getProperty("page", "");
            if (!page.isEmpty()) {
                activity.webView.loadUrl(origin + page);
                browse(activity, origin + page);
            }
            // Three seconds of wall time lets delayed work such as the splash handover run before
            // the screen is read.
            long end = System.currentTimeMillis() + 3000;
            AppHarness.idleUntil(() -> System.currentTimeMillis() > end);
            print(activity);
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The PNG is written at full quality into target/, which must already exist.
            try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("window written to target/start-screen.png");
        } finally {
            site.destroy();
        }
    }

    /** The page callbacks a browser makes for a loaded URL (Robolectric's WebView loads nothing). */
    private static void browse(MainActivity activity, String url) {
        // A WebView that loaded nothing has a null URL, and then no callbacks are played.
        if (url == null) return;
        WebViewClient client = activity.webView.getWebViewClient();
        // The callbacks follow a browser's order: started, then commit-visible, then finished.
        client.onPageStarted(activity.webView, url, null);
        client.onPageCommitVisible(activity.webView, url);
        client.onPageFinished(activity.webView, url);
    }

    private static void print(MainActivity activity) {
        System.out.println("web view url: " + activity.webView.getUrl());
        System.out.println("splash: " + shown(activity.splashContainer) + ", loader: " + shown(activity.pageLoadingOverlay)
                + ", offline overlay: " + shown(activity.offlineOverlay) + ", banner: " + shown(activity.inAppNotificationBanner));
        // Quick actions are listed only while their scroll view is visible.
        System.out.println("quick actions: " + (activity.quickActionsScroll.getVisibility() == View.VISIBLE ? texts(activity.quickActionsContainer) : "none"));
        System.out.println("pull to refresh: " + activity.swipeRefresh.isEnabled() + ", player id: " + activity.lastPlayerId);
        // getLatestDialog returns null when no dialog was ever shown, so that case prints "none".
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "none"));
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Collects the text of every TextView depth-first in child order. Buttons are TextViews, so
     * dialog button labels are included.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
