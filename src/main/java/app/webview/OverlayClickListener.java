/*
 * One click listener class shared by several overlay buttons, with the action code given at
 * construction selecting the behaviour. Code 0 retries from the offline overlay. Code 1 dismisses
 * the in-app notification. Code 2 opens the notification target only when its URL is non-blank,
 * then dismisses. Any other code opens the target without that check, then dismisses. Each branch
 * works directly on the activity's fields and methods.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.quavitia.app.MainActivity;
import com.quavitia.app.R;

import kotlin.text.StringsKt;

public final class OverlayClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public OverlayClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                if (!mainActivity.isNetworkAvailable()) {
                    // Without network the overlay stays up and a short toast is shown.
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.still_offline), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only with network available: clears the offline-start flag and hides the
                // overlay before choosing a URL.
                mainActivity.startedOffline = false;
                mainActivity.hideOfflineOverlay();
                // The URL falls back from lastUrl to the web view's current URL if it passes
                // isHttpUrl, then to the home URL if that passes. When none qualifies, the overlay
                // is already hidden and nothing loads.
                String url = mainActivity.lastUrl;
                if (url == null) {
                    WebView webView = mainActivity.webView;
                    url = webView.getUrl();
                    if (url == null || !MainActivity.isHttpUrl(url)) {
                        url = null;
                    }
                    if (url == null) {
                        url = mainActivity.homeTarget.homeUrl;
                        if (!MainActivity.isHttpUrl(url)) {
                            url = null;
                        }
                        if (url == null) {
                            return;
                        }
                    }
                }
                mainActivity.webView.loadUrl(url);
                return;
            case 1:
                mainActivity.hideInAppNotification();
                return;
            case 2:
                String notificationUrl = mainActivity.inAppNotificationTarget.url;
                // A null or whitespace-only URL leaves nothing to open, so the notification is
                // only dismissed.
                if (notificationUrl == null || StringsKt.isBlank(notificationUrl)) {
                    mainActivity.hideInAppNotification();
                    return;
                } else {
                    mainActivity.handleNotificationTarget(mainActivity.inAppNotificationTarget);
                    mainActivity.hideInAppNotification();
                    return;
                }
            default:
                // Unlike code 2, the target is handed over without checking its URL, and dismissal
                // follows.
                mainActivity.handleNotificationTarget(mainActivity.inAppNotificationTarget);
                mainActivity.hideInAppNotification();
                return;
        }
    }
}
