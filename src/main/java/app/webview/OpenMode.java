/*
 * The two ways a link can be opened; LinkAction holds one and compares it by identity.
 */
package app.webview;

public enum OpenMode {
    INTERNAL,
    EXTERNAL
}
