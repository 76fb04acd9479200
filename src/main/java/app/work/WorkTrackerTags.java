package app.work;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.Logger;

public abstract class WorkTrackerTags {
    public static final String TAG;

    static {
        // The tag is built once at class load and checked non-null before it is stored.
        String s = Logger.tagWithPrefix("WorkConstraintsTracker");
        Intrinsics.checkNotNullExpressionValue(s, "tagWithPrefix(\"WorkConstraintsTracker\")");
        TAG = s;
    }
}
