package app.webview

import android.widget.Toast
import com.onesignal.OneSignal
import com.quavitia.app.MainActivity
import com.quavitia.app.R

internal suspend fun requestPermission(activity: MainActivity) {
    // true lets OneSignal fall back to the system settings when it can no longer show the prompt.
    val accepted = OneSignal.Notifications.requestPermission(true)
    if (!accepted) {
        Toast.makeText(activity, activity.getString(R.string.allow_notifications_in_settings), Toast.LENGTH_LONG).show()
    } else {
        // Opting in without the permission makes OneSignal prompt again on its own: only after a yes.
        OneSignal.User.pushSubscription.optIn()
    }
    // This runs after both branches, so the id is captured after a refusal too.
    activity.captureSubscriptionId("permission")
}
