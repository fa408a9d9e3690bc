/*
 * Holds the context, API handle and request settings that concrete ad loaders share; subclasses
 * supply loadAd and requestAd. Only the custom query setter stores its value, because setScheme
 * does nothing.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;

/**
 * Base class for ad loaders supporting custom options.
 */
abstract class BaseAdLoader<T> implements CustomOptions {

    final Context context;
    final VerveAdApi adApi;

    String scheme;
    String slotId;
    String customQuery;
    T payload;

    BaseAdLoader(Context ctx, VerveAdApi adApi) {
        context = ctx;
        this.adApi = adApi;
    }

    @Override
    public void setScheme(String scheme) {
        // not supported
    }

    @Override
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    abstract void loadAd(AdRequest request, boolean force);

    public abstract void requestAd(AdRequest request);

    /**
     * Compares the context's class name, ignoring case, with the SDK's configured activity class
     * name. Any exception, including the ClassCastException from a non-Activity context, yields
     * false.
     */
    boolean isCurrentActivity(Context c) {
        try {
            VerveAdSDK sdk = VerveAdSDK.instance();
            return ((Activity) c).getClass().getName()
                    .equalsIgnoreCase(sdk.getActivityClassName());
        } catch (Exception e) {
            return false;
        }
    }
}
