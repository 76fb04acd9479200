/*
 * Reloads the remote rules on Dispatchers.IO and keeps the resolved home target and the rule
 * sources in prefs. If the resolved URL is not http, it falls back to the cached target instead.
 * It then checks the app-management flags, where a disabled app, maintenance or a required update
 * each show a blocking dialog and end the refresh. Otherwise it rebinds the push subscription,
 * refreshes the controls and may load the new home URL into the WebView. When `manual` is false,
 * navigation happens only after the home URL has changed; when it is true, navigation happens only
 * if the page is not already http.
 */
package app.webview

import android.net.Uri
import android.util.Log
import com.quavitia.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rulesRefresh(activity: MainActivity, manual: Boolean) {
    // This is read before homeTarget can be replaced, so that the later urlKey comparison can see
    // whether the home changed.
    val previousHomeUrl = activity.homeTarget.homeUrl.trim()
    val ruleUrls = buildList {
        add("https://primary-rules.example/app-webview-rules.json")
        add("https://mirror-one.example/app-webview-rules.json")
        add("https://mirror-two.example/app-webview-rules.json")
        add("https://mirror-three.example/app-webview-rules.json")
        add("https://mirror-four.example/app-webview-rules.json")
        add("https://mirror-five.example/app-webview-rules.json")
    }
    val ruleSources = ArrayList<String>(ruleUrls.size).apply { for (u in ruleUrls) if (u.isNotBlank()) add(u) }
    val override = activity.prefs.getString("rules_override_urls", null)?.trim().orEmpty()
    val overrideUrls = if (override.isBlank()) emptyList()
    else override.split("|").map(TrimStringFunction.INSTANCE).filter { it.startsWith("http") }

    // First component: resolved home target, third component: updated rule URL list.
    val (resolved, _, changed) = withContext(Dispatchers.IO) {
        // This runs on Dispatchers.IO, and the code below resumes on the caller's dispatcher.
        RemoteRulesFetcher(ruleSources, overrideUrls, activity)
    }
    val resolvedUrl = resolved.homeUrl
    // A resolved URL that is not http counts as an unusable result, which sends the code to the
    // cached fallback below.
    if (MainActivity.isHttpUrl(resolvedUrl)) {
        activity.homeTarget = resolved
        val finalUrl = resolved.homeUrl.trim()
        if (MainActivity.isHttpUrl(finalUrl)) {
            val editor = activity.prefs.edit().putString("cached_home_url", finalUrl)
            // Saving the resolved sources as overrides means the next refresh fetches from them.
            // An empty list leaves the earlier override unchanged.
            if (resolved.rulesSourceUrls.isNotEmpty()) {
                editor.putString("rules_override_urls", resolved.rulesSourceUrls.joinToString("|"))
            }
            editor.apply()
        }
        if (changed.isNotEmpty()) {
            Log.i("PlayHub", "rules_urls_updated new_list=${changed.joinToString("|")}")
        }
    } else {
        // If loadCachedHomeTarget returns null, the current target stays as it is.
        activity.homeTarget = activity.loadCachedHomeTarget() ?: activity.homeTarget
    }

    // The flags are checked in a fixed order: appEnabled, then maintenanceMode, then forceUpdate.
    // The first one that matches returns, which skips the push binding and any navigation.
    val status = activity.homeTarget.appManagement
    val title = status.maintenanceTitle
    val message = status.maintenanceMessage
    if (!status.appEnabled) {
        activity.runOnUiThread {
            activity.showExitBlockingDialog(
                title = title.ifBlank { "App Offline" },
                message = message.ifBlank { "PlayHub is temporarily unavailable." },
                primaryText = "Exit",
                primaryAction = { activity.finish() }
            )
        }
        return
    }
    if (status.maintenanceMode) {
        activity.runOnUiThread {
            activity.showExitBlockingDialog(
                title = title.ifBlank { "Maintenance" },
                message = message.ifBlank { "PlayHub is under maintenance. Please try again later." },
                primaryText = "Exit",
                primaryAction = { activity.finish() }
            )
        }
        return
    }
    if (status.forceUpdate && (status.updateUrl.isNotBlank())) {
        val currentVersion = "1.0.0"
        val latestVersion = status.latestVersion.trim()
        // This is a plain string inequality with "1.0.0", not an ordering, so any other non-blank
        // latestVersion triggers the dialog, "0.9.0" included.
        if (latestVersion.isNotBlank() && (latestVersion != currentVersion)) {
            val updateMessage = status.updateMessage
            activity.runOnUiThread {
                activity.showExitBlockingDialog(
                    title = "Update Required",
                    message = updateMessage.ifBlank { "A new version is available. Please update to continue." },
                    primaryText = "Update Now",
                    primaryAction = { activity.openExternal(status.updateUrl) },
                    secondaryText = "Exit",
                    secondaryAction = { activity.finish() }
                )
            }
            return
        }
    }

    val pageUrl = activity.webView.url.orEmpty()
    val knownPlayerId = activity.lastPlayerId
    // A known player id is rebound with its stored source and force=false. Without one, the
    // binding uses an empty id, the source "rules_refresh" and force=true.
    if (!knownPlayerId.isNullOrBlank()) {
        activity.bindPushSubscription(
            playerId = knownPlayerId,
            pageUrl = pageUrl,
            source = activity.playerIdSource,
            force = false
        )
    } else {
        activity.bindPushSubscription(
            playerId = "",
            pageUrl = pageUrl,
            source = "rules_refresh",
            force = true
        )
    }
    activity.updateRefreshEnabled()
    activity.updateQuickActions(activity.webView.url.orEmpty())
    val currentUrl = activity.webView.url.orEmpty()
    if (!manual && activity.urlKey(previousHomeUrl) != activity.urlKey(activity.homeTarget.homeUrl)) {
        if (MainActivity.isHttpUrl(activity.homeTarget.homeUrl)) {
            // If the page is not http, the new home is loaded. If the previous home was not http,
            // it is not loaded. Otherwise it is loaded only when the page's host equals the old
            // home's host. For example, a page on host A with an old home on A and a new home on B
            // leads to loading B.
            val shouldLoad = when {
                !MainActivity.isHttpUrl(currentUrl) -> true
                !MainActivity.isHttpUrl(previousHomeUrl) -> false
                else -> {
                    val currentHost = MainActivity.normalizeHost(runCatching { Uri.parse(currentUrl).host }.getOrNull())
                    val previousHost = MainActivity.normalizeHost(runCatching { Uri.parse(previousHomeUrl).host }.getOrNull())
                    currentHost.isNotBlank() && previousHost.isNotBlank() && currentHost == previousHost
                }
            }
            if (shouldLoad) {
                // The flag is set before loadUrl, so it is already true when the load starts.
                activity.isNavigatingToTarget = true
                activity.webView.loadUrl(activity.homeTarget.homeUrl)
                return
            }
        }
    }
    // A manual refresh with no http page shown loads the home if it is http; otherwise
    // onPageFailed(null) is called below.
    if (manual && !MainActivity.isHttpUrl(currentUrl) && MainActivity.isHttpUrl(activity.homeTarget.homeUrl)) {
        activity.isNavigatingToTarget = true
        activity.webView.loadUrl(activity.homeTarget.homeUrl)
        return
    }
    if (manual && !MainActivity.isHttpUrl(currentUrl) && !MainActivity.isHttpUrl(activity.homeTarget.homeUrl)) {
        activity.onPageFailed(null)
    }
}
