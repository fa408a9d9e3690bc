/*
 * Stores and reads the partner keyword in a private preferences file under the key partnerKeyword,
 * so it outlasts app restarts; the SDK's initialisation writes it and later readers load it back.
 */
package com.garrotor.advert;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Keeps the partner keyword (the ad requests' "keywords") across app starts.
 */
public final class ServiceUtils {
    private static final String PREFS = "com.garrotor.advert.service";

    private ServiceUtils() {
    }

    @Nullable
    public static String loadPartnerKeyword(@NonNull Context context) {
        // Returns null while no keyword was ever stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("partnerKeyword", null);
    }

    static void storePartnerKeyword(@NonNull Context context, @Nullable String partnerKeyword) {
        // commit() writes synchronously, so a load that follows at once already sees the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("partnerKeyword", partnerKeyword).commit();
    }
}
