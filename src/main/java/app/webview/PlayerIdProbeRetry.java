/*
 * Retries the player-id probe. When run, it probes the WebView's current page, but only if no
 * non-blank player id is stored yet and isHttpUrl accepts the URL.
 */
package app.webview;

import android.util.Log;

import com.quavitia.app.MainActivity;

import kotlin.text.StringsKt;

public final class PlayerIdProbeRetry implements Runnable {

    /**
     * Used only in the log message; run itself does not wait.
     */
    public final long delayMillis;

    public final MainActivity activity;

    public PlayerIdProbeRetry(MainActivity activity, long delayMillis) {
        this.activity = activity;
        this.delayMillis = delayMillis;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String playerId = activity.lastPlayerId;
        if (playerId != null && !StringsKt.isBlank(playerId)) {
            return;
        }
        String url = activity.webView.getUrl();
        if (url == null) {
            url = "";
        }
        if (MainActivity.isHttpUrl(url)) {
            Log.d("ArcadeNest", "player_id probe retry delay=" + delayMillis + "ms url=" + url);
            activity.probePlayerId(url);
        }
    }
}
