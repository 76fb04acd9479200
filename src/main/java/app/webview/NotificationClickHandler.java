/*
 * Handles a tap on a OneSignal notification by collecting the action id, the notification's
 * additional data and a URL. The activity turns these into a target, which is then handed to the
 * UI thread. The click result's URL takes priority, and the notification's launch URL is the
 * fallback.
 */
package app.webview;

import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.quavitia.app.MainActivity;

import dispatch.ActivityRunnable;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class NotificationClickHandler implements INotificationClickListener {

    public final MainActivity activity;

    public NotificationClickHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(INotificationClickEvent iNotificationClickEvent) {
        String actionId = iNotificationClickEvent.getResult()
                .getActionId();
        // Kotlin's trim strips leading and trailing whitespace, so " open " becomes "open". A null
        // id ends up as "", so buildNotificationTarget never receives null for it.
        String trimmedActionId = actionId == null
                ? null
                : StringsKt.trim(actionId)
                        .toString();
        if (trimmedActionId == null) {
            trimmedActionId = "";
        }
        JSONObject additionalData = iNotificationClickEvent.getNotification()
                .getAdditionalData();
        String url = iNotificationClickEvent.getResult()
                .getUrl();
        if (url == null) {
            url = iNotificationClickEvent.getNotification()
                    .getLaunchURL();
        }
        NotificationTarget target = activity.buildNotificationTarget(additionalData, url, trimmedActionId);
        // runOnUiThread runs the target's handling on the main thread, posting it there if the
        // click arrived elsewhere.
        activity.runOnUiThread(new ActivityRunnable(activity, 16, target));
    }
}
