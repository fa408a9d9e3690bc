/*
 * Declares the calls a WebView page can make into the native ad view. Two getters return booleans
 * straight to script, and the other methods take a callback name along with their string arguments
 * and return nothing.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

public interface JsBridge {
    @JavascriptInterface
    boolean getDefaultVisibility();

    @JavascriptInterface
    boolean isVisible();

    @JavascriptInterface
    void canOpen(String schemeUrl, String callbackName);

    @JavascriptInterface
    void getDeviceAttributes(String callbackName);

    @JavascriptInterface
    void getMediaPlaybackRequiresUserAction(String callbackName);

    @JavascriptInterface
    void getStyling(String callbackName);

   @JavascriptInterface
    void registerCreative(String url, String callbackName);

    @JavascriptInterface
    void requestNewBounds(String width, String height, String callbackName);

    void runShareIntent(String intent, String extra1, String extra2, String extra3, String callbackName);

    @JavascriptInterface
    void setTouchIgnoreZones(String zones, String callbackName);

    @JavascriptInterface
    void setWindowTransparent(String callbackName);

    void handleDownload(String url, String cookies, String contentDisposition, String mimeType, String userAgent);
    void onScrollDataEvent(String scrollEventResult);

    @JavascriptInterface
    void share(String network, String message, String url, String geolocation, String callbackName);

    @JavascriptInterface
    void scheduleLocalNotification(String options, String repeatInterval, String callbackName);

    @JavascriptInterface
    void sendScrollDataEvent(String request);

    @JavascriptInterface
    void subscribeDeviceAttributesListener(String callbackName);

    @JavascriptInterface
    void subscribeScrollDataListener(String callbackName);

    @JavascriptInterface
    void subscribeVisibilityChangeListener(String callbackName);

    @JavascriptInterface
    void unsubscribeDeviceAttributesListener(String callbackName);

    @JavascriptInterface
    void unsubscribeScrollDataListener(String callbackName);

    @JavascriptInterface
    void unsubscribeVisibilityChangeListener(String callbackName);

    @JavascriptInterface
    void userLocation(String callbackName);

}
