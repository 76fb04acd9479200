/*
 * Value describing the app's operating status: enabled and maintenance flags with their texts, a
 * forced-update flag with version, URL and message, and a primary domain with fallbacks. It only
 * stores these and gives them value equality, hashing and a string form labelled AppManagement.
 * Any decisions based on the fields are made elsewhere.
 */
package app.webview;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceStatus {

    public final boolean appEnabled;
    public final boolean maintenanceMode;
    public final String maintenanceTitle;
    public final String maintenanceMessage;
    public final boolean forceUpdate;
    public final String latestVersion;
    public final String updateUrl;
    public final String updateMessage;
    public final String primaryDomain;
    /**
     * Declared as Object although the constructor accepts only a List, so equality and hashing
     * follow the list's element-wise rules.
     */
    public final Object fallbackDomains;

    public ServiceStatus(boolean appEnabled, boolean maintenanceMode, String maintenanceTitle, String maintenanceMessage, boolean forceUpdate, String latestVersion, String updateUrl, String updateMessage, String primaryDomain, List fallbackDomains) {
        super();
        this.appEnabled = appEnabled;
        this.maintenanceMode = maintenanceMode;
        this.maintenanceTitle = maintenanceTitle;
        this.maintenanceMessage = maintenanceMessage;
        this.forceUpdate = forceUpdate;
        this.latestVersion = latestVersion;
        this.updateUrl = updateUrl;
        this.updateMessage = updateMessage;
        this.primaryDomain = primaryDomain;
        this.fallbackDomains = fallbackDomains;
    }

    public boolean equals(Object object) {
        if (this != object) {
            if (!(object instanceof ServiceStatus)) {
                return false;
            }

            ServiceStatus other = (ServiceStatus)object;
            // Fields are checked in declaration order, and the first difference returns false.
            if (this.appEnabled != other.appEnabled) {
                return false;
            }
            if (this.maintenanceMode != other.maintenanceMode) {
                return false;
            }
            // maintenanceTitle, maintenanceMessage, updateMessage and fallbackDomains are compared
            // by calling equals on this side, so they must be non-null here. The other strings go
            // through null-safe Intrinsics.areEqual.
            if (!this.maintenanceTitle.equals(other.maintenanceTitle)) {
                return false;
            }
            if (!this.maintenanceMessage.equals(other.maintenanceMessage)) {
                return false;
            }
            if (this.forceUpdate != other.forceUpdate) {
                return false;
            }
            if (!Intrinsics.areEqual(this.latestVersion, other.latestVersion)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.updateUrl, other.updateUrl)) {
                return false;
            }
            if (!this.updateMessage.equals(other.updateMessage)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.primaryDomain, other.primaryDomain)) {
                return false;
            }
            if (!this.fallbackDomains.equals(other.fallbackDomains)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The same 31-multiplier fold as the other value classes, from appEnabled to
        // fallbackDomains. hashCode is called on every string field, including those equals treats
        // as nullable, so all must be non-null to hash. As a start, appEnabled true and
        // maintenanceMode false give 1231*31+1237 = 39398.
        return this.fallbackDomains.hashCode() + ((this.primaryDomain.hashCode() + ((this.updateMessage.hashCode() + ((this.updateUrl.hashCode() + ((this.latestVersion.hashCode() + ((Boolean.hashCode(this.forceUpdate) + ((this.maintenanceMessage.hashCode() + ((this.maintenanceTitle.hashCode() + ((Boolean.hashCode(this.maintenanceMode) + (Boolean.hashCode(this.appEnabled) * 0x1F)) * 0x1F)) * 0x1F)) * 0x1F)) * 0x1F)) * 0x1F)) * 0x1F)) * 0x1F)) * 0x1F);
    }

    @Override
    public String toString() {
        return "AppManagement(appEnabled=" + this.appEnabled + ", maintenanceMode=" + this.maintenanceMode + ", maintenanceTitle=" + this.maintenanceTitle + ", maintenanceMessage=" + this.maintenanceMessage + ", forceUpdate=" + this.forceUpdate + ", latestVersion=" + this.latestVersion + ", updateUrl=" + this.updateUrl + ", updateMessage=" + this.updateMessage + ", primaryDomain=" + this.primaryDomain + ", fallbackDomains=" + this.fallbackDomains + ")";
    }

}
