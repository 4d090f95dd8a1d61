/*
 * Stand-in for Google's consent library class com.google.ads.consent.ConsentStatus, written for
 * this app; not the real library.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
