/*
 * Stand-in for com.google.android.gms.ads.AdLoader and its Builder (Google Mobile Ads SDK before 20.0). Not rebuilt:
 * a native ad is handed to the listener only when a test calls MobileAds.fillPendingAds; it is a placeholder ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.request(this, () -> {
            if (listener != null) listener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Ad", "Advertisement", "Open"));
        });
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener;

        /**
         * Context and ad unit ID are ignored here.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
