// Stand-in for the AppLovin SDK, which is not served here. Ads never fill: every load reports a
// failure to its listener, posted on the main looper.
package com.applovin.sdk;

/**
 * A loaded AppLovin ad; used as a type only.
 */
public interface AppLovinAd {
}
