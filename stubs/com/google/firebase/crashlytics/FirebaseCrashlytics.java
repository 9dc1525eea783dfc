// Stand-in for Firebase Crashlytics: a local stand-in that uploads nothing and writes recorded exceptions to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable t) {
        Log.w("FirebaseCrashlytics", "recorded exception", t);
    }
}
