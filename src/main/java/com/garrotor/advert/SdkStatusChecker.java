package com.garrotor.advert;

import android.text.TextUtils;

public class SdkStatusChecker {
    public static boolean needsInitialization() {
        boolean b;
        try {
            VerveAdSDK sdk = VerveAdSDK.instance();
            // Initialization is needed only when there is neither a partner keyword nor a
            // configuration, or no instance exists.
            b = TextUtils.isEmpty(sdk.getPartnerKeyword()) && !sdk.isConfigured();
        } catch (Exception e) {
            b = true;
        }

        return b;
    }
}
