// Stand-in for Firebase Remote Config, which is not served here. Like every stand-in in stubs/, it
// lets no ad fill. Nothing is ever fetched: every value is "" and the last fetch status is
// "no fetch yet".
package com.google.firebase.remoteconfig;

/**
 * Facts about the last fetch.
 */
public interface FirebaseRemoteConfigInfo {
    int getLastFetchStatus();
}
