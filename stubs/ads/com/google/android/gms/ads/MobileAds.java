/*
 * Stand-in for Google's Mobile Ads SDK class com.google.android.gms.ads.MobileAds, written for
 * this app; not the real SDK.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /** There is no ad service to start, so this does nothing. */
    public static void initialize(Context context, String applicationId) {
    }
}
