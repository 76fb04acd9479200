/*
 * Consumes every long click by returning true, so the view's default long-press handling does not
 * follow.
 */
package app.webview;

import android.view.View;

public final class SuppressLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
