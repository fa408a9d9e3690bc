/*
 * Reports that setup is needed when the SDK singleton is unavailable, or when it has neither a
 * partner keyword nor a configuration.
 */
package com.garrotor.advert;

import android.text.TextUtils;

public class SdkStatusChecker {
    public static boolean needsInitialization() {
        boolean needed;
        try {
            VerveAdSDK sdk = VerveAdSDK.instance();
            needed = TextUtils.isEmpty(sdk.getPartnerKeyword()) && !sdk.isConfigured();
        } catch (Exception e) {
            needed = true;
        }

        return needed;
    }
}
