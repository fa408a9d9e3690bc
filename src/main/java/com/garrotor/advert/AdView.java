package com.garrotor.advert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.internal.MraidBridge;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows ads of the ad server: {@link #requestAd} asks for an ad of the view's size, and the loaded creative's HTML
 * goes into the matching template of the SDK's raw resources, in the view's {@link AdWebView}. The creative
 * reaches the app through the JavaScript interfaces {@code JsBridge} ({@link AdJsBridge}) and {@code MraidBridge}.
 */
public class AdView extends FrameLayout {

    boolean interstitial;
    boolean inline;
    AdSize adSize = AdSize.BANNER;
    MraidBridge mraidBridge;
    /** Decides on the bounds the creative asks for; without it the ad takes them. */
    AdRequestNewBoundsCallback resizeCallback;
    AdClickedListener clickedListener;
    /** The article page an inline ad shows in. */
    VerveWebView interactionView;
    /** Areas (px) whose touches go to the views under the ad. */
    List<Rect> touchIgnoreZones = Collections.emptyList();
    /** Whether the ad shows, as the main thread last saw it; the creative asks on its own thread. */
    volatile boolean visible;

    private final VerveAdApi api;
    private final AdWebView webView;
    private final AdJsBridge jsBridge;
    private final AdViewResizer resizer = new AdViewResizer();
    private final List<View> friendlyViews = new ArrayList<>();
    private AdListener adListener;
    private GetAdsTask task;

    /** Asks for ads with the app's package name as its app key. */
    public AdView(Context context) {
        // The package name serves as the app key.
        this(context, null, new VerveAdApi(context.getPackageName()));
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, new VerveAdApi(context.getPackageName()));
    }

    public AdView(Context context, VerveAdApi api) {
        this(context, null, api);
    }

    private AdView(Context context, AttributeSet attrs, VerveAdApi api) {
        super(context, attrs);
        this.api = api;
        webView = new AdWebView(context);
        webView.setWebViewClient(new AdWebViewClient());
        jsBridge = new AdJsBridge(this);
        // Creatives call this interface by the name "JsBridge", so the name must not change.
        webView.addJavascriptInterface(jsBridge, "JsBridge");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
                jsBridge.handleDownload(url, null, contentDisposition, mimeType, userAgent);
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The size asked for and shown; {@link AdSize#BANNER} unless set. */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Asks the ad server for an ad; a request still running is dropped. */
    public void requestAd(AdRequest request) {
        if (task != null) {
            // Cancelling the previous task first keeps at most one request running per view.
            task.cancelRequest(true);
        }
        // The request takes the size at this moment; setAdSize after this does not reach it.
        request.setAdSize(adSize);
        task = new GetAdsTask(api.getAppKey(), api.getSessionId(), new LoadListener(), getContext());
        task.execute(request);
    }

    /** Whether the ad shows as soon as it is loaded, as the creative asks it. */
    boolean getDefaultVisibility() {
        return true;
    }

    protected boolean isFullscreen(Context context) {
        return adSize instanceof FullscreenAdSize;
    }

    /** The creative is in the web view. */
    protected void onDisplayed() {
    }

    /** Puts the ad's creative, after the MRAID script, into its template in the web view, at the view's size. */
    protected void displayAd(Ad ad) {
        Context context = getContext();
        boolean fullscreen = isFullscreen(context);
        // Fullscreen ads always get the raw fullscreen template, whatever the ad type.
        String template = fullscreen ? AdTemplates.getFullscreenRawTemplate(context) : getTemplate(context, ad.type);
        // Each displayed ad gets a new bridge. Its resize asks go through boundsRequest.
        mraidBridge = new MraidBridge(webView, boundsRequest);
        mraidBridge.setListener(new BridgeListener());
        // addView in the constructor gave the web view layout params, so this is not null.
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // Non-fullscreen sizes are converted from dp to px, about 640 px for 320 dp at density 2.
        params.width = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : AppUtils.dpToPx(context, adSize.width);
        params.height = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : AppUtils.dpToPx(context, adSize.height);
        webView.setLayoutParams(params);
        // The MRAID script comes before the creative, so it is defined before the creative's own
        // scripts run.
        String creative = "<script>\n" + AppUtils.readRawResource(context, R.raw.mraid) + "</script>\n" + ad.html;
        // The ad server is the base URL, so relative URLs in the creative resolve against it.
        // Every "###AD###" in the template is replaced.
        webView.loadDataWithBaseURL(VerveAdSDK.getServerUrl(context), template.replace("###AD###", creative),
                "text/html", "UTF-8", null);
        onDisplayed();
    }

    /** Rectangles (inline ads too) and banners have their templates; 90 dp high banners the alternate ones. */
    private String getTemplate(Context context, String type) {
        // Any height of 250 dp or more uses the rectangle templates. Exactly 90 dp uses the
        // alternate ones, and everything else the banner ones.
        boolean rectangle = adSize.height >= AdSize.RECTANGLE.height;
        boolean alternate = adSize.height == 90;
        // Inline ads are laid out uncentered inside the article.
        boolean centered = !inline;
        switch (type) {
            case "regular":
                return rectangle ? AdTemplates.getRectangleRegularTemplate(context, centered) : alternate
                        ? AdTemplates.getRegularTemplateAlt(context, centered) : AdTemplates.getRegularTemplate(context, centered);
            case "tracking":
                return rectangle ? AdTemplates.getRectangleTrackingTemplate(context, centered) : alternate
                        ? AdTemplates.getTrackingTemplateAlt(context, centered) : AdTemplates.getTrackingTemplate(context, centered);
            // An unknown or "raw" type uses the raw templates.
            default:
                return rectangle ? AdTemplates.getRectangleRawTemplate(context, centered) : alternate
                        ? AdTemplates.getRawTemplateAlt(context, centered) : AdTemplates.getRawTemplate(context, centered);
        }
    }

    public AdWebView getWebView() {
        return webView;
    }

    public MraidBridge getMraidBridge() {
        return mraidBridge;
    }

    public void onActivityResume() {
        webView.onResume();
    }

    public void onActivityPause() {
        webView.onPause();
    }

    public void onActivityStart() {
        // Visibility is measured again on start, and the creative is told.
        visible = isAdVisible();
        jsBridge.notifyVisibility();
    }

    /** The window is hidden only after the activity's onStop, so the ad is told it is not visible. */
    public void onActivityStop() {
        visible = false;
        jsBridge.notifyVisibility();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change (a rotation, for example) the creative gets the device
        // attributes again.
        jsBridge.notifyDeviceAttributes();
    }

    /** A view of the app laid over the ad (a close or nav button) that does not count as hiding it. */
    public void registerFriendlyView(View view) {
        friendlyViews.add(view);
    }

    /** Shown, on screen, and not covered by a later sibling that is not friendly. */
    boolean isAdVisible() {
        Rect ad = new Rect();
        // A view that is not shown, is off screen, or has a parent that is not a ViewGroup is
        // never visible.
        if (!isShown() || !getGlobalVisibleRect(ad) || !(getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup parent = (ViewGroup) getParent();
        Rect other = new Rect();
        // Only later siblings, which draw on top, are checked. Any overlap with a non-friendly one
        // counts as covering, even a single pixel.
        for (int i = parent.indexOfChild(this) + 1; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view.isShown() && !friendlyViews.contains(view) && view.getGlobalVisibleRect(other)
                    && Rect.intersects(ad, other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        for (Rect zone : touchIgnoreZones) {
            // Event coordinates are relative to this view, so zones are in this view's px.
            // Returning false leaves the touch to the views below.
            if (zone.contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /** Drops the running request and the web view; the view shows no more ads. */
    public void release() {
        if (task != null) {
            task.cancelRequest(true);
        }
        // Dropping the listener means an answer still on its way reaches no app code.
        adListener = null;
        removeView(webView);
        webView.destroy();
    }

    /**
     * Asks the resize callback, when there is one, whether the ad may take the bounds, and takes them if so; the
     * handler hears the answer.
     */
    final AdRequestNewBoundsCallback boundsRequest = new AdRequestNewBoundsCallback() {
        @Override
        public void onAdRequestNewBounds(final ResizeBounds bounds, final boolean animate, final CompletionHandler handler) {
            CompletionHandler resize = new CompletionHandler() {
                @Override
                public void complete(boolean accepted, ResizeBounds maxBounds) {
                    // When the view has no layout params (it is not in a parent), nothing is
                    // resized, but the handler still hears accepted.
                    if (accepted && getLayoutParams() != null) {
                        resizer.resize(getContext(), AdView.this, bounds, animate);
                    }
                    handler.complete(accepted, maxBounds);
                }
            };
            if (resizeCallback != null) {
                resizeCallback.onAdRequestNewBounds(bounds, animate, resize);
            } else {
                // With no callback, every ask is accepted with no maximum bounds.
                resize.complete(true, null);
            }
        }
    };

    /** Shows a loaded ad, then tells the app's listener. */
    private class LoadListener implements AdListener {
        @Override
        public void onAdLoaded(AdResponse adResponse) {
            // The creative is put into the web view before the app's listener hears of it.
            displayAd(adResponse.getAd());
            if (adListener != null) {
                adListener.onAdLoaded(adResponse);
            }
        }

        @Override
        public void onNoAdReturned(AdResponse adResponse) {
            if (adListener != null) {
                adListener.onNoAdReturned(adResponse);
            }
        }

        @Override
        public void onAdError(AdError error) {
            if (adListener != null) {
                adListener.onAdError(error);
            }
        }
    }

    /** An MRAID close hides the ad; the web view runs in the activity the view is in. */
    private class BridgeListener implements MraidBridge.Listener {
        @Override
        public void onClose() {
            // GONE also frees the space the ad took in the layout.
            setVisibility(GONE);
        }

        @Override
        public void onUseCustomClose(boolean useCustomClose) {
            // a banner has no close button of its own
        }

        @Override
        public void onAdPageFinished() {
        }

        @Override
        public Context getHostContext() {
            return getContext();
        }
    }

    /** The page's load takes the ad's visibility and reaches the MRAID bridge; links the user opens go to the browser. */
    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Visibility is taken when the page finishes, so the creative's first check has a
            // value.
            visible = isAdVisible();
            if (mraidBridge != null) {
                mraidBridge.onPageFinished();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, including one the page starts itself, goes out as a VIEW intent.
            // The web view never loads it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can open the link, nothing opens, but the click is still reported.
            if (AppUtils.canHandleIntent(getContext(), intent)) {
                getContext().startActivity(intent);
            }
            if (clickedListener != null) {
                clickedListener.onAdClicked(url);
            }
            // Returning true keeps the web view on the creative.
            return true;
        }
    }
}
