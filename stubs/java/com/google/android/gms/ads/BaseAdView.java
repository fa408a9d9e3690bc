/*
 * Stand-in for Google Mobile Ads (an ad service, not served here and not rebuilt): only the members this app and
 * the ad SDK call. The banner views' base: a load shows a plain placeholder
 * for the ad (its size, ad unit and targeting on a teal panel), or, when the request names a CustomEventBanner in
 * its custom-event extras, creates that class and asks it for the banner as mediation does (no server parameter: no
 * ad server configures this stand-in) and shows the view it reports; the AdListener hears the result.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.Map;
import java.util.TreeMap;

public class BaseAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;
    private CustomEventBanner customEvent;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    protected void setSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads the banner: the first custom event banner of the extras, else a placeholder ad. */
    protected void load(String network, Map<String, String> targeting, Map<Class<?>, Bundle> customEventExtras) {
        if (adSizes == null || adSizes.length == 0 || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        // Here the extras alone choose mediation, while the SDK follows the ad server's mediation
        // setup.
        for (Map.Entry<Class<?>, Bundle> extras : customEventExtras.entrySet()) {
            if (CustomEventBanner.class.isAssignableFrom(extras.getKey())) {
                mediate(extras.getKey(), extras.getValue());
                return;
            }
        }
        StringBuilder text = new StringBuilder(network).append(" ad ").append(adSizes[0]).append(' ').append(adUnitId);
        String separator = "\n";
        for (Map.Entry<String, String> entry : new TreeMap<>(targeting).entrySet()) {
            text.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
            separator = " ";
        }
        final TextView placeholder = new TextView(getContext());
        placeholder.setText(text);
        placeholder.setTextSize(10);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x00, 0x69, 0x5c));
        placeholder.setGravity(Gravity.CENTER);
        handler.post(new Runnable() {
            @Override
            public void run() {
                show(placeholder);
            }
        });
    }

    private void mediate(Class<?> customEventClass, Bundle extras) {
        if (customEvent != null) {
            customEvent.onDestroy();
        }
        try {
            customEvent = (CustomEventBanner) customEventClass.newInstance();
        } catch (ReflectiveOperationException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fail(0);
                }
            });
            return;
        }
        customEvent.requestBannerAd(getContext(), new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                show(view);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                fail(errorCode);
            }
        }, null, adSizes[0], new MediationAdRequest() {
        }, extras);
    }

    private void show(View ad) {
        if (!destroyed) {
            removeAllViews();
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    }

    private void fail(int errorCode) {
        if (!destroyed && adListener != null) {
            adListener.onAdFailedToLoad(errorCode);
        }
    }

    public void pause() {
        if (customEvent != null) {
            customEvent.onPause();
        }
    }

    public void resume() {
        if (customEvent != null) {
            customEvent.onResume();
        }
    }

    /** Ends the banner: a load still running reports nothing. */
    public void destroy() {
        destroyed = true;
        if (customEvent != null) {
            customEvent.onDestroy();
            customEvent = null;
        }
    }
}
