package com.garrotor.advert.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.ServiceUtils;
import com.garrotor.advert.location.LocationHelper;

/**
 * Completes an ad request with what the device knows: the partner keyword when the request names no keywords,
 * and the last known location when the app may read it.
 */
public class RequestHelper {

    public void prepare(@NonNull AdRequest request, @NonNull Context context) {
        // Keywords are filled in only when they are null or empty. Keywords the app set stay.
        if (TextUtils.isEmpty(request.getKeywords())) {
            request.setKeywords(ServiceUtils.loadPartnerKeyword(context));
        }
        if (AppUtils.canAccessLocation(context)) {
            // This overwrites any earlier location, and sets it to null when no provider has a
            // fix.
            request.setLocation(LocationHelper.getLastLocation(context));
        }
    }
}
