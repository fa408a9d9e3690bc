/*
 * Robolectric tests that request banner, inline and interstitial ads from a local AdServer. They
 * check the HTML loaded into shadowed WebViews, the views' pixel sizes and positions, and the
 * javascript: URLs that JsBridge callbacks load. One Results listener collects loaded ads, errors
 * and no-ad counts across a whole test, and tests wait on those counts with AdSdkJobsTest.waitFor.
 * showArticle hosts a VerveWebView holding a ten-paragraph article in an activity, and the article
 * inserts an inline ad slot. inlineAd waits for the first ad. slotBridge and page reach the
 * article's inner web view and its bridge, so tests can call applyInlineOffset directly. Some
 * tests close the server midway to cause network failures.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.CloseIndicatorView;
import com.garrotor.advert.internal.DelegateActivity;
import com.garrotor.advert.internal.JsBridgeWrapper;
import com.garrotor.advert.internal.intents.DownloadProgress;
import com.garrotor.advert.internal.intents.ImageDownloadTask;
import com.garrotor.advert.server.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.garrotor.advert.AdSdkJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad SDK's ads: banner, inline and interstitial ads requested from the ad server stand-in and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    /**
     * Ten paragraphs, numbered "Paragraph 1." to "Paragraph 10.", whose positions locate the
     * inserted slot.
     */
    private static final String ARTICLE = "<html><head></head><body>" + paragraphs(10) + "</body></html>";

    private Application app;
    private AdServer server;
    /**
     * Shared by every request in a test and never reset, so counts add up: a second ad makes
     * loaded.size() 2, and a second error sits at index 1.
     */
    private final Results results = new Results();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start().pointSdkAt(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void bannerShowsTheCreativeOfItsRequestAtItsSize() throws Exception {
        AdView adView = new AdView(app);
        adView.setAdListener(results);
        AdRequest request = new AdRequest();
        request.setCategory(Category.WEATHER);
        request.setKeywords("storm");

        adView.requestAd(request);

        waitFor("banner", () -> results.loaded.size() == 1);
        // The creative echoes its size, category and keywords, which shows the request's fields
        // reached the server.
        String page = shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("banner ad 320x50, category weather, keywords storm"));
        assertTrue(page.contains("height: 50px")); // the banner template
        ViewGroup.LayoutParams size = adView.getWebView().getLayoutParams();
        float density = app.getResources().getDisplayMetrics().density;
        // dp are converted to px with rounding: at density 1.5, 320 * 1.5 + 0.5 = 480.5 truncates
        // to 480 and 50 * 1.5 + 0.5 = 75.5 to 75.
        assertEquals((int) (320 * density + 0.5f), size.width);
        assertEquals((int) (50 * density + 0.5f), size.height);
    }

    @Test
    public void noAdRefusedRequestAndServerDownReachTheListener() throws Exception {
        AdRequest homePage = new AdRequest();
        homePage.setCategory(Category.HOME_PAGE); // the server has no ads for it
        AdView adView = new AdView(app);
        adView.setAdListener(results);
        // An empty answer reaches onNoAdReturned, not onAdError, so noAd goes to 1 while errors
        // stays empty.
        adView.requestAd(homePage);
        waitFor("no ad", () -> results.noAd == 1);

        // An empty app key gets the request refused as INVALID_REQUEST, and the error still
        // carries the response's tracking parameters.
        AdView noAppKey = new AdView(app, new VerveAdApi(""));
        noAppKey.setAdListener(results);
        noAppKey.requestAd(new AdRequest());
        waitFor("refused", () -> results.errors.size() == 1);
        assertEquals(AdError.Error.INVALID_REQUEST, results.errors.get(0).getError());
        assertEquals("stand-in", results.errors.get(0).getAdTrackParams().get("adnet"));

        server.close();
        // The same view is reused after the server closes; the failure is the second error, so it
        // is read at index 1.
        adView.requestAd(new AdRequest());
        waitFor("server down", () -> results.errors.size() == 2);
        assertEquals(AdError.Error.NETWORK_ERROR, results.errors.get(1).getError());
        assertTrue(results.loaded.isEmpty());
    }

    @Test
    public void inlineAdShowsOverItsSlotAtTheAskedPositionOfTheArticle() throws Exception {
        VerveWebView article = showArticle(false);
        String page = shadowOf(page(article)).getLastLoadDataWithBaseURL().data;
        int slot = page.indexOf("id=\"vrv-inline-ad\"");
        // Ad position 30 over ten paragraphs puts the slot after paragraph 3, since 30% of 10 is
        // 3.
        assertTrue(page, page.indexOf("Paragraph 3.") < slot && slot < page.indexOf("Paragraph 4."));
        assertTrue(page.contains("v2_detect_ad_pos_script_internal.js"));
        InlineAdView adView = inlineAd(article);
        String ad = shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(ad, ad.contains("inline ad 300x250, category weather, keywords forecast"));

        // The offsets arrive as JSON. The container's y is top times density, so 120 at density 2
        // gives 240.
        slotBridge(article).applyInlineOffset("{\"top\":120,\"bottom\":370,\"left\":10,\"right\":310}");
        shadowOf(Looper.getMainLooper()).idle();

        View container = (View) adView.getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(120 * app.getResources().getDisplayMetrics().density, container.getY(), 0.5f);

        page(article).scrollTo(0, 100); // a finger scrolls the article's web view
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling the page moves the container up by the raw scroll pixels, without density
        // scaling: 120 * density - 100.
        assertEquals(120 * app.getResources().getDisplayMetrics().density - 100, container.getY(), 0.5f);
        JsBridge creative = (JsBridge) shadowOf(adView.getWebView()).getJavascriptInterface("JsBridge");
        // The creative subscribes with a callback name, and the next scroll event loads a
        // javascript: URL whose data includes scrollY 100.
        creative.subscribeScrollDataListener("onScroll");
        creative.sendScrollDataEvent("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adView.getWebView()).getLastLoadedUrl().contains("\"scrollY\":100"));
    }

    /** An article without paragraphs, its lines broken with br, takes its slot near the asked position. */
    @Test
    public void articleWithoutParagraphsTakesItsSlotNearTheAskedPosition() {
        VerveWebView article = new VerveWebView(app);
        article.setAdPosition(80);
        // Removing <p> and turning each </p> into <br> leaves the text with only line breaks
        // between paragraphs.
        article.loadDataWithBaseURL(null, ARTICLE.replace("<p>", "").replace("</p>", "<br>"), "text/html", "UTF-8", null);

        String page = shadowOf(page(article)).getLastLoadDataWithBaseURL().data;
        int slot = page.indexOf("id=\"vrv-inline-ad\"");
        assertTrue(page, page.indexOf("Paragraph 8.") < slot && slot < page.indexOf("Paragraph 9."));
    }

    /** §3.7: the inline ad's size request is answered while the ad is not shown yet. */
    @Test
    public void inlineAdTakesValidBoundsBeforeItShows() throws Exception {
        InlineAdView adView = inlineAd(showArticle(false));
        JsBridge creative = (JsBridge) shadowOf(adView.getWebView()).getJavascriptInterface("JsBridge");

        // Width and height are passed as strings. The answer comes as onBounds(true, null), and
        // the view's height becomes 200 dp in px.
        creative.requestNewBounds("300", "200", "onBounds");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:onBounds(true, null);", shadowOf(adView.getWebView()).getLastLoadedUrl());
        assertEquals((int) (200 * app.getResources().getDisplayMetrics().density + 0.5f), adView.getLayoutParams().height);
    }

    /** §3.7: in scroll mode an ad scrolled out of sight is hidden and a new one asked for. */
    @Test
    public void inlineAdScrolledOutMakesWayForANewAd() throws Exception {
        VerveWebView article = showArticle(true);
        InlineAdView adView = inlineAd(article);
        // Top 10 and bottom 260 place the slot inside the view, so the container shows.
        slotBridge(article).applyInlineOffset("{\"top\":10,\"bottom\":260,\"left\":10,\"right\":310}");
        shadowOf(Looper.getMainLooper()).idle();
        View container = (View) adView.getParent();
        assertEquals(View.VISIBLE, container.getVisibility());

        // Scrolling 2000 px moves the slot out of sight. Because scroll mode is on, the container
        // goes GONE and a second ad is requested.
        page(article).scrollTo(0, 2000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, container.getVisibility());
        waitFor("a new inline ad", () -> results.loaded.size() == 2);
    }

    /**
     * §3.6: the nav bar shows once the page has loaded; the creative hears that a stopped ad is not visible. The
     * window keeps the flags the interstitial sets.
     */
    @Test
    public void interstitialShowsItsNavBarOnceLoadedAndClosesOnTheCloseIndicator() throws Exception {
        InterstitialAd interstitial = new InterstitialAd(app, new VerveAdApi("key"));
        interstitial.setAdListener(results);
        AdRequest request = new AdRequest();
        request.setCategory(Category.WEATHER);
        interstitial.requestAd(request);
        waitFor("interstitial", () -> results.loaded.size() == 1);

        // show starts DelegateActivity through an intent; the test builds that activity from the
        // recorded intent, as the system would.
        assertTrue(interstitial.show());
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<DelegateActivity> controller = Robolectric.buildActivity(DelegateActivity.class, intent).setup();
        Activity activity = controller.get();
        int flags = activity.getWindow().getAttributes().flags;
        // Masks the window flags to check that FLAG_LAYOUT_NO_LIMITS is set.
        assertEquals(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        InterstitialAdView adView = InterstitialAd.activeAdView.get();
        assertNotNull(adView);
        assertTrue(shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL().data.contains("full screen ad"));
        // The page-finished callback is fired by hand, and 3 s of looper time then run any delayed
        // work before the nav bar is checked.
        shadowOf(adView.getWebView()).getWebViewClient().onPageFinished(adView.getWebView(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.inter_nav_menu).getVisibility());
        JsBridge creative = (JsBridge) shadowOf(adView.getWebView()).getJavascriptInterface("JsBridge");
        assertTrue(creative.isVisible());
        creative.subscribeVisibilityChangeListener("onVisible");
        controller.pause().stop(); // the window is still shown during onStop
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onVisible(false);", shadowOf(adView.getWebView()).getLastLoadedUrl());

        CloseIndicatorView indicator = null;
        // The content root's first child holds the interstitial's views; the loop keeps the last
        // CloseIndicatorView it finds.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CloseIndicatorView) {
                indicator = (CloseIndicatorView) content.getChildAt(i);
            }
        }
        assertNotNull(indicator);
        // performClick returns true only when a click listener ran; here that listener finishes
        // the activity.
        assertTrue(indicator.performClick());
        assertTrue(activity.isFinishing());
        // A second show returns false because the interstitial was already shown once.
        assertFalse(interstitial.show()); // shown once
    }

    /** §3.5: a saved file is a success, a failed download a failure. */
    @Test
    public void imageDownloadReportsSavedFileAsSuccessAndFailureAsFailure() throws Exception {
        // The target directory is created before any download writes into it.
        File dir = new File(app.getCacheDir(), "pictures");
        dir.mkdirs();
        // The server's ad endpoint serves as the download URL; a success reports the path of the
        // saved file, which must not be empty.
        String url = VerveAdSDK.getServerUrl(app) + "ad?appKey=key&size=300x250";
        List<String> success = new ArrayList<>();
        List<String> failure = new ArrayList<>();
        ImageDownloadTask.DownloadListener listener = new ImageDownloadTask.DownloadListener() {
            @Override
            public void onSuccess(String file) {
                success.add(file);
            }

            @Override
            public void onProgress(DownloadProgress progress) {
            }

            @Override
            public void onFailure(String error) {
                failure.add(error);
            }
        };

        new ImageDownloadTask(url, dir, listener).execute();
        // Waits for either callback, then checks that it was the success.
        waitFor("saved", () -> success.size() + failure.size() == 1);
        assertEquals(1, success.size());
        assertTrue(new File(success.get(0)).length() > 0);

        server.close();
        // The same URL fails once the server is closed. The failure reports the URL, and the
        // success count stays at 1.
        new ImageDownloadTask(url, dir, listener).execute();
        waitFor("failed", () -> failure.size() == 1);
        assertEquals(url, failure.get(0));
        assertEquals(1, success.size());
    }

    /** An article in an activity, loaded, its inline ad of category weather and keyword "forecast" asked for. */
    private VerveWebView showArticle(boolean scrollMode) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveWebView article = new VerveWebView(activity);
        // -1 is MATCH_PARENT, so the article fills the activity.
        activity.setContentView(article, new FrameLayout.LayoutParams(-1, -1));
        article.setCategory(Category.WEATHER);
        article.setAdKeyword("forecast");
        article.setAdPosition(30);
        article.setScrollEnabled(scrollMode);
        article.setAdListener(results);
        article.loadDataWithBaseURL(null, ARTICLE, "text/html", "UTF-8", null);
        // Pending work is drained, then progress 100 is reported through the page's chrome client,
        // as a WebView would when the page completes.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(page(article)).getWebChromeClient().onProgressChanged(page(article), 100);
        return article;
    }

    private InlineAdView inlineAd(VerveWebView article) throws Exception {
        waitFor("inline ad", () -> results.loaded.size() == 1);
        // The article's inner view is an InlineAdWebView that holds the inline ad view.
        return ((InlineAdWebView) page(article)).getAdView();
    }

    private static JsBridgeWrapper slotBridge(VerveWebView article) {
        // The slot's bridge is the interface the page registers under "MiddleAdAndroidBridge".
        return (JsBridgeWrapper) shadowOf(page(article)).getJavascriptInterface("MiddleAdAndroidBridge");
    }

    private static WebView page(VerveWebView article) {
        // A VerveWebView wraps its page: child 0 is the actual WebView.
        return (WebView) article.getChildAt(0);
    }

    private static String paragraphs(int count) {
        StringBuilder html = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            // Each paragraph begins with a unique "Paragraph i." marker, which the slot assertions
            // find with indexOf.
            html.append("<p>Paragraph ").append(i).append(". Showers early, then clearing skies in the afternoon.</p>\n");
        }
        return html.toString();
    }

    /**
     * Records each callback: loaded responses and errors in order, and no-ad answers only as a
     * count.
     */
    private static class Results implements AdListener {
        final List<AdResponse> loaded = new ArrayList<>();
        final List<AdError> errors = new ArrayList<>();
        int noAd;

        @Override
        public void onAdError(AdError error) {
            errors.add(error);
        }

        @Override
        public void onAdLoaded(AdResponse adResponse) {
            loaded.add(adResponse);
        }

        @Override
        public void onNoAdReturned(AdResponse adResponse) {
            noAd++;
        }
    }
}
