/*
 * Stand-in for Google's Mobile Ads SDK class com.google.ads.mediation.admob.AdMobAdapter, written
 * for this app; not the real SDK. The app only uses it as the key for request extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
