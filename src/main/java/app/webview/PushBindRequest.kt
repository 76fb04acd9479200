/*
 * Sends a GET request to the endpoint, adding the cookie and user agent only when they are
 * non-blank, and logs the status code with the first 220 characters of the body. After a 2xx
 * response, and only while currentPlayerId is blank, it reads an id from the JSON body and stores
 * it on the activity. The network I/O blocks the calling thread, and the activity's fields are
 * written on the UI thread.
 */
package app.webview

import android.util.Log
import com.quavitia.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun pushBind(endpoint: String, cookie: String, ua: String, playerId: String, source: String, subId: String, targetUrl: String, currentPlayerId: String, activity: MainActivity) {
    // Every exception in this block, including a malformed endpoint or a failed connect, ends up
    // as the failure that is logged at the end.
    val result = runCatching {
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 7000
        connection.readTimeout = 7000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "*/*")
        if (cookie.isNotBlank()) connection.setRequestProperty("Cookie", cookie)
        if (ua.isNotBlank()) connection.setRequestProperty("User-Agent", ua)
        try {
            val code = connection.responseCode
            // A failure while reading the body only empties the body.
            val body = runCatching {
                // For codes 200 to 399 the body comes from inputStream, and for any other code
                // from errorStream; errorStream can be null, which leaves the body as "".
                val stream = if (code in 200..399) connection.inputStream else connection.errorStream
                stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }.getOrDefault("")
            code to body
        } finally {
            // This runs even when responseCode throws, so the connection is released on both
            // paths.
            connection.disconnect()
        }
    }
    val value = result.getOrNull()
    if (value != null) {
        val code = value.first
        val body = value.second
        Log.d(
            "PlayHub",
            "push_bind hit code=$code player_id=${if (playerId.isBlank()) "<empty>" else playerId} source=$source sub_id=${if (subId.isBlank()) "<empty>" else subId} url=$targetUrl cookie=${cookie.isNotBlank()} body=${body.take(220)}"
        )
        // The id lookup falls through player_id, then external_id, then user_id, trimming each
        // one. For example, {"external_id":" abc "} gives "abc". A body that is not JSON throws,
        // which becomes "".
        if (code in 200..299 && currentPlayerId.isBlank() && body.isNotBlank()) {
            val extractedId = runCatching {
                val obj = JSONObject(body)
                val direct = obj.optString("player_id").trim()
                val fallback = if (direct.isNotBlank()) direct else obj.optString("external_id").trim()
                if (fallback.isNotBlank()) fallback else obj.optString("user_id").trim()
            }.getOrDefault("")
            if (extractedId.isNotBlank()) {
                // All four writes go together in one posted block, so readers on the UI thread see
                // the id, timestamp and source change at the same time.
                activity.runOnUiThread {
                    activity.lastPlayerId = extractedId
                    activity.lastPlayerIdTs = System.currentTimeMillis()
                    activity.playerIdSource = source
                    activity.persistLastPlayerId(extractedId, source)
                }
            }
        }
    }
    // Non-2xx responses are logged as hits above; only thrown exceptions reach this branch.
    val error = result.exceptionOrNull()
    if (error != null) {
        Log.w(
            "PlayHub",
            "push_bind failed player_id=$playerId source=$source sub_id=$subId url=$targetUrl error=${error.message}"
        )
    }
}
