/*
 * Stand-in for Google's Mobile Ads SDK class
 * com.google.android.gms.ads.rewarded.RewardedAdLoadCallback, written for this app; not the real
 * SDK.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
