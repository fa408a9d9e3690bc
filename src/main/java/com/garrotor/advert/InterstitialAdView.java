/*
 * AdView set up as a non-inline, fullscreen interstitial that is hidden by default, records
 * whether it has been displayed, and holds the close callback that InterstitialActivity runs on
 * close.
 */
package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.internal.MraidBridge;

class InterstitialAdView extends AdView {

    private CloseCallback closeCallback;

    private boolean displayed = false;

    {
        interstitial = true;
        inline = false;
    }

    public InterstitialAdView(Context context) {
        super(context);
    }

    public InterstitialAdView(Context context, VerveAdApi api) {
        super(context, api);
    }

    public boolean isDisplayed() {
        return displayed;
    }

    @Override
    boolean getDefaultVisibility() {
        return false;
    }

    @Override
    protected boolean isFullscreen(Context context) {
        return true;
    }

    public void setAdSize(FullscreenAdSize size) {
        adSize = size;
    }

    @Override
    protected void onDisplayed() {
        // Set before super.onDisplayed so that anything it triggers already sees true.
        displayed = true;
        super.onDisplayed();
    }

    @Override
    protected void displayAd(final Ad ad) {
        // The bridge listener present before display is put back afterwards, so a listener set
        // earlier survives super.displayAd.
        MraidBridge.Listener preLoadObserver = null;

        if (mraidBridge != null) {
            preLoadObserver = mraidBridge.getListener();
        }

        super.displayAd(ad);

        if (mraidBridge != null && preLoadObserver != null) {
            mraidBridge.setListener(preLoadObserver);
        }
    }

    void setCloseCallback(CloseCallback closeCallback) {
        this.closeCallback = closeCallback;
    }

    CloseCallback getCloseCallback() {
        return closeCallback;
    }
}
