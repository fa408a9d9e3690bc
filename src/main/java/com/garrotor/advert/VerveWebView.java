package com.garrotor.advert;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Shows an article's HTML with an inline ad: the page gets an ad slot near {@link #setAdPosition the asked
 * position}, and once it has loaded an ad of the article's category and keyword is laid over the slot.
 */
public class VerveWebView extends RelativeLayout {

    private final InlineAdWebView webView;
    private OnVerveWebViewScrollListener scrollListener;

    public VerveWebView(Context context) {
        super(context);
        // The inner web view is overridden so that its scroll events reach the listener set
        // through setScrollListener.
        webView = new InlineAdWebView(context) {
            // the article scrolls in its web view, which fills this layout
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (scrollListener != null) {
                    scrollListener.onScrollChanged(VerveWebView.this, l, t, oldl, oldt);
                }
            }
        };
        webView.setWebView(this);
        webView.setLoadedListener(new InlineAdWebView.LoadedListener() {
            @Override
            public void onVerveWebViewInternalLoaded() {
                // Attached only after the page has loaded, so scroll handling starts once the page
                // and its slot are there.
                webView.attachScrollListener(VerveWebView.this);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the article; see {@link android.webkit.WebView#loadDataWithBaseURL}. */
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /** Where the slot goes, in percent of the article (50 unless set). */
    public void setAdPosition(int adPosition) {
        webView.setAdPosition(adPosition);
    }

    public void setAdKeyword(String adKeyword) {
        webView.setAdKeyword(adKeyword);
    }

    /** The ads' category ({@link Category#HOME_PAGE} unless set). */
    public void setCategory(Category category) {
        webView.setCategory(category);
    }

    /** Shows the ad only while the slot is fully on screen, and asks for a new one once it has left. */
    public void setScrollEnabled(boolean scrollEnabled) {
        webView.setScrollEnabled(scrollEnabled);
    }

    public void setAdListener(AdListener adListener) {
        webView.setAdListener(adListener);
    }

    /** The listener hears the scrolls and sizes from now on, and at once the size the view has. */
    void setScrollListener(OnVerveWebViewScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        // A view that is not laid out yet has size 0. Its first size then arrives through
        // onSizeChanged instead. Passing the old size as 0, 0 marks this as a first size.
        if (getWidth() > 0 && getHeight() > 0) {
            scrollListener.onVerveWebViewSizeChanged(this, getWidth(), getHeight(), 0, 0);
        }
    }

    /** How far the article is scrolled (px). */
    int getArticleScrollY() {
        // The article's scroll offset is the inner web view's, not this layout's, because the
        // article scrolls inside the web view.
        return webView.getScrollY();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scrollListener != null) {
            scrollListener.onVerveWebViewSizeChanged(this, w, h, oldw, oldh);
        }
    }

    interface OnVerveWebViewScrollListener {
        void onScrollChanged(VerveWebView view, int l, int t, int oldl, int oldt);

        void onVerveWebViewSizeChanged(VerveWebView view, int w, int h, int oldw, int oldh);
    }
}
