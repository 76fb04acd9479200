package app.work;

import androidx.work.Logger;

public abstract class WorkTrackerTags {
    public static final String TAG;

    static {
        // The tag is built once at class load.
        TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
    }
}
