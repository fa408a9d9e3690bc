/*
 * An ad view for an article's inline slot. Its instance initializer marks it inline and sets the
 * rectangle size, so AdView picks the rectangle templates without centering. requestAd adds the
 * stored keyword to the request, then lets AdView send it. onDisplayed tells the slot's listener
 * once the creative is put into the web view. The setters fill AdView's resize, click and
 * article-page fields.
 */
package com.garrotor.advert;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * The ad view of an article's inline slot (layout {@code rectangle_adview_inline}): it asks for rectangle ads
 * with the article's keyword and tells the slot when one is in.
 */
public class InlineAdView extends AdView {

    private String adKeyword;
    private OnInlineAdLoadedListener onInlineAdLoadedListener;

    {
        inline = true;
        adSize = AdSize.RECTANGLE;
    }

    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setOnInlineAdLoadedListener(OnInlineAdLoadedListener onInlineAdLoadedListener) {
        this.onInlineAdLoadedListener = onInlineAdLoadedListener;
    }

    public void setAdResizeCallback(AdRequestNewBoundsCallback callback) {
        resizeCallback = callback;
    }

    public void setListeners(AdClickedListener clickedListener, AdListener adListener) {
        this.clickedListener = clickedListener;
        setAdListener(adListener);
    }

    public void setViewInteraction(VerveWebView webView) {
        interactionView = webView;
    }

    @Override
    public void requestAd(AdRequest request) {
        // A null or empty keyword leaves the request's own keywords as they are; a set one
        // replaces them.
        if (!TextUtils.isEmpty(adKeyword)) {
            request.setKeywords(adKeyword);
        }
        super.requestAd(request);
    }

    @Override
    protected void onDisplayed() {
        // AdView calls this right after loadDataWithBaseURL, so the page may still be loading when
        // the listener hears it.
        super.onDisplayed();
        if (onInlineAdLoadedListener != null) {
            onInlineAdLoadedListener.onInlineAdLoaded();
        }
    }

    public interface OnInlineAdLoadedListener {
        void onInlineAdLoaded();
    }
}
