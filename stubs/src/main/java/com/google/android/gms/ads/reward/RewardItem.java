/*
 * Stand-in for com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads SDK before 20.0): the reward a watched
 * video earns; the app reads nothing from it.
 */
package com.google.android.gms.ads.reward;

/**
 * The SDK's RewardItem has getType and getAmount.
 */
public interface RewardItem {
}
