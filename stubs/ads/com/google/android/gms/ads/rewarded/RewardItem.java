/*
 * Stand-in for Google's Mobile Ads SDK class com.google.android.gms.ads.rewarded.RewardItem,
 * written for this app; not the real SDK. The app reads nothing from it.
 */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
