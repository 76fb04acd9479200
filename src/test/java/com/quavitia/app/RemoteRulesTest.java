/*
 * Checks how MainActivity applies the rules document it fetches at start. The document sets the
 * home URL and its cache, the list of rule sources to remember, quick actions, maintenance and
 * forced-update dialogs, and pull-to-refresh. Rules are passed to site.start as fragments spliced
 * into the base document, or as null so that no rules are served. action() builds one quick-action
 * entry whose label equals its id.
 */
package com.quavitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {
    @Rule
    public final AppHarness site = new AppHarness();

    /**
     * The arguments go into the JSON without escaping, so they must not contain quotes.
     */
    private static String action(String id, String url, String mode) {
        return "{\"actionId\":\"" + id + "\",\"label\":\"" + id + "\",\"url\":\"" + url + "\",\"openMode\":\"" + mode + "\"}";
    }

    @Test
    public void servedRulesLoadAndCacheTheChangedHomeAndShowQuickActions() {
        // An older cached home shows that served rules replace it.
        AppHarness.prefs().edit().putString("cached_home_url", site.url("/old.html")).commit();
        String sources = "\"rulesSourceUrls\":[\"" + site.url("/rules.json") + "\",\"" + site.url("/mirror.json") + "\"]";
        MainActivity activity = site.start(site.rules("," + sources + ",\"quickActions\":["
                + action("Games", "/games.html", "internal") + "," + action("Help", "https://help.example/", "external") + "]"));
        assertEquals(site.url("/home.html"), activity.webView.getUrl());
        assertEquals(site.url("/home.html"), AppHarness.prefs().getString("cached_home_url", null));
        // Both source URLs are saved, joined by "|" in the order they were given.
        assertEquals(site.url("/rules.json") + "|" + site.url("/mirror.json"), AppHarness.prefs().getString("rules_override_urls", null));
        // Each quick action becomes one child of the container, so two actions give two children.
        assertEquals("Games", AppHarness.findText(activity.quickActionsContainer, "Games").getText().toString());
        assertEquals(2, activity.quickActionsContainer.getChildCount());
    }

    @Test
    public void everySourceFailingKeepsTheCachedHome() {
        AppHarness.prefs().edit().putString("cached_home_url", site.url("/cached.html")).commit();
        // With no rules served every source fails, and the cached home becomes both the home
        // target and the loaded page.
        MainActivity activity = site.start(null);
        assertEquals(site.url("/cached.html"), activity.homeTarget.homeUrl);
        assertEquals(site.url("/cached.html"), activity.webView.getUrl());
    }

    @Test
    public void maintenanceShowsABlockingDialogWhoseExitFinishes() {
        // The maintenance dialog shows the served title, and its Exit button finishes the
        // activity.
        MainActivity activity = site.start(site.rules(",\"appManagement\":{\"maintenanceMode\":true,\"maintenanceTitle\":\"Back soon\"}"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHarness.findText(dialog.getWindow().getDecorView(), "Back soon") != null);
        AppHarness.findText(dialog.getWindow().getDecorView(), "Exit").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredUpdateOpensTheUpdateUrlOutside() {
        // A required update offers "Update Now", which opens the updateUrl outside as a view
        // intent and leaves the activity running.
        MainActivity activity = site.start(site.rules(",\"appManagement\":{\"forceUpdate\":true,\"latestVersion\":\"2.0.0\",\"updateUrl\":\"https://store.example/app\"}"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHarness.findText(dialog.getWindow().getDecorView(), "Update Now").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://store.example/app", intent.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void quickActionsLoadInsideOpenOutsideAndGoHome() {
        // Buttons follow the order of the rules. The URL "home" loads the home page, an internal
        // relative URL loads inside, and an external one starts an activity.
        MainActivity activity = site.start(site.rules(",\"quickActions\":[" + action("Games", "/games.html", "internal") + ","
                + action("Help", "https://help.example/", "external") + "," + action("Home", "home", "internal") + "]"));
        activity.quickActionsContainer.getChildAt(0).performClick();
        assertEquals(site.url("/games.html"), activity.webView.getUrl());
        activity.quickActionsContainer.getChildAt(1).performClick();
        assertEquals("https://help.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.quickActionsContainer.getChildAt(2).performClick();
        assertEquals(site.url("/home.html"), activity.webView.getUrl());
    }

    @Test
    public void pullToRefreshFollowsTheRules() {
        // The rules can switch off pull-to-refresh by disabling the swipe layout.
        MainActivity activity = site.start(site.rules(",\"pullToRefreshEnabled\":false"));
        assertFalse(activity.swipeRefresh.isEnabled());
    }
}
