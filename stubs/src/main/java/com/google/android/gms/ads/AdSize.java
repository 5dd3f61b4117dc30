// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x, the pre-20 API), which is not
// served here. Ads never fill: every load reports a failure to its listener, posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An adaptive banner size for the given width in dp; the height is the standard banner's 50 dp.
     */
    public static AdSize getCurrentOrientationBannerAdSizeWithWidth(Context context, int width) {
        return new AdSize(width, 50);
    }
}
