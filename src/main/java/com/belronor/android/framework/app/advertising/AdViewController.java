package com.belronor.android.framework.app.advertising;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.analytics.AnalyticsProvider;
import com.belronor.android.framework.app.settings.advertising.Advertising;
import com.belronor.android.framework.app.settings.advertising.WSIAppAdvertisingSettings;
import com.belronor.android.framework.log.ALog;

/**
 * Shows the banner ad of the running page in the page's ad holder: {@link #activate()} creates the provider that
 * the app's advertising settings name for the banner ({@link WSIAppAdvertisingSettings#getBannerAd()}), gives it
 * the banner size that fits the screen's width and activates it; the provider adds the ad's view to the holder once
 * the ad is loaded. The host forwards its pause, resume, stop and destroy.
 */
public class AdViewController {

    /**
     * The values of the settings' banner provider name; the switch compares them case-sensitively,
     * so "admob" counts as unknown.
     */
    private static final String ADMOB = "AdMob";
    private static final String DFP_VERVE = "DFPVerve";
    private static final String DTB = "DTB";

    private final Activity mHostingActivity;
    private final ViewGroup mAdHolder;
    private final AdTargetingManager mAdTargetingManager;
    private AdProvider mAdProvider;

    /**
     * @param adHolder the page's ad holder, a FrameLayout
     */
    public AdViewController(Activity hostingActivity, ViewGroup adHolder) {
        mHostingActivity = hostingActivity;
        mAdHolder = adHolder;
        // Built once per controller; it reads the current location anew for every request.
        mAdTargetingManager = new AdTargetingManager(getWSIApp());
    }

    /**
     * Creates the banner's provider, sizes and activates it. A banner the settings leave out, or configure with an
     * unknown provider or without an ad unit id, is not shown.
     */
    public void activate() {
        // No banner in the settings means no provider is created, and the lifecycle calls below do
        // nothing.
        Advertising ad = getWSIApp().getSettingsManager().getSettings(WSIAppAdvertisingSettings.class).getBannerAd();
        if (ad == null) {
            return;
        }
        try {
            // Throws for an unknown provider name here, or for a missing ad unit id from the
            // provider's constructor.
            mAdProvider = createProvider(ad);
        } catch (IllegalAdConfigException e) {
            ALog.e.tagMsg(this, "no banner ad: ", e.getMessage());
            return;
        }
        // The size must be set before doActivate, because the request is made with it.
        mAdProvider.setAdSize(getFittingAdSize());
        mAdProvider.doActivate();
    }

    private AdProvider createProvider(Advertising ad) {
        // A String switch matches with equals.
        switch (ad.getProvider()) {
            case ADMOB:
                return new AdMobAdProvider(ad, this);
            case DFP_VERVE:
                return new DFPVerveAdProvider(ad, this);
            case DTB:
                return new DTBAdProvider(ad, this);
            default:
                throw new IllegalAdConfigException("unknown ad provider " + ad.getProvider());
        }
    }

    /**
     * The widest banner that fits the screen's width.
     */
    private AdProvider.WSIAdSize getFittingAdSize() {
        // E.g. 800 dp gives 728x90, 600 dp gives 468x60 and 360 dp gives 320x50; the other sizes
        // are never chosen here.
        int widthDp = mHostingActivity.getResources().getConfiguration().screenWidthDp;
        return widthDp >= 728 ? AdProvider.WSIAdSize.w728_h90
                : widthDp >= 468 ? AdProvider.WSIAdSize.w468_h60 : AdProvider.WSIAdSize.w320_h50;
    }

    public AdTargetingManager getAdTargetingManager() {
        return mAdTargetingManager;
    }

    public Activity getHostingActivity() {
        return mHostingActivity;
    }

    public ViewGroup getAdHolder() {
        return mAdHolder;
    }

    public WSIApp getWSIApp() {
        // Resolved on every call from the host activity.
        return WSIApp.from(mHostingActivity);
    }

    /**
     * The provider's ad failed to load: the holder shows no ad, nor the space of one that did not load.
     */
    public void onAdDeliveryFailed() {
        mAdHolder.removeAllViews();
    }

    public void onPause() {
        if (mAdProvider != null) {
            mAdProvider.onPause();
        }
    }

    public void onResume() {
        if (mAdProvider != null) {
            mAdProvider.onResume();
        }
    }

    public void onStop() {
        if (mAdProvider != null) {
            mAdProvider.onStop();
        }
    }

    /**
     * Frees the provider and empties the holder.
     */
    public void onDestroy() {
        // Cleared so that pause, resume and stop after destroy do nothing; a second onDestroy only
        // empties the holder again.
        if (mAdProvider != null) {
            mAdProvider.onDestroy();
            mAdProvider = null;
        }
        mAdHolder.removeAllViews();
    }

    /**
     * The ad settings cannot give an ad.
     */
    public static class IllegalAdConfigException extends RuntimeException {

        public IllegalAdConfigException(String message) {
            super(message);
        }
    }

    /**
     * Shows one ad of an ad network in the controller's ad holder.
     */
    public abstract static class AdProvider {

        /**
         * The banner sizes, width by height in dp.
         */
        public enum WSIAdSize {
            w320_h50,
            w468_h60,
            w300_h250,
            w320_h100,
            w728_h90
        }

        protected final Advertising mAd;
        /**
         * Null once the provider is destroyed.
         */
        protected AdViewController mController;
        /**
         * The 320x50 banner until setAdSize changes it.
         */
        protected int mAdWidthDp = 320;
        protected int mAdHeightDp = 50;

        private final AnalyticsProvider mAnalyticsProvider;

        /**
         * validateAdConfig runs inside this constructor, so a subclass override runs before the
         * subclass's own fields are assigned. The controller must not be null.
         */
        protected AdProvider(Advertising ad, AdViewController controller) throws IllegalAdConfigException {
            mAd = ad;
            mController = controller;
            // Taken once here, so sendEvent still works after onDestroy has cleared mController.
            mAnalyticsProvider = controller.getWSIApp().getAnalyticsProvider();
            validateAdConfig();
        }

        /**
         * Sets the size of the ad to request; called before {@link #doActivate()}.
         */
        public abstract void setAdSize(WSIAdSize wsiAdSize);

        /**
         * Requests the ad; the provider adds its view to the controller's ad holder once it is loaded.
         */
        protected void doActivate() {
        }

        protected void doDeactivate() {
        }

        public void onPause() {
        }

        public void onResume() {
        }

        public void onStop() {
        }

        /**
         * Frees the provider: a late answer of its ad network finds no controller.
         */
        public void onDestroy() {
            mController = null;
        }

        /**
         * Checks the ad's settings and prepares its request; an ad without an ad unit id cannot be requested.
         */
        protected void validateAdConfig() throws IllegalAdConfigException {
            // isEmpty is true for both null and "".
            if (TextUtils.isEmpty(mAd.getId())) {
                throw new IllegalAdConfigException("no ad unit id for " + mAd.getProvider());
            }
        }

        protected void sendEvent(AnalyticEvent event) {
            // Events are sent without parameters.
            mAnalyticsProvider.onEvent(event, null);
        }
    }
}
