package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * The SDK's banner as a custom event of Google Mobile Ads' mediation, which creates it by its class and asks it for
 * a banner: it requests one of the asked size through the SDK's {@link AdView} (the app key is the app's package
 * name; keywords and category come from the {@link DFPExtras}) and reports the shown banner, or why there is none,
 * to mediation's listener.
 */
public class VWDFPCustomEventBanner_Android implements CustomEventBanner {
    /** Mediation's error codes (those of Google Mobile Ads' AdRequest). */
    private static final int ERROR_CODE_INTERNAL_ERROR = 0;
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdView adView;

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter,
                                com.google.android.gms.ads.AdSize size, MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras) {
        // The view is kept in a field so the load callback can hand it to mediation, and so pause,
        // resume and destroy can reach it.
        adView = new AdView(context);
        adView.setAdSize(new AdSize(size.getWidth(), size.getHeight()));
        AdRequest request = new AdRequest();
        if (customEventExtras != null) {
            request.setKeywords(customEventExtras.getString(DFPExtras.PARTNER_KEYWORD));
            String category = customEventExtras.getString(DFPExtras.CATEGORY);
            // A category string that names no Category constant makes valueOf throw
            // IllegalArgumentException out of requestBannerAd.
            request.setCategory(category != null ? Category.valueOf(category) : null);
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(AdResponse adResponse) {
                listener.onAdLoaded(adView);
            }

            @Override
            public void onNoAdReturned(AdResponse adResponse) {
                // A response without an ad counts as no fill, not as an error.
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }

            @Override
            public void onAdError(AdError error) {
                // Only network and invalid-request errors keep their own codes; every other error
                // is reported as internal.
                switch (error.getError()) {
                    case NETWORK_ERROR:
                        listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                        break;
                    case INVALID_REQUEST:
                        listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                        break;
                    default:
                        listener.onAdFailedToLoad(ERROR_CODE_INTERNAL_ERROR);
                        break;
                }
            }
        });
        adView.requestAd(request);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.release();
            // Clearing the field turns later pause, resume and destroy calls into no-ops.
            adView = null;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.onActivityPause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.onActivityResume();
        }
    }
}
