package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript interface of an article page with an inline ad slot: the slot script
 * ({@code v2_detect_ad_pos_script_internal.js}) reports the slot's place and size through it.
 */
public class JsBridgeWrapper {

    public interface BridgeListener {
        /** @param offset the slot in the page, in CSS px: {@code {"top","bottom","left","right"}} */
        void applyInlineOffset(String offset);

        void applySize(int width, int height);

        void clearSizeFlag();

        void applyDefaultSize();
    }

    private final BridgeListener listener;

    public JsBridgeWrapper(BridgeListener listener) {
        this.listener = listener;
    }

    /**
     * Each bridge method runs on the web view's JavaScript thread, not the main thread, and passes
     * its arguments straight on. The listener must move any view work to the main thread itself.
     */
    @JavascriptInterface
    public void applyInlineOffset(String offset) {
        listener.applyInlineOffset(offset);
    }

    @JavascriptInterface
    public void applySize(int width, int height) {
        listener.applySize(width, height);
    }

    @JavascriptInterface
    public void clearSizeFlag() {
        listener.clearSizeFlag();
    }

    @JavascriptInterface
    public void applyDefaultSize() {
        listener.applyDefaultSize();
    }
}
