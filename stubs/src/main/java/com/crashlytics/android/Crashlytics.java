// Stand-in for Crashlytics (Fabric), which is not served here. Like every stand-in in stubs/, it
// lets no ad fill. Nothing is sent anywhere: reports are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Writes the exception and its stack trace to the log.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
