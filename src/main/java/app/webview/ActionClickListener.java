/*
 * Handles clicks for two kinds of button through one listener. A link-action button either goes
 * home, closes the activity, or opens a URL inside the WebView or outside it, depending on its
 * target text. A dialog button dismisses its dialog and closes the activity. The constructor that
 * was used fixes mode, and onClick casts payload to the type that matches mode.
 */
package app.webview;

import android.app.Dialog;
import android.view.View;

import com.quavitia.app.MainActivity;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * 0 when built from a LinkAction and 1 when built from a Dialog; onClick treats every value
     * other than 0 as the dialog case.
     */
    public final int mode;

    public final MainActivity activity;

    /**
     * Holds the LinkAction or the Dialog, and its type must match mode or the cast in onClick
     * throws.
     */
    public final Object payload;

    public ActionClickListener(MainActivity activity, LinkAction linkAction) {
        this.mode = 0;
        this.activity = activity;
        this.payload = linkAction;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Object payload = this.payload;
        switch (mode) {
            case 0:
                LinkAction linkAction = (LinkAction) payload;
                String url = linkAction.url;
                String trimmed = StringsKt.trim(url).toString();
                Locale locale = Locale.US;
                // Locale.US keeps keyword matching independent of the device locale, so " HOME "
                // trims and lowercases to "home" on any device.
                String lowerCase = trimmed.toLowerCase(locale);
                switch (lowerCase) {
                    case "home", "__home__":
                        activity.webView.loadUrl(activity.homeTarget.homeUrl);
                        return;
                    case "exit", "__exit__":
                        activity.finish();
                        return;
                    default:
                        // The untrimmed original url is resolved, not the lowercased copy, so the
                        // case of paths and queries is kept.
                        String resolvedUrl = activity.resolveUrl(url);
                        OpenMode openMode = linkAction.openMode;
                        // INTERNAL keeps internal urls in the WebView and sends other urls out;
                        // EXTERNAL always opens outside.
                        if (openMode == OpenMode.INTERNAL) {
                            if (MainActivity.isHttpUrl(resolvedUrl)) {
                                activity.loadInApp(resolvedUrl);
                                return;
                            } else {
                                activity.openExternal(resolvedUrl);
                                return;
                            }
                        }
                        // An open mode that is neither INTERNAL nor EXTERNAL does nothing.
                        if (openMode != OpenMode.EXTERNAL) {
                            return;
                        }
                        activity.openExternal(resolvedUrl);
                        return;
                }
            default:
                Dialog dialog = (Dialog) payload;
                dialog.dismiss();
                activity.finish();
        }
    }

    public ActionClickListener(Dialog dialog, MainActivity mainActivity) {
        this.mode = 1;
        this.payload = dialog;
        this.activity = mainActivity;
    }
}
