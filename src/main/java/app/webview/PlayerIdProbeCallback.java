package app.webview;

import android.util.Log;
import android.webkit.ValueCallback;

import com.quavitia.app.MainActivity;

import org.json.JSONArray;

/**
 * Receives the script's result string and stores a non-blank player id.
 */
public final class PlayerIdProbeCallback implements ValueCallback {

    public final MainActivity activity;

    public final String sourceUrl;

    public PlayerIdProbeCallback(MainActivity activity, String sourceUrl) {
        this.activity = activity;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Object parsed;
        String str = (String) obj;
        MainActivity activity = this.activity;
        String sourceUrl = this.sourceUrl;
        String trimmed = str != null ? W2.n_2.m0(str).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        // A blank result or the literal null counts as no id.
        if (W2.n_2.a0(trimmed) || trimmed.equals("null")) {
            str = "";
        } else {
            try {
                // Wrapping in brackets lets JSONArray decode a quoted JSON string, so "\"ab\""
                // gives ab.
                String optString = new JSONArray("[" + trimmed + "]").optString(0);
                parsed = W2.n_2.m0(optString).toString();
            } catch (Throwable th) {
                parsed = a.a_2.i(th);
            }
            // JSON decoding failed: strip the quotes and unescape by hand
            if (B2.g_2.a(parsed) != null) {
                // Fallback order matters: newline, tab and quote escapes come before backslashes,
                // so an escaped backslash is not decoded twice.
                String unquoted = W2.n_2.f0(trimmed, "\"");
                if (unquoted.endsWith("\"")) {
                    unquoted = unquoted.substring(0, unquoted.length() - 1);
                }
                parsed = W2.n_2.m0(W2.n_2.g0(W2.n_2.g0(W2.n_2.g0(W2.n_2.g0(unquoted, "\\n", "\n"), "\\t", "\t"), "\\\"", "\""), "\\\\", "\\")).toString();
            }
            str = (String) parsed;
            if (W2.n_2.a0(str)) {
                str = null;
            }
            if (str == null) {
                str = "";
            }
        }
        if (!W2.n_2.a0(str)) {
            activity.savePlayerId(str, "probe");
        } else {
            Log.d("ArcadeNest", "player_id probe empty url=".concat(sourceUrl));
        }
    }
}
