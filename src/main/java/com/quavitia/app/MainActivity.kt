/*
 * Hosts a full-screen WebView that shows a configured home site. It plays an animated splash,
 * switches between page-loading and offline overlays, and routes push-notification links either
 * into the WebView or out to another app. onCreate binds every view, restores the cached home
 * target and player ID from preferences, starts the splash animations and configures the WebView,
 * then loads saved state, a notification target or the home URL. A player ID found by probing
 * pages is persisted and passed to bindPushSubscription, which builds a query URL and runs
 * pushBind on the IO dispatcher, de-duplicating repeats within a short window. The network
 * callback is registered in onStart and unregistered in onStop or onDestroy, and the splash,
 * spinner and banner runnables share one main-thread Handler.
 */
package com.quavitia.app

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.onesignal.OneSignal
import app.webview.ActionClickListener
import app.webview.ActivityResultHandler
import app.webview.AppConfig
import app.webview.EmptyContextMenuListener
import app.webview.InsetsPaddingListener
import app.webview.LinkAction
import app.webview.NotificationClickHandler
import app.webview.NotificationLifecycleListener
import app.webview.NotificationOpenMode
import app.webview.NotificationTarget
import app.webview.OpenMode
import app.webview.OverlayClickListener
import app.webview.OverlayResetTask
import app.webview.PageWebViewClient
import app.webview.PlayerIdProbeCallback
import app.webview.StatusReportTask
import app.webview.SuppressLongClickListener
import app.webview.TopControlDialog
import app.webview.WebAppBridge
import app.webview.WebChromeHandler
import app.webview.pushBind
import app.webview.requestPermission
import app.webview.rulesRefresh
import com.google.android.material.internal.EdgeToEdgeUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import util.defaultHomeTarget

class MainActivity : AppCompatActivity() {

    /**
     * Every lateinit view is assigned in onCreate right after setContentView, so reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var splashContainer: View
    lateinit var splashSun: View
    lateinit var splashMoon: View
    lateinit var splashStarLayer: View
    lateinit var splashFogLayer: View
    lateinit var splashGlassLayer: View
    lateinit var splashCoreScene: View
    lateinit var splashLudoCrownBadge: View
    lateinit var splashEarth: View
    lateinit var splashBadge: View
    lateinit var splashGlow: View
    lateinit var splashOrbitRing: View
    lateinit var splashTokenOrbit: View
    lateinit var splashTokenCrown: View
    lateinit var splashTokenDice3d: View
    lateinit var splashGamePlanetLudo: View
    lateinit var splashGamePlanetCarrom: View
    lateinit var splashGamePlanetDice: View
    lateinit var splashGamePlanetFruit: View
    lateinit var splashTitle: View
    lateinit var splashSubtitle: View
    lateinit var pageLoadingOverlay: View
    lateinit var pageLoadingCard: View
    lateinit var pageLoadingPulse: View
    lateinit var pageLoadingOrbitContainer: View
    lateinit var pageLoadingOrbit: View
    lateinit var pageLoadingSpinner: View
    lateinit var quickActionsScroll: ScrollView
    lateinit var quickActionsContainer: LinearLayout
    lateinit var inAppNotificationBanner: View
    lateinit var inAppNotificationIcon: android.widget.ImageView
    lateinit var inAppNotificationTitle: android.widget.TextView
    lateinit var inAppNotificationMessage: android.widget.TextView
    lateinit var inAppNotificationAction: android.widget.TextView
    lateinit var inAppNotificationClose: View
    lateinit var offlineOverlay: View
    lateinit var offlineRetryButton: TextView
    @JvmField
    var splashDone = false
    /**
     * Holds one pending WebView file-chooser callback. The picker result, a failed chooser launch
     * and onDestroy each deliver a value and then null it, so those paths answer it at most once.
     */
    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var permissionRequest: PermissionRequest? = null
    /**
     * Set by openFileChooser to the FileProvider URI of the temporary photo file that the camera
     * intent writes into.
     */
    @JvmField
    var cameraImageUri: Uri? = null
    /**
     * Starts as the system http.agent property. onCreate replaces it with the WebView's user agent
     * including the app suffix, and bindPushSubscription falls back to the property when this is
     * blank.
     */
    var userAgent: String = System.getProperty("http.agent") ?: ""
    @JvmField
    var lastUrl: String? = null
    @JvmField
    var lastPlayerId: String? = null
    @JvmField
    var playerIdSource: String = "unknown"
    var lastSubscriptionId: String? = null
    /**
     * Key and time of the last push-bind request. A call whose key matches within 1200 ms is
     * dropped.
     */
    var lastPushBindKey: String? = null
    var lastPushBindTime: Long = 0L
    /**
     * Throttles the offline toast in onPageFailed to at most one per 2800 ms.
     */
    var lastErrorToastTime: Long = 0L
    var splashStartTime: Long = 0L
    /**
     * onResume reruns rulesRefresh only when more than 15 s have passed since this time.
     */
    var lastResumeCheckTime: Long = 0L
    @JvmField
    var isNavigatingToTarget = false
    @JvmField
    var pendingFileChooser = false
    var lastPlayerIdTs: Long = 0L
    /**
     * Combines the page URL with the hash of the visible action list, so updateQuickActions
     * rebuilds the buttons only when either one changes.
     */
    var lastQuickActionsKey: String = ""
    /**
     * Set by rememberAllowedHost to the last in-app target host with an expiry 24 h ahead.
     * openExternal and non-http targets reset both to null and 0.
     */
    @JvmField
    var notificationHost: String? = null
    @JvmField
    var notificationHostExpiry: Long = 0L
    @JvmField
    var pendingResources: Array<String> = emptyArray()
    @JvmField
    var pendingPermissions: Array<String> = emptyArray()
    @JvmField
    var inAppNotificationTarget: NotificationTarget = NotificationTarget(null, NotificationOpenMode.INTERNAL, 3)
    /**
     * Insertion-ordered and duplicate-free. rememberAllowedHost adds each in-app host, and
     * openExternal clears the whole set.
     */
    @JvmField
    val notifiedHosts: LinkedHashSet<String> = linkedSetOf()
    /**
     * Bound to the main looper, so every runnable posted here, including the network callback's,
     * runs on the UI thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val pendingRunnables = arrayListOf<Runnable>()

    /**
     * Removes each tracked runnable from the Handler and from the list. The iterator's remove
     * avoids a ConcurrentModificationException while clearing during the walk. onDestroy calls
     * this.
     */
    fun cancelPendingCallbacks() {
        val iterator = pendingRunnables.iterator()
        while (iterator.hasNext()) {
            mainHandler.removeCallbacks(iterator.next())
            iterator.remove()
        }
    }
    val quickTileViews = arrayListOf<View>()
    /**
     * This class only cancels and clears these lists, in hideSplash and in onDestroy.
     */
    val orbitAnimators = arrayListOf<ObjectAnimator>()
    val standardAnimators = arrayListOf<ObjectAnimator>()
    val floatingAnimators = arrayListOf<ObjectAnimator>()
    var badgeRotationAnimator: ObjectAnimator? = null
    var earthPulseAnimator: ObjectAnimator? = null
    var glowPulseAnimator: ObjectAnimator? = null
    var orbitRingAnimator: ObjectAnimator? = null
    var pageSpinnerAnimator: ObjectAnimator? = null
    /**
     * Kept as one instance because Handler.removeCallbacks matches by identity; a new
     * OverlayResetTask would not cancel the one already posted by scheduleSplashHide.
     */
    val splashHideRunnable = OverlayResetTask(this, 4)
    /**
     * Same identity rule as the splash runnable: hideInAppNotification and onDestroy can remove
     * the pending auto-hide only through this exact object.
     */
    @JvmField
    val bannerHideRunnable = OverlayResetTask(this, 5)

    /**
     * Lazy, so getSharedPreferences runs on first use in onCreate, after the activity has a base
     * context, and not during construction.
     */
    val prefs: SharedPreferences by lazy { getSharedPreferences("quavitia", MODE_PRIVATE) }

    @JvmField
    val retryDelaysMs = longArrayOf(500L, 1400L, 2800L, 5200L)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Children run on
     * Main unless they pick another dispatcher, and onDestroy cancels the whole scope.
     */
    @JvmField
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Resolved on first use in onStart, because system services are not reachable while the
     * activity is being constructed.
     */
    val connectivityManagerSupplier = lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Keeps registration and unregistration paired across onStart, onStop and onDestroy, so the
     * same callback is never registered twice or unregistered when absent.
     */
    var networkCallbackRegistered = false
    @JvmField
    var startedOffline = false

