package com.welmevan.babyfunny.collections.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Hears what happens to the rewarded ad of {@link RewardedAdManager}.
 */
public interface RewardedAdListener {
    void onRewardedLoadFailed();

    void onRewardedAdClosed();

    void onRewardedAdLoaded();

    void onUserEarnedReward(RewardItem rewardItem);
}
