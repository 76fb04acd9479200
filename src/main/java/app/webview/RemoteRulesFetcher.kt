/*
 * Turns a list of candidate URLs into one parsed rule set: each distinct URL is fetched in turn by
 * fetchText and handed to parseRules, and the first that parses wins, returned with the URL it
 * came from and any changed source list it names. parseRules reads every key optionally, so an
 * absent member takes a default instead of failing. strings() and objects() make a missing array
 * empty and drop blank strings and non-object entries. A network error, a non-2xx status,
 * malformed JSON or an invalid regular expression makes a source be skipped.
 */
package app.webview

import com.quavitia.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import util.defaultHomeTarget

/**
 * Fetches the rules JSON from the override URLs, then the built-in sources, until one answers
 * with a JSON object; never throws. When every source fails, the rules' home is blank (not http),
 * so rulesRefresh falls back to the cached home.
 */
internal fun RemoteRulesFetcher(sources: List<String>, overrideUrls: List<String>, activity: MainActivity): RulesResult {
    // distinct() keeps the first occurrence, so override URLs are tried before built-in ones even
    // when a URL is in both lists: overrides [A] and sources [B, A] give A, then B.
    for (sourceUrl in (overrideUrls + sources).distinct()) {
        // Any exception from fetching, JSON parsing or building the rules is caught by
        // runCatching, and the loop moves on to the next URL.
        val rules = runCatching { parseRules(JSONObject(fetchText(sourceUrl)), activity) }.getOrNull() ?: continue
        val listed = rules.rulesSourceUrls.filterIsInstance<String>()
        // A non-empty result always differs from overrideUrls. Rules that list nothing, or that
        // repeat the current list exactly, give an empty one. The comparison takes order into
        // account, so [A, B] against [B, A] counts as changed.
        val newOverrideUrls = if (listed.isNotEmpty() && listed != overrideUrls) listed else emptyList()
        return RulesResult(rules, sourceUrl, newOverrideUrls)
    }
    return RulesResult(defaultHomeTarget(""), null, emptyList<String>())
}

private fun fetchText(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 7000
    connection.readTimeout = 7000
    connection.setRequestProperty("Accept", "application/json")
    try {
        // A non-2xx status such as 404 throws here, and the caller's runCatching turns that into a
        // skip. The finally block still disconnects.
        check(connection.responseCode in 200..299) { "rules http " + connection.responseCode }
        // The whole body is read as UTF-8 text, Kotlin's default for bufferedReader, before the
        // connection is closed.
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

// Keys are AppConfig's field names; URL lists and the exact back map are keyed by activity.urlKey,
// as PageWebViewClient looks them up.
private fun parseRules(json: JSONObject, activity: MainActivity): AppConfig {
    // Absent nested objects become empty ones, so each opt call below falls back to its default
    // without a null check.
    val status = json.optJSONObject("appManagement") ?: JSONObject()
    val bridge = json.optJSONObject("bridgeFeatures") ?: JSONObject()
    val exactMap = json.optJSONObject("backRedirectExactMap") ?: JSONObject()
    // The default order is the item's position among the array's object entries, because objects()
    // drops other entries first: in [7, {…}] the object gets order 0. openMode is compared
    // case-insensitively, so "External" selects EXTERNAL and anything else, a missing value
    // included, gives INTERNAL.
    val quickActions = json.optJSONArray("quickActions").objects().mapIndexed { index, item ->
        LinkAction(
            item.optString("actionId"),
            item.optString("label"),
            item.optString("url"),
            if (item.optString("openMode").equals("external", true)) OpenMode.EXTERNAL else OpenMode.INTERNAL,
            item.optString("emoji"),
            item.optInt("order", index),
            patterns(item.optJSONArray("visibleOnPatterns")),
        )
    }
    // Missing strings become empty and a blank pushBindUrl becomes null. Missing booleans are true
    // for pull to refresh, the four bridge features and appEnabled, but false for maintenanceMode
    // and forceUpdate. Exact-map keys pass through urlKey while their values do not, and if two
    // keys normalise alike, associate keeps the later one.
    return AppConfig(
        json.optString("homeUrl").trim(),
        json.optString("pushBindUrl").trim().ifBlank { null },
        json.optJSONArray("allowedHosts").strings().toSet(),
        patterns(json.optJSONArray("forceExternalPatterns")),
        patterns(json.optJSONArray("forceInsidePatterns")),
        patterns(json.optJSONArray("disableBackPatterns")),
        patterns(json.optJSONArray("disableLoaderPatterns")),
        json.optJSONArray("backRedirectRules").objects().map { BackRedirectRule(Regex(it.optString("fromPattern")), it.optString("toUrl")) },
        json.optJSONArray("disableBackUrls").strings().map(activity::urlKey).toSet(),
        json.optJSONArray("disableLoaderUrls").strings().map(activity::urlKey).toSet(),
        exactMap.keys().asSequence().associate { activity.urlKey(it) to exactMap.optString(it) },
        quickActions,
        json.optBoolean("pullToRefreshEnabled", true),
        BridgeSettings(
            bridge.optBoolean("shareEnabled", true),
            bridge.optBoolean("copyEnabled", true),
            bridge.optBoolean("pasteEnabled", true),
            bridge.optBoolean("openExternalEnabled", true),
        ),
        ServiceStatus(
            status.optBoolean("appEnabled", true),
            status.optBoolean("maintenanceMode"),
            status.optString("maintenanceTitle"),
            status.optString("maintenanceMessage"),
            status.optBoolean("forceUpdate"),
            status.optString("latestVersion"),
            status.optString("updateUrl"),
            status.optString("updateMessage"),
            status.optString("primaryDomain"),
            status.optJSONArray("fallbackDomains").strings(),
        ),
        json.optJSONArray("rulesSourceUrls").strings(),
    )
}

/**
 * Each pattern is compiled once here, and one invalid expression throws, which discards the whole
 * source in RemoteRulesFetcher.
 */
private fun patterns(array: JSONArray?): List<Regex> = array.strings().map(::Regex)

/**
 * Entries are trimmed and blanks dropped, so [" a ", "  "] gives ["a"].
 */
private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it).trim() }.filter { it.isNotEmpty() }

/**
 * Entries that aren't JSON objects are skipped instead of failing the parse.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
