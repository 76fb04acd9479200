/*
 * Connects a WebView's navigation and load events to the state kept on MainActivity. Main-frame
 * links that are not http are passed to openExternal, and requests, finished pages and cookies are
 * searched for a player id. As pages start, commit, finish or fail, the splash, loading indicator,
 * offline overlay and quick actions are shown or hidden. shouldOverrideUrlLoading sets
 * isNavigatingToTarget; onPageFinished reads it to decide how to remember the page's host and then
 * clears it, and both failure paths clear it too. On each commit and finish, two scripts are
 * injected that bridge share, clipboard, network traffic and marked links to a native object, and
 * that restrict selection and zoom.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quavitia.app.MainActivity;
import com.quavitia.app.R;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

/**
 * Has no state of its own beyond the activity reference. Every flag it reads or writes, such as
 * isNavigatingToTarget, splashDone, notificationHost and pendingRunnables, lives on MainActivity,
 * so the order in which the WebView fires these callbacks decides what each one sees.
 */
public final class PageWebViewClient extends WebViewClient {
    /**
     * The callbacks below read and assign the activity's fields directly instead of going through
     * methods, so any change to those fields' meaning affects this class as well.
     */
    public final MainActivity activity;

    public PageWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false in each of these early exits lets the WebView load the request itself,
        // without any routing.
        if (request == null) return false;

        Uri uri = request.getUrl();
        if (uri == null) return false;

        String url = uri.toString();
        if (url == null) return false;
        // Sub-frame navigations are loaded normally and never set isNavigatingToTarget, so iframes
        // cannot change how onPageFinished treats the main page.
        if (!request.isForMainFrame()) return false;

