/*
 * Checks MainActivity's page lifecycle under Robolectric by calling its WebViewClient callbacks
 * directly and then reading view visibility, started intents, toasts and dialogs. Each test starts
 * the activity through the AppHarness rule with a fragment that is spliced into the base rules
 * document; an empty fragment keeps the base rules. The tests cover link routing, the page loader,
 * load errors, offline recovery, the splash handover and the back button. Where the effect arrives
 * through the main looper, the test idles the looper before it asserts.
 */
package com.quavitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageLifeTest {
    /**
     * Each test starts its activity and its rules through this harness, so the harness's setup and
     * teardown run around every test.
     */
    @Rule
    public final AppHarness site = new AppHarness();

    /**
     * Feeds onReceivedError without a real network failure. The tests keep the code fixed and
     * change only the description, which alone decides between the offline overlay and the toast.
     */
    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /**
     * Moves the main looper's clock forward by millis and runs every delayed task that falls due
     * within that span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void nonHttpLinksGoOutsideAndHttpStaysInside() {
        MainActivity activity = site.start(site.rules(""));
        WebViewClient client = activity.webView.getWebViewClient();
        // A non-http scheme is taken out of the WebView: the override returns true and an activity
        // is started with the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, AppHarness.request("tel:+100200", true, null)));
        assertEquals("tel:+100200", shadowOf(activity).getNextStartedActivity().getDataString());
        // A same-site http URL returns false, so the WebView loads it itself. The navigation flag
        // is set and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, AppHarness.request(site.url("/next.html"), true, null)));
        assertTrue(activity.isNavigatingToTarget);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loaderIsSkippedForDisabledPagesOnly() {
        MainActivity activity = site.start(site.rules(",\"disableLoaderUrls\":[\"" + site.url("/quick") + "\"],\"disableLoaderPatterns\":[\"/live/\"]"));
        WebViewClient client = activity.webView.getWebViewClient();
        // Commits and finishes a first page and drains the looper, so the work from that load has
        // run before the page starts that are checked.
        client.onPageCommitVisible(activity.webView, site.url("/home.html"));
        client.onPageFinished(activity.webView, site.url("/home.html"));
        shadowOf(Looper.getMainLooper()).idle();
        // The disabled URL entry has no trailing slash but "/quick/" still skips the loader, and
        // "/live/table" skips it by the path pattern.
        client.onPageStarted(activity.webView, site.url("/quick/"), null);
        client.onPageStarted(activity.webView, site.url("/live/table"), null);
        assertEquals(View.GONE, activity.pageLoadingOverlay.getVisibility());
        // A page that matches neither list shows the loader.
        client.onPageStarted(activity.webView, site.url("/games.html"), null);
        assertEquals(View.VISIBLE, activity.pageLoadingOverlay.getVisibility());
    }

    @Test
    public void finishedPageStopsTheSpinnerInjectsScriptsAndShowsItsQuickActions() {
        // The one quick action is limited to pages that match "/lobby", so the start page shows
        // none.
        MainActivity activity = site.start(site.rules(",\"quickActions\":[{\"actionId\":\"t\",\"label\":\"Tables\",\"url\":\"/t\",\"visibleOnPatterns\":[\"/lobby\"]}]"));
        assertEquals(0, activity.quickActionsContainer.getChildCount());
        activity.swipeRefresh.setRefreshing(true);
        // Finishing the lobby page clears the refresh spinner, runs the injected script and shows
        // the lobby's quick action. The host of the finished URL becomes notificationHost.
        activity.webView.getWebViewClient().onPageFinished(activity.webView, site.url("/lobby?player_id=p7"));
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__topgamingAppFeelReady"));
        assertEquals(1, activity.quickActionsContainer.getChildCount());
        assertEquals("127.0.0.1", activity.notificationHost);
    }

    @Test
    public void offlineErrorsShowTheOverlayAndOtherErrorsAToast() {
        MainActivity activity = site.start(site.rules(""));
        WebViewClient client = activity.webView.getWebViewClient();
        // Both errors carry the same code. The generic description gives only a toast and leaves
        // the overlay hidden.
        client.onReceivedError(activity.webView, AppHarness.request(site.url("/a"), true, null), error(-10, "net::ERR_FAILED"));
        assertEquals(activity.getString(R.string.page_load_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
        // A name-resolution failure shows the offline overlay and moves the WebView to
        // about:blank. The failing URL is kept in lastUrl so a retry can return to it.
        client.onReceivedError(activity.webView, AppHarness.request(site.url("/b"), true, null), error(-10, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        assertEquals("about:blank", activity.webView.getUrl());
        assertEquals(site.url("/b"), activity.lastUrl);
        client.onPageStarted(activity.webView, "about:blank", null); // the browser then loads about:blank
        // Finishing about:blank does not count as a recovered page, so the overlay stays up.
        client.onPageFinished(activity.webView, "about:blank");
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
    }

    @Test
    public void offlineStartRetriesAndReloadsTheLastPageWhenTheNetworkIsBack() {
        // Going offline before the start makes the activity open with the offline overlay already
        // shown.
        AppHarness.setOnline(false);
        MainActivity activity = site.start(site.rules(""));
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        // A page start records its URL as the page that the retry reloads.
        activity.webView.getWebViewClient().onPageStarted(activity.webView, site.url("/last.html"), null);
        // Retrying while still offline only shows the still_offline toast.
        activity.offlineRetryButton.performClick();
        assertEquals(activity.getString(R.string.still_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        AppHarness.setOnline(true);
        // Plays the system's report that a network is back by calling onAvailable on every
        // callback the activity registered.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        // The callback's effect is posted to the main thread, so the looper is drained before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
        assertEquals(site.url("/last.html"), activity.webView.getUrl());
    }

    @Test
    public void splashHidesAfterTheFirstCommitAndHandsOverToTheLoaderWithoutOne() {
        // While the choreographer is paused no frame runs, so the splash stays visible even after
        // the first commit.
        ShadowChoreographer.setPaused(true);
        MainActivity committed = site.start(site.rules(""));
        committed.webView.getWebViewClient().onPageCommitVisible(committed.webView, site.url("/home.html"));
        assertEquals(View.VISIBLE, committed.splashContainer.getVisibility());
        ShadowChoreographer.setPaused(false);
        // 3000 ms after frames resume, a committed page has replaced the splash and no loader
        // remains.
        idleFor(3000);
        assertEquals(View.GONE, committed.splashContainer.getVisibility());
        assertEquals(View.GONE, committed.pageLoadingOverlay.getVisibility());

        ShadowChoreographer.setPaused(true);
        // A start with no commit also loses its splash after 3000 ms, but the page loader is left
        // showing in its place.
        MainActivity waiting = site.start(site.rules(""));
        assertEquals(View.VISIBLE, waiting.splashContainer.getVisibility());
        ShadowChoreographer.setPaused(false);
        idleFor(3000);
        assertEquals(View.GONE, waiting.splashContainer.getVisibility());
        assertEquals(View.VISIBLE, waiting.pageLoadingOverlay.getVisibility());
    }

    @Test
    public void backGoesBackInTheWebViewElseAsksBeforeExiting() {
        MainActivity activity = site.start(site.rules(""));
        // While the WebView can go back, the back press goes one page back instead of asking to
        // exit.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        // With no history left, the press opens the exit dialog. Cancel dismisses it and leaves
        // the activity running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.exit_cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Each back press builds a new dialog, and its confirm button finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotNull(second.findViewById(R.id.exit_confirm_button));
        second.findViewById(R.id.exit_confirm_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
