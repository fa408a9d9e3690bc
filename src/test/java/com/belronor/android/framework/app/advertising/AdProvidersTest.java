package com.belronor.android.framework.app.advertising;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WSIMasterActivity;
import com.belronor.wxlib.utils.UnitsConvertor;
import com.garrotor.advert.AdSdkJobsTest;
import com.garrotor.advert.Category;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VWDFPCustomEventBanner_Android;
import com.garrotor.advert.server.AdServer;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banner of the host's home page (the map page is configured with one), from each provider the
 * settings can name, with the ad services' stand-ins and the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdProvidersTest {

    private Application app;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK is pointed at the local ad server before any host starts, so every banner
        // request in these tests reaches that server.
        server = AdServer.start().pointSdkAt(app);
    }

    @After
    public void tearDown() throws Exception {
        // The no-fill test has already closed the server once by the time this runs.
        server.close();
        // Drops the SDK set up for this test so that its state does not carry into the next test.
        AdSdkJobsTest.dropSdk(app);
    }

    /** The AdMob banner carries its ad unit, the color extra and the current location's targeting. */
    @Test
    public void adMobBannerShowsInTheAdsHolder() throws Exception {
        ViewGroup holder = startHost("AdMob", "unit/admob");
        // Banners load off the main thread, so the holder is only filled after waitFor has pumped
        // the main looper.
        waitFor("banner", () -> holder.getChildCount() == 1);

        AdView banner = (AdView) holder.getChildAt(0);
        String ad = text(banner);
        assertTrue(ad, ad.startsWith("AdMob ad 320x50 unit/admob"));
        // This uses contains rather than equals, so the ad text may carry more parameters than
        // these.
        assertTrue(ad, ad.contains("color_bg=0b1f2c lat=40.71 lon=-74.01"));
        assertEquals(1, events("AD_SERVED"));
    }

    /** Ad Manager mediates to the ad SDK's custom event, which shows the ad server's banner for the keyword. */
    @Test
    public void adManagerBannerShowsTheAdSdksBannerFromTheAdServer() throws Exception {
        ViewGroup holder = startHost("DFPVerve", "unit/dfp", "vervePartnerKeyword", "storm");
        waitFor("banner", () -> holder.getChildCount() == 1);

        PublisherAdView banner = (PublisherAdView) holder.getChildAt(0);
        // The Ad Manager view holds the custom event's view as its first child. The ad server's
        // page is read from the data last loaded into its WebView, not from a TextView.
        com.garrotor.advert.AdView verve = (com.garrotor.advert.AdView) banner.getChildAt(0);
        String page = shadowOf(verve.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("banner ad 320x50, category weather, keywords storm"));
        assertEquals(1, events("AD_SERVED"));
    }

    /** On a screen too narrow for the leaderboard the Ad Manager banner is the 468x60 full banner. */
    @Test
    @Config(qualifiers = "w600dp")
    public void adManagerBannerFitsA600dpScreen() throws Exception {
        ViewGroup holder = startHost("DFPVerve", "unit/dfp");
        waitFor("banner", () -> holder.getChildCount() == 1);

        // The width is compared in pixels through convertDipToPx, so the check holds at whatever
        // density the w600dp configuration emulates.
        assertEquals(UnitsConvertor.convertDipToPx(468), holder.getChildAt(0).getLayoutParams().width);
    }

    /**
     * Without an ad from the ad server the custom event reports the failure (no fill for a request the server
     * has no ad for); with the server gone, the provider reports AD_FAILED and the holder stays empty.
     */
    @Test
    public void adManagerBannerWithoutAnAdLeavesTheHolderEmpty() throws Exception {
        final List<Integer> failures = new ArrayList<>();
        DFPExtras extras = new DFPExtras();
        extras.setCategory(Category.HOME_PAGE);
        // The custom event is called directly, bypassing the host, so that its own failure report
        // reaches this listener. It gets a null server parameter and an empty request.
        new VWDFPCustomEventBanner_Android().requestBannerAd(app, new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                fail("no ad expected");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                failures.add(errorCode);
            }
        }, null, AdSize.BANNER, new MediationAdRequest() {
        }, extras.toBundle());
        waitFor("no fill", () -> failures.size() == 1);
        // 3 is the Mobile Ads no-fill error code.
        assertEquals(3, (int) failures.get(0));

        // With the server closed, the host's request fails outright instead of coming back without
        // an ad.
        server.close();
        ViewGroup holder = startHost("DFPVerve", "unit/dfp");
        waitFor("failure", () -> events("AD_FAILED") == 1);
        assertEquals(0, holder.getChildCount());
        assertEquals(0, events("AD_SERVED"));
    }

    /** An Amazon bid for the asked size goes into the Ad Manager request with the tag. */
    @Test
    public void amazonBidShowsItsAdManagerBanner() throws Exception {
        ViewGroup holder = startHost("DTB", "unit/dtb", "ApplicationId", "app", "slotUUID", "slot-1", "tag", "weather");
        // The holder gets the Ad Manager view before its ad has loaded, so the wait also requires
        // the view's own child.
        waitFor("banner", () -> holder.getChildCount() == 1 && ((ViewGroup) holder.getChildAt(0)).getChildCount() == 1);
        assertEquals(1, events("AD_SERVED"));

        String ad = text((PublisherAdView) holder.getChildAt(0));
        assertTrue(ad, ad.startsWith("Ad Manager ad 320x50 unit/dtb"));
        assertTrue(ad, ad.contains("dtb_size=320x50 tag=weather"));
    }

    /** Without a bid (no slot) the plain Ad Manager banner shows. */
    @Test
    public void withoutAnAmazonBidThePlainAdManagerBannerShows() throws Exception {
        ViewGroup holder = startHost("DTB", "unit/dtb", "ApplicationId", "app");
        // Here the wait is on the AD_SERVED event, and the holder is checked afterwards.
        waitFor("banner", () -> events("AD_SERVED") == 1);

        assertEquals(1, holder.getChildCount());
        String ad = text((PublisherAdView) holder.getChildAt(0));
        assertEquals("Ad Manager ad 320x50 unit/dtb", ad);
    }

    /** Names the banner's provider, ad unit and parameters in the settings and starts the host; its ads holder. */
    private ViewGroup startHost(String provider, String id, String... params) {
        // The defaults are changed before the activity is built, because the host reads the banner
        // settings while it starts.
        Properties settings = WSIApp.from(app).getSettingsManager().getDefaults();
        settings.setProperty("banner_ad.provider", provider);
        settings.setProperty("banner_ad.id", id);
        // The params come as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < params.length; i += 2) {
            settings.setProperty("banner_ad.param." + params[i], params[i + 1]);
        }
        WSIMasterActivity activity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        return activity.findViewById(R.id.ads_holder);
    }

    private static String text(ViewGroup banner) {
        // This assumes the banner's first child is a TextView, and throws ClassCastException
        // otherwise.
        return ((TextView) banner.getChildAt(0)).getText().toString();
    }

    /** How often the analytics provider has received the event. */
    private static int events(String event) {
        int count = 0;
        // Counts only the ShadowLog lines tagged AnalyticsProvider whose message is exactly "event
        // " followed by the name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsProvider")) {
            if (item.msg.equals("event " + event)) {
                count++;
            }
        }
        return count;
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 15 seconds of wall clock. Each round runs the queued main-looper tasks,
        // then sleeps 10 ms so that background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
