/*
 * A WebView that, when given HTML, splices an inline ad fragment read from assets into the page at
 * a split point chosen from adPosition. When that fragment is non-empty, it also injects a
 * position-detection script and exposes a controller through a JavaScript bridge. The first time
 * load progress reaches 100, it inflates an ad container and adds it to the parent RelativeLayout
 * over the page. It then wires the controller to move that container and to request a new ad after
 * each hide, and requests the first ad. autoDetect, scrollEnabled and adPosition are read while
 * loadDataWithBaseURL runs, so they must be set before that call.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.internal.JsBridgeWrapper;

import java.lang.ref.WeakReference;

/**
 * An internal WebView that inserts an inline ad fragment into the loaded HTML and shows the ad over it.
 */
class InlineAdWebView extends WebView {

    /**
     * Held weakly so this view does not keep the outer web view alive; it is used only if it is
     * still reachable when the ad is set up.
     */
    void setWebView(VerveWebView webView) {
        this.webViewRef = new WeakReference<VerveWebView>(webView);
    }

    private static final Category defaultCategory = Category.HOME_PAGE;

    private LoadedListener loadedListener;
    private AdListener adListener;
    private AdClickedListener clickedListener;
    private SizeChangeListener sizeListener;
    private WeakReference<VerveWebView> webViewRef;

    private boolean pageLoaded = false;
    /**
     * Handed to HtmlSplitter.findSplitPoint to choose where in the HTML the fragment is inserted.
     */
    private int adPosition = 50;
    private String adKeyword = "adsdkexample";
    private Category category = defaultCategory;
    private boolean autoDetect = false;
    private boolean scrollEnabled = false;

    private InlineAdController controller;
    private InlineAdView adView;
    private FrameLayout adContainer;

