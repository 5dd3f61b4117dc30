// Stand-in for Firebase Remote Config, which is not served here. Like every stand-in in stubs/, it
// lets no ad fill. Nothing is ever fetched: every value is "" and the last fetch status is
// "no fetch yet".
package com.google.firebase.remoteconfig;

/**
 * Remote Config that has fetched nothing.
 */
public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    /** Nothing has been fetched. */
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Gives "" for every key, as Remote Config does for a key it has no value for.
     */
    public String getString(String key) {
        return "";
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public int getLastFetchStatus() {
                return LAST_FETCH_STATUS_NO_FETCH_YET;
            }
        };
    }
}
