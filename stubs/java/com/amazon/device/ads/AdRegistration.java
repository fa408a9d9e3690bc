/*
 * Stand-in for Amazon's ad SDK (Transparent Ad Marketplace bids; an ad service, not served here and not rebuilt):
 * only the members this app calls. Registers the app with the bidding service; bids need a
 * registered app.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static final AdRegistration INSTANCE = new AdRegistration();
    static volatile String appId;
    static volatile boolean logging;

    private AdRegistration() {
    }

    public static AdRegistration getInstance(String appId, Context context) {
        AdRegistration.appId = appId;
        return INSTANCE;
    }

    /** The loader logs its bids when on. */
    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    /** Every bid of this stand-in is a test bid: nothing to switch. */
    public static void enableTesting(boolean enable) {
    }

    public static String getVersion() {
        // This stub gives fixed text here, where the SDK gives its version.
        return "stand-in";
    }
}