    public void setLoadedListener(LoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    public InlineAdWebView(Context context) {
        super(context);

        initSettings();
    }

    public void setClickedListener(AdClickedListener clickedListener) {
        this.clickedListener = clickedListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public InlineAdView getAdView() { return adView; }

    public FrameLayout getAdContainer() {
        return adContainer;
    }

    /**
     * Each call installs a new chrome client. The ad setup and the loaded callback still run only
     * once, because later progress events find adView already set.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        String modifiedData = insertAdIntoHtml(data);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);

                // Progress can report 100 more than once; the adView null check limits
                // setupInlineAd and the loaded callback to the first time.
                if (newProgress >= 100) {
                    pageLoaded = true;
                    if(adView == null) {
                        setupInlineAd();
                        if (loadedListener != null) {
                            loadedListener.onVerveWebViewInternalLoaded();
                        }
                    }
                }
            }
        });


        super.loadDataWithBaseURL(baseUrl, modifiedData, mimeType, encoding, historyUrl);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        // JavaScript must be on for the injected detection script and the body onLoad call to run.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(false);
    }

    @SuppressLint("AddJavascriptInterface")
    private void createBridge(boolean autoDetect) {
        // One controller serves as the bridge target, the size listener and the resize callback,
        // and attachScrollListener also makes it the scroll listener.
        controller = new InlineAdController(this, autoDetect, scrollEnabled);

        // Page scripts reach the controller under the name MiddleAdAndroidBridge, and
        // releaseBridge removes the same name.
        addJavascriptInterface(new JsBridgeWrapper(controller), "MiddleAdAndroidBridge");

        sizeListener = controller;
    }

    private void setupInlineAd() {
        // Inflated without a parent; the container is attached to this view's parent further down.
        adContainer = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.rectangle_adview_inline, null);
        adView = adContainer.findViewById(R.id.adview_rectangle);
        adView.setAdKeyword(adKeyword);
        adView.setVisibility(INVISIBLE);

        adView.setOnInlineAdLoadedListener(new InlineAdView.OnInlineAdLoadedListener() {
            @Override
            public void onInlineAdLoaded() {
                // controller is set by createBridge during loadDataWithBaseURL, which runs before
                // progress reaches 100.
                controller.onCanShowAd();
            }
        });

        adView.setAdResizeCallback(controller);
        adView.setListeners(clickedListener, adListener);

        // hookup interaction loop
        if (webViewRef != null && webViewRef.get() != null)
            adView.setViewInteraction(webViewRef.get());

        // Moves are posted to the container's message queue so they run on the UI thread,
        // whichever thread the controller calls from; with animate the container glides to x and
        // y, otherwise it jumps there.
        controller.setBoundsListener(new InlineAdController.BoundsListener() {
            @Override
            public void onBoundsChanged(final int x, final int y, final boolean animate) {

                adContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        if(animate) {
                            adContainer.animate().x(x).y(y);
                        } else {
                            adContainer.setX(x);
                            adContainer.setY(y);
                        }
                    }
                });
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The parent must be a RelativeLayout when loading finishes, since it is cast here and
        // receives the ad container.
        RelativeLayout container = (RelativeLayout)getParent();
        container.addView(adContainer, params);

        // A new ad is requested each time the controller reports the current one hidden.
        controller.setHideCallback(new InlineAdController.HideCallback() {
            @Override
            public void onHidden() {
                requestInlineAd();
            }
        });

        requestInlineAd();
    }

    /**
     * A new AdRequest is built on every call, so a changed category takes effect on the next
     * request.
     */
    private void requestInlineAd() {
        AdRequest request = new AdRequest();
        request.setCategory(category);
        request.setInlineAd(true);

        adView.requestAd(request);
    }

    /**
     * Returns the HTML with the fragment inserted at the split point, or unchanged apart from the
     * script when the splitter returns -1. The script tag, the body onLoad hook and the bridge are
     * added only when the asset fragment is non-empty.
     */
    private String insertAdIntoHtml(String data) {
        String adFragment = AppUtils.readAsset(getContext(), "v2_story_inline_fragment_internal.html");

        if(!TextUtils.isEmpty(adFragment) && !TextUtils.isEmpty(data)) {
            if(!AppUtils.isTablet(getContext()) && !AppUtils.isTelevision(getContext())) {
                // center the ad fragment with automatic side margins
                adFragment = adFragment.replaceFirst("(<div.*style\\s*=\\s*)['\"].*['\"]", "$1" + "\"margin-left: auto; margin-right: auto;\"");
            }
        }

        HtmlSplitter splitter = new HtmlSplitter(data);
        int pos = splitter.findSplitPoint(adPosition);

        String result = data;
        if(pos != -1) {
            StringBuilder strBuilder = new StringBuilder(data);
            strBuilder.insert(pos, adFragment != null ? adFragment : "");
            result = strBuilder.toString();
        }

        // detection JS injection
        if(!TextUtils.isEmpty(adFragment)) {
            // Only the exact tags <head> and <body> are matched, so tags that carry attributes get
            // neither the script nor the onLoad hook.
            result = result.replace("<head>", "<head>\n" + "<script type=\"text/javascript\" src=\"file:///android_asset/v2_detect_ad_pos_script_internal.js\"></script>")
                    .replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", "true"));

            createBridge(autoDetect);
        }

        return result;
    }

    /**
     * Does nothing until the ad view exists, that is, until the page has finished loading once.
     */
    public void attachScrollListener(VerveWebView webView) {
        if (adView != null)
            webView.setScrollListener(controller);
    }

    /**
     * Size changes reach the controller only while the bridge exists, because releaseBridge clears
     * sizeListener.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (sizeListener != null)
            sizeListener.onSizeChanged(w, h, ow, oh);
    }

    /**
     * The bridge is released and the ad container detached from its parent before the WebView
     * itself is destroyed.
     */
    @Override
    public void destroy() {
        releaseBridge();
        if (adView != null) {
            ((ViewGroup)adContainer.getParent()).removeView(adContainer);
        }
        super.destroy();
    }

    private void releaseBridge() {
        if (controller != null) {
            controller.clearCallbacks();
            removeJavascriptInterface("MiddleAdAndroidBridge");
            sizeListener = null;
            controller = null;
        }
    }

    interface LoadedListener {
        void onVerveWebViewInternalLoaded();
    }

    public interface SizeChangeListener {
        void onSizeChanged(int w, int h, int ow, int oh);
    }

    public int getAdPosition() {
        return adPosition;
    }

    public String getAdKeyword() {
        return adKeyword;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isAutoDetect() {
        return autoDetect;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }
}
