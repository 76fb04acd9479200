/*
 * Gives the page's JavaScript a small set of calls. Copying, opening, sharing and messages are
 * queued on the main looper through one Handler, while paste and the player ID get and set answer
 * at once on the calling thread. Null strings from the page become empty before use.
 */
package app.webview

import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The page's `TopGamingNative` object. The page calls it on the WebView's JavaScript thread;
 * copy, open, share and messages run as UiActionTask on the main thread.
 */
class WebAppBridge(
    val context: Context,
    private val playerIdProvider: () -> String,
    private val playerIdListener: (String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun showMessage(message: String) {
        runOnMain(UiActionTask(this, message, 3))
    }

    @JavascriptInterface
    fun copyText(text: String?) {
        runOnMain(UiActionTask(this, text.orEmpty(), 0))
    }

    @JavascriptInterface
    fun openExternal(url: String?) {
        runOnMain(UiActionTask(this, url.orEmpty(), 1))
    }

    @JavascriptInterface
    fun shareText(text: String?) {
        runOnMain(UiActionTask(this, text.orEmpty(), 2))
    }

    @JavascriptInterface
    fun pasteText(): String {
        // Runs on the JavaScript thread and returns synchronously, reading only the first clip
        // item. A non-text item is coerced to text, and an empty or absent clip gives an empty
        // string.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return ""
        if (clip.itemCount == 0) {
            return ""
        }
        return clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
    }

    @JavascriptInterface
    fun setPlayerId(playerId: String?) {
        playerIdListener(playerId.orEmpty())
    }

    @JavascriptInterface
    fun getPlayerId(): String = playerIdProvider()

    private fun runOnMain(task: () -> Unit) {
        // post queues the task and returns at once, so the page's call doesn't wait for the action
        // to finish.
        mainHandler.post(task)
    }
}
