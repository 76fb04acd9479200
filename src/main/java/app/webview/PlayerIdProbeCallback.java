/*
 * Takes the string result of a probe run on sourceUrl and decodes it as a JSON value, falling back
 * to manual unquoting. It then either saves the value on the activity as the player id, with
 * source "probe", or logs that the probe came back empty.
 */
package app.webview;

import android.util.Log;
import android.webkit.ValueCallback;

import com.quavitia.app.MainActivity;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;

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
        String trimmed = str != null ? StringsKt.trim(str).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (StringsKt.isBlank(trimmed) || trimmed.equals("null")) {
            str = "";
        } else {
            try {
                // Wrapping the text in brackets lets JSONArray decode any single JSON value; for
                // example, "\"abc\"" becomes abc and a bare 42 becomes "42".
                String optString = new JSONArray("[" + trimmed + "]").optString(0);
                parsed = StringsKt.trim(optString).toString();
            } catch (Throwable th) {
                // A parse error is kept as a Result failure instead of being thrown, so the manual
                // fallback below runs.
                parsed = ResultKt.createFailure(th);
            }
            // JSON decoding failed: strip the quotes and unescape by hand
            if (parsed instanceof Result.Failure) {
                String unquoted = StringsKt.removePrefix(trimmed, "\"");
                if (unquoted.endsWith("\"")) {
                    unquoted = unquoted.substring(0, unquoted.length() - 1);
                }
                parsed = StringsKt.trim(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(unquoted, "\\n", "\n", false), "\\t", "\t", false), "\\\"", "\"", false), "\\\\", "\\", false)).toString();
            }
            str = (String) parsed;
            // A value that decodes to blank ends as the empty string, which the check below logs
            // instead of saving.
            if (StringsKt.isBlank(str)) {
                str = null;
            }
            if (str == null) {
                str = "";
            }
        }
        if (!StringsKt.isBlank(str)) {
            activity.savePlayerId(str, "probe");
        } else {
            // sourceUrl is used only in this log line.
            Log.d("ArcadeNest", "player_id probe empty url=".concat(sourceUrl));
        }
    }
}
