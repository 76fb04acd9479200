/*
 * Keeps a view clear of the status bar by setting its top padding to a fixed base plus the current
 * status-bar inset.
 */
package app.webview;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {

    /**
     * The top padding without insets. The inset is added to this base, not to the current padding,
     * so repeated inset dispatches do not stack; for example, 16 px plus a 63 px bar gives 79 px.
     */
    public final int baseTopPadding;

    public InsetsPaddingListener(int baseTopPadding) {
        this.baseTopPadding = baseTopPadding;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Top inset of the status bars
        int statusBarTop = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        view.setPadding(view.getPaddingLeft(), baseTopPadding + statusBarTop, view.getPaddingRight(), view.getPaddingBottom());
        return windowInsets;
    }
}
