/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK before 20.0, which removed it). Not
 * rebuilt: a requested ad loads only when a test calls MobileAds.fillPendingAds; show() of a loaded ad tells the
 * listener it was opened, then closed, and the ad is used up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The unit ID goes unchecked here; the SDK's loadAd throws when none is set.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        MobileAds.request(this, () -> {
            loading = false;
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
