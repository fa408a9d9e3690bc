/*
 * Runs a two-stage banner load: an Amazon DTB bid request first, then a Google Ad Manager request
 * on a PublisherAdView placed in the controller's ad holder. The constructor registers the DTB
 * application id and sets logging and test mode from config. doActivate builds the view,
 * configures a DTBAdLoader with size, slot UUID and optional auto refresh, and loads a bid.
 * Whether the bid succeeds or fails, the callback clears the holder, adds the view and loads a GAM
 * request, with bid keys only on success. GmsAdListener reports the GAM result, and onStop stops
 * the loader when auto refresh was configured.
 */
package com.belronor.android.framework.app.advertising;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdLoader;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.log.ALog;
import com.belronor.wxlib.utils.UnitsConvertor;

/**
 * A class that represent DTB Ad provider<br>
 * It implements the AdProvider abstract class<br>
 */
public class DTBAdProvider extends AdViewController.AdProvider {

    /**
     * These keys are read from the ad's shared params: the slot UUID goes into the DTB size, and
     * tag becomes custom targeting on the GAM request.
     */
    private static final String PARAM_AD_SLOTUUID = "slotUUID";
    private static final String PARAM_AD_ENABLE_TEST_MODE = "EnableTestMode";
    private static final String PARAM_AD_AUTO_REFRESH = "AutoRefreshIntervalSeconds";
    private static final String PARAM_AD_TAG = "tag";

    private static final String APPLICATION_ID_TAG = "ApplicationId";

    /**
     * Fixed 320x50 dp size, used only by the default branch of setAdSize.
     */
    private static final int AD_WIDTH = 320;
    private static final int AD_HEIGHT = 50;

    /**
     * One listener instance is shared by every view this provider creates.
     */
    private final GmsAdListener mGmsAdListener = new GmsAdListener();
    private DTBAdLoader adLoader;
    /**
     * Kept from doActivate so that onStop knows whether auto refresh was requested.
     */
    private String autoRefreshIntervalSeconds;

    DTBAdProvider(Advertising ad, AdViewController controller) throws AdViewController.IllegalAdConfigException {
        super(ad, controller);
        /* Step 1 - Initialize the AdRegistration */
        try {
            if (null != mAd && null != ad.sharedParams.adParams) {
                String applicationId = mAd.sharedParams.adParams.get(APPLICATION_ID_TAG);
                if (!TextUtils.isEmpty(applicationId)) {
                    // AdRegistration is set up with the config's ApplicationId only when that
                    // value is non-empty, and otherwise only in debug builds.
                    AdRegistration.getInstance(applicationId, mController.getHostingActivity());
                } else if(AppConfigInfo.DEBUG) {
                    // fall back to a test application id just for debug purposes
                    AdRegistration.getInstance("YOUR_DTB_APP_ID", mController.getHostingActivity());
                }
            }
        } catch (IllegalArgumentException e){
            // An IllegalArgumentException from registration is logged rather than thrown, so
            // construction continues.
            ALog.e.tagMsg(this, "DTBAdProvider : IllegalArgumentException thrown on setAppKey: = ", e.toString());
        }

        /* Step 2 - Optional - Log all calls */
        AdRegistration.enableLogging(AppConfigInfo.DEBUG);

        /* Step 3 - Optional - Enable testing */
        String enableTestMode = mAd.sharedParams.adParams.get(PARAM_AD_ENABLE_TEST_MODE);
        if(!TextUtils.isEmpty(enableTestMode)) {
            // Test mode is on only for the value yes in any letter case, e.g. YES enables it,
            // while true or no leave it off.
            AdRegistration.enableTesting(enableTestMode.toLowerCase().equals("yes"));
        } else {
            // default is 'no'
            AdRegistration.enableTesting(false);
        }
    }

    /**
     * Returns the DTB SDK version string exactly as AdRegistration reports it.
     */
    public static String getVersion() {
        return AdRegistration.getVersion();
    }

    @Override
    public void setAdSize(WSIAdSize wsiAdSize) {
        switch (wsiAdSize) {
            case w320_h50:
                break;
            case w468_h60:
                break;
            case w300_h250:
                break;
            case w320_h100:
                break;
            case w728_h90:
                break;
            default:
                // Only a size outside the five listed cases reaches this branch and takes the
                // fixed 320x50 dp size; the listed cases leave the dp fields as they are.
                mAdHeightDp = AD_HEIGHT;
                mAdWidthDp = AD_WIDTH;
                break;
        }
    }

