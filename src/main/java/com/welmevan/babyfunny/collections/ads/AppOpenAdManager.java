package com.welmevan.babyfunny.collections.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads an app-open ad and shows it, when one is loaded, over the activity in front. It follows
 * the app's activities to know which one that is.
 */
public class AppOpenAdManager implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final String adUnitId;
    private AppOpenAd appOpenAd = null;
    private boolean loading = false;
    private Activity currentActivity;

    private AppOpenAdManager(Builder builder) {
        context = builder.context.getApplicationContext();
        adUnitId = builder.adUnitId;
        ((Application) context).registerActivityLifecycleCallbacks(this);
        fetchAd();
    }

    /**
     * Shows the loaded ad over the activity in front. With nothing loaded it shows nothing and
     * starts a load for the next time.
     */
    public void showAdIfAvailable() {
        if (appOpenAd == null || currentActivity == null) {
            fetchAd();
            return;
        }
        AppOpenAd ad = appOpenAd;
        // An ad is shown once; the next one is loaded after this one is dismissed.
        appOpenAd = null;
        ad.show(currentActivity, new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                fetchAd();
            }
        });
    }

    private void fetchAd() {
        if (loading || appOpenAd != null)
            return;
        loading = true;
        AppOpenAd.load(context, adUnitId, new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        loading = false;
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(int errorCode) {
                        loading = false;
                    }
                });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity)
            currentActivity = null;
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public AppOpenAdManager build() {
            return new AppOpenAdManager(this);
        }
    }
}
