/*
 * Runs once per process start, before any activity. It initializes OneSignal with the app ID from
 * resources and, on Android 8 and later, registers a high-importance notification channel under a
 * fixed ID.
 */
package com.quavitia.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.onesignal.OneSignal

/** The app's start: OneSignal and the channel that TopGamingNotificationServiceExtension posts to. */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id))
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "topgaming_alerts_v1",
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