    @Override
    protected void doActivate() {
        super.doActivate();

        // The view is created here, but it is added to the holder only in the bid callback, just
        // before its GAM load.
        final PublisherAdView adView = new PublisherAdView(mController.getWSIApp());

        adView.setAdUnitId(mAd.getId());
        // The GAM size is built from the same dp values as the DTB size below, so both requests
        // ask for the same slot.
        adView.setAdSizes(new AdSize(mAdWidthDp, mAdHeightDp));
        adView.setAdListener(mGmsAdListener);

        final int height = UnitsConvertor.convertDipToPx(mAdHeightDp);
        final int width = UnitsConvertor.convertDipToPx(mAdWidthDp);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // Step 1 - Create DTBAdLoader
        adLoader = DTBAdLoader.Factory.createAdLoader(mController.getWSIApp());

        // Step 2 - Set auto refresh (optional)
        autoRefreshIntervalSeconds = mAd.sharedParams.adParams.get(PARAM_AD_AUTO_REFRESH);
        if (!TextUtils.isEmpty(autoRefreshIntervalSeconds)) {
            try {
                // The value must parse as an integer, e.g. 60 gives a 60-second refresh. A value
                // such as 60s throws NumberFormatException, which is logged and leaves refresh
                // unset.
                adLoader.setAutoRefresh(Integer.valueOf(autoRefreshIntervalSeconds));
            } catch (NumberFormatException e) {
                ALog.e.msg(e.getMessage());
            }
        }

        // Step 3 - Define the size of the ad
        adLoader.setSizes(new DTBAdSize(
                mAdWidthDp,
                mAdHeightDp,
                mAd.sharedParams.adParams.get(PARAM_AD_SLOTUUID)
        ));

        // Step 4 - Load a DTB ad and handle the callback
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                // When the bid fails, the GAM request is built plain, without bid keys, so the
                // slot can still be filled.
                ALog.e.tagMsg(this,"amazon DTB ad load failed: ", adError.getMessage());

                // calling the regular GAM APIs
                final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                // The tag targeting is added only when the key exists, so an absent key adds no
                // targeting.
                if (mAd.sharedParams.adParams.containsKey(PARAM_AD_TAG)) {
                    builder.addCustomTargeting(PARAM_AD_TAG, mAd.sharedParams.adParams.get(PARAM_AD_TAG));
                }
                if (null != adView && null != mController && null != mController.getAdHolder()) {
                    // Clearing the holder first keeps a single ad view in it, dropping any view
                    // left from an earlier load.
                    mController.getAdHolder().removeAllViews();
                    mController.getAdHolder().addView(adView, layoutParams);
                    adView.loadAd(builder.build());
                }

            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // The builder from DTBAdUtil already carries the winning bid's targeting for GAM.
                final PublisherAdRequest.Builder builder =  DTBAdUtil.INSTANCE.createPublisherAdRequestBuilder(dtbAdResponse);

                // calling the regular GAM APIs
                if (mAd.sharedParams.adParams.containsKey(PARAM_AD_TAG)) {
                    builder.addCustomTargeting(PARAM_AD_TAG, mAd.sharedParams.adParams.get(PARAM_AD_TAG));
                }
                if (null != mController && null != mController.getAdHolder()) {
                    mController.getAdHolder().removeAllViews();
                    mController.getAdHolder().addView(adView, layoutParams);
                    adView.loadAd(builder.build());
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Step 5 - onStop() call adLoader.stop if using autoRefresh
        if (null != adLoader && !TextUtils.isEmpty(autoRefreshIntervalSeconds)) {
            adLoader.stop();
        }
    }

    /**
     * A class that listens for GAM ad load events
     */
    class GmsAdListener extends AdListener {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            // A GAM failure is counted and then passed to the controller, after the base listener
            // call.
            sendEvent(AnalyticEvent.AD_FAILED);
            if (mController != null) {
                mController.onAdDeliveryFailed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // AD_SERVED is sent on each load, since in this provider the view is already in the
            // holder before its request goes out.
            sendEvent(AnalyticEvent.AD_SERVED);
        }
    }
}
