package com.welmevan.babyfunny.collections.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Keeps one rewarded ad loaded and tells the listener about it. Loading starts when a listener is
 * set and no ad is loaded or loading; its result reaches the listener from the main looper.
 */
public class RewardedAdManager {
    // A placeholder unit, like the app's other ad unit ids; the app names no rewarded unit.
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000008";

    private static RewardedAdManager instance;

    private Context context;
    private RewardedAdListener listener;
    private RewardedAd rewardedAd;
    private boolean loading = false;

    private RewardedAdManager() {
    }

    /**
     * The one manager; it keeps the given context, an activity, to show the ad on.
     */
    public static RewardedAdManager getInstance(Context context) {
        if (instance == null)
            instance = new RewardedAdManager();
        instance.context = context;
        return instance;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
        if (!loading && (rewardedAd == null || !rewardedAd.isLoaded()))
            loadAd();
    }

    /**
     * Shows the loaded ad on the activity given to getInstance. Returns false when no ad is
     * loaded.
     */
    public boolean showAd() {
        if (rewardedAd == null || !rewardedAd.isLoaded())
            return false;
        rewardedAd.show((Activity) context, new RewardedAdCallback() {
            @Override
            public void onRewardedAdClosed() {
                if (listener != null)
                    listener.onRewardedAdClosed();
                // A shown ad is used up; the next one is loaded for the next request.
                loadAd();
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                if (listener != null)
                    listener.onUserEarnedReward(rewardItem);
            }
        });
        return true;
    }

    private void loadAd() {
        loading = true;
        rewardedAd = new RewardedAd(context.getApplicationContext(), AD_UNIT_ID);
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                loading = false;
                if (listener != null)
                    listener.onRewardedAdLoaded();
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                loading = false;
                if (listener != null)
                    listener.onRewardedLoadFailed();
            }
        });
    }
}
