/*
 * Stand-in for Google's consent library interface com.google.ads.consent.ConsentInfoUpdateListener,
 * written for this app; not the real library.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
