/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK before 20.0): what an interstitial tells
 * the app; each callback does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
