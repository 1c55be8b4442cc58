/*
 * Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd (Google Mobile Ads SDK before 20.0). Not rebuilt:
 * the instance from MobileAds.getRewardedVideoAdInstance loads only when a test calls MobileAds.fillPendingAds, and
 * show() of a loaded video runs the listener's callbacks in their order.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest request);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void show();
}
