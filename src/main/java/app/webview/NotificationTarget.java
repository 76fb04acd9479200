/*
 * Immutable value type for a notification's link, holding url, open mode, button label and image
 * URL, with value equality, a combined hash and a readable toString.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final /* data */ class NotificationTarget {
    public final String buttonLabel;
    public final String imageUrl;
    public final NotificationOpenMode openMode;
    public final String url;

    // Bit 1 of the mask selects no url, bit 2 the default open mode
    public NotificationTarget(String url, NotificationOpenMode notificationOpenMode, int defaultsMask) {
        // Example: mask 3 gives a null url and INTERNAL, while mask 0 keeps both arguments; either
        // way the label is empty and the image is null.
        this((defaultsMask & 1) != 0 ? null : url, (defaultsMask & 2) != 0 ? NotificationOpenMode.INTERNAL : notificationOpenMode, "", null);
    }

    public NotificationTarget(String url, NotificationOpenMode openMode, String buttonLabel, String imageUrl) {
        this.url = url;
        this.openMode = openMode;
        this.buttonLabel = buttonLabel;
        this.imageUrl = imageUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NotificationTarget)) return false;
        NotificationTarget notificationTarget = (NotificationTarget) obj;
        // url, buttonLabel and imageUrl are compared null-safely, and openMode by identity, which
        // is enough for enum constants.
        return Intrinsics.areEqual(this.url, notificationTarget.url) && this.openMode == notificationTarget.openMode && Intrinsics.areEqual(this.buttonLabel, notificationTarget.buttonLabel) && Intrinsics.areEqual(this.imageUrl, notificationTarget.imageUrl);
    }

    @Override
    public final int hashCode() {
        String url = this.url;
        // The hash is ((url*31 + openMode)*31 + buttonLabel)*31 + imageUrl, where a null url or
        // imageUrl counts as 0; buttonLabel and openMode must be non-null here.
        int result = (this.buttonLabel.hashCode() + ((this.openMode.hashCode() + ((url == null ? 0 : url.hashCode()) * 31)) * 31)) * 31;
        String imageUrl = this.imageUrl;
        return result + (imageUrl != null ? imageUrl.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "NotificationTarget(url=" + this.url + ", openMode=" + this.openMode + ", buttonLabel=" + this.buttonLabel + ", imageUrl=" + this.imageUrl + ")";
    }
}
