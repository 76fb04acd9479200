/*
 * Runs one overlay step on the activity, picked by the action code given at construction. Codes 0
 * to 3 hide a view and put its alpha, scale and translation back to neutral values, so a later
 * show animation starts from a known state. Codes 4 and 5 call the activity's hide methods, and 6
 * retries after the offline overlay. Any other code marks the session as offline and reports a
 * page failure.
 */
package app.webview;

import android.view.View;

import com.quavitia.app.MainActivity;

public final class OverlayResetTask implements Runnable {

    public final int action;

    public final MainActivity activity;

    public OverlayResetTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                View inAppNotificationBanner = activity.inAppNotificationBanner;
                inAppNotificationBanner.setVisibility(View.GONE);
                inAppNotificationBanner.setAlpha(1.0F);
                inAppNotificationBanner.setTranslationY(0.0F);
                activity.inAppNotificationAction.setVisibility(View.GONE);
                return;
            case 1:
                View pageLoadingCard = activity.pageLoadingCard;
                pageLoadingCard.setVisibility(View.GONE);
                pageLoadingCard.setAlpha(1.0F);
                pageLoadingCard.setScaleX(1.0F);
                pageLoadingCard.setScaleY(1.0F);
                return;
            case 2:
                View pageLoadingOverlay = activity.pageLoadingOverlay;
                pageLoadingOverlay.setVisibility(View.GONE);
                pageLoadingOverlay.setAlpha(1.0F);
                return;
            case 3:
                View splashContainer = activity.splashContainer;
                splashContainer.setVisibility(View.GONE);
                activity.setSplashLayerType(false);
                splashContainer.setAlpha(1.0F);
                View splashCoreScene = activity.splashCoreScene;
                splashCoreScene.setAlpha(1.0F);
                splashCoreScene.setTranslationY(0.0F);
                splashCoreScene.setScaleX(1.0F);
                splashCoreScene.setScaleY(1.0F);
                return;
            case 4:
                // If the splash is hidden before splashDone is set, the page-loading overlay is
                // shown first, so the screen is not left bare.
                if (!activity.splashDone) {
                    activity.showPageLoading();
                }
                activity.hideSplash();
                return;
            case 5:
                activity.hideInAppNotification();
                return;
            case 6:
                final View view = activity.offlineOverlay;
                // Does nothing unless the offline overlay is currently visible.
                if (view.getVisibility() == View.VISIBLE) {
                    activity.hideOfflineOverlay();
                    // Only a session that started offline reloads; otherwise hiding the overlay is
                    // the whole step.
                    if (!activity.startedOffline) return;
                    // Reload the last known page, falling back to the current one and then to home
                    String targetUrl = activity.lastUrl;
                    // A set lastUrl is used as it is. Otherwise the WebView's URL is used, but
                    // only if isHttpUrl accepts it; a rejected URL falls through to homeUrl, and a
                    // rejected homeUrl ends the step.
                    if (targetUrl == null && ((targetUrl = activity.webView.getUrl()) == null || !MainActivity.isHttpUrl(targetUrl))) {
                        targetUrl = null;
                    }
                    if (targetUrl == null) {
                        targetUrl = activity.homeTarget.homeUrl;
                        if (!MainActivity.isHttpUrl(targetUrl)) targetUrl = null;
                        if (targetUrl == null) return;
                    }
                    // startedOffline is cleared before loading, so a second run of this step only
                    // hides the overlay and does not reload again.
                    activity.startedOffline = false;
                    activity.isNavigatingToTarget = true;
                    activity.webView.loadUrl(targetUrl);
                    return;
                }
                return;
            default:
                MainActivity mainActivity = this.activity;
                // Any code outside 0 to 6 ends up here.
                mainActivity.startedOffline = true;
                mainActivity.onPageFailed(mainActivity.webView.getUrl());
                return;
        }
    }
}
