/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. The AdMob network's adapter, named with its extras.
 */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public final class AdMobAdapter implements MediationAdapter {
}
