/*
 * Stand-in for Amazon's ad SDK (Transparent Ad Marketplace bids; an ad service, not served here and not rebuilt):
 * only the members this app calls. Asks for a bid for its first size: it answers one of that
 * size when the app is registered and the size names its slot, else a failure; with auto refresh it asks again at
 * each interval until stopped.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class DTBAdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DTBAdSize[] sizes = {};
    private int autoRefreshSeconds;
    private Runnable request;

    public static final class Factory {
        private Factory() {
        }

        public static DTBAdLoader createAdLoader(Context context) {
            return new DTBAdLoader();
        }
    }

    private DTBAdLoader() {
    }

    public void setAutoRefresh(int seconds) {
        autoRefreshSeconds = seconds;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        stop();
        // The bid is made up here, without the request to the bidding service that the SDK makes.
        request = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(AdRegistration.appId)) {
                    callback.onFailure(new AdError("no app registered"));
                } else if (sizes.length == 0 || TextUtils.isEmpty(sizes[0].slotUUID)) {
                    callback.onFailure(new AdError("no slot for the ad size"));
                } else {
                    DTBAdResponse bid = new DTBAdResponse(sizes[0]);
                    if (AdRegistration.logging) {
                        Log.d("DTBAdLoader", "bid " + bid.bidId + " for " + bid.size.width + "x" + bid.size.height);
                    }
                    callback.onSuccess(bid);
                }
                if (autoRefreshSeconds > 0 && request == this) {
                    handler.postDelayed(this, autoRefreshSeconds * 1000L);
                }
            }
        };
        handler.post(request);
    }

    public void stop() {
        if (request != null) {
            handler.removeCallbacks(request);
            request = null;
        }
    }
}
