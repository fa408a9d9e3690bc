/*
 * Stand-in for Amazon's ad SDK (Transparent Ad Marketplace bids; an ad service, not served here and not rebuilt):
 * only the members this app calls. An ad size in dp and the bidding slot asked for it.
 */
package com.amazon.device.ads;

public final class DTBAdSize {
    final int width;
    final int height;
    final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }
}
