/*
 * Intercepts each notification the SDK is about to display and turns it into a NotificationTarget
 * through the activity. It then hands the event and that target to a DispatchTask on the UI
 * thread.
 */
package app.webview;

import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import com.quavitia.app.MainActivity;

import app.scheduling.DispatchTask;

import org.json.JSONObject;

public final class NotificationLifecycleListener implements INotificationLifecycleListener {

    public final MainActivity activity;

    public NotificationLifecycleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onWillDisplay(INotificationWillDisplayEvent event) {
        // Suppress the system notification; the activity shows its own banner instead
        event.preventDefault();
        JSONObject additionalData = event.getNotification().getAdditionalData();
        String launchURL = event.getNotification().getLaunchURL();
        MainActivity activity = this.activity;
        NotificationTarget target = activity.buildNotificationTarget(additionalData, launchURL, "");
        // This listener only gathers data; all view work is queued onto the UI thread through
        // runOnUiThread.
        activity.runOnUiThread(new DispatchTask(activity, event, target, 5));
    }
}
