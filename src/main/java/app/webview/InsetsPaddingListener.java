package app.webview;

import N.t0_2;

import android.view.View;

/**
 * Keeps a view's top padding at the base value plus the status bar height.
 */
public final class InsetsPaddingListener implements N.p_2 {

    public final int baseTopPadding;

    public InsetsPaddingListener(int baseTopPadding) {
        this.baseTopPadding = baseTopPadding;
    }

    @Override
    public final t0_2 p(View view, t0_2 windowInsets) {
        // Top inset of the status bars
        int statusBarTop = windowInsets.a.f(1).b;
        // The base value is added each time instead of reusing the current padding, so repeated
        // inset passes never stack. For example, base 12 and inset 24 always give 36.
        view.setPadding(view.getPaddingLeft(), baseTopPadding + statusBarTop, view.getPaddingRight(), view.getPaddingBottom());
        return windowInsets;
    }
}