        // MainActivity.isHttpUrl decides which URLs stay inside the WebView and which are handed
        // out.
        boolean http = MainActivity.isHttpUrl(url);
        // Non-http schemes go to openExternal. Returning true stops the WebView from trying to
        // load them.
        if (!http) {
            this.activity.openExternal(url);
            return true;
        }
        // Marks a main-frame http navigation that passed through this callback. When the next
        // onPageFinished sees this flag, it remembers the page's host without matching it against
        // the known hosts, and then resets the flag.
        this.activity.isNavigatingToTarget = true;
        // false keeps the load inside the WebView; only the flag above is changed.
        return false;
    }

    /**
     * The WebView calls this on a background thread, not the UI thread. That is why every report
     * to the activity is wrapped in runOnUiThread instead of touching views or fields here.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request != null ? request.getUrl() : null;
        String url = uri != null ? uri.toString() : null;
        // Replacing a missing URL with an empty string gives containsPlayerIdHint a non-null
        // argument even when the request or its URI is null.
        if (url == null) url = "";

        // Two checks run on every request: the URL, and then each header. The URL check passes 2
        // as the task's last argument, while the header matches pass 3.
        if (this.activity.containsPlayerIdHint(url)) {
            String playerId = MainActivity.extractPlayerIdFromUrl(url);
            if (playerId != null) {
                // Posted rather than run here, because this method is off the UI thread.
                this.activity.runOnUiThread(new StatusReportTask(this.activity, playerId, 2));
            }
        }

        if (request != null) {
            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Headers are parsed only when their name or value contains a hint, which
                    // skips the text parser for the usual headers.
                    if (!this.activity.containsPlayerIdHint(key)
                            && !this.activity.containsPlayerIdHint(value)) {
                        continue;
                    }
                    // Joining the name and value as "name=value" gives extractPlayerIdFromText a
                    // pair in the same shape as a query parameter. Each matching header posts its
                    // own task, so one request can report more than once.
                    String sourceText = key + "=" + value;
                    String playerId = MainActivity.extractPlayerIdFromText(sourceText);
                    if (playerId == null) continue;
                    this.activity.runOnUiThread(new StatusReportTask(this.activity, playerId, 3));
                }
            }
        }

        // No response is ever substituted. The base class returns null, so the WebView fetches
        // every request as usual.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Removes the probe retries scheduled by the previous page's onPageFinished, so they do
        // not fire while the new page loads.
        this.activity.cancelPendingCallbacks();

        // finalUrl is a non-null copy used for matching. The raw url is still what goes to
        // onPageFailed and lastUrl.
        String finalUrl = url == null ? "" : url;
        boolean internetOn = this.activity.isNetworkAvailable();

        // An http load with no network is stopped at once and reported as failed. Non-http loads,
        // such as the about:blank that onReceivedError loads, still go ahead while offline.
        if (!internetOn && MainActivity.isHttpUrl(finalUrl)) {
            this.activity.isNavigatingToTarget = false;
            if (view != null) {
                view.stopLoading();
            }
            this.activity.onPageFailed(url);
            return;
        }

        // The about:blank load that replaces a failed page keeps the offline overlay.
        if (this.activity.offlineOverlay.getVisibility() == View.VISIBLE && MainActivity.isHttpUrl(finalUrl)) {
            this.activity.hideOfflineOverlay();
        }
        // lastUrl holds only http pages; any other load, including about:blank, sets it to null.
        activity.lastUrl = url != null && MainActivity.isHttpUrl(url) ? url : null;
        // No loading indicator is shown until onPageCommitVisible first sets splashDone.
        if (activity.splashDone) {
            // Show the loading indicator unless the page is one the home target skips.
            String urlKey = activity.urlKey(finalUrl);
            // A page skips the indicator in two cases: its urlKey is listed exactly in
            // disableLoaderUrls, or its full URL matches any of disableLoaderPatterns.
            if (!activity.homeTarget.disableLoaderUrls.contains(urlKey)
                    && !AppConfig.matchesAnyPattern(activity.homeTarget.disableLoaderPatterns, finalUrl)) {
                activity.showPageLoading();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The pull-to-refresh spinner is stopped for every finished page, whatever its scheme or
        // outcome.
        this.activity.swipeRefresh.setRefreshing(false);

        String finalUrl = url == null ? "" : url;

        // Loads that did not pass through shouldOverrideUrlLoading as a main-frame http navigation
        // are remembered only if their host matches a known host.
        if (!activity.isNavigatingToTarget) {
            // An expired notificationHost is dropped before matching, so it cannot make a page count as
            // known.
            if (activity.notificationHost != null && System.currentTimeMillis() > activity.notificationHostExpiry) {
                activity.notificationHost = null;
                activity.notificationHostExpiry = 0L;
            }
            if (MainActivity.isHttpUrl(finalUrl)) {
                String host;
                try {
                    // Any failure while parsing, or a missing host, gives an empty host, which
                    // skips the match below.
                    String rawHost = Uri.parse(finalUrl).getHost();
                    host = rawHost != null ? rawHost.toLowerCase(Locale.US) : "";
                } catch (Throwable e) {
                    host = "";
                }
                if (!StringsKt.isBlank(host)) {
                    // The set keeps notificationHost first and drops duplicates of it that also appear
                    // in notifiedHosts.
                    LinkedHashSet<String> hosts = new LinkedHashSet<>();
                    String notificationHost = activity.notificationHost;
                    if (notificationHost != null) {
                        hosts.add(notificationHost);
                    }
                    // notifiedHosts are added after notificationHost, so they are tried in that
                    // order when matching.
                    hosts.addAll(activity.notifiedHosts);
                    if (!hosts.isEmpty()) {
                        // Remember the page when its host is a known host or one of its subdomains.
                        String pageHost = StringsKt.removePrefix(StringsKt.removePrefix(host, "www."), "m.");
                        for (String knownHost : hosts) {
                            String plainHost = StringsKt.removePrefix(StringsKt.removePrefix(knownHost, "www."), "m.");
                            if (pageHost.equals(plainHost) || pageHost.endsWith(".".concat(plainHost))) {
                                activity.rememberAllowedHost(finalUrl);
                                // One match is enough; break stops the loop so rememberAllowedHost
                                // runs at most once per page.
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // A target navigation is remembered with no host check.
            activity.rememberAllowedHost(finalUrl);
        }
        // Reset after every finish, so the next load starts as a non-target load unless
        // shouldOverrideUrlLoading marks it again.
        activity.isNavigatingToTarget = false;
        // notificationHost is checked for expiry again here, so it is cleared even when the block above
        // was skipped for a target navigation.
        if (activity.notificationHost != null && System.currentTimeMillis() > activity.notificationHostExpiry) {
            activity.notificationHost = null;
            activity.notificationHostExpiry = 0L;
        }
        // Logged for every finished page, including non-http ones.
        Log.d("PlayHub", "page_finished url=".concat(finalUrl));

        // The script sets a window flag so it runs at most once per document, and then looks for
        // the native bridge object on window. It replaces navigator.share, navigator.canShare
        // (which always answers true) and clipboard writeText and readText with calls to the
        // bridge. The share and write proxies reject when no matching bridge method exists; the
        // read proxy resolves to an empty string when no matching bridge method exists or the call
        // throws. It also wraps fetch and XHR, scanning response bodies and XHR URLs for a pair
        // such as "player_id=ab12", whose id of 3 to 128 letters, digits, dots, underscores or
        // hyphens is sent to setPlayerId.
        String interopJs = "\n            (function () {\n                if (window.__topgamingInteropReady) return;\n                window.__topgamingInteropReady = true;\n\n                var native = window.TopGamingNative || window.GameZoonNative;\n                if (!native) return;\n\n                function safeCall(name, value) {\n                    if (!native) return false;\n                    var fn = native[name];\n                    if (typeof fn !== \"function\") return false;\n                    fn.call(native, value);\n                    return true;\n                }\n\n                function toText(data) {\n                    if (data === null || data === undefined) return \"\";\n                    if (typeof data === \"string\") return data;\n                    if (typeof data === \"object\") {\n                        var parts = [];\n                        if (data.title) parts.push(String(data.title));\n                        if (data.text) parts.push(String(data.text));\n                        if (data.url) parts.push(String(data.url));\n                        return parts.join(\"\\n\").trim();\n                    }\n                    return String(data);\n                }\n\n                var shareProxy = function (payload) {\n                    try {\n                        var text = toText(payload);\n                        if (!text && payload && payload.url) text = String(payload.url);\n                        var ok = safeCall(\"shareText\", text) || safeCall(\"share\", text) || safeCall(\"shareUrl\", text);\n                        if (ok) return Promise.resolve();\n                        return Promise.reject(new Error(\"share_not_available\"));\n                    } catch (e) {\n                        return Promise.reject(e);\n                    }\n                };\n                shareProxy.__topgamingPatched = true;\n                navigator.share = shareProxy;\n\n                var canShareProxy = function () { return true; };\n                canShareProxy.__topgamingPatched = true;\n                navigator.canShare = canShareProxy;\n\n                if (!navigator.clipboard) navigator.clipboard = {};\n\n                var writeProxy = function (text) {\n                    return new Promise(function (resolve, reject) {\n                        try {\n                            var data = String(text || \"\");\n                            var ok = safeCall(\"copyText\", data) || safeCall(\"copy\", data);\n                            if (!ok) {\n                                reject(new Error(\"copy_not_available\"));\n                                return;\n                            }\n                            resolve();\n                        } catch (e) {\n                            reject(e);\n                        }\n                    });\n                };\n                writeProxy.__topgamingPatched = true;\n                navigator.clipboard.writeText = writeProxy;\n\n                var readProxy = function () {\n                    return new Promise(function (resolve) {\n                        try {\n                            var text = \"\";\n                            if (native && typeof native.pasteText === \"function\") text = native.pasteText();\n                            else if (native && typeof native.paste === \"function\") text = native.paste();\n                            resolve(String(text || \"\"));\n                        } catch (e) {\n                            resolve(\"\");\n                        }\n                    });\n                };\n                readProxy.__topgamingPatched = true;\n                navigator.clipboard.readText = readProxy;\n\n                function cleanId(value) {\n                    var text = String(value || \"\").trim();\n                    if (!text) return \"\";\n                    if (text.length > 128) return \"\";\n                    if (/\\s/.test(text)) return \"\";\n                    return text;\n                }\n\n                function findPlayerId(raw) {\n                    if (raw === null || raw === undefined) return \"\";\n                    var text = String(raw);\n                    if (!text) return \"\";\n                    var m = text.match(/(?:playerid|player_id|playerId|userid|user_id|uid|gameid|game_id|memberid|member_id)\\s*(?:=|:)\\s*[\"']?([A-Za-z0-9._-]{3,128})/i);\n                    if (m && m[1]) return cleanId(m[1]);\n                    return \"\";\n                }\n\n                function reportPlayerIdFromRaw(raw) {\n                    try {\n                        var id = findPlayerId(raw);\n                        if (id) safeCall(\"setPlayerId\", id);\n                    } catch (e) {}\n                }\n\n                try {\n                    var originalFetch = window.fetch;\n                    if (typeof originalFetch === \"function\" && !originalFetch.__topgamingPatched) {\n                        var fetchProxy = function () {\n                            return originalFetch.apply(this, arguments).then(function (response) {\n                                try {\n                                    if (response && typeof response.clone === \"function\") {\n                                        response.clone().text().then(function (text) {\n                                            reportPlayerIdFromRaw(text);\n                                        }).catch(function () {});\n                                    }\n                                } catch (e) {}\n                                return response;\n                            });\n                        };\n                        fetchProxy.__topgamingPatched = true;\n                        window.fetch = fetchProxy;\n                    }\n                } catch (e) {}\n\n                try {\n                    var originalXhrOpen = XMLHttpRequest.prototype.open;\n                    var originalXhrSend = XMLHttpRequest.prototype.send;\n\n                    if (!originalXhrOpen.__topgamingPatched) {\n                        XMLHttpRequest.prototype.open = function (method, url) {\n                            this.__topgamingReqUrl = String(url || \"\");\n                            return originalXhrOpen.apply(this, arguments);\n                        };\n                        XMLHttpRequest.prototype.open.__topgamingPatched = true;\n                    }\n\n                    if (!originalXhrSend.__topgamingPatched) {\n                        XMLHttpRequest.prototype.send = function () {\n                            try {\n                                this.addEventListener(\"loadend\", function () {\n                                    try {\n                                        reportPlayerIdFromRaw(this.__topgamingReqUrl || \"\");\n                                        var responseText = this.responseText || \"\";\n                                        if (responseText) reportPlayerIdFromRaw(responseText);\n                                    } catch (e) {}\n                                });\n                            } catch (e) {}\n                            return originalXhrSend.apply(this, arguments);\n                        };\n                        XMLHttpRequest.prototype.send.__topgamingPatched = true;\n                    }\n                } catch (e) {}\n\n                function linkOpenMode(link) {\n                    try {\n                        var raw =\n                            link.getAttribute(\"data-open-mode\") ||\n                            link.getAttribute(\"data-link-mode\") ||\n                            link.getAttribute(\"data-support-mode\") ||\n                            link.getAttribute(\"open-mode\") ||\n                            \"\";\n                        if (!raw && link.dataset) {\n                            raw = link.dataset.openMode || link.dataset.linkMode || link.dataset.supportMode || \"\";\n                        }\n                        return String(raw || \"\").trim().toLowerCase();\n                    } catch (e) {\n                        return \"\";\n                    }\n                }\n\n                try {\n                    document.addEventListener(\"click\", function (event) {\n                        var node = event.target;\n                        if (!node || typeof node.closest !== \"function\") return;\n                        var link = node.closest(\"a[href]\");\n                        if (!link) return;\n\n                        var mode = linkOpenMode(link);\n                        if (mode !== \"external\" && mode !== \"outside\" && mode !== \"browser\") return;\n\n                        var href = link.href || link.getAttribute(\"href\") || \"\";\n                        if (!href) return;\n\n                        if (safeCall(\"openExternal\", href)) {\n                            event.preventDefault();\n                            event.stopPropagation();\n                        }\n                    }, true);\n                } catch (e) {}\n            })();\n        ";
        // The flag is set before the bridge check, so a document without the bridge stays
        // unpatched for later evaluations of this script too. A click listener in the capture
        // phase sends links marked external, outside or browser to the bridge's openExternal. It
        // cancels the click only when that bridge method exists.
        this.activity.webView.evaluateJavascript(interopJs, null);
        // This second script adds a style element that turns off the tap highlight, overscroll,
        // callout and text selection everywhere except inputs, textareas and contenteditable
        // elements. It forces a viewport with zoom disabled, creating the meta tag if the page has
        // none. It also cancels the context menu and selection outside editable elements, cancels
        // all drag starts, and clears any selection that appears while focus is not in an editable
        // element.
        String appFeelCss = "\n            (function () {\n                if (window.__topgamingAppFeelReady) return;\n                window.__topgamingAppFeelReady = true;\n\n                function editable(el) {\n                    if (!el) return false;\n                    var tag = (el.tagName || \"\").toLowerCase();\n                    return tag === \"input\" || tag === \"textarea\" || el.isContentEditable === true;\n                }\n\n                var style = document.createElement(\"style\");\n                style.id = \"topgaming-app-feel-style\";\n                style.textContent =\n                    \"html,body{overscroll-behavior:none!important;-webkit-tap-highlight-color:transparent!important;touch-action:manipulation;scroll-behavior:auto!important;}\" +\n                    \"body *:not(input):not(textarea):not([contenteditable='true']){-webkit-touch-callout:none!important;-webkit-user-select:none!important;user-select:none!important;}\" +\n                    \"a,img,svg,button,[role='button']{-webkit-touch-callout:none!important;-webkit-user-drag:none!important;}\" +\n                    \"input,textarea,[contenteditable='true']{-webkit-user-select:text!important;user-select:text!important;}\" +\n                    \"img,video,canvas{max-width:100%;}\";\n                (document.head || document.documentElement).appendChild(style);\n\n                var viewport = document.querySelector(\"meta[name='viewport']\");\n                if (!viewport) {\n                    viewport = document.createElement(\"meta\");\n                    viewport.name = \"viewport\";\n                    (document.head || document.documentElement).appendChild(viewport);\n                }\n                viewport.content = \"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, viewport-fit=cover\";\n\n                document.addEventListener(\"contextmenu\", function (event) {\n                    if (!editable(event.target)) event.preventDefault();\n                }, true);\n                document.addEventListener(\"selectstart\", function (event) {\n                    if (!editable(event.target)) event.preventDefault();\n                }, true);\n                document.addEventListener(\"dragstart\", function (event) {\n                    event.preventDefault();\n                }, true);\n                document.addEventListener(\"selectionchange\", function () {\n                    var active = document.activeElement;\n                    if (editable(active)) return;\n                    var selection = window.getSelection && window.getSelection();\n                    if (selection && selection.removeAllRanges) selection.removeAllRanges();\n                }, true);\n            })();\n        ";
        // This script has its own window flag, so the call in onPageCommitVisible and the one here
        // apply it only once per document.
        this.activity.webView.evaluateJavascript(appFeelCss, null);

        // Player id sync runs only for http pages; other pages are logged and skipped.
        if (!MainActivity.isHttpUrl(finalUrl)) {
            Log.d("PlayHub", "sync_player_id skipped non-http url=".concat(finalUrl));
        } else {
            // Sources are tried in order: the URL first, then cookies, then a page probe.
            // savePlayerId receives "url" or "cookie" as the source, so it records which one
            // supplied the id.
            String urlPlayerId = MainActivity.extractPlayerIdFromUrl(finalUrl);
            if (urlPlayerId != null && !StringsKt.isBlank(urlPlayerId)) {
                activity.savePlayerId(urlPlayerId, "url");
            } else {
                String cookies;
                try {
                    // Any Throwable from the cookie store is treated as having no cookies, which
                    // leads on to the probe.
                    cookies = CookieManager.getInstance().getCookie(finalUrl);
                } catch (Throwable e) {
                    cookies = null;
                }
                if (cookies == null) {
                    cookies = "";
                }
                String cookiePlayerId = null;
                if (!StringsKt.isBlank(cookies)) {
                    // Cookie pairs are separated like query parameters for the text parser.
                    cookiePlayerId = MainActivity.extractPlayerIdFromText(cookies.replace(';', '&'));
                }
                if (cookiePlayerId != null && !StringsKt.isBlank(cookiePlayerId)) {
                    activity.savePlayerId(cookiePlayerId, "cookie");
                } else {
                    Log.d("PlayHub", "player_id not found in url/cookie, probing page");
                    // The probe is the last fallback, used only when neither the URL nor the
                    // cookies yield a non-blank id.
                    activity.probePlayerId(finalUrl);
                }
            }
        }

        // Reads the id already stored on the activity, which may come from an earlier page, and
        // binds it together with its recorded source.
        String playerId = activity.lastPlayerId;
        if (playerId != null) {
            activity.bindPushSubscription(playerId, finalUrl, activity.playerIdSource, false);
        }
        // lastPlayerId is read again rather than reusing playerId, so a value set by the calls
        // above is seen.
        String latestPlayerId = activity.lastPlayerId;
        // Once a non-blank id is known, all queued retries are removed and none are added.
        if (latestPlayerId != null && !StringsKt.isBlank(latestPlayerId)) {
            activity.cancelPendingCallbacks();
        } else {
            // With no id yet, the page is still bound, using an empty id, the source
            // "session_probe" and true as the last argument.
            activity.bindPushSubscription("", finalUrl, "session_probe", true);
            if (MainActivity.isHttpUrl(finalUrl)) {
                // Cancels first so that retries from an earlier finish do not pile up with the new
                // ones.
                activity.cancelPendingCallbacks();
                // Probe again after each configured delay.
                for (long delay : activity.retryDelaysMs) {
                    // One retry task is posted for each entry. If retryDelaysMs held 1000 and
                    // 3000, probes would run about 1 and 3 seconds after this point, unless a
                    // later page start or finish cancels them.
                    PlayerIdProbeRetry task = new PlayerIdProbeRetry(activity, delay);
                    // Each task is kept in pendingRunnables so cancelPendingCallbacks can remove it from
                    // the handler later.
                    activity.pendingRunnables.add(task);
                    activity.mainHandler.postDelayed(task, delay);
                }
            }
        }
        // Offline state is cleared only when an http page finishes with the network up. The
        // about:blank shown after a failure therefore leaves the overlay in place.
        if (activity.isNetworkAvailable() && MainActivity.isHttpUrl(finalUrl)) {
            activity.startedOffline = false;
            activity.hideOfflineOverlay();
        }
        // CookieManager.flush writes the current cookies to persistent storage, so a cookie-held
        // id survives the app being stopped.
        CookieManager.getInstance().flush();
        activity.hidePageLoading();
        // Quick actions are refreshed for each finished URL, including non-http ones.
        activity.updateQuickActions(finalUrl);
    }

    /**
     * Runs when the new page first becomes visible, which is usually before onPageFinished.
     * Injecting here lets the page use the bridge and restrictions early. The window flags then
     * make the later injection in onPageFinished return at once for the same document.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        String interopJs = "\n            (function () {\n                if (window.__topgamingInteropReady) return;\n                window.__topgamingInteropReady = true;\n\n                var native = window.TopGamingNative || window.GameZoonNative;\n                if (!native) return;\n\n                function safeCall(name, value) {\n                    if (!native) return false;\n                    var fn = native[name];\n                    if (typeof fn !== \"function\") return false;\n                    fn.call(native, value);\n                    return true;\n                }\n\n                function toText(data) {\n                    if (data === null || data === undefined) return \"\";\n                    if (typeof data === \"string\") return data;\n                    if (typeof data === \"object\") {\n                        var parts = [];\n                        if (data.title) parts.push(String(data.title));\n                        if (data.text) parts.push(String(data.text));\n                        if (data.url) parts.push(String(data.url));\n                        return parts.join(\"\\n\").trim();\n                    }\n                    return String(data);\n                }\n\n                var shareProxy = function (payload) {\n                    try {\n                        var text = toText(payload);\n                        if (!text && payload && payload.url) text = String(payload.url);\n                        var ok = safeCall(\"shareText\", text) || safeCall(\"share\", text) || safeCall(\"shareUrl\", text);\n                        if (ok) return Promise.resolve();\n                        return Promise.reject(new Error(\"share_not_available\"));\n                    } catch (e) {\n                        return Promise.reject(e);\n                    }\n                };\n                shareProxy.__topgamingPatched = true;\n                navigator.share = shareProxy;\n\n                var canShareProxy = function () { return true; };\n                canShareProxy.__topgamingPatched = true;\n                navigator.canShare = canShareProxy;\n\n                if (!navigator.clipboard) navigator.clipboard = {};\n\n                var writeProxy = function (text) {\n                    return new Promise(function (resolve, reject) {\n                        try {\n                            var data = String(text || \"\");\n                            var ok = safeCall(\"copyText\", data) || safeCall(\"copy\", data);\n                            if (!ok) {\n                                reject(new Error(\"copy_not_available\"));\n                                return;\n                            }\n                            resolve();\n                        } catch (e) {\n                            reject(e);\n                        }\n                    });\n                };\n                writeProxy.__topgamingPatched = true;\n                navigator.clipboard.writeText = writeProxy;\n\n                var readProxy = function () {\n                    return new Promise(function (resolve) {\n                        try {\n                            var text = \"\";\n                            if (native && typeof native.pasteText === \"function\") text = native.pasteText();\n                            else if (native && typeof native.paste === \"function\") text = native.paste();\n                            resolve(String(text || \"\"));\n                        } catch (e) {\n                            resolve(\"\");\n                        }\n                    });\n                };\n                readProxy.__topgamingPatched = true;\n                navigator.clipboard.readText = readProxy;\n\n                function cleanId(value) {\n                    var text = String(value || \"\").trim();\n                    if (!text) return \"\";\n                    if (text.length > 128) return \"\";\n                    if (/\\s/.test(text)) return \"\";\n                    return text;\n                }\n\n                function findPlayerId(raw) {\n                    if (raw === null || raw === undefined) return \"\";\n                    var text = String(raw);\n                    if (!text) return \"\";\n                    var m = text.match(/(?:playerid|player_id|playerId|userid|user_id|uid|gameid|game_id|memberid|member_id)\\s*(?:=|:)\\s*[\"']?([A-Za-z0-9._-]{3,128})/i);\n                    if (m && m[1]) return cleanId(m[1]);\n                    return \"\";\n                }\n\n                function reportPlayerIdFromRaw(raw) {\n                    try {\n                        var id = findPlayerId(raw);\n                        if (id) safeCall(\"setPlayerId\", id);\n                    } catch (e) {}\n                }\n\n                try {\n                    var originalFetch = window.fetch;\n                    if (typeof originalFetch === \"function\" && !originalFetch.__topgamingPatched) {\n                        var fetchProxy = function () {\n                            return originalFetch.apply(this, arguments).then(function (response) {\n                                try {\n                                    if (response && typeof response.clone === \"function\") {\n                                        response.clone().text().then(function (text) {\n                                            reportPlayerIdFromRaw(text);\n                                        }).catch(function () {});\n                                    }\n                                } catch (e) {}\n                                return response;\n                            });\n                        };\n                        fetchProxy.__topgamingPatched = true;\n                        window.fetch = fetchProxy;\n                    }\n                } catch (e) {}\n\n                try {\n                    var originalXhrOpen = XMLHttpRequest.prototype.open;\n                    var originalXhrSend = XMLHttpRequest.prototype.send;\n\n                    if (!originalXhrOpen.__topgamingPatched) {\n                        XMLHttpRequest.prototype.open = function (method, url) {\n                            this.__topgamingReqUrl = String(url || \"\");\n                            return originalXhrOpen.apply(this, arguments);\n                        };\n                        XMLHttpRequest.prototype.open.__topgamingPatched = true;\n                    }\n\n                    if (!originalXhrSend.__topgamingPatched) {\n                        XMLHttpRequest.prototype.send = function () {\n                            try {\n                                this.addEventListener(\"loadend\", function () {\n                                    try {\n                                        reportPlayerIdFromRaw(this.__topgamingReqUrl || \"\");\n                                        var responseText = this.responseText || \"\";\n                                        if (responseText) reportPlayerIdFromRaw(responseText);\n                                    } catch (e) {}\n                                });\n                            } catch (e) {}\n                            return originalXhrSend.apply(this, arguments);\n                        };\n                        XMLHttpRequest.prototype.send.__topgamingPatched = true;\n                    }\n                } catch (e) {}\n\n                function linkOpenMode(link) {\n                    try {\n                        var raw =\n                            link.getAttribute(\"data-open-mode\") ||\n                            link.getAttribute(\"data-link-mode\") ||\n                            link.getAttribute(\"data-support-mode\") ||\n                            link.getAttribute(\"open-mode\") ||\n                            \"\";\n                        if (!raw && link.dataset) {\n                            raw = link.dataset.openMode || link.dataset.linkMode || link.dataset.supportMode || \"\";\n                        }\n                        return String(raw || \"\").trim().toLowerCase();\n                    } catch (e) {\n                        return \"\";\n                    }\n                }\n\n                try {\n                    document.addEventListener(\"click\", function (event) {\n                        var node = event.target;\n                        if (!node || typeof node.closest !== \"function\") return;\n                        var link = node.closest(\"a[href]\");\n                        if (!link) return;\n\n                        var mode = linkOpenMode(link);\n                        if (mode !== \"external\" && mode !== \"outside\" && mode !== \"browser\") return;\n\n                        var href = link.href || link.getAttribute(\"href\") || \"\";\n                        if (!href) return;\n\n                        if (safeCall(\"openExternal\", href)) {\n                            event.preventDefault();\n                            event.stopPropagation();\n                        }\n                    }, true);\n                } catch (e) {}\n            })();\n        ";
        this.activity.webView.evaluateJavascript(interopJs, null);
        String appFeelCss = "\n            (function () {\n                if (window.__topgamingAppFeelReady) return;\n                window.__topgamingAppFeelReady = true;\n\n                function editable(el) {\n                    if (!el) return false;\n                    var tag = (el.tagName || \"\").toLowerCase();\n                    return tag === \"input\" || tag === \"textarea\" || el.isContentEditable === true;\n                }\n\n                var style = document.createElement(\"style\");\n                style.id = \"topgaming-app-feel-style\";\n                style.textContent =\n                    \"html,body{overscroll-behavior:none!important;-webkit-tap-highlight-color:transparent!important;touch-action:manipulation;scroll-behavior:auto!important;}\" +\n                    \"body *:not(input):not(textarea):not([contenteditable='true']){-webkit-touch-callout:none!important;-webkit-user-select:none!important;user-select:none!important;}\" +\n                    \"a,img,svg,button,[role='button']{-webkit-touch-callout:none!important;-webkit-user-drag:none!important;}\" +\n                    \"input,textarea,[contenteditable='true']{-webkit-user-select:text!important;user-select:text!important;}\" +\n                    \"img,video,canvas{max-width:100%;}\";\n                (document.head || document.documentElement).appendChild(style);\n\n                var viewport = document.querySelector(\"meta[name='viewport']\");\n                if (!viewport) {\n                    viewport = document.createElement(\"meta\");\n                    viewport.name = \"viewport\";\n                    (document.head || document.documentElement).appendChild(viewport);\n                }\n                viewport.content = \"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, viewport-fit=cover\";\n\n                document.addEventListener(\"contextmenu\", function (event) {\n                    if (!editable(event.target)) event.preventDefault();\n                }, true);\n                document.addEventListener(\"selectstart\", function (event) {\n                    if (!editable(event.target)) event.preventDefault();\n                }, true);\n                document.addEventListener(\"dragstart\", function (event) {\n                    event.preventDefault();\n                }, true);\n                document.addEventListener(\"selectionchange\", function () {\n                    var active = document.activeElement;\n                    if (editable(active)) return;\n                    var selection = window.getSelection && window.getSelection();\n                    if (selection && selection.removeAllRanges) selection.removeAllRanges();\n                }, true);\n            })();\n        ";
        this.activity.webView.evaluateJavascript(appFeelCss, null);
        // splashDone changes only once, on the first visible commit. After that, onPageStarted may
        // show the loading indicator, and scheduleSplashHide is not called from here again.
        if (!this.activity.splashDone) {
            this.activity.splashDone = true;
            this.activity.scheduleSplashHide();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures change app state; errors from sub-resources and sub-frames go
        // straight to the base class.
        if (request != null && request.isForMainFrame()) {
            this.activity.isNavigatingToTarget = false;
            // Integer.MIN_VALUE stands for a missing error and matches none of the codes below.
            // With an empty description, the check at the end leaves such a failure not treated as
            // offline.
            int code = error != null ? error.getErrorCode() : Integer.MIN_VALUE;
            boolean shouldTreatOffline = true;
            // Each empty branch leaves shouldTreatOffline true.
            // Having no network wins over any code.
            if (!this.activity.isNetworkAvailable()) {
                // no network -> offline
            } else if (code == ERROR_TIMEOUT) {
                // keep timeout as offline
            } else if (code == ERROR_IO) {
                // I/O error -> offline
            } else if (code == ERROR_CONNECT) {
                // connection failed -> offline
            } else if (code == ERROR_PROXY_AUTHENTICATION) {
                // proxy authentication -> offline
            } else if (code == ERROR_HOST_LOOKUP) {
                // host lookup -> offline
            } else if (code == ERROR_UNKNOWN) {
                // unknown error -> offline
            } else {
                // For any other code, the description is matched case-insensitively against a few
                // net error names. For example, "net::ERR_NAME_NOT_RESOLVED" uppercases to a
                // string that contains ERR_NAME_NOT_RESOLVED, so it is treated as offline.
                String desc = error != null && error.getDescription() != null ? error.getDescription().toString() : "";
                String descUpper = desc.toUpperCase(Locale.US);
                boolean offlineLike = descUpper.contains("ERR_INTERNET_DISCONNECTED")
                        || descUpper.contains("ERR_CACHE_MISS")
                        || descUpper.contains("ERR_NAME_NOT_RESOLVED")
                        || descUpper.contains("ERR_CONNECTION_TIMED_OUT");
                shouldTreatOffline = offlineLike;
            }

            if (shouldTreatOffline) {
                if (view != null) {
                    // The failed load is stopped first, and only then replaced below.
                    view.stopLoading();
                }
                if (view != null) {
                    // Loading about:blank replaces the WebView's own error page. Because it is not
                    // http, onPageStarted leaves the overlay shown and onPageFinished does not
                    // clear the offline state.
                    view.loadUrl("about:blank");
                }
                String failingUrl = null;
                Uri uri = request.getUrl();
                if (uri != null) {
                    failingUrl = uri.toString();
                }
                // failingUrl stays null when the request has no URI.
                this.activity.onPageFailed(failingUrl);
            } else {
                // A failure that does not look like an offline failure keeps the current page. It
                // stops both progress indicators and shows a short toast instead of the offline
                // overlay.
                super.onReceivedError(view, request, error);
                this.activity.swipeRefresh.setRefreshing(false);
                this.activity.hidePageLoading();
                // onPageCommitVisible may never run for a page that failed, so the splash hide is
                // scheduled here to keep the splash from staying up.
                if (!this.activity.splashDone) {
                    this.activity.scheduleSplashHide();
                }
                Toast.makeText(this.activity, this.activity.getString(R.string.page_load_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            // This branch also receives a null request, which is passed to the base class
            // unchanged.
            super.onReceivedError(view, request, error);
        }
    }
}
