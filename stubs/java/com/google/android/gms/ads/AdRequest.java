/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. An AdMob ad request: the extras for the ad networks' adapters.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    /** The extras' values by name, shown with the placeholder ad. */
    final Map<String, String> targeting;

    private AdRequest(Map<String, String> targeting) {
        this.targeting = targeting;
    }

    public static final class Builder {
        private final Map<String, String> targeting = new HashMap<>();

        /**
         * The adapter class is ignored, so all extras share one map and later keys win.
         */
        public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle networkExtras) {
            for (String key : networkExtras.keySet()) {
                targeting.put(key, String.valueOf(networkExtras.get(key)));
            }
            return this;
        }

        public AdRequest build() {
            return new AdRequest(targeting);
        }
    }
}
