/*
 * Stand-in for Amazon's ad SDK (Transparent Ad Marketplace bids; an ad service, not served here and not rebuilt):
 * only the members this app calls. A bid for one ad size.
 */
package com.amazon.device.ads;

import java.util.UUID;

public final class DTBAdResponse {
    final DTBAdSize size;
    final String bidId = UUID.randomUUID().toString();

    DTBAdResponse(DTBAdSize size) {
        this.size = size;
    }
}
