/*
 * Acts as a () -> Unit that carries out one UI action chosen by mode, with arg as its text or URI.
 * Mode 0 copies to the clipboard, 1 opens the URI with ACTION_VIEW, 2 shares trimmed text through
 * a chooser, 3 shows a short toast, and any other value calls MainActivity.openExternal. Modes 0
 * to 3 cast owner to WebAppBridge and the rest cast it to MainActivity, so an owner that does not
 * match its mode throws ClassCastException.
 */
package app.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.quavitia.app.MainActivity
import com.quavitia.app.R

internal class UiActionTask(
    private val owner: Any,
    private val arg: String,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        val text = arg
        when (mode) {
            0 -> { val bridge=owner as WebAppBridge; (bridge.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("copied_text", text)); bridge.showMessage(bridge.context.getString(R.string.bridge_link_copied)) }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when bridge.context is not an
            // Activity. A start that throws, such as when no app handles the URI, shows the
            // invalid-link message instead.
            1 -> { val intent=Intent(Intent.ACTION_VIEW, Uri.parse(text)).apply{addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)}; val bridge=owner as WebAppBridge; val context=bridge.context; runCatching{context.startActivity(intent)}.onFailure{ bridge.showMessage(context.getString(R.string.bridge_invalid_link)) } }
            // Both the share intent and its chooser carry NEW_TASK, and the failure message
            // appears when the chooser cannot be started.
            2 -> { val trimmedText=text.trim(); val intent=Intent(Intent.ACTION_SEND).apply{type="text/plain";putExtra(Intent.EXTRA_TEXT,trimmedText);addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)}; val bridge=owner as WebAppBridge; val context=bridge.context; runCatching{context.startActivity(Intent.createChooser(intent,context.getString(R.string.bridge_share_chooser_title)).apply{addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)})}.onFailure{ bridge.showMessage(context.getString(R.string.bridge_share_unavailable)) } }
            3 -> Toast.makeText((owner as WebAppBridge).context, text, Toast.LENGTH_SHORT).show()
            else -> (owner as MainActivity).openExternal(text)
        }
    }
}
