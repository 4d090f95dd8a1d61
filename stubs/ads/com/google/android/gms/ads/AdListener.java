/*
 * Stand-in for Google's Mobile Ads SDK class com.google.android.gms.ads.AdListener, written for
 * this app; not the real SDK.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called on the main looper after a shown interstitial has been closed. */
    public void onAdClosed() {
    }
}
