// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x, the pre-20 API), which is not
// served here. Ads never fill: every load reports a failure to its listener, posted on the main looper.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code every load reports: the request was fine but no ad was returned. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
