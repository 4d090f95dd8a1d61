/*
 * Stand-in for Google's Mobile Ads SDK class com.google.android.gms.ads.AdRequest, written for
 * this app; not the real SDK.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    /** Load error code for a failed network connection. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        /** With no ad server to send them to, the extras are accepted and dropped. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
