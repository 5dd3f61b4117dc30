package com.welmevan.babyfunny.collections.tracking;

import com.welmevan.babyfunny.collections.analytics.Analytics;

/**
 * Marks the start of an app session in the usage events.
 */
public class EventTracker {

    public static void init() {
        Analytics.getInstance().logEvent("app_start", 1);
    }
}
