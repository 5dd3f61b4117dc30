// Stand-in for the AppLovin SDK, which is not served here. Ads never fill: every load reports a
// failure to its listener, posted on the main looper.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

/**
 * A banner view that stays empty: loadNextAd reports no fill to its listener.
 */
public class AppLovinAdView extends RelativeLayout {
    /** AppLovin's error code for "no ad to show". */
    private static final int NO_FILL = 204;

    private AppLovinAdLoadListener adLoadListener;

    public AppLovinAdView(AppLovinAdSize adSize, Context context) {
        super(context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    public void loadNextAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adLoadListener != null)
                    adLoadListener.failedToReceiveAd(NO_FILL);
            }
        });
    }

    public void destroy() {
    }
}
