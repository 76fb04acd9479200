/*
 * Value pairing a Regex for matching a URL with a target URL, with equality and hashing over both.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class BackRedirectRule {

    public final Regex fromPattern;
    public final String  toUrl;

    public BackRedirectRule(Regex fromPattern, String toUrl) {
        super();
        this.fromPattern = fromPattern;
        this.toUrl = toUrl;
    }

    public boolean equals(Object object) {
        if (this != object) {
            if (!(object instanceof BackRedirectRule)) {
                return false;
            }

            BackRedirectRule other = (BackRedirectRule)object;
            // Both fields are compared null-safely, but hashCode calls hashCode on both, so both
            // must be non-null to be hashed.
            if (!Intrinsics.areEqual(this.fromPattern, other.fromPattern)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.toUrl, other.toUrl)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // toUrl's hash plus 31 times the regex's hash.
        return this.toUrl.hashCode() + this.fromPattern.hashCode() * 0x1F;
    }

    @Override
    public String toString() {
        return "BackRedirectRule(fromPattern=" + this.fromPattern + ", toUrl=" + this.toUrl + ")";
    }

}
