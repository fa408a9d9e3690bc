/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. An Ad Manager ad request: custom targeting and the
 * custom events' extras.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PublisherAdRequest {
    final Map<String, String> customTargeting;
    final Map<Class<?>, Bundle> customEventExtras;

    private PublisherAdRequest(Builder builder) {
        customTargeting = builder.customTargeting;
        customEventExtras = builder.customEventExtras;
    }

    public static final class Builder {
        private final Map<String, String> customTargeting = new LinkedHashMap<>();
        private final Map<Class<?>, Bundle> customEventExtras = new LinkedHashMap<>();

        public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> adapterClass, Bundle customEventExtras) {
            this.customEventExtras.put(adapterClass, customEventExtras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
