/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK before 20.0, which removed the
 * interstitial and rewarded-video classes the app uses). Not rebuilt: no ad network is asked. Every load request of
 * the stand-ins waits here, and nothing loads until a test calls fillPendingAds, which makes the waiting ads loaded
 * (their listeners hear of it then). Also hands out the one rewarded-video ad of the app.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MobileAds {
    private static final Map<Object, Runnable> PENDING = new LinkedHashMap<>();
    private static RewardedVideo rewardedVideoAd;

    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) rewardedVideoAd = new RewardedVideo();
        return rewardedVideoAd;
    }

    /**
     * Test hook: loads every ad that asked for one and has not got it, of the given kind (AdView.class,
     * InterstitialAd.class, RewardedVideoAd.class, AdLoader.class; null for all). Returns how many were loaded.
     */
    public static int fillPendingAds(Class<?> kind) {
        int count = 0;
        for (Object ad : new ArrayList<>(PENDING.keySet())) {
            if (kind == null || kind.isInstance(ad)) {
                PENDING.remove(ad).run();
                count++;
            }
        }
        return count;
    }

    /** For the stand-ins: the ad waits for a load; load runs when a test fills it. */
    public static void request(Object ad, Runnable load) {
        PENDING.put(ad, load);
    }

    /** For the stand-ins: the ad no longer waits. */
    public static void cancel(Object ad) {
        PENDING.remove(ad);
    }

    private static class RewardedVideo implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            request(this, () -> {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            });
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        // A shown video is watched to its end: opened, started, completed, rewarded, closed.
        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            if (listener == null) return;
            // Every callback runs synchronously inside show(); the SDK calls them later, while its
            // own video activity plays.
            RewardedVideoAdListener l = listener;
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
            l.onRewardedVideoCompleted();
            l.onRewarded(new RewardItem() {
            });
            l.onRewardedVideoAdClosed();
        }
    }
}
