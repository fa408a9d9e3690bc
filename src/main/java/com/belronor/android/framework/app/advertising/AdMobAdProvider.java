/*
 * Shows an AdMob banner inside the controller's ad holder, one view per activation. setAdSize maps
 * the shared size enum to an AdMob size and records its dp dimensions. doActivate builds the
 * request through validateAdConfig when targeting is present, creates a fresh AdView and starts
 * the load, and the listener attaches the view and reports analytics events. doDeactivate and
 * onDestroy release the view, while onPause and onResume forward lifecycle calls to whichever view
 * is live.
 */
package com.belronor.android.framework.app.advertising;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.wxlib.utils.UnitsConvertor;

import java.util.Map;

/**
 * A class that represent AdMob ad network
 */
public class AdMobAdProvider extends AdViewController.AdProvider {
    /**
     * Starts as the 320x50 banner, so a provider whose size is never set still requests a banner
     * of that size.
     */
    private AdSize mAdSize = AdSize.BANNER;
    private AdView mAdMobAdView;
    private AdRequest mAdRequest;

    AdMobAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException {
        super(ad, controller);
    }

    @Override
    public void setAdSize(WSIAdSize wsiAdSize) {
        switch (wsiAdSize) {
            case w320_h50:
                mAdSize = AdSize.BANNER;
                break;
            case w468_h60:
                mAdSize = AdSize.FULL_BANNER;
                break;
            case w300_h250:
                mAdSize = AdSize.MEDIUM_RECTANGLE;
                break;
            case w320_h100:
                mAdSize = AdSize.LARGE_BANNER;
                break;
            case w728_h90:
                mAdSize = AdSize.LEADERBOARD;
                break;
        }
        // The dp fields come from the chosen AdMob size, e.g. w300_h250 gives MEDIUM_RECTANGLE,
        // 300 wide and 250 high.
        mAdHeightDp = mAdSize.getHeight();
        mAdWidthDp = mAdSize.getWidth();
    }

    @Override
    protected void doActivate() {
        super.doActivate();

        // adding ad targeting information
        if (mController.getAdTargetingManager().hasAdTargeting()) {
            validateAdConfig();
        }

        mAdMobAdView = new AdView(mController.getHostingActivity());
        mAdMobAdView.setAdSize(mAdSize);
        mAdMobAdView.setAdUnitId(mAd.getId());

        // The layout size is the dp size converted to pixels, so the slot in the holder matches
        // the requested ad.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                UnitsConvertor.convertDipToPx(mAdWidthDp), UnitsConvertor.convertDipToPx(mAdHeightDp));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mAdMobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The view is attached only when it has no parent. A repeat load of the same view
                // would otherwise call addView on a child that already has a parent, which Android
                // rejects with IllegalStateException, and AD_SERVED would be counted twice.
                if (mAdMobAdView != null && mAdMobAdView.getParent() == null) {
                    if (mController != null && mController.getAdHolder() != null) {
                        mController.getAdHolder().addView(mAdMobAdView, layoutParams);
                        sendEvent(AnalyticEvent.AD_SERVED);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                sendEvent(AnalyticEvent.AD_FAILED);
                if (mController != null) {
                    // The controller is told of the failure only after the AD_FAILED event is
                    // sent.
                    mController.onAdDeliveryFailed();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                sendEvent(AnalyticEvent.AD_OPENED);
            }
        });
        mAdMobAdView.loadAd(mAdRequest);
    }

    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        // The view of this activation is destroyed; the next activation creates its own.
        if (mAdMobAdView != null) {
            mAdMobAdView.destroy();
        }
        mAdMobAdView = null;
    }

    @Override
    public void onPause() {
        // The view is paused before the base pause runs, mirroring onResume, which resumes it
        // after the base call.
        if (mAdMobAdView != null) {
            mAdMobAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdMobAdView != null) {
            mAdMobAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdMobAdView != null) {
            mAdMobAdView.destroy();
        }
        super.onDestroy();
        // Cleared after destroy, so later pause, resume or deactivate calls skip the destroyed
        // view.
        mAdMobAdView = null;
    }


    @Override
    protected void validateAdConfig() throws AdViewController.IllegalAdConfigException {
        super.validateAdConfig();
        final Bundle extras = new Bundle();

        // The background colour goes in first, so a config param with the key color_bg overwrites
        // it.
        extras.putString("color_bg", "0b1f2c");

        if(mAd.sharedParams.adParams != null) {
            for(Map.Entry<String, String> entryParam: mAd.sharedParams.adParams.entrySet()) {
                extras.putString(entryParam.getKey(), entryParam.getValue());
            }
        }

        // Targeting is added after the config params, so the manager receives the bundle with
        // those entries already in it.
        mController.getAdTargetingManager().addTargeting(this, extras);

        // The request carries the extras as AdMob network extras, and doActivate passes this
        // request to loadAd.
        mAdRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }
}
