/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. The request mediation hands a custom event.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
