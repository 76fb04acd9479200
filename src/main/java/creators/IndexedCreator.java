package creators;

import android.os.Parcel;
import android.os.Parcelable;

import app.button.CheckableSavedState;

/**
 * Parcel creator shared by saved-state classes; index picks the class it creates. Only index 8,
 * CheckableSavedState, exists.
 */
public final class IndexedCreator implements Parcelable.ClassLoaderCreator {
    /**
     * Fixed at construction. Any value other than 8 makes both creation methods throw.
     */
    public final int index;

    public IndexedCreator(int index) {
        this.index = index;
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (index) {
            case 8:
                // The loader is passed on so the nested super state is read with it.
                return new CheckableSavedState(parcel, classLoader);
            default:
                throw new IllegalStateException("Unknown IndexedCreator index " + index);
        }
    }

    /**
     * A null class loader is passed on, so the superclass data is read with the default loader.
     */
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        return createFromParcel(parcel, null);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (index) {
            case 8:
                // A typed array, so callers get a CheckableSavedState[] rather than an Object[].
                return new CheckableSavedState[size];
            default:
                throw new IllegalStateException("Unknown IndexedCreator index " + index);
        }
    }
}
