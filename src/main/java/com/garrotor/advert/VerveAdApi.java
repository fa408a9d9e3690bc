package com.garrotor.advert;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * The app's access to the ad server: the app key its ad requests carry, and the session they share.
 */
public final class VerveAdApi {
    private final String appKey;
    /**
     * Each instance gets a new random session id, shared by every request made through that
     * instance.
     */
    private final String sessionId = UUID.randomUUID().toString();

    /** @param appKey the key the ad server knows the app by; empty requests are refused */
    public VerveAdApi(@Nullable String appKey) {
        this.appKey = appKey;
    }

    @Nullable
    String getAppKey() {
        return appKey;
    }

    @NonNull
    String getSessionId() {
        return sessionId;
    }
}
