/*
 * Bundles an AppConfig with a nullable success URL and a list of override URLs, with value
 * equality, hashing and a string form. component1 to component3 expose the three fields in
 * declaration order.
 */
package app.webview;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RulesResult {

    public final AppConfig rules;
    public final String  successUrl;
    public final List newOverrideUrls;

    public RulesResult(AppConfig rules, String successUrl, List newOverrideUrls) {
        super();
        this.rules = rules;
        this.successUrl = successUrl;
        this.newOverrideUrls = newOverrideUrls;
    }

    /**
     * These follow Kotlin's componentN convention, so val (rules, url, overrides) = result calls
     * the three in order.
     */
    public AppConfig component1() {
        return rules;
    }

    public String component2() {
        return successUrl;
    }

    public List component3() {
        return newOverrideUrls;
    }

    public boolean equals(Object object) {
        if (this != object) {
            if (!(object instanceof RulesResult)) {
                return false;
            }

            RulesResult other = (RulesResult)object;
            if (!Intrinsics.areEqual(this.rules, other.rules)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.successUrl, other.successUrl)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.newOverrideUrls, other.newOverrideUrls)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // rules and newOverrideUrls are dereferenced and must be non-null, while a null successUrl
        // counts as 0. For example, hashes 5, null and 7 give (5*31+0)*31+7 = 4812.
        int result = (this.rules.hashCode() * 0x1F + (this.successUrl == null ? 0 : this.successUrl.hashCode())) * 0x1F + this.newOverrideUrls.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The output is labelled FetchResult rather than the class name.
        return "FetchResult(rules=" + this.rules + ", successUrl=" + this.successUrl + ", newOverrideUrls=" + this.newOverrideUrls + ")";
    }

}
