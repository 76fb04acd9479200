package app.webview

import android.graphics.BitmapFactory
import com.quavitia.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the in-app banner's icon off the main thread and shows it only while the icon view's tag
 * still holds this URL, so a later banner's icon is never replaced by an earlier download.
 */
class InAppIconUpdater(
    private val activity: MainActivity,
    private val iconUrl: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = withContext(Dispatchers.IO) {
            // Any failure, such as a bad URL, a timeout or an I/O error, gives null. So does data
            // BitmapFactory cannot decode. A null bitmap ends the call and nothing is shown.
            runCatching {
                val connection = URL(iconUrl).openConnection() as HttpURLConnection
                // Six seconds each for connect and read, so a stalled host cannot hold the
                // download open indefinitely.
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                try {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
        } ?: return
        // After withContext, the rest runs in the caller's context again.
        val icon = activity.inAppNotificationIcon
        if (icon.tag == iconUrl) {
            icon.setImageBitmap(bitmap)
        }
    }
}
