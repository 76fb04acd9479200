/*
 * Value describing one quick action: an id, label, target URL, open mode, emoji, integer order and
 * a list of visibility patterns. It provides value equality, hashing and a readable string, and
 * holds no logic of its own.
 */
package app.webview;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LinkAction {

    public final String actionId;
    public final String label;
    public final String url;
    public final OpenMode openMode;
    public final String emoji;
    public final int order;
    public final List visibleOnPatterns;

    /**
     * There are no null checks here. equals handles null fields, but hashCode calls hashCode on
     * every reference field, so all of them must be non-null for the action to be hashed.
     */
    public LinkAction(String actionId, String label, String url, OpenMode openMode, String emoji, int order, List visibleOnPatterns) {
        super();
        this.actionId = actionId;
        this.label = label;
        this.url = url;
        this.openMode = openMode;
        this.emoji = emoji;
        this.order = order;
        this.visibleOnPatterns = visibleOnPatterns;
    }

    public boolean equals(Object object) {
        if (this != object) {
            if (!(object instanceof LinkAction)) {
                return false;
            }

            LinkAction other = (LinkAction)object;
            if (!Intrinsics.areEqual(this.actionId, other.actionId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.label, other.label)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.url, other.url)) {
                return false;
            }
            // Enum constants are singletons, so comparing openMode by identity is exact.
            if (this.openMode != other.openMode) {
                return false;
            }
            if (!Intrinsics.areEqual(this.emoji, other.emoji)) {
                return false;
            }
            if (this.order != other.order) {
                return false;
            }
            // The pattern list is compared element by element, so the same patterns in a different
            // order make two actions unequal.
            if (!Intrinsics.areEqual(this.visibleOnPatterns, other.visibleOnPatterns)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold from actionId through visibleOnPatterns. Integer.hashCode(order) is
        // order itself, so order 3 adds 3 just before the last multiply by 31.
        return this.visibleOnPatterns.hashCode() + (Integer.hashCode(this.order) + (this.emoji.hashCode() + (this.openMode.hashCode() + (this.url.hashCode() + (this.label.hashCode() + this.actionId.hashCode() * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F;
    }

    @Override
    public String toString() {
        // The output is labelled QuickAction, and actionId is printed as id.
        return "QuickAction(id=" + this.actionId + ", label=" + this.label + ", url=" + this.url + ", openMode=" + this.openMode + ", emoji=" + this.emoji + ", order=" + this.order + ", visibleOnPatterns=" + this.visibleOnPatterns + ")";
    }

}
