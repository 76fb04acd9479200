package app.webview

import android.widget.Toast
import com.onesignal.OneSignal
import com.quavitia.app.MainActivity
import com.quavitia.app.R

internal suspend fun requestPermission(activity: MainActivity) {
    OneSignal.User.pushSubscription.optIn()
    val accepted = OneSignal.Notifications.requestPermission(true)
    if (!accepted) {
        Toast.makeText(activity, activity.getString(R.string.allow_notifications_in_settings), Toast.LENGTH_LONG).show()
    }
    OneSignal.User.pushSubscription.optIn()
    activity.captureSubscriptionId("permission")
}
