/*
 * Checks where MainActivity finds the player id and what it does with it. The sources are a script
 * probe after a page finishes, a player_id query parameter, a request header, the push-bind
 * server's answer and the JavaScript bridge. Each id found is saved in preferences and reported to
 * /push_bind.php together with its id_source. The bind is sent outside the test thread, so the
 * tests poll the harness's request log instead of asserting at once. The last test also covers the
 * bridge's clipboard, share and open-link calls.
 */
package com.quavitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import app.webview.WebAppBridge;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerIdAndBridgeTest {
    @Rule
    public final AppHarness site = new AppHarness();

    /**
     * The "&" after the player id makes the match exact: waiting for "p1" does not accept a
     * request for "p10". The "&" after the source does the same for id_source.
     */
    private void awaitBind(String playerId, String source) {
        AppHarness.idleUntil(() -> site.requests.stream().anyMatch(r -> r.startsWith("/push_bind.php?player_id=" + playerId + "&")
                && r.contains("id_source=" + source + "&")));
    }

    @Test
    public void probeRetriesUrlAndRequestHeaderEachSaveAndBindThePlayerId() {
        MainActivity activity = site.start(site.rules(""));
        // Finishing a page runs the probe script, and its callback is captured so the test can
        // answer for the page.
        activity.webView.getWebViewClient().onPageFinished(activity.webView, site.url("/lobby"));
        ValueCallback<String> firstProbe = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        // The JSON answer null means the page has no id, which schedules a retry.
        firstProbe.onReceiveValue("null");
        // Moves 600 ms ahead so the scheduled retry has probed the page again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The first retry probes the page again; its answer is taken.
        assertNotSame(firstProbe, shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());
        // The answer is a JSON-quoted string, and the unquoted value is bound with source "probe".
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"p1\"");
        awaitBind("p1", "probe");
        // A player_id query parameter on a finished page is bound with source "url".
        activity.webView.getWebViewClient().onPageFinished(activity.webView, site.url("/profile?player_id=u1"));
        awaitBind("u1", "url");
        // Both sites get a cookie, and the next page lies on the other host, so the check below
        // shows which cookie goes with the bind.
        CookieManager.getInstance().setCookie(site.url("/"), "sid=home");
        CookieManager.getInstance().setCookie("https://other.example/", "sid=other-site");
        activity.webView.loadUrl("https://other.example/me?player_id=o1");
        activity.webView.getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
        awaitBind("o1", "url");
        // The bind carries the site's own cookie, not the other site's.
        assertTrue(site.requests.stream().anyMatch(r -> r.contains("player_id=o1&") && r.endsWith(" cookie=sid=home")));
        // A sub-resource request whose X-Session header holds player_id=hdr1 is bound with source
        // "request_header". The last id found is the one kept in preferences.
        activity.webView.getWebViewClient().shouldInterceptRequest(activity.webView,
                AppHarness.request(site.url("/api/me"), false, Collections.singletonMap("X-Session", "player_id=hdr1")));
        awaitBind("hdr1", "request_header");
        assertEquals("hdr1", AppHarness.prefs().getString("last_player_id", null));
    }

    @Test
    public void aPushBindAnswerIsAdoptedOnlyWhenNoPlayerIdIsKnown() {
        // The site answers every bind with its own player id.
        site.serve("/push_bind.php", "{\"player_id\":\"srv9\"}");
        // An install with no known id takes the id from the server's answer and saves it.
        MainActivity fresh = site.start(site.rules(""));
        AppHarness.idleUntil(() -> "srv9".equals(fresh.lastPlayerId));
        assertEquals("srv9", AppHarness.prefs().getString("last_player_id", null));

        // commit() writes the cached id synchronously, so it is stored before the next start reads
        // it.
        AppHarness.prefs().edit().putString("last_player_id", "mine").putString("last_player_source", "cached").commit();
        // Clearing the log makes awaitBind see only the bind sent by this start.
        site.requests.clear();
        MainActivity known = site.start(site.rules(""));
        awaitBind("mine", "cached");
        // Waits 500 ms of wall time so the server's answer has come back. The known id must still
        // win over that answer.
        long end = System.currentTimeMillis() + 500;
        AppHarness.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals("mine", known.lastPlayerId);
    }

    @Test
    public void bridgeCopiesPastesSharesOpensAndSetsThePlayerId() {
        MainActivity activity = site.start(site.rules(""));
        // The bridge is registered in the WebView under the name TopGamingNative.
        WebAppBridge bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("TopGamingNative");
        // The copy is carried out on the main thread, so the looper is drained before the
        // clipboard is read. Paste then returns the same text, and a toast confirms the copy.
        bridge.copyText("code-42");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("code-42", bridge.pasteText());
        assertEquals(activity.getString(R.string.bridge_link_copied), ShadowToast.getTextOfLatestToast());

        // The shared text is trimmed and wrapped in a chooser intent.
        bridge.shareText(" invite ");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("invite", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // The link opens through the application context as a view intent carrying the URL.
        bridge.openExternal("https://help.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://help.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // With activity checks on, Robolectric throws when no activity resolves the intent, and
        // the bridge answers with the invalid-link toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.openExternal("nothing-opens-this:x");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.bridge_invalid_link), ShadowToast.getTextOfLatestToast());

        // setPlayerId sets the id at once and saves "bridge" as its source.
        bridge.setPlayerId("b1");
        assertEquals("b1", activity.lastPlayerId);
        assertEquals("bridge", AppHarness.prefs().getString("last_player_source", null));
        assertTrue(bridge.getPlayerId().equals("b1"));
    }
}
