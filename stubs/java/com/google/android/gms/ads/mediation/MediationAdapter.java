/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. An ad network's mediation adapter (the class named with
 * network extras).
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
