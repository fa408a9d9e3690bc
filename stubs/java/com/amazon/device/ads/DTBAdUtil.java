/*
 * Stand-in for Amazon's ad SDK (Transparent Ad Marketplace bids; an ad service, not served here and not rebuilt):
 * only the members this app calls. Turns a bid into the Ad Manager request that carries it
 * as custom targeting.
 */
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public final class DTBAdUtil {
    public static final DTBAdUtil INSTANCE = new DTBAdUtil();

    private DTBAdUtil() {
    }

    public PublisherAdRequest.Builder createPublisherAdRequestBuilder(DTBAdResponse response) {
        // The SDK sets its targeting under other keys.
        return new PublisherAdRequest.Builder()
                .addCustomTargeting("dtb_bid", response.bidId)
                .addCustomTargeting("dtb_size", response.size.width + "x" + response.size.height);
    }
}
