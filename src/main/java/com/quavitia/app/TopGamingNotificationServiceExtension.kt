/*
 * Rewrites each incoming OneSignal push before it is shown, choosing its tap action and picture
 * from the payload. onNotificationReceived resolves a target URL, an open mode and an image URL
 * from the additional data, falling back to the launch URL. It downloads the image, builds a
 * PendingIntent to MainActivity, then installs an extender that configureBuilder later applies to
 * the NotificationCompat builder. The URL helpers return an empty string, not null, when nothing
 * usable is found, and callers test for blank.
 */
package com.quavitia.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat

import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONObject

@Keep
class TopGamingNotificationServiceExtension : INotificationServiceExtension {
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val targetUrl = resolveTargetUrl(event.notification.additionalData, event.notification.launchURL)
        val openMode = resolveOpenMode(event.notification.additionalData)
        val imageUrl = resolveNotificationImageUrl(event.notification.additionalData, event.notification.launchURL)
        // The download runs here, before the extender, so the builder receives a decoded bitmap,
        // or null when there is no URL or the fetch fails.
        val largeIcon = if (imageUrl.isNotBlank()) fetchBitmap(imageUrl) else null
        val pendingIntent = buildContentIntent(event.context, targetUrl, openMode)
        // The lambda captures the values computed above and runs only when the builder is
        // configured.
        event.notification.setExtender { builder -> configureBuilder(event, pendingIntent, largeIcon, builder) }
    }

    private fun configureBuilder(
        event: INotificationReceivedEvent,
        pendingIntent: PendingIntent?,
        largeIcon: Bitmap?,
        builder: NotificationCompat.Builder,
    ): NotificationCompat.Builder {
        builder.setChannelId("topgaming_alerts_v1")
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // App icon resource, used both as small icon and default large icon
        builder.setSmallIcon(R.mipmap.ic_launcher)
        // The launcher icon is the default large icon and is replaced below when a picture was
        // fetched.
        builder.setLargeIcon(
            BitmapFactory.decodeResource(
                event.context.resources,
                R.mipmap.ic_launcher,
            )
        )
        builder.setAutoCancel(true)

        // With no URL, no content intent is set, so the builder keeps whatever tap action it
        // already has.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        // The fetched picture serves as both the expanded big picture and the collapsed large
        // icon, with the body as summary text.
        if (largeIcon != null) {
            val bigPictureStyle = NotificationCompat.BigPictureStyle()
            bigPictureStyle.bigPicture(largeIcon)
            bigPictureStyle.setSummaryText(event.notification.body)
            builder.setStyle(bigPictureStyle)
            builder.setLargeIcon(largeIcon)
        }

        return builder
    }

    private fun buildContentIntent(context: Context, targetUrl: String, openMode: String): PendingIntent? {
        if (targetUrl.isBlank()) {
            return null
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "com.quavitia.app.NOTIFICATION_OPEN"
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity rather than stacking a new
            // one, and NEW_TASK allows the start from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("topgaming_notification_url", targetUrl)
            putExtra("topgaming_notification_open_mode", openMode)
        }

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() and 0x7fffffffL).toInt(),
            intent,
            flags,
        )
    }

    private fun resolveTargetUrl(additionalData: JSONObject?, fallbackUrl: String?): String {
        // Keys are tried in order, and the first non-blank one wins; "link" is taken as is. The
        // result is trimmed, and if blank the untrimmed fallback is returned.
        val resolved = (additionalData?.optString("targetUrl")?.ifBlank { null }
            ?: additionalData?.optString("target_url")?.ifBlank { null }
            ?: additionalData?.optString("url")?.ifBlank { null }
            ?: additionalData?.optString("link")).orEmpty().trim()

        return if (resolved.isBlank()) fallbackUrl.orEmpty() else resolved
    }

    private fun resolveOpenMode(additionalData: JSONObject?): String {
        // "open_mode" is used even when blank. Any value except the three synonyms, including a
        // missing one, becomes "internal"; " Browser " becomes "external".
        val raw = additionalData?.optString("openMode")?.ifBlank { null }
            ?: additionalData?.optString("open_mode")
            ?: ""
        val normalized = raw.trim().lowercase(Locale.US)
        return when (normalized) {
            "external", "outside", "browser" -> "external"
            else -> "internal"
        }
    }

    private fun resolveNotificationImageUrl(additionalData: JSONObject?, fallbackUrl: String?): String {
        val targetUrl = resolveTargetUrl(additionalData, fallbackUrl)
        val configuredImage = extractImageUrl(additionalData).let { image ->
            when {
                image.isBlank() -> deriveYoutubeThumbnail(targetUrl)
                image.startsWith("//") -> "https:$image"
                image.startsWith("/") -> resolveRelativeImage(image, targetUrl)
                else -> image
            }
        }

        // Anything still not http or https is dropped, such as "img/a.png" with no leading slash.
        return if (isHttpOrHttps(configuredImage)) configuredImage else ""
    }

    private fun extractImageUrl(additionalData: JSONObject?): String {
        if (additionalData == null) return ""
        val keys = arrayOf(
            "imageUrl",
            "image_url",
            "image",
            "big_picture",
            "bigPicture",
            "chrome_web_image",
            "chromeWebImage",
            "large_icon",
            "largeIcon",
            "notification_image",
            "thumbnail",
            "thumb",
            "picture",
            "img",
            "imageLink",
        )

        // The first non-blank value, after trimming, is returned, following the array order.
        for (key in keys) {
            val value = additionalData.optString(key).trim()
            if (value.isNotBlank()) {
                return value
            }
        }

        return ""
    }

    private fun deriveYoutubeThumbnail(targetUrl: String): String {
        val normalizedUrl = targetUrl.trim()
        if (normalizedUrl.isBlank()) {
            return ""
        }

        val uri = try {
            Uri.parse(normalizedUrl)
        } catch (e: Throwable) {
            null
        } ?: return ""

        val host = uri.host?.lowercase(Locale.US) ?: ""
        val videoId = when {
            host.contains("youtu.be") -> uri.pathSegments.firstOrNull()
            host.contains("youtube.com") && uri.path?.startsWith("/shorts/") == true -> uri.pathSegments.getOrNull(1)
            host.contains("youtube.com") && uri.path?.startsWith("/embed/") == true -> uri.pathSegments.getOrNull(1)
            host.contains("youtube.com") -> uri.getQueryParameter("v")
            else -> null
        }?.trim().orEmpty()

        return if (videoId.isBlank()) {
            ""
        } else {
            "https://img.youtube.com/vi/$videoId/hqdefault.jpg"
        }
    }

    private fun resolveRelativeImage(relativePath: String, targetUrl: String): String {
        if (!isHttpOrHttps(targetUrl)) {
            return ""
        }

        val uri = try {
            Uri.parse(targetUrl)
        } catch (e: Throwable) {
            null
        } ?: return ""

        val host = uri.encodedAuthority ?: uri.host.orEmpty()
        if (host.isBlank()) {
            return ""
        }

        val scheme = uri.scheme ?: "https"
        return "$scheme://$host$relativePath"
    }

    private fun fetchBitmap(url: String): Bitmap? {
        return try {
            // Connect and read each time out after 6 seconds. Any exception yields null, and
            // decodeStream also returns null for data it cannot decode.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")
            try {
                connection.inputStream.use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            } finally {
                // Disconnect runs even when reading or decoding throws.
                connection.disconnect()
            }
        } catch (e: Throwable) {
            null
        }
    }

    private fun isHttpOrHttps(url: String): Boolean {
        val scheme = try {
            Uri.parse(url).scheme
        } catch (e: Throwable) {
            null
        }

        // Only the scheme is compared, case-insensitively. A parse failure or a missing scheme
        // gives false.
        val normalized = scheme?.lowercase(Locale.US).orEmpty()
        return normalized == "http" || normalized == "https"
    }
}
