package com.welmevan.babyfunny.collections.common;

import android.content.Context;

import java.io.File;

/**
 * One-time start-up work; later calls do nothing.
 */
public class AppInitializer {

    private static boolean initialized = false;

    /**
     * Makes the folder that downloaded ringtones are saved in (getFilesDir()/ringtones).
     */
    public static synchronized void init(Context context) {
        if (initialized) return;
        initialized = true;
        File dir = new File(context.getFilesDir(), "ringtones");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            CommonUtils.logDebug("could not make " + dir);
        }
    }
}
