/*
 * Shows a Google Ad Manager banner that carries extras for the Verve custom event, centred in the
 * controller's ad holder. The constructor sets a default 320x50 size and calls WSIVerveAds.start,
 * and setAdSize may change the size before activation. Each doActivate creates a new
 * PublisherAdView, builds the request in buildRequest and starts the load. Its listener logs
 * elapsed time, attaches the view on success and reports analytics. doDeactivate and onDestroy
 * destroy the view, and onPause and onResume forward to it while it exists.
 */
package com.belronor.android.framework.app.advertising;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.garrotor.advert.Category;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VWDFPCustomEventBanner_Android;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.app.utils.WSIVerveAds;
import com.belronor.android.framework.log.ALog;
import com.belronor.wxlib.utils.UnitsConvertor;

/**
 * A class that represent DFP Verve ad network
 */
public class DFPVerveAdProvider extends AdViewController.AdProvider {

    private AdSize mAdSize;
    /**
     * Key in the ad's shared params whose value, when non-empty, becomes the Verve partner
     * keyword.
     */
    private static final String VERVE_PARTNER_KEYWORD = "vervePartnerKeyword";
    private PublisherAdView mAdView;

    DFPVerveAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException {
        super(ad, controller);
        // Sets mAdSize and the dp fields up front, because doActivate reads them and mAdSize has
        // no initial value.
        setAdSize(WSIAdSize.w320_h50);
        WSIVerveAds.start();
    }

    @Override
    public void setAdSize(WSIAdSize wsiAdSize) {
        // 320x100 is bucketed into the medium rectangle.
        switch (wsiAdSize) {
            case w320_h50:
                mAdSize = AdSize.BANNER;
                break;
            case w468_h60:
                mAdSize = AdSize.FULL_BANNER;
                break;
            case w728_h90:
                mAdSize = AdSize.LEADERBOARD;
                break;
            case w300_h250:
            case w320_h100:
                mAdSize = AdSize.MEDIUM_RECTANGLE;
                break;
        }
        // The dp fields follow the bucketed size, so a w320_h100 request lays out as 300x250.
        mAdHeightDp = mAdSize.getHeight();
        mAdWidthDp = mAdSize.getWidth();
    }


    @Override
    protected void doActivate() {
        super.doActivate();

        mAdView = new PublisherAdView(mController.getHostingActivity());
        mAdView.setAdUnitId(mAd.getId());
        mAdView.setAdSizes(mAdSize);

        final int height = UnitsConvertor.convertDipToPx(mAdHeightDp);
        final int width = UnitsConvertor.convertDipToPx(mAdWidthDp);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // The ad is centred vertically as well as horizontally, which matters when the holder is
        // taller than the ad.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        // Taken once per activation, and both callbacks log the time since this moment, e.g. a
        // load finishing 850 ms later logs milli=850.
        final long startMilli = System.currentTimeMillis();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ALog.i.tagMsg(this, "DFPVerve loaded Ad=",mAd.getId()," size=",mAdSize," milli=",(System.currentTimeMillis() - startMilli));
                // The view is attached only when it has no parent. A repeat load of the same view
                // therefore neither re-adds it, which Android rejects for a view that already has
                // a parent, nor counts AD_SERVED twice.
                if (mAdView != null && mAdView.getParent() == null) {
                    if (mController != null && mController.getAdHolder() != null) {
                        mController.getAdHolder().addView(mAdView, layoutParams);
                        sendEvent(AnalyticEvent.AD_SERVED);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ALog.e.tagMsg(this, "DFPVerve failed=",errorCode," Ad=",mAd.getId()," size=",mAdSize," milli=",(System.currentTimeMillis() - startMilli));
                sendEvent(AnalyticEvent.AD_FAILED);
                if (mController != null) {
                    // The failure is handed to the controller after the AD_FAILED event is sent.
                    mController.onAdDeliveryFailed();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                sendEvent(AnalyticEvent.AD_OPENED);
            }
        });
        mAdView.loadAd(buildRequest());
    }

    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        // The view of this activation is destroyed; the next activation creates its own.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Nulling the field makes pause, resume and onDestroy skip this view until the next
        // activation creates a new one.
        mAdView = null;
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        mAdView = null;
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private PublisherAdRequest buildRequest() {
        final DFPExtras dfpExtras = new DFPExtras();
        // Without shared params or ad params, the request goes out with only the category set.
        if (mAd.sharedParams != null && mAd.sharedParams.adParams != null) {
            final String vervePartnerKeyword = mAd.sharedParams.adParams.get(VERVE_PARTNER_KEYWORD);
            // A missing or empty keyword value is ignored, and the extras then carry no partner
            // keyword.
            if (!TextUtils.isEmpty(vervePartnerKeyword)) {
                dfpExtras.setPartnerKeyword(vervePartnerKeyword);
                ALog.i.tagMsg(this, "DFPVerve PartnerKeyword=",vervePartnerKeyword);
            }
        }
        // The weather category is set on every request, whatever the config holds.
        dfpExtras.setCategory(Category.WEATHER);
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // The Verve extras are attached as custom event extras keyed to the
        // VWDFPCustomEventBanner_Android class, so they reach that custom event when it serves.
        return builder
                .addCustomEventExtrasBundle(VWDFPCustomEventBanner_Android.class, dfpExtras.toBundle())
                .build();
    }
}
