/*
 * Record of URL rules and settings with final fields. It holds home and push-binding URLs, allowed
 * hosts, pattern lists, exact-URL sets and a redirect map, quick actions, a pull-to-refresh flag,
 * bridge switches, a management status and rule source URLs. The constructor rejects null for
 * every collection and for bridgeFeatures. equals, hashCode and toString give value semantics over
 * all sixteen fields. The static matchesAnyPattern tests a string against a list of Regex.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppConfig {

    public final String homeUrl;
    public final String pushBindUrl;
    public final Set allowedHosts;
    /**
     * Lists are compared element by element in equals, so their order matters for equality; the
     * sets are compared without regard to order.
     */
    public final List forceExternalPatterns;
    public final List forceInsidePatterns;
    public final List disableBackPatterns;
    public final List disableLoaderPatterns;
    public final List backRedirectRules;
    public final Set disableBackUrls;
    public final Set disableLoaderUrls;
    public final Map backRedirectExactMap;
    public final List quickActions;
    public final boolean pullToRefreshEnabled;
    public final BridgeSettings bridgeFeatures;
    public final ServiceStatus appManagement;
    public final List rulesSourceUrls;

    public AppConfig(String homeUrl, String pushBindUrl, Set allowedHosts, List forceExternalPatterns, List forceInsidePatterns, List disableBackPatterns, List disableLoaderPatterns, List backRedirectRules, Set disableBackUrls, Set disableLoaderUrls, Map backRedirectExactMap, List quickActions, boolean pullToRefreshEnabled, BridgeSettings bridgeFeatures, ServiceStatus appManagement, List rulesSourceUrls) {
        super();
        // Each Kotlin null check throws, naming the parameter, when its argument is null.
        Intrinsics.checkNotNullParameter(allowedHosts, "allowedHosts");
        Intrinsics.checkNotNullParameter(forceExternalPatterns, "forceExternalPatterns");
        Intrinsics.checkNotNullParameter(forceInsidePatterns, "forceInsidePatterns");
        Intrinsics.checkNotNullParameter(disableBackPatterns, "disableBackPatterns");
        Intrinsics.checkNotNullParameter(disableLoaderPatterns, "disableLoaderPatterns");
        Intrinsics.checkNotNullParameter(backRedirectRules, "backRedirectRules");
        Intrinsics.checkNotNullParameter(disableBackUrls, "disableBackUrls");
        Intrinsics.checkNotNullParameter(disableLoaderUrls, "disableLoaderUrls");
        Intrinsics.checkNotNullParameter(backRedirectExactMap, "backRedirectExactMap");
        Intrinsics.checkNotNullParameter(quickActions, "quickActions");
        Intrinsics.checkNotNullParameter(bridgeFeatures, "bridgeFeatures");
        Intrinsics.checkNotNullParameter(rulesSourceUrls, "rulesSourceUrls");
        // homeUrl and appManagement are not checked, yet equals and hashCode call methods on them,
        // so both need to be non-null. pushBindUrl is treated as nullable throughout.
        this.homeUrl = homeUrl;
        this.pushBindUrl = pushBindUrl;
        this.allowedHosts = allowedHosts;
        this.forceExternalPatterns = forceExternalPatterns;
        this.forceInsidePatterns = forceInsidePatterns;
        this.disableBackPatterns = disableBackPatterns;
        this.disableLoaderPatterns = disableLoaderPatterns;
        this.backRedirectRules = backRedirectRules;
        this.disableBackUrls = disableBackUrls;
        this.disableLoaderUrls = disableLoaderUrls;
        this.backRedirectExactMap = backRedirectExactMap;
        this.quickActions = quickActions;
        this.pullToRefreshEnabled = pullToRefreshEnabled;
        this.bridgeFeatures = bridgeFeatures;
        this.appManagement = appManagement;
        this.rulesSourceUrls = rulesSourceUrls;
    }

    /**
     * Returns true when any pattern's regex finds a match anywhere in input, since find matches
     * substrings. For example, pattern abc matches xabcx. An empty list gives false. Elements must
     * be Regex, and the list must be non-null for the loop to run.
     */
    public static boolean matchesAnyPattern(List patterns, String input) {
        if(patterns != null && patterns.isEmpty()) {
            return false;
        }
        // Returns at the first match, so the order of patterns changes only how many regexes are
        // run.
        for(Object pattern : patterns) {
            if(((Regex)pattern).containsMatchIn(input)) {
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object object) {
        // The same instance skips all comparisons. Otherwise fields are compared in declaration
        // order, and the first mismatch returns false.
        if (this != object) {
            if (!(object instanceof AppConfig)) {
                return false;
            }

            AppConfig other = (AppConfig)object;
            if (!this.homeUrl.equals(other.homeUrl)) {
                return false;
            }
            // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals.
            if (!Intrinsics.areEqual(this.pushBindUrl, other.pushBindUrl)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.allowedHosts, other.allowedHosts)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.forceExternalPatterns, other.forceExternalPatterns)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.forceInsidePatterns, other.forceInsidePatterns)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.disableBackPatterns, other.disableBackPatterns)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.disableLoaderPatterns, other.disableLoaderPatterns)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.backRedirectRules, other.backRedirectRules)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.disableBackUrls, other.disableBackUrls)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.disableLoaderUrls, other.disableLoaderUrls)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.backRedirectExactMap, other.backRedirectExactMap)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.quickActions, other.quickActions)) {
                return false;
            }
            if (this.pullToRefreshEnabled != other.pullToRefreshEnabled) {
                return false;
            }
            if (!Intrinsics.areEqual(this.bridgeFeatures, other.bridgeFeatures)) {
                return false;
            }
            if (!this.appManagement.equals(other.appManagement)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.rulesSourceUrls, other.rulesSourceUrls)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold that starts from homeUrl and counts a null pushBindUrl as 0. For
        // example, homeUrl hash 2 with no pushBindUrl gives 62, which is multiplied by 31 and
        // added to allowedHosts' hash, and so on through rulesSourceUrls. Integer overflow wraps
        // silently.
        return this.rulesSourceUrls.hashCode() + (this.appManagement.hashCode() + (this.bridgeFeatures.hashCode() + (Boolean.hashCode(this.pullToRefreshEnabled) + (this.quickActions.hashCode() + (this.backRedirectExactMap.hashCode() + (this.disableLoaderUrls.hashCode() + (this.disableBackUrls.hashCode() + (this.backRedirectRules.hashCode() + (this.disableLoaderPatterns.hashCode() + (this.disableBackPatterns.hashCode() + (this.forceInsidePatterns.hashCode() + (this.forceExternalPatterns.hashCode() + (this.allowedHosts.hashCode() + ((this.pushBindUrl == null ? 0 : this.pushBindUrl.hashCode()) + this.homeUrl.hashCode() * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F;
    }

    @Override
    public String toString() {
        // The output is labelled WebRules rather than the class name.
        return "WebRules(homeUrl=" + this.homeUrl + ", pushBindUrl=" + this.pushBindUrl + ", allowedHosts=" + this.allowedHosts + ", forceExternalPatterns=" + this.forceExternalPatterns + ", forceInsidePatterns=" + this.forceInsidePatterns + ", disableBackPatterns=" + this.disableBackPatterns + ", disableLoaderPatterns=" + this.disableLoaderPatterns + ", backRedirectRules=" + this.backRedirectRules + ", disableBackUrls=" + this.disableBackUrls + ", disableLoaderUrls=" + this.disableLoaderUrls + ", backRedirectExactMap=" + this.backRedirectExactMap + ", quickActions=" + this.quickActions + ", pullToRefreshEnabled=" + this.pullToRefreshEnabled + ", bridgeFeatures=" + this.bridgeFeatures + ", appManagement=" + this.appManagement + ", rulesSourceUrls=" + this.rulesSourceUrls + ")";
    }

}