    /**
     * about:blank fails isHttpUrl, so with no cached URL and no notification, onCreate loads
     * nothing into the WebView, and relative notification links resolve against an about: origin.
     */
    @JvmField
    var homeTarget: AppConfig = defaultHomeTarget("about:blank")

    /**
     * ConnectivityManager calls these methods off the main thread, so each one posts to
     * mainHandler before touching views. onLost checks availability again because another network
     * may already have become the default.
     */
    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post(OverlayResetTask(this@MainActivity, 6))
        }

        override fun onLost(network: Network) {
            mainHandler.post {
                if (!isNetworkAvailable()) {
                    OverlayResetTask(this@MainActivity, 7).run()
                }
            }
        }
    }

    val foregroundNotificationListener = NotificationLifecycleListener(this)
    val notificationClickListener = NotificationClickHandler(this)

    /**
     * Every launcher is registered in a property initializer, which runs during construction and
     * so before the activity reaches STARTED, as registerForActivityResult requires.
     */
    val intentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 2)::onActivityResult)

    /**
     * The callback is nulled before the value is delivered, so a new chooser opened from inside
     * onReceiveValue is not wiped out. A cancelled picker yields an empty list, delivered as an
     * empty array.
     */
    val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            fileChooserCallback = null
            callback.onReceiveValue(uris.toTypedArray())
        }

    @JvmField
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ActivityResultHandler(this, 3)::onActivityResult)

    @JvmField
    val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 1)::onActivityResult)

    /**
     * Trims, drops trailing slashes and lowercases, then treats /index.php as root. For example "
     * /Games/ " gives "/games", "/INDEX.PHP/" gives "/", and "" or "//" give "/".
     */
    fun normalizePath(path: String?): String {
        val trimmed = (path ?: "").trim()
        val normalized = when {
            trimmed.isBlank() -> "/"
            trimmed.length > 1 -> trimmed.trimEnd('/').lowercase(Locale.US)
            else -> trimmed.lowercase(Locale.US)
        }
        return when (normalized) {
            "", "/", "/index.php" -> "/"
            else -> normalized
        }
    }

    /**
     * Returns null when the URL extra is missing or blank. Only the words external, outside or
     * browser, in any case, select EXTERNAL, and anything else, including no mode extra, gives
     * INTERNAL.
     */
    fun parseNotificationPayloadFromIntent(intent: Intent?): NotificationTarget? {
        val rawUrl = intent?.getStringExtra(EXTRA_NOTIFICATION_URL)?.trim().orEmpty()
        if (rawUrl.isBlank()) {
            return null
        }
        val openMode = when (
            intent?.getStringExtra(EXTRA_NOTIFICATION_OPEN_MODE)
                ?.trim()
                ?.lowercase(Locale.US)
        ) {
            "external", "outside", "browser" -> NotificationOpenMode.EXTERNAL
            else -> NotificationOpenMode.INTERNAL
        }
        return NotificationTarget(
            rawUrl,
            openMode,
            0,
        )
    }

    /**
     * runCatching turns an SDK exception, such as one before initialisation, into "", the same
     * result as having no subscription ID.
     */
    fun currentSubscriptionId(): String =
        runCatching { OneSignal.User.pushSubscription.id?.trim() ?: "" }.getOrDefault("").trim()

    fun isHomeUrl(url: String): Boolean {
        if (!isHttpUrl(url)) {
            return false
        }
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val homeUri = runCatching { Uri.parse(homeTarget.homeUrl) }.getOrNull() ?: return false
        val host = normalizeHost(uri.host)
        val homeHost = normalizeHost(homeUri.host)
        if (host.isBlank() || host != homeHost || normalizePath(uri.path) != normalizePath(homeUri.path)) {
            return false
        }
        val homeQuery = (homeUri.encodedQuery ?: "").trim()
        val query = (uri.encodedQuery ?: "").trim()
        val queryMatches = if (homeQuery.isBlank()) query.isBlank() else query.contains(homeQuery)
        if (!queryMatches) {
            return false
        }
        val homeFragment = (homeUri.encodedFragment ?: "").trim()
        val fragment = (uri.encodedFragment ?: "").trim()
        return if (homeFragment.isBlank()) fragment.isBlank() else fragment.contains(homeFragment)
    }

    /**
     * Case-insensitive substring test. uid needs its equals sign because bare uid also occurs
     * inside ordinary words such as guide.
     */
    fun containsPlayerIdHint(text: String): Boolean {
        if (text.isBlank()) {
            return false
        }
        val lower = text.lowercase(Locale.US)
        return lower.contains("playerid") || lower.contains("player_id") || lower.contains("userid") ||
            lower.contains("user_id") || lower.contains("uid=") || lower.contains("gameid") ||
            lower.contains("game_id") || lower.contains("memberid") || lower.contains("member_id")
    }

    fun urlKey(url: String): String {
        val uri = runCatching { Uri.parse(url.trim()) }.getOrNull()
            ?: return url.trim().lowercase(Locale.US)
        val scheme = uri.scheme?.lowercase(Locale.US) ?: ""
        return listOf(
            scheme,
            normalizeHost(uri.host),
            normalizePath(uri.path),
            (uri.encodedQuery ?: "").trim(),
        ).joinToString("|")
    }

    /**
     * A blank url falls back to the WebView's current URL. Actions come from homeTarget, are
     * filtered by their visibleOnPatterns and are sorted by order, and an action with no patterns
     * shows on every page.
     */
    fun updateQuickActions(url: String) {
        val pageUrl = if (url.isBlank()) webView.url ?: "" else url
        val config = homeTarget
        val pageUri = runCatching { Uri.parse(pageUrl) }.getOrNull()
        // On a root or empty path, the /index.php form of the URL is also tested, so patterns
        // written for either form of the home page match both.
        val candidateUrls = if (pageUri == null) {
            listOf(pageUrl)
        } else {
            val encodedPath = pageUri.encodedPath ?: ""
            if (encodedPath.isNotBlank() && encodedPath != "/") {
                listOf(pageUrl)
            } else {
                listOf(pageUrl, pageUri.buildUpon().path("/index.php").build().toString())
            }
        }
        val actions = config.quickActions.filterIsInstance<LinkAction>()
            .filter { action ->
                action.visibleOnPatterns.isEmpty() ||
                    candidateUrls.any { candidate -> AppConfig.matchesAnyPattern(action.visibleOnPatterns, candidate) }
            }
            .sortedBy { it.order }
        // The key uses the list's hashCode, so it depends on how LinkAction computes equality. An
        // unchanged page and action set leaves the built buttons in place and only refreshes
        // visibility.
        val actionsKey = pageUrl + "|" + actions.hashCode()
        if (actionsKey == lastQuickActionsKey) {
            quickActionsScroll.visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
            return
        }
        lastQuickActionsKey = actionsKey
        quickActionsContainer.removeAllViews()
        if (actions.isEmpty()) {
            quickActionsScroll.visibility = View.GONE
            return
        }
        val horizontalPadding = dp(8)
        val verticalPadding = dp(7)
        // Colours cycle by index modulo 5, so the sixth action reuses the first tint.
        val tints = intArrayOf(
            Color.parseColor("#2A4EFF"),
            Color.parseColor("#1FA66A"),
            Color.parseColor("#A84FFF"),
            Color.parseColor("#E18C0A"),
            Color.parseColor("#D9485A"),
        )
        actions.forEachIndexed { index, action ->
            val label = buildString {
                if (action.emoji.isNotBlank()) {
                    append(action.emoji)
                    append(' ')
                }
                append(action.label)
                // External actions get a trailing arrow so they are visibly different from in-app
                // links.
                if (action.openMode == OpenMode.EXTERNAL) {
                    append(" \u2197")
                }
            }
            val button = TextView(this)
            button.text = label
            button.textSize = 10f
            button.gravity = Gravity.CENTER
            button.maxLines = 2
            button.ellipsize = TextUtils.TruncateAt.END
            button.setAllCaps(false)
            button.setTextColor(ContextCompat.getColor(button.context, android.R.color.white))
            button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            button.background = ContextCompat.getDrawable(button.context, R.drawable.quick_action_background)
            button.backgroundTintList = ColorStateList.valueOf(tints[index % tints.size])
            button.minWidth = dp(74)
            button.setOnClickListener(ActionClickListener(this, action))
            val params = LinearLayout.LayoutParams(dp(74), ViewGroup.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = dp(7)
            quickActionsContainer.addView(button, params)
        }
        // Slides in only when the strip was hidden, so rebuilding a visible strip does not replay
        // the entrance.
        if (quickActionsScroll.visibility != View.VISIBLE) {
            quickActionsScroll.alpha = 0f
            quickActionsScroll.translationX = dp(12).toFloat()
            quickActionsScroll.visibility = View.VISIBLE
            quickActionsScroll.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(180L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * The transparent window background lets the inflated layout's own shape show. Cancel only
     * dismisses, and confirm goes to ActionClickListener with the dialog.
     */
    fun showExitDialog() {
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val content = layoutInflater.inflate(R.layout.dialog_exit, null)
        val cancelButton = content.findViewById<TextView>(R.id.exit_cancel_button)
        val confirmButton = content.findViewById<TextView>(R.id.exit_confirm_button)
        cancelButton.setOnClickListener { dialog.dismiss() }
        confirmButton.setOnClickListener(ActionClickListener(dialog, this))
        dialog.setContentView(content)
        dialog.show()
        // Sized after show() so the width is applied to the live window: 90% of the screen, for
        // example 972 px on a 1080 px-wide display.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        content.alpha = 0f
        content.scaleX = 0.88f
        content.scaleY = 0.88f
        content.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(240L)
            .setInterpolator(OvershootInterpolator(1.18f))
            .start()
    }

    /**
     * Converts dp to px and truncates toward zero; at density 2.75, dp(8) is 22 px and dp(7) is 19
     * px.
     */
    fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * Removes any pending auto-hide first so it cannot fire again later. The banner slides up 56
     * dp while fading, and OverlayResetTask runs when that finishes.
     */
    fun hideInAppNotification() {
        mainHandler.removeCallbacks(bannerHideRunnable)
        if (inAppNotificationBanner.visibility == View.VISIBLE) {
            inAppNotificationBanner.animate()
                .translationY(-dp(56).toFloat())
                .alpha(0f)
                .setDuration(180L)
                .withEndAction(OverlayResetTask(this, 0))
                .start()
        }
    }

    /**
     * Restores alpha to 1 because onPageFailed fades the overlay in from 0 next time.
     */
    fun hideOfflineOverlay() {
        if (offlineOverlay.visibility == View.VISIBLE) {
            offlineOverlay.visibility = View.GONE
            offlineOverlay.alpha = 1f
            webView.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing when both views are already hidden. The card and overlay fade on separate
     * timers with their own end tasks, while the spinner is cancelled at once, not at the end of
     * the fade.
     */
    fun hidePageLoading() {
        if (pageLoadingOverlay.visibility != View.VISIBLE && pageLoadingCard.visibility != View.VISIBLE) {
            return
        }
        pageLoadingCard.animate()
            .alpha(0f)
            .scaleX(0.94f)
            .scaleY(0.94f)
            .setDuration(120L)
            .withEndAction(OverlayResetTask(this, 1))
            .start()
        pageLoadingOverlay.animate()
            .alpha(0f)
            .setDuration(150L)
            .withEndAction(OverlayResetTask(this, 2))
            .start()
        cancelPageSpinner()
    }

    /**
     * Runs only while the splash is visible. It drops the pending hide so it cannot run twice and
     * stops every infinite animator before the 260 ms fade-out.
     */
    fun hideSplash() {
        if (splashContainer.visibility == View.VISIBLE) {
            mainHandler.removeCallbacks(splashHideRunnable)
            badgeRotationAnimator?.cancel()
            earthPulseAnimator?.cancel()
            glowPulseAnimator?.cancel()
            orbitRingAnimator?.cancel()
            orbitAnimators.forEach { it.cancel() }
            orbitAnimators.clear()
            standardAnimators.forEach { it.cancel() }
            standardAnimators.clear()
            floatingAnimators.forEach { it.cancel() }
            floatingAnimators.clear()
            splashContainer.animate()
                .alpha(0f)
                .setDuration(260L)
                .withEndAction(OverlayResetTask(this, 3))
                .start()
        }
    }

    /**
     * Reports the INTERNET capability the active network advertises; the result is false when
     * there is no active network or no capabilities object.
     */
    fun isNetworkAvailable(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Offers the document picker for image, video and audio, plus a camera capture entry when
     * CAMERA permission is granted and a camera activity resolves.
     */
    fun openFileChooser(): Boolean {
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentIntent.type = "*/*"
        contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "audio/*"))
        val extraIntents = ArrayList<Intent>()
        var cameraIntent: Intent? = null
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (captureIntent.resolveActivity(packageManager) != null) {
                // The photo goes to a time-stamped temp file under cache/camera. If the directory
                // or file cannot be created, runCatching yields null and the camera option is
                // omitted.
                val photoFile = runCatching {
                    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    val directory = File(cacheDir, "camera")
                    directory.mkdirs()
                    File.createTempFile("IMG_" + stamp + "_", ".jpg", directory)
                }.getOrNull()
                if (photoFile != null) {
                    // The authority string must match a FileProvider declared in the manifest, or
                    // getUriForFile throws. The grant flags let the camera app write to the URI.
                    val photoUri = FileProvider.getUriForFile(this, "com.quavitia.app.fileprovider", photoFile)
                    cameraImageUri = photoUri
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    cameraIntent = captureIntent
                }
            }
        }
        if (cameraIntent != null) {
            extraIntents.add(cameraIntent)
        }
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_INTENT, contentIntent)
        if (extraIntents.isNotEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray<Parcelable>())
        }
        // If launch throws, the pending WebView callback receives null and is cleared, so the
        // page's file input is released and false is returned.
        return runCatching {
            intentLauncher.launch(chooser)
            true
        }.getOrElse {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            false
        }
    }

    /**
     * Only an http or https cached URL is accepted; null tells onCreate to keep its existing
     * target.
     */
    fun loadCachedHomeTarget(): AppConfig? {
        val cachedUrl = prefs.getString("cached_home_url", null)?.trim() ?: ""
        if (!isHttpUrl(cachedUrl)) {
            return null
        }
        return defaultHomeTarget(cachedUrl)
    }

    /**
     * The overlay is hidden, the navigation flag is set and the host is remembered before loadUrl,
     * so all three are in place when the WebView's load callbacks arrive later on the main thread.
     */
    fun loadInApp(url: String) {
        hideOfflineOverlay()
        isNavigatingToTarget = true
        rememberAllowedHost(url)
        webView.loadUrl(url)
    }

    // Keeps the host of an in-app target allowed for 24 hours.
    fun rememberAllowedHost(url: String) {
        if (!isHttpUrl(url)) {
            notificationHost = null
            notificationHostExpiry = 0L
            return
        }
        val host = runCatching { Uri.parse(url).host?.lowercase(Locale.US) ?: "" }.getOrDefault("")
        if (host.isBlank()) {
            notificationHost = null
            notificationHostExpiry = 0L
            return
        }
        notificationHost = host
        notifiedHosts.add(host)
        // 86,400,000 ms is 24 hours from now.
        notificationHostExpiry = System.currentTimeMillis() + 86_400_000L
    }

    /**
     * Leaving the app drops the current host allowance and every remembered host. If no activity
     * can handle the URI, a short toast is shown instead of crashing.
     */
    fun openExternal(url: String) {
        notificationHost = null
        notificationHostExpiry = 0L
        notifiedHosts.clear()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        runCatching { startActivity(intent) }.onFailure {
            Toast.makeText(this, getString(R.string.no_app_to_open_link), Toast.LENGTH_SHORT).show()
        }
    }

    fun handleNotificationTarget(target: NotificationTarget) {
        val rawUrl = target.url?.trim() ?: ""
        if (rawUrl.isBlank()) {
            return
        }
        val resolvedUrl = resolveUrl(rawUrl)
        when (target.openMode) {
            NotificationOpenMode.INTERNAL -> if (isHttpUrl(resolvedUrl)) {
                loadInApp(resolvedUrl)
            } else {
                openExternal(resolvedUrl)
            }
            NotificationOpenMode.EXTERNAL -> openExternal(resolvedUrl)
        }
    }

    /**
     * Each field tries prefixed keys first, then generic ones. With prefix cta the URL order is
     * cta_url, ctaUrl, cta_target_url, targetUrl, url, target_url, link, then fallbackUrl.
     * optString returns "" for a missing key, and a blank result becomes a null URL.
     */
    fun buildNotificationTarget(payload: JSONObject?, fallbackUrl: String?, prefix: String): NotificationTarget {
        val key = prefix.trim()
        val prefixedUrl = if (key.isBlank()) {
            ""
        } else {
            var value = payload?.optString(key + "_url") ?: ""
            if (value.isBlank()) {
                value = payload?.optString(key + "Url") ?: ""
            }
            if (value.isBlank()) {
                value = payload?.optString(key + "_target_url") ?: ""
            }
            value.trim()
        }
        val prefixedMode = if (key.isBlank()) {
            ""
        } else {
            var value = payload?.optString(key + "_open_mode") ?: ""
            if (value.isBlank()) {
                value = payload?.optString(key + "OpenMode") ?: ""
            }
            value.trim().lowercase(Locale.US)
        }
        var rawUrl = prefixedUrl
        if (rawUrl.isBlank()) {
            rawUrl = payload?.optString("targetUrl") ?: ""
        }
        if (rawUrl.isBlank()) {
            rawUrl = payload?.optString("url") ?: ""
        }
        if (rawUrl.isBlank()) {
            rawUrl = payload?.optString("target_url") ?: ""
        }
        if (rawUrl.isBlank()) {
            rawUrl = payload?.optString("link") ?: ""
        }
        if (rawUrl.isBlank()) {
            rawUrl = fallbackUrl ?: ""
        }
        var targetUrl: String? = rawUrl.trim()
        if (targetUrl.isNullOrBlank()) {
            targetUrl = null
        }
        var rawMode = prefixedMode
        if (rawMode.isBlank()) {
            rawMode = payload?.optString("openMode") ?: ""
        }
        if (rawMode.isBlank()) {
            rawMode = payload?.optString("open_mode") ?: ""
        }
        // Uses the same mode words as the intent parser, so payloads and intent extras agree on
        // what counts as EXTERNAL.
        val openMode = when (rawMode.trim().lowercase(Locale.US)) {
            "external", "outside", "browser" -> NotificationOpenMode.EXTERNAL
            else -> NotificationOpenMode.INTERNAL
        }
        var label = if (key.isNotBlank()) {
            var value = payload?.optString(key + "_label") ?: ""
            if (value.isBlank()) {
                value = payload?.optString(key + "_text") ?: ""
            }
            value
        } else {
            ""
        }
        if (label.isBlank()) {
            label = payload?.optString("cta") ?: ""
        }
        if (label.isBlank()) {
            label = payload?.optString("buttonText") ?: ""
        }
        if (label.isBlank()) {
            label = payload?.optString("button_label") ?: ""
        }
        var rawImage = ""
        if (payload != null) {
            // The first non-blank value among these keys, in this order, wins.
            val imageKeys = arrayOf(
                "imageUrl", "image_url", "image", "big_picture", "bigPicture", "chrome_web_image",
                "chromeWebImage", "large_icon", "largeIcon", "notification_image", "thumbnail", "thumb",
                "picture", "img", "imageLink",
            )
            for (imageKey in imageKeys) {
                val value = payload.optString(imageKey).trim()
                if (value.isNotBlank()) {
                    rawImage = value
                    break
                }
            }
        }
        var imageUrl = ""
        var candidate = rawImage.trim()
        if (candidate.isBlank()) {
            // Without an explicit image, a YouTube link gets its thumbnail.
            val link = targetUrl?.trim() ?: ""
            if (link.isNotBlank()) {
                val uri = runCatching { Uri.parse(link) }.getOrNull()
                if (uri != null) {
                    val host = uri.host?.lowercase(Locale.US) ?: ""
                    // youtu.be takes the first path segment, /shorts/ and /embed/ take the second,
                    // and other YouTube paths use the v query parameter. contains() also matches
                    // subdomain hosts.
                    val videoId = when {
                        host.contains("youtu.be") -> uri.pathSegments.firstOrNull()
                        host.contains("youtube.com") -> {
                            val path = uri.path
                            if (path != null && path.startsWith("/shorts/")) {
                                uri.pathSegments.getOrNull(1)
                            } else {
                                val embedPath = uri.path
                                if (embedPath != null && embedPath.startsWith("/embed/")) {
                                    uri.pathSegments.getOrNull(1)
                                } else {
                                    uri.getQueryParameter("v")
                                }
                            }
                        }
                        else -> null
                    }?.trim() ?: ""
                    if (videoId.isNotBlank()) {
                        imageUrl = "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg"
                    }
                }
            }
        } else {
            if (candidate.startsWith("//")) {
                candidate = "https:" + candidate
            } else if (candidate.startsWith("/")) {
                val base = if (isHttpUrl(targetUrl ?: "")) {
                    targetUrl ?: ""
                } else if (isHttpUrl(homeTarget.homeUrl)) {
                    homeTarget.homeUrl
                } else {
                    ""
                }
                candidate = if (base.isNotBlank()) {
                    val uri = runCatching { Uri.parse(base) }.getOrNull()
                    if (uri != null) {
                        val authority = uri.encodedAuthority ?: uri.host ?: ""
                        if (authority.isNotBlank()) {
                            (uri.scheme ?: "https") + "://" + authority + candidate
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            }
            // Anything still not http(s), including a root-relative image with no usable base, is
            // dropped and leaves imageUrl empty.
            if (isHttpUrl(candidate)) {
                imageUrl = candidate
            }
        }
        return NotificationTarget(targetUrl, openMode, label, imageUrl)
    }

    /**
     * Uses the explicit ID, or, only when forced and the explicit ID is blank, the current
     * subscription ID. A blank ID without force returns early, while a forced call can still send
     * a request with no player parameters.
     */
    fun bindPushSubscription(playerId: String, pageUrl: String, source: String, force: Boolean) {
        val explicitId = playerId.trim()
        val subscriptionId = currentSubscriptionId()
        val bindId = if (explicitId.isBlank() && force && subscriptionId.isNotBlank()) subscriptionId else explicitId
        if (bindId.isBlank() && !force) {
            return
        }
        // A configured pushBindUrl is used when it is http(s); otherwise a fixed default bind URL
        // is used.
        var bindUrl: String? = homeTarget.pushBindUrl?.trim() ?: ""
        if (!isHttpUrl(bindUrl ?: "")) {
            bindUrl = "https://games.example/push_bind.php"
            if (!isHttpUrl(bindUrl)) {
                val home = homeTarget.homeUrl.trim()
                bindUrl = if (isHttpUrl(home)) {
                    val uri = runCatching { Uri.parse(home) }.getOrNull()
                    if (uri != null) {
                        val authority = uri.encodedAuthority ?: uri.host ?: ""
                        if (authority.isNotBlank()) {
                            (uri.scheme ?: "https") + "://" + authority + "/push_bind.php"
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }
        if (bindUrl == null || bindUrl.isBlank()) {
            Log.w("PlayHub", "push_bind skipped: base url missing")
            return
        }
        // Records where the bound ID came from: a forced subscription fallback gives
        // onesignal_subscription_fallback, and otherwise the caller's source is used, or unknown
        // when blank.
        val idSource = if (explicitId.isBlank() && bindId.isNotBlank() && subscriptionId.isNotBlank()) {
            "onesignal_subscription_fallback"
        } else {
            source.trim().ifBlank { "unknown" }
        }
        val safePageUrl = if (isHttpUrl(pageUrl)) pageUrl else ""
        // The key leaves out the timestamp and subscription ID. Two identical calls 500 ms apart
        // send once, while calls 1300 ms apart send twice.
        val bindKey = "$bindUrl|$bindId|$safePageUrl|$idSource"
        val now = System.currentTimeMillis()
        if (bindKey == lastPushBindKey && now - lastPushBindTime < 1200L) {
            return
        }
        lastPushBindKey = bindKey
        lastPushBindTime = now
        // The player ID is sent under three parameter names, subscription parameters only when an
        // ID exists, and ts makes every request URL distinct.
        val builder = Uri.parse(bindUrl).buildUpon()
        if (bindId.isNotBlank()) {
            builder.appendQueryParameter("player_id", bindId)
                .appendQueryParameter("external_id", bindId)
                .appendQueryParameter("onesignal_external_id", bindId)
        }
        if (subscriptionId.isNotBlank()) {
            builder.appendQueryParameter("subscription_id", subscriptionId)
                .appendQueryParameter("onesignal_subscription_id", subscriptionId)
        }
        val requestUrl = builder.appendQueryParameter("id_source", idSource)
            .appendQueryParameter("app_package", packageName)
            .appendQueryParameter("device", Build.MODEL ?: "")
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("page_url", safePageUrl)
            .appendQueryParameter("ts", System.currentTimeMillis().toString())
            .build()
            .toString()
        // A page's cookies go along only when it is on the bind server's or the home site's host.
        val cookieHosts = listOf(bindUrl, homeTarget.homeUrl).map { normalizeHost(Uri.parse(it).host) }
        val cookieUrls = buildList {
            if (isHttpUrl(safePageUrl) && normalizeHost(Uri.parse(safePageUrl).host) in cookieHosts) {
                add(safePageUrl)
            }
            if (isHttpUrl(bindUrl)) {
                add(bindUrl)
            }
            if (isHttpUrl(homeTarget.homeUrl)) {
                add(homeTarget.homeUrl)
            }
        }
        var cookie = ""
        for (cookieUrl in cookieUrls) {
            cookie = (runCatching { CookieManager.getInstance().getCookie(cookieUrl) }.getOrDefault("") ?: "").trim()
            if (cookie.isNotBlank()) {
                break
            }
        }
        val agent = userAgent.ifBlank { System.getProperty("http.agent") ?: "" }
        // The request runs on Dispatchers.IO inside the activity scope, so onDestroy's cancel also
        // cancels it.
        coroutineScope.launch(
            Dispatchers.IO,
            block = { pushBind(requestUrl, cookie, agent, bindId, idSource, subscriptionId, bindUrl, explicitId, this@MainActivity) },
        )
    }

    /**
     * Keeps the splash up at least 2600 ms from splashStartTime. Called at 900 ms it posts the
     * hide for 1700 ms, and called at 3000 ms it hides at once. The earlier post is removed first
     * so only one stays queued.
     */
    fun scheduleSplashHide() {
        if (splashContainer.visibility == View.VISIBLE) {
            var remaining = 2600L - (System.currentTimeMillis() - splashStartTime)
            if (remaining < 0L) {
                remaining = 0L
            }
            mainHandler.removeCallbacks(splashHideRunnable)
            if (remaining == 0L) {
                hideSplash()
                return
            }
            mainHandler.postDelayed(splashHideRunnable, remaining)
        }
    }

    fun resolveUrl(url: String): String {
        var resolved = url.trim()
        if (!resolved.startsWith("http://", true) && !resolved.startsWith("https://", true)) {
            val base = Uri.parse(homeTarget.homeUrl)
            val authority = base.encodedAuthority ?: base.host ?: ""
            val origin = (base.scheme ?: "https") + "://" + authority
            resolved = if (resolved.startsWith("/")) {
                origin + resolved
            } else {
                "$origin/$resolved"
            }
        }
        return resolved
    }

    /**
     * Switches every splash layer between hardware layers, used while animating, and none.
     * onCreate enables them before the entrance animations start.
     */
    fun setSplashLayerType(enabled: Boolean) {
        val layerType = if (enabled) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE
        listOf(
            splashContainer,
            splashStarLayer,
            splashFogLayer,
            splashGlassLayer,
            splashSun,
            splashMoon,
            splashCoreScene,
            splashLudoCrownBadge,
            splashEarth,
            splashBadge,
            splashGlow,
            splashOrbitRing,
            splashTokenOrbit,
            splashTokenCrown,
            splashTokenDice3d,
            splashGamePlanetLudo,
            splashGamePlanetCarrom,
            splashGamePlanetDice,
            splashGamePlanetFruit,
        ).forEach { it.setLayerType(layerType, null) }
    }

    /**
     * Keeps the previous lastUrl when the failed URL is null or not http(s). The error toast shows
     * at most once per 2800 ms, and the splash is still scheduled to close so it cannot cover the
     * offline screen indefinitely.
     */
    fun onPageFailed(url: String?) {
        lastUrl = if (url != null) {
            (if (isHttpUrl(url)) url else null) ?: lastUrl
        } else {
            lastUrl
        }
        swipeRefresh.isRefreshing = false
        hidePageLoading()
        quickActionsScroll.visibility = View.GONE
        val now = System.currentTimeMillis()
        if (now - lastErrorToastTime > 2800L) {
            lastErrorToastTime = now
            Toast.makeText(this, getString(R.string.offline_message), Toast.LENGTH_LONG).show()
        }
        if (!splashDone) {
            scheduleSplashHide()
        }
        webView.visibility = View.GONE
        // The overlay fades in only when not already shown, so repeated failures do not restart
        // the animation.
        if (offlineOverlay.visibility != View.VISIBLE) {
            offlineOverlay.alpha = 0f
            offlineOverlay.visibility = View.VISIBLE
            offlineOverlay.animate()
                .alpha(1f)
                .setDuration(180L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * Returns early only when both the overlay and card are visible. Otherwise it resets alpha,
     * scale and rotation, then cancels the old spinner before starting a new one so only one
     * infinite 650 ms-per-turn rotation runs.
     */
    fun showPageLoading() {
        if (pageLoadingOverlay.visibility == View.VISIBLE && pageLoadingCard.visibility == View.VISIBLE) {
            return
        }
        pageLoadingOverlay.alpha = 0f
        pageLoadingOverlay.visibility = View.VISIBLE
        pageLoadingCard.alpha = 0f
        pageLoadingCard.scaleX = 0.92f
        pageLoadingCard.scaleY = 0.92f
        pageLoadingCard.visibility = View.VISIBLE
        pageLoadingOverlay.animate()
            .alpha(1f)
            .setDuration(120L)
            .start()
        pageLoadingCard.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(200L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        cancelPageSpinner()
        pageLoadingOrbitContainer.rotation = 0f
        pageLoadingOrbit.rotation = 0f
        pageLoadingPulse.alpha = 0.58f
        pageLoadingPulse.scaleX = 1f
        pageLoadingPulse.scaleY = 1f
        pageSpinnerAnimator = ObjectAnimator.ofFloat(pageLoadingSpinner, View.ROTATION, 0f, 360f).apply {
            duration = 650L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    fun cancelPageSpinner() {
        pageSpinnerAnimator?.cancel()
        pageSpinnerAnimator = null
    }

    /**
     * The script checks query parameters, local and session storage, cookies, page globals,
     * labelled body text, a 24-character hex token on profile paths, data attributes and meta
     * tags, then raw HTML. It returns the first cleaned value, at most 80 characters and with no
     * whitespace, or an empty string. evaluateJavascript must be called on the UI thread, and its
     * result arrives as a JSON-encoded string.
     */
    fun probePlayerId(url: String) {
        if (!isHttpUrl(url)) {
            Log.d("PlayHub", "sync_player_id probe skipped non-http url=" + url)
            return
        }
        webView.evaluateJavascript(
            "\n            (function () {\n                function clean(value) {\n                    if (value === null || value === undefined) return \"\";\n                    var text = String(value).trim();\n                    if (!text) return \"\";\n                    if (text.length > 80) return \"\";\n                    if (/\\s/.test(text)) return \"\";\n                    return text;\n                }\n\n                var keys = [\n                    \"playerid\", \"player_id\", \"playerId\",\n                    \"userid\", \"user_id\", \"uid\",\n                    \"gameid\", \"game_id\",\n                    \"memberid\", \"member_id\"\n                ];\n\n                try {\n                    var params = new URL(window.location.href).searchParams;\n                    for (var i = 0; i < keys.length; i++) {\n                        var queryValue = clean(params.get(keys[i]));\n                        if (queryValue) return queryValue;\n                    }\n                } catch (e) {}\n\n                try {\n                    for (var j = 0; j < keys.length; j++) {\n                        var local = clean(window.localStorage ? localStorage.getItem(keys[j]) : \"\");\n                        if (local) return local;\n                        var session = clean(window.sessionStorage ? sessionStorage.getItem(keys[j]) : \"\");\n                        if (session) return session;\n                    }\n                } catch (e) {}\n\n                try {\n                    var cookie = document.cookie || \"\";\n                    if (cookie) {\n                        var segments = cookie.split(\";\");\n                        for (var c = 0; c < segments.length; c++) {\n                            var part = segments[c].split(\"=\");\n                            if (part.length < 2) continue;\n                            var k = part[0].trim().toLowerCase();\n                            if (keys.indexOf(k) >= 0) {\n                                var cv = clean(decodeURIComponent(part.slice(1).join(\"=\")));\n                                if (cv) return cv;\n                            }\n                        }\n                    }\n                } catch (e) {}\n\n                var globals = [\"playerId\", \"PLAYER_ID\", \"userId\", \"USER_ID\", \"uid\", \"gameId\", \"GAME_ID\"];\n                for (var g = 0; g < globals.length; g++) {\n                    try {\n                        var gv = clean(window[globals[g]]);\n                        if (gv) return gv;\n                    } catch (e) {}\n                }\n\n                var path = (window.location.pathname || \"\").toLowerCase();\n                if (document.body) {\n                    var text = document.body.innerText || \"\";\n                    var labelled = text.match(/(?:game\\s*id|player\\s*id)\\s*[:#-]?\\s*([A-Za-z0-9_-]{6,64})/i);\n                    if (labelled && labelled[1]) {\n                        var lv = clean(labelled[1]);\n                        if (lv) return lv;\n                    }\n\n                    if (path.indexOf(\"profile\") >= 0) {\n                        var raw = text.match(/\\b([a-f0-9]{24})\\b/i);\n                        if (raw && raw[1]) {\n                            var rv = clean(raw[1]);\n                            if (rv) return rv;\n                        }\n                    }\n                }\n\n                try {\n                    var fromAttr =\n                        document.querySelector('[data-player-id]') ||\n                        document.querySelector('[data-playerid]') ||\n                        document.querySelector('[data-user-id]') ||\n                        document.querySelector('[data-game-id]') ||\n                        document.querySelector('meta[name=\"player_id\"]') ||\n                        document.querySelector('meta[name=\"playerid\"]') ||\n                        document.querySelector('meta[name=\"user_id\"]');\n                    if (fromAttr) {\n                        var attrVal =\n                            clean(fromAttr.getAttribute('data-player-id')) ||\n                            clean(fromAttr.getAttribute('data-playerid')) ||\n                            clean(fromAttr.getAttribute('data-user-id')) ||\n                            clean(fromAttr.getAttribute('data-game-id')) ||\n                            clean(fromAttr.getAttribute('content'));\n                        if (attrVal) return attrVal;\n                    }\n                } catch (e) {}\n\n                try {\n                    var html = document.documentElement ? (document.documentElement.outerHTML || \"\") : \"\";\n                    if (html) {\n                        var rawMatch = html.match(/(?:\\\"|')?(?:playerid|player_id|userid|user_id|uid|gameid|game_id|memberid|member_id)(?:\\\"|')?\\s*[:=]\\s*(?:\\\"|')([A-Za-z0-9_-]{4,128})(?:\\\"|')/i);\n                        if (rawMatch && rawMatch[1]) {\n                            var hv = clean(rawMatch[1]);\n                            if (hv) return hv;\n                        }\n                    }\n                } catch (e) {}\n\n                return \"\";\n            })();\n        ",
            PlayerIdProbeCallback(this, url)::onReceiveValue,
        )
    }

    /**
     * Logs only when the subscription ID changes. It binds the subscription ID as the player ID,
     * unforced, only while no player ID is known; otherwise it stops after logging.
     */
    fun captureSubscriptionId(trigger: String) {
        val subscriptionId = currentSubscriptionId()
        if (subscriptionId.isBlank()) {
            Log.d("PlayHub", "subscription_id empty trigger=" + trigger)
            return
        }
        if (lastSubscriptionId != subscriptionId) {
            lastSubscriptionId = subscriptionId
            Log.i("PlayHub", "subscription_id captured id=$subscriptionId trigger=$trigger")
        }
        val playerId = lastPlayerId
        if (playerId == null || playerId.isBlank()) {
            bindPushSubscription(subscriptionId, webView.url ?: "", "onesignal_subscription", false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requests hardware acceleration for the window, which the WebView and the hardware layers
        // used by the splash rely on.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        )
        // The refresh rate is a preference only; the display picks the nearest mode it supports.
        window.attributes = window.attributes.apply {
            preferredRefreshRate = 120f
        }

        // Content draws behind the system bars; the top inset is handled on swipeRefresh below.
        EdgeToEdgeUtils.applyEdgeToEdge(window, true)
        setContentView(R.layout.activity_main)
        Log.i(
            "PlayHub",
            "main_started package=${packageName} version=1.0.0(1)",
        )

        swipeRefresh = findViewById(R.id.swipe_refresh)
        webView = findViewById(R.id.web_view)
        splashContainer = findViewById(R.id.splash_container)
        splashSun = findViewById(R.id.splash_sun)
        splashMoon = findViewById(R.id.splash_moon)
        splashStarLayer = findViewById(R.id.splash_star_layer)
        splashFogLayer = findViewById(R.id.splash_fog_layer)
        splashGlassLayer = findViewById(R.id.splash_glass_layer)
        splashCoreScene = findViewById(R.id.splash_core_scene)
        splashLudoCrownBadge = findViewById(R.id.splash_ludo_crown_badge)
        splashEarth = findViewById(R.id.splash_earth)
        splashBadge = findViewById(R.id.splash_badge)
        splashGlow = findViewById(R.id.splash_glow)
        splashOrbitRing = findViewById(R.id.splash_orbit_ring)
        splashTokenOrbit = findViewById(R.id.splash_token_orbit)
        splashTokenCrown = findViewById(R.id.splash_token_crown)
        splashTokenDice3d = findViewById(R.id.splash_token_dice3d)
        splashGamePlanetLudo = findViewById(R.id.splash_game_planet_ludo)
        splashGamePlanetCarrom = findViewById(R.id.splash_game_planet_carrom)
        splashGamePlanetDice = findViewById(R.id.splash_game_planet_dice)
        splashGamePlanetFruit = findViewById(R.id.splash_game_planet_fruit)
        quickTileViews.clear()
        quickTileViews += findViewById<View>(R.id.quick_tile_ludo)
        quickTileViews += findViewById<View>(R.id.quick_tile_carrom)
        quickTileViews += findViewById<View>(R.id.quick_tile_winner_board)
        quickTileViews += findViewById<View>(R.id.quick_tile_reward_center)
        quickTileViews += findViewById<View>(R.id.quick_tile_deposit_tokens)
        quickTileViews += findViewById<View>(R.id.quick_tile_refer_earn)
        splashTitle = findViewById(R.id.splash_title)
        splashSubtitle = findViewById(R.id.splash_subtitle)
        pageLoadingOverlay = findViewById(R.id.loading_overlay)
        pageLoadingCard = findViewById(R.id.loading_card)
        pageLoadingPulse = findViewById(R.id.loading_pulse)
        pageLoadingOrbitContainer = findViewById(R.id.loading_orbit_container)
        pageLoadingOrbit = findViewById(R.id.loading_orbit)
        pageLoadingSpinner = findViewById(R.id.loading_spinner)
        quickActionsScroll = findViewById(R.id.kkmm_upgrade_actions_scroll)
        quickActionsContainer = findViewById(R.id.quick_actions_container)
        inAppNotificationBanner = findViewById(R.id.in_app_notification_banner)
        inAppNotificationIcon = findViewById(R.id.in_app_notification_icon)
        inAppNotificationTitle = findViewById(R.id.in_app_notification_title)
        inAppNotificationMessage = findViewById(R.id.in_app_notification_message)
        inAppNotificationAction = findViewById(R.id.in_app_notification_action)
        inAppNotificationClose = findViewById(R.id.in_app_notification_close)
        offlineOverlay = findViewById(R.id.offline_overlay)
        offlineRetryButton = findViewById(R.id.offline_retry_button)

        // A cached http(s) home URL replaces the about:blank default; otherwise the default stays.
        homeTarget = loadCachedHomeTarget() ?: homeTarget
        // Blank stored values become null, so a saved empty ID counts as unknown, and a missing
        // source reads as cached.
        lastPlayerId = prefs.getString(KEY_LAST_PLAYER_ID, null)?.trim()?.takeIf { it.isNotBlank() }
        playerIdSource = prefs.getString(KEY_LAST_PLAYER_SOURCE, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: "cached"
        if (lastPlayerId != null) {
            Log.i("PlayHub", "restored cached player_id=$lastPlayerId source=$playerIdSource")
        }
        // Set before scheduleSplashHide so the 2600 ms minimum is counted from this point.
        splashStartTime = System.currentTimeMillis()
        // The layout's own top padding is read once, before any insets are applied, and handed to
        // the listener.
        val basePaddingTop = swipeRefresh.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(swipeRefresh, InsetsPaddingListener(basePaddingTop))
        ViewCompat.requestApplyInsets(swipeRefresh)
        setSplashLayerType(true)

        // Each splash view starts offset, shrunk or transparent, and the animations below bring it
        // to rest.
        splashSun.alpha = 0f
        splashSun.scaleX = 0.86f
        splashSun.scaleY = 0.86f
        splashMoon.alpha = 0f
        splashMoon.translationX = -12f
        splashMoon.translationY = -8f
        splashStarLayer.alpha = 0f
        splashFogLayer.alpha = 0f
        splashFogLayer.translationX = -28f
        splashGlassLayer.alpha = 0f
        splashCoreScene.alpha = 0f
        splashCoreScene.translationY = 84f
        splashCoreScene.scaleX = 0.54f
        splashCoreScene.scaleY = 0.54f
        splashLudoCrownBadge.alpha = 0f
        splashLudoCrownBadge.translationY = -26f
        splashEarth.alpha = 0f
        splashEarth.rotation = -18f
        splashEarth.scaleX = 0.42f
        splashEarth.scaleY = 0.42f
        splashEarth.translationY = 34f
        splashBadge.alpha = 0f
        splashBadge.rotation = -180f
        splashBadge.scaleX = 1.85f
        splashBadge.scaleY = 1.85f
        splashBadge.translationY = 0f
        splashGlow.alpha = 0f
        splashGlow.scaleX = 0.38f
        splashGlow.scaleY = 0.38f
        splashOrbitRing.alpha = 0f
        splashOrbitRing.rotation = 220f
        splashOrbitRing.scaleX = 0.46f
        splashOrbitRing.scaleY = 0.46f
        splashTokenOrbit.alpha = 0f
        splashTokenOrbit.scaleX = 0.92f
        splashTokenOrbit.scaleY = 0.92f
        splashTokenCrown.alpha = 0f
        splashTokenCrown.translationX = -20f
        splashTokenDice3d.alpha = 0f
        splashTokenDice3d.scaleX = 0.80f
        splashTokenDice3d.scaleY = 0.80f
        val planets = listOf(
            splashGamePlanetLudo,
            splashGamePlanetCarrom,
            splashGamePlanetDice,
            splashGamePlanetFruit,
        )
        // Planets 0 and 2 start 130 px to the left, planets 1 and 3 start to the right; the first
        // two start 26 px up, the last two 30 px down.
        planets.forEachIndexed { index, planet ->
            planet.alpha = 0f
            planet.scaleX = 0.74f
            planet.scaleY = 0.74f
            planet.translationX = if (index % 2 == 0) -130f else 130f
            planet.translationY = if (index < 2) -26f else 30f
        }
        // Tiles start at scale 0.7 with translationY of 0, 6 or 12 by index modulo 3. The later
        // animation changes only alpha and scale, so these offsets remain.
        quickTileViews.forEachIndexed { index, tile ->
            tile.alpha = 0f
            tile.scaleX = 0.70f
            tile.scaleY = 0.70f
            tile.translationY = (index % 3) * 6f
        }
        splashTitle.alpha = 0f
        splashTitle.translationY = 18f
        splashSubtitle.alpha = 0f
        splashSubtitle.translationY = 14f

        splashGlassLayer.animate()
            .alpha(0.66f)
            .setDuration(520L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashStarLayer.animate()
            .alpha(1f)
            .setDuration(420L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashSun.animate()
            .alpha(0.72f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(760L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashMoon.animate()
            .alpha(0.92f)
            .translationX(0f)
            .translationY(0f)
            .setDuration(680L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashFogLayer.animate()
            .alpha(0.74f)
            .translationX(0f)
            .setDuration(520L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashCoreScene.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(560L)
            .setInterpolator(OvershootInterpolator(1.35f))
            .start()
        splashEarth.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .rotation(0f)
            .setDuration(700L)
            .setInterpolator(OvershootInterpolator(1.55f))
            .start()
        splashBadge.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .rotation(360f)
            .setDuration(760L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashGlow.animate()
            .alpha(0.96f)
            .scaleX(1.12f)
            .scaleY(1.12f)
            .setDuration(620L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashOrbitRing.animate()
            .alpha(0.92f)
            .scaleX(1f)
            .scaleY(1f)
            .rotation(0f)
            .setDuration(680L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashTokenOrbit.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(660L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashTokenCrown.animate()
            .alpha(1f)
            .translationX(0f)
            .setDuration(740L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashTokenDice3d.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(720L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        // Entrances are staggered by 90 ms: planets start at 180, 270, 360 and 450 ms.
        planets.forEachIndexed { index, planet ->
            planet.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .setStartDelay(180L + index * 90L)
                .setDuration(760L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        splashLudoCrownBadge.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(120L)
            .setDuration(620L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        // Tiles start 65 ms apart, from 120 ms up to 445 ms for the sixth.
        quickTileViews.forEachIndexed { index, tile ->
            tile.animate()
                .alpha(0.96f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(120L + index * 65L)
                .setDuration(540L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        splashTitle.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(260L)
            .setDuration(420L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        splashSubtitle.animate()
            .alpha(0.90f)
            .translationY(0f)
            .setStartDelay(330L)
            .setDuration(420L)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // These four loops repeat indefinitely, and only hideSplash and onDestroy cancel them.
        badgeRotationAnimator = ObjectAnimator.ofFloat(splashBadge, View.ROTATION, 0f, 360f).apply {
            duration = 2600L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        earthPulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            splashEarth,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.075f, 1.0f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.075f, 1.0f),
        ).apply {
            duration = 1150L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        glowPulseAnimator = ObjectAnimator.ofFloat(splashGlow, View.ALPHA, 0.62f, 1f, 0.62f).apply {
            duration = 980L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        orbitRingAnimator = ObjectAnimator.ofFloat(splashOrbitRing, View.ROTATION, 0f, -360f).apply {
            duration = 1800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }

        scheduleSplashHide()

        offlineRetryButton.setOnClickListener(OverlayClickListener(this, 0))

        inAppNotificationClose.setOnClickListener(OverlayClickListener(this, 1))

        inAppNotificationBanner.setOnClickListener(OverlayClickListener(this, 3))

        inAppNotificationAction.setOnClickListener(OverlayClickListener(this, 2))

        // Returning true tells the layout its child can still scroll up, which blocks the pull
        // gesture. That happens when pull-to-refresh is off or the page is not at its top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            !homeTarget.pullToRefreshEnabled || webView.canScrollVertically(-1)
        }
        // Checks the setting again because the config can change after the gesture starts; a
        // disabled refresh just clears the spinner.
        swipeRefresh.setOnRefreshListener {
            if (!homeTarget.pullToRefreshEnabled) {
                swipeRefresh.isRefreshing = false
                return@setOnRefreshListener
            }
            webView.reload()
        }
        updateRefreshEnabled()

        // Back walks WebView history first and offers the exit dialog only on the first page.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        showExitDialog()
                    }
                }
            },
        )

        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies must be enabled per WebView, so this is called with this instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // The long-click listener and the empty context-menu listener below both stop the
        // WebView's default long-press menu.
        webView.isLongClickable = false
        webView.isHapticFeedbackEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.isScrollbarFadingEnabled = true
        webView.setOnLongClickListener(SuppressLongClickListener())
        webView.setOnCreateContextMenuListener(EmptyContextMenuListener())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.defaultFocusHighlightEnabled = false
        }

        // A fixed textZoom of 100 keeps the system font size from rescaling pages. Compatibility
        // mode lets some insecure subresources load on https pages.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            offscreenPreRaster = true
            // Appends a suffix to the WebView's default agent, and the result is copied into
            // userAgent for the push-bind requests.
            userAgentString = "${userAgentString} ${getString(R.string.app_user_agent_suffix)}"
        }
        userAgent = webView.settings.userAgentString

        // Pages see this bridge under the given global name. JavaScript-interface calls arrive on
        // a background thread, which is why the player-ID report is marshalled onto the UI thread
        // with runOnUiThread.
        webView.addJavascriptInterface(
            WebAppBridge(
                applicationContext,
                { lastPlayerId ?: "" },
                { playerId: String -> runOnUiThread(StatusReportTask(this, playerId, 1)) },
            ),
            "TopGamingNative",
        )
        webView.webChromeClient = WebChromeHandler(this)
        webView.webViewClient = PageWebViewClient(this)

        // Both listeners are removed again in onDestroy so the SDK does not keep this activity
        // alive.
        OneSignal.Notifications.addForegroundLifecycleListener(foregroundNotificationListener)
        OneSignal.Notifications.addClickListener(notificationClickListener)

        coroutineScope.launch {
            requestPermission(this@MainActivity)
        }
        captureSubscriptionId("on_create")

        // Saved WebView state takes priority, then a launch notification, then the home URL. For
        // an external notification the home page is loaded behind before the link is handed to
        // another app.
        val restored = savedInstanceState != null
        val launchTarget = parseNotificationPayloadFromIntent(intent)
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else if (launchTarget != null) {
            if (launchTarget.openMode == NotificationOpenMode.EXTERNAL && isHttpUrl(homeTarget.homeUrl)) {
                isNavigatingToTarget = true
                webView.loadUrl(homeTarget.homeUrl)
            }
            handleNotificationTarget(launchTarget)
        } else if (isHttpUrl(homeTarget.homeUrl)) {
            isNavigatingToTarget = true
            webView.loadUrl(homeTarget.homeUrl)
        }

        // True only for a fresh start with no notification or an external one. A cold start from
        // an internal notification gives false, so rulesRefresh receives true.
        val allowAutoRedirect = !restored && (launchTarget == null || launchTarget.openMode == NotificationOpenMode.EXTERNAL)
        lastResumeCheckTime = System.currentTimeMillis()
        coroutineScope.launch { rulesRefresh(this@MainActivity, !allowAutoRedirect) }
    }

    /**
     * Unregisters the network callback and cancels coroutines and queued runnables before anything
     * else, so none of them reach views afterwards. The WebView is destroyed before
     * super.onDestroy.
     */
    override fun onDestroy() {
        if (networkCallbackRegistered) {
            runCatching { connectivityManagerSupplier.value.unregisterNetworkCallback(networkCallback) }
            networkCallbackRegistered = false
        }
        coroutineScope.cancel()
        cancelPendingCallbacks()
        mainHandler.removeCallbacks(bannerHideRunnable)
        OneSignal.Notifications.removeForegroundLifecycleListener(foregroundNotificationListener)
        OneSignal.Notifications.removeClickListener(notificationClickListener)
        badgeRotationAnimator?.cancel()
        earthPulseAnimator?.cancel()
        glowPulseAnimator?.cancel()
        orbitRingAnimator?.cancel()
        orbitAnimators.forEach { it.cancel() }
        orbitAnimators.clear()
        standardAnimators.forEach { it.cancel() }
        standardAnimators.clear()
        floatingAnimators.forEach { it.cancel() }
        floatingAnimators.clear()
        mainHandler.removeCallbacks(splashHideRunnable)
        cancelPageSpinner()
        // Answers any open file chooser with null so the page is not left waiting on a destroyed
        // activity.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        webView.destroy()
        super.onDestroy()
    }

    /**
     * setIntent makes later getIntent calls see this intent. The notification extras are removed
     * after handling so re-reading the intent cannot open the same target twice.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        parseNotificationPayloadFromIntent(intent)?.let { target ->
            handleNotificationTarget(target)
            intent.removeExtra(EXTRA_NOTIFICATION_URL)
            intent.removeExtra(EXTRA_NOTIFICATION_OPEN_MODE)
        }
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to persistent storage before the app can be killed. pauseTimers
        // affects all WebViews in the process, not just this one.
        CookieManager.getInstance().flush()
        webView.onPause()
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
        captureSubscriptionId("on_resume")
        val now = System.currentTimeMillis()
        // With a 15 s throttle, resumes at 10 s and 20 s after the last check refresh only on the
        // second.
        if (now - lastResumeCheckTime > 15_000L) {
            lastResumeCheckTime = now
            coroutineScope.launch { rulesRefresh(this@MainActivity, true) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back-forward list so onCreate can restore it instead of loading the
        // home URL.
        webView.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The flag keeps this from registering twice when onStart runs again without an onStop in
        // between.
        if (!networkCallbackRegistered) {
            runCatching {
                connectivityManagerSupplier.value.registerDefaultNetworkCallback(networkCallback)
            }
                .onSuccess { networkCallbackRegistered = true }
        }
        // Shows the offline state at once, using the current URL, without waiting for a load
        // error.
        if (!isNetworkAvailable()) {
            startedOffline = true
            onPageFailed(webView.url)
        }
    }

    override fun onStop() {
        if (networkCallbackRegistered) {
            // Unregistered before super.onStop, so no connectivity events arrive while the
            // activity is stopped.
            runCatching { connectivityManagerSupplier.value.unregisterNetworkCallback(networkCallback) }
            networkCallbackRegistered = false
        }
        super.onStop()
    }

    /**
     * The ID and source are persisted on every call. A repeated ID only rebinds, subject to the
     * 1200 ms de-duplication, while a new ID is first sent to the push SDK as login, tag and alias
     * inside runCatching, so an SDK failure still lets the bind proceed.
     */
    fun savePlayerId(playerId: String, source: String) {
        val token = playerId.trim()
        if (token.isBlank()) {
            return
        }
        playerIdSource = source.trim().ifBlank { "unknown" }
        persistLastPlayerId(token, playerIdSource)
        Log.i("PlayHub", "player_id captured id=$token source=$playerIdSource")
        if (token == lastPlayerId) {
            val currentUrl = webView.url.orEmpty()
            bindPushSubscription(
                playerId = token,
                pageUrl = currentUrl,
                source = playerIdSource,
                force = false,
            )
            return
        }
        lastPlayerId = token
        runCatching {
            OneSignal.login(token)
            OneSignal.User.addTag("player_id", token)
            OneSignal.User.addAlias("player_id", token)
        }
        val currentUrl = webView.url.orEmpty()
        bindPushSubscription(token, currentUrl, playerIdSource, false)
    }

    /**
     * apply() writes asynchronously; the in-memory preferences update at once.
     */
    fun persistLastPlayerId(token: String, playerIdSource: String) {
        prefs.edit()
            .putString(KEY_LAST_PLAYER_ID, token)
            .putString(KEY_LAST_PLAYER_SOURCE, playerIdSource)
            .apply()
    }

    fun showExitBlockingDialog(
        title: String,
        message: String,
        primaryText: String,
        primaryAction: () -> Unit,
        secondaryText: String? = null,
        secondaryAction: (() -> Unit)? = null,
    ) {
        // Passes everything to TopControlDialog; the optional secondary button is given first.
        TopControlDialog(this, secondaryText, secondaryAction, title, message, primaryText, primaryAction).run()
    }

    fun updateRefreshEnabled() {
        // Turning refresh off also stops a spinner that is already running.
        swipeRefresh.isEnabled = homeTarget.pullToRefreshEnabled
        if (!homeTarget.pullToRefreshEnabled) {
            swipeRefresh.isRefreshing = false
        }
    }

    companion object {
        private const val EXTRA_NOTIFICATION_URL = "topgaming_notification_url"
        private const val EXTRA_NOTIFICATION_OPEN_MODE = "topgaming_notification_open_mode"
        private const val KEY_LAST_PLAYER_ID = "last_player_id"
        private const val KEY_LAST_PLAYER_SOURCE = "last_player_source"

        /**
         * First looks for exact-case keys in list order through getQueryParameter. If none is
         * found, a case-insensitive regex scans the raw query, so PLAYER_ID=ab%20c still yields
         * "ab c" after decoding.
         */
        @JvmStatic
        fun extractPlayerIdFromUrl(url: String): String? {
            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
            val keys = listOf(
                "playerid", "playerId", "player_id", "userid", "user_id", "uid", "gameid",
                "game_id", "memberid", "member_id",
            )
            val fromQuery = keys.asSequence()
                .mapNotNull { key -> uri.getQueryParameter(key) }
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() }
            if (fromQuery != null && fromQuery.isNotBlank()) {
                return fromQuery
            }
            val encodedQuery = uri.encodedQuery ?: ""
            if (encodedQuery.isBlank()) {
                return null
            }
            val match = Regex("(?i)(?:^|&)(?:playerid|player_id|userid|user_id|uid|gameid|game_id|memberid|member_id)=([^&]+)")
                .find(encodedQuery) ?: return null
            val value = Uri.decode(match.groupValues[1]).trim()
            return if (value.isNotBlank()) value else null
        }

        @JvmStatic
        fun extractPlayerIdFromText(text: String): String? {
            if (text.isBlank()) {
                return null
            }
            // Takes the first key followed by = or :, optional spaces and an optional quote, then
            // 3 to 128 of letters, digits, dot, underscore or dash. For example player_id:
            // 'abc123' yields abc123.
            val match = Regex("(?i)(?:playerid|player_id|userid|user_id|uid|gameid|game_id|memberid|member_id)\\s*(?:=|:)\\s*['\\\"]?([A-Za-z0-9._-]{3,128})")
                .find(text) ?: return null
            val value = match.groupValues[1].trim()
            return if (value.isNotBlank()) value else null
        }

        @JvmStatic
        fun isHttpUrl(url: String): Boolean {
            // Scheme comparison ignores case. A relative path such as /x has no scheme and gives
            // false.
            val scheme = Uri.parse(url).scheme?.lowercase(Locale.US) ?: ""
            return scheme == "http" || scheme == "https"
        }

        @JvmStatic
        fun normalizeHost(host: String?): String =
            host?.trim()?.lowercase(Locale.US)?.removePrefix("www.")?.removePrefix("m.") ?: ""
    }
}
