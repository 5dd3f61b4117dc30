package com.welmevan.babyfunny.collections.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welmevan.babyfunny.collections.MainApplication;

/**
 * Keeps one interstitial ad loaded for the detail screen and builds the ad requests of every ad
 * in the app. Whatever happens to a show request, it ends with
 * MainApplication.sendCloseDetailBroadcast(), which lets DetailActivity finish.
 */
public class InterstitialAdManager {
    // A placeholder unit, like the app's other ad unit ids; the app names no interstitial unit.
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000007";

    private static InterstitialAdManager instance;

    private final InterstitialAd interstitialAd;

    private InterstitialAdManager(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                MainApplication.getInstance().sendCloseDetailBroadcast();
                // A shown ad is used up; the next one is loaded for the next request.
                preload();
            }
        });
    }

    /**
     * Makes the one manager; MainApplication calls it once, before any getInstance.
     */
    public static void create(Context context) {
        instance = new InterstitialAdManager(context.getApplicationContext());
    }

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    public AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Starts loading an ad unless one is loaded or loading.
     */
    public void preload() {
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading())
            interstitialAd.loadAd(buildAdRequest());
    }

    /**
     * Shows the loaded ad; the close broadcast follows when it closes. With no ad loaded it is
     * sent at once. finishActivity is not read here: both callers finish on that broadcast.
     */
    public void requestShow(boolean finishActivity) {
        if (interstitialAd.isLoaded())
            interstitialAd.show();
        else
            MainApplication.getInstance().sendCloseDetailBroadcast();
    }
}
