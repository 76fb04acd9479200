/*
 * Two open modes a NotificationTarget can carry: INTERNAL or EXTERNAL.
 */
package app.webview;

public enum NotificationOpenMode {
    INTERNAL,
    EXTERNAL
}
