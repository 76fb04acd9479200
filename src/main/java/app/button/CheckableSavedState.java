/*
 * Saved view state that adds one checked flag, written as an int after the parent state.
 */
package app.button;

import creators.IndexedCreator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class CheckableSavedState extends AbsSavedState {
    public static final Parcelable.Creator<CheckableSavedState> CREATOR = new IndexedCreator(8);
    public boolean checked;

    public CheckableSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Reads 1 as true and any other value as false. It must come after the super call so that
        // it reads in the same order writeToParcel writes.
        checked = parcel.readInt() == 1;
    }

    @Override // AbsSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.checked ? 1 : 0);
    }

    /**
     * Used when saving; checked starts false here.
     */
    public CheckableSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
