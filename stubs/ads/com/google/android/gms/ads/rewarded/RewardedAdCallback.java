/*
 * Stand-in for Google's Mobile Ads SDK class
 * com.google.android.gms.ads.rewarded.RewardedAdCallback, written for this app; not the real
 * SDK.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public void onUserEarnedReward(RewardItem reward) {
    }

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
