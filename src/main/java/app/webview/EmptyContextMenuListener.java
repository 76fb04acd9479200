/*
 * Supplies a context-menu listener that adds nothing, so the menu it is attached to gets no items.
 */
package app.webview;

import android.view.ContextMenu;
import android.view.View;

public final class EmptyContextMenuListener implements View.OnCreateContextMenuListener {
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }
}
