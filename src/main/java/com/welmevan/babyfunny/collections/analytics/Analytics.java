/*
 * Every event ends in logEvent's single info line, "name = value"; the other two methods only fold
 * their extra details into the name first.
 */
package com.welmevan.babyfunny.collections.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Usage events. There is no analytics service here, so each event is written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;

    public static void init(Context context) {
        instance = new Analytics();
    }

    public static Analytics getInstance() {
        // The instance is made on first use, so callers need not call init, which only replaces it
        // and ignores its context.
        if (instance == null) instance = new Analytics();
        return instance;
    }

    public void logEvent(String name, int value) {
        Log.i(TAG, name + " = " + value);
    }

    public void logEventWithParams(String name, String param1, String param2, int value) {
        // For example, ("play", "a", "b", 3) logs "play [a, b] = 3".
        logEvent(name + " [" + param1 + ", " + param2 + "]", value);
    }

    public void logScreen(Activity activity, String screenName) {
        // A screen view is always logged with the value 1.
        logEvent("screen " + screenName + " (" + activity.getClass().getSimpleName() + ")", 1);
    }
}
