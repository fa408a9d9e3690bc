package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdRequestNewBoundsCallback;
import com.garrotor.advert.vrvtypes.ResizeBounds;

/**
 * The MRAID side of an ad's web view: the {@code mraid} object of the ad templates calls it through the
 * JavaScript interface {@code MraidBridge} to close the ad, take over the close button, resize the ad and set
 * its orientation; it tells the creative when the page is ready. Calls from the page run on the main thread.
 */
public class MraidBridge {

    /** Hears the creative's requests. */
    public interface Listener {
        void onClose();

        void onUseCustomClose(boolean useCustomClose);

        void onAdPageFinished();

        /** The activity the ad shows in, which the web view then runs in; null keeps its context. */
        Context getHostContext();
    }

    public interface LoadListener {
        void onPageLoaded();
    }

    private final AdWebView webView;
    private final AdRequestNewBoundsCallback resizer;
    /**
     * These fields are volatile because the JavaScript thread writes them and the main thread
     * reads them.
     */
    private volatile Listener listener;
    private volatile LoadListener loadListener;
    private volatile OrientationHandler orientationHandler;
    private volatile boolean loaded;
    private volatile boolean customClose;
    private volatile boolean orientationChangeAllowed = true;
    private volatile String forceOrientation = "none";

    /** Joins the web view's page; resizes go to the resizer. */
    public MraidBridge(AdWebView webView, AdRequestNewBoundsCallback resizer) {
        this.webView = webView;
        this.resizer = resizer;
        // The interface is registered here so that it is already present when the ad page loads.
        webView.addJavascriptInterface(this, "MraidBridge");
    }

    @JavascriptInterface
    public void close() {
        // JavaScript interface calls arrive off the main thread, so every listener call is posted
        // to the main thread.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onClose();
                }
            }
        });
    }

    @JavascriptInterface
    public void useCustomClose(final boolean useCustomClose) {
        // The flag is stored before the post, so isCustomClose reports the new value even before
        // the listener hears it.
        customClose = useCustomClose;
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onUseCustomClose(useCustomClose);
                }
            }
        });
    }

    /** Asks for the size and offset (dp) the creative set; the page hears {@code mraid.fireResized}. */
    @JavascriptInterface
    public void resize(final int width, final int height, final int offsetX, final int offsetY) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // ResizeBounds takes its arguments as offsets first, then size. This is the
                // reverse of this method's parameters: resize(300, 250, 10, 20) becomes
                // ResizeBounds(10, 20, 300, 250).
                resizer.onAdRequestNewBounds(new ResizeBounds(offsetX, offsetY, width, height), false,
                        new AdRequestNewBoundsCallback.CompletionHandler() {
                            @Override
                            public void complete(boolean accepted, ResizeBounds maxBounds) {
                                // The creative always gets an answer: whether the resize was
                                // accepted, and the largest bounds as JSON.
                                webView.loadUrl("javascript:mraid.fireResized(" + accepted + ","
                                        + ResizeBounds.toJson(maxBounds) + ");");
                            }
                        });
            }
        });
    }

    /** @param forceOrientation "portrait", "landscape" or "none" */
    @JavascriptInterface
    public void setOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
        // Both values are stored before the post, so the handler reads the new pair when it runs.
        // Without a handler they stay stored until one asks.
        orientationChangeAllowed = allowOrientationChange;
        this.forceOrientation = forceOrientation;
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                OrientationHandler handler = orientationHandler;
                if (handler != null) {
                    handler.applyOrientation();
                }
            }
        });
    }

    /** The ad page has loaded: the web view moves to the host's activity and the creative hears it is ready. */
    public void onPageFinished() {
        // The listener is read once, so every step below uses the same one even if another is set
        // meanwhile.
        loaded = true;
        Listener l = listener;
        Context host = l != null ? l.getHostContext() : null;
        // Only an Activity replaces the web view's context; a null or non-activity host context
        // leaves it as it is.
        if (host instanceof Activity) {
            webView.setActivityContext((Activity) host);
        }
        // The web view runs in the host activity before the creative hears it is ready. After that
        // the load listener is told, then the listener.
        webView.loadUrl("javascript:mraid.fireReady();");
        LoadListener load = loadListener;
        if (load != null) {
            load.onPageLoaded();
        }
        if (l != null) {
            l.onAdPageFinished();
        }
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    void setOrientationHandler(OrientationHandler orientationHandler) {
        this.orientationHandler = orientationHandler;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isCustomClose() {
        return customClose;
    }

    boolean isOrientationChangeAllowed() {
        return orientationChangeAllowed;
    }

    String getForceOrientation() {
        return forceOrientation;
    }
}
