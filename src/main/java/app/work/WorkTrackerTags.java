package app.work;

import runtime.Intrinsics;

import worklogging.WorkLogger;

public abstract class WorkTrackerTags {
    public static final String TAG;

    static {
        // The tag is built once at class load and checked non-null before it is stored.
        String s = WorkLogger.tagWithPrefix("WorkConstraintsTracker");
        Intrinsics.checkNotNullExpressionValue(s, "tagWithPrefix(\"WorkConstraintsTracker\")");
        TAG = s;
    }
}
