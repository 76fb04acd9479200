/*
 * Four independent on/off switches for share, copy, paste and opening externally, compared, hashed
 * and printed as a value.
 */
package app.webview;

public final class BridgeSettings {

    public final boolean shareEnabled;
    public final boolean copyEnabled;
    public final boolean pasteEnabled;
    public final boolean openExternalEnabled;

    public BridgeSettings(boolean shareEnabled, boolean copyEnabled, boolean pasteEnabled, boolean openExternalEnabled) {
        super();
        this.shareEnabled = shareEnabled;
        this.copyEnabled = copyEnabled;
        this.pasteEnabled = pasteEnabled;
        this.openExternalEnabled = openExternalEnabled;
    }

    public boolean equals(Object object) {
        if (this != object) {
            if (!(object instanceof BridgeSettings)) {
                return false;
            }

            BridgeSettings other = (BridgeSettings)object;
            // Flags are compared in declaration order, and the first difference returns false.
            if (this.shareEnabled != other.shareEnabled) {
                return false;
            }
            if (this.copyEnabled != other.copyEnabled) {
                return false;
            }
            if (this.pasteEnabled != other.pasteEnabled) {
                return false;
            }
            if (this.openExternalEnabled != other.openExternalEnabled) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. With all four flags false, the
        // fold is ((1237*31+1237)*31+1237)*31+1237 = 38079808.
        return Boolean.hashCode(this.openExternalEnabled) + (Boolean.hashCode(this.pasteEnabled) + (Boolean.hashCode(this.copyEnabled) + Boolean.hashCode(this.shareEnabled) * 0x1F) * 0x1F) * 0x1F;
    }

    @Override
    public String toString() {
        // The output is labelled BridgeFeatures rather than the class name.
        return "BridgeFeatures(shareEnabled=" + this.shareEnabled + ", copyEnabled=" + this.copyEnabled + ", pasteEnabled=" + this.pasteEnabled + ", openExternalEnabled=" + this.openExternalEnabled + ")";
    }

}
