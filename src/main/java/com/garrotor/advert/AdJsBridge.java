/*
 * Lets the ad's web page query and act on the app from JavaScript. Each call that takes a callback
 * name replies through answer, which posts a javascript: URL to the AdView's web view on the main
 * thread. Calls that touch views or web view settings first hop to the main thread through the
 * same handler, and network work runs on its own thread. Three sets of callback names hold the
 * subscriptions; notifyVisibility and notifyDeviceAttributes answer each name in them, and
 * onScrollDataEvent answers the scroll subscribers.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.internal.HttpUtils;
import com.garrotor.advert.internal.intents.DownloadProgress;
import com.garrotor.advert.internal.intents.ImageDownloadTask;
import com.garrotor.advert.internal.intents.IntentLauncher;
import com.garrotor.advert.location.LocationHelper;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The creative's access to the app, the JavaScript interface {@code JsBridge} of an {@link AdView}. A method that
 * takes a callback name answers by calling that page function with one JSON value; the subscriptions are
 * answered whenever what they watch changes.
 */
class AdJsBridge implements JsBridge {

    private final AdView adView;
    /**
     * Runs everything that must touch the web view or other views; JavaScript interface methods
     * are not called on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Callback names, not objects: subscribing the same name twice keeps one entry, and the
     * copy-on-write sets let the page subscribe or unsubscribe while a notify loop iterates them.
     */
    private final Set<String> deviceAttributesListeners = new CopyOnWriteArraySet<>();
    private final Set<String> scrollDataListeners = new CopyOnWriteArraySet<>();
    private final Set<String> visibilityListeners = new CopyOnWriteArraySet<>();

    AdJsBridge(AdView adView) {
        this.adView = adView;
    }

    private Context context() {
        return adView.getContext();
    }

    /** Calls the page function with the value (a JSON text) on the main thread. */
    private void answer(final String callbackName, final Object value) {
        // A null or empty callback name means the page wants no reply, so nothing is loaded.
        if (TextUtils.isEmpty(callbackName)) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                // The value is pasted as text, so it must already be a JavaScript expression: cb
                // with true becomes javascript:cb(true); and a null value becomes cb(null). A
                // String is not quoted, so a value such as "false, null" passes two arguments.
                adView.getWebView().loadUrl("javascript:" + callbackName + "(" + value + ");");
            }
        });
    }

    @JavascriptInterface
    @Override
    public boolean getDefaultVisibility() {
        return adView.getDefaultVisibility();
    }

    @JavascriptInterface
    @Override
    public boolean isVisible() {
        return adView.visible;
    }

    /** @param schemeUrl "sms:", "tel:", "calendar", "storePicture" or "inlineVideo" */
    @JavascriptInterface
    @Override
    public void canOpen(String schemeUrl, String callbackName) {
        // For "sms:123" the scheme is "sms"; "calendar" or "inlineVideo" parse without a scheme,
        // so the whole string is checked instead.
        String scheme = Uri.parse(schemeUrl).getScheme();
        // the web view plays videos inline
        boolean can = new IntentLauncher(context(), true).handleScheme(scheme != null ? scheme : schemeUrl);
        answer(callbackName, can);
    }

    @JavascriptInterface
    @Override
    public void getDeviceAttributes(String callbackName) {
        answer(callbackName, deviceAttributes());
    }

    private JSONObject deviceAttributes() {
        Context context = context();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            // Sizes are in dp, truncated: 1080 px wide at density 2.625 gives 411. If a put fails
            // the page gets an empty object rather than no reply.
            return new JSONObject()
                    .put("width", (int) (metrics.widthPixels / metrics.density))
                    .put("height", (int) (metrics.heightPixels / metrics.density))
                    .put("density", metrics.density)
                    .put("orientation", context.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait")
                    .put("tablet", AppUtils.isTablet(context))
                    .put("online", AppUtils.isOnline(context))
                    .put("placement", adView.interstitial ? "interstitial" : adView.inline ? "inline" : "banner");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @JavascriptInterface
    @Override
    public void getMediaPlaybackRequiresUserAction(final String callbackName) {
        // Web view settings must be read on the main thread; answer then posts a second time to
        // deliver the result.
        main.post(new Runnable() {
            @Override
            public void run() {
                answer(callbackName, adView.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
            }
        });
    }

    /** Describes the views around the ad (its parent's tree) so the creative can match their style; null if it can't. */
    @JavascriptInterface
    @Override
    public void getStyling(final String callbackName) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Object styling = null;
                // With no parent view, or when measuring fails, the page is answered with null.
                if (adView.getParent() instanceof View) {
                    View parent = (View) adView.getParent();
                    StylingMetadataParser parser = new StylingMetadataParser();
                    if (parser.measureViews(parent, null, new Point(parent.getWidth(), parent.getHeight()))) {
                        styling = parser.buildStylingMetadata();
                    }
                }
                answer(callbackName, styling);
            }
        });
    }

    /** Calls the creative's tracking URL once; the page hears whether the server took it. */
    @JavascriptInterface
    @Override
    public void registerCreative(final String url, final String callbackName) {
        // A separate thread keeps the network request off both the main thread and the JavaScript
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean tracked = false;
                try {
                    HttpURLConnection connection = HttpUtils.openConnection(url, new HttpUtils.HttpOptions());
                    // Any 2xx counts as tracked: 204 / 100 is 2, while 302 gives 3 and is not
                    // tracked. Any exception leaves tracked false, and the page is still answered.
                    tracked = connection.getResponseCode() / 100 == 2;
                    connection.disconnect();
                } catch (Exception e) {
                    VerveLog.warn("Creative not tracked: " + e.getMessage());
                }
                answer(callbackName, tracked);
            }
        }, "VerveTrack").start();
    }

    /** Asks for a new size (dp); the page hears {@code (accepted, maxBounds)}. */
    @JavascriptInterface
    @Override
    public void requestNewBounds(final String width, final String height, final String callbackName) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ResizeBounds bounds;
                try {
                    // The requested size is placed at the origin; a non-numeric width or height
                    // answers (false, null) without asking the view.
                    bounds = new ResizeBounds(0, 0, Integer.parseInt(width), Integer.parseInt(height));
                } catch (NumberFormatException e) {
                    answer(callbackName, "false, null");
                    return;
                }
                adView.boundsRequest.onAdRequestNewBounds(bounds, true, new AdRequestNewBoundsCallback.CompletionHandler() {
                    @Override
                    public void complete(boolean accepted, ResizeBounds maxBounds) {
                        // The reply goes out when the bounds handler completes, which may be later
                        // than this post.
                        answer(callbackName, accepted + ", " + ResizeBounds.toJson(maxBounds));
                    }
                });
            }
        });
    }

    /** Starts the intent action with a text (and link), in the app of the package when it is there. */
    @Override
    public void runShareIntent(String intent, String text, String url, String packageName, String callbackName) {
        // The new-task flag lets startActivity work when the view's context is not an activity;
        // the link is appended after a space only when one is given.
        Intent share = new Intent(intent).setType("text/plain").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? text : text + " " + url);
        // The package is set only when that app can take the intent; otherwise any handler may.
        if (!TextUtils.isEmpty(packageName) && AppUtils.canHandleIntent(context(), new Intent(share).setPackage(packageName))) {
            share.setPackage(packageName);
        }
        // The reply tells whether an activity was started, false when nothing can handle the
        // intent.
        boolean started = AppUtils.canHandleIntent(context(), share);
        if (started) {
            context().startActivity(share);
        }
        answer(callbackName, started);
    }

    /** @param zones the areas (dp) whose touches go to the views under the ad: {@code [{"x","y","width","height"}]} */
    @JavascriptInterface
    @Override
    public void setTouchIgnoreZones(String zones, String callbackName) {
        List<Rect> rects = new ArrayList<>();
        try {
            // A malformed array, or any zone missing a number, rejects the whole list: the page
            // hears false and the previous zones stay.
            JSONArray array = new JSONArray(zones);
            for (int i = 0; i < array.length(); i++) {
                JSONObject zone = array.getJSONObject(i);
                int x = AppUtils.dpToPx(context(), zone.getInt("x"));
                int y = AppUtils.dpToPx(context(), zone.getInt("y"));
                rects.add(new Rect(x, y, x + AppUtils.dpToPx(context(), zone.getInt("width")),
                        y + AppUtils.dpToPx(context(), zone.getInt("height"))));
            }
        } catch (JSONException e) {
            answer(callbackName, false);
            return;
        }
        // The field is replaced on the main thread; the page is answered true before that post
        // runs.
        main.post(new Runnable() {
            @Override
            public void run() {
                adView.touchIgnoreZones = rects;
            }
        });
        answer(callbackName, true);
    }

    @JavascriptInterface
    @Override
    public void setWindowTransparent(final String callbackName) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Both the view and its web view are cleared so the content behind the ad shows
                // through the page's own transparent areas.
                adView.setBackgroundColor(Color.TRANSPARENT);
                adView.getWebView().setBackgroundColor(Color.TRANSPARENT);
                answer(callbackName, true);
            }
        });
    }

    /** A download the creative starts: a picture is stored in the device's pictures, and the user is told. */
    @Override
    public void handleDownload(String url, String cookies, String contentDisposition, String mimeType, String userAgent) {
        // The application context outlives the view, so the notifications still appear after the
        // ad goes away.
        final Context context = context().getApplicationContext();
        // Reuses the storePicture check that canOpen offers, so a download is skipped when that
        // capability is missing.
        if (!new IntentLauncher(context, true).handleScheme("storePicture")) {
            VerveLog.warn("Picture not stored: no storage or permission");
            return;
        }
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        new ImageDownloadTask(url, pictures, new ImageDownloadTask.DownloadListener() {
            @Override
            public void onSuccess(String file) {
                AppUtils.showNotification(context, context.getString(R.string.info_picture_stored, new File(file).getName()));
            }

            @Override
            public void onProgress(DownloadProgress progress) {
                VerveLog.verbose("Storing " + progress.file + " from " + progress.host + ": " + (long) progress.progress
                        + " of " + (long) progress.total + " bytes");
            }

            @Override
            public void onFailure(String url) {
                AppUtils.showNotification(context, context.getString(R.string.error_picture_not_stored, url));
            }
        }).execute();
    }

    @Override
    public void onScrollDataEvent(String scrollEventResult) {
        // The same result text goes to every subscribed callback; with no subscribers nothing
        // happens.
        for (String listener : scrollDataListeners) {
            answer(listener, scrollEventResult);
        }
    }

    @JavascriptInterface
    @Override
    public void share(String network, String message, String url, String geolocation, String callbackName) {
        // The network argument is used as the package to prefer for an ACTION_SEND share.
        runShareIntent(Intent.ACTION_SEND, message, url, network, callbackName);
    }

    /** @param options {@code {"message", "delay"}}: the text, shown after the delay (ms); it is shown once */
    @JavascriptInterface
    @Override
    public void scheduleLocalNotification(String options, String repeatInterval, String callbackName) {
        try {
            JSONObject json = new JSONObject(options);
            final String message = json.getString("message");
            // Without a delay, optLong gives 0 and the notification is posted at once; a missing
            // message throws before anything is scheduled, so the page hears false.
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showNotification(context(), message);
                }
            }, json.optLong("delay"));
            answer(callbackName, true);
        } catch (JSONException e) {
            answer(callbackName, false);
        }
    }

    /** The page of an inline ad: its scroll and height. */
    @JavascriptInterface
    @Override
    public void sendScrollDataEvent(String request) {
        // Without an interaction view there is no page to measure, and no subscriber is told
        // anything.
        final VerveWebView page = adView.interactionView;
        if (page == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Scroll position and height are read on the main thread and then fanned out
                    // to the scroll subscribers as one JSON text.
                    onScrollDataEvent(new JSONObject().put("scrollY", page.getArticleScrollY()).put("height", page.getHeight()).toString());
                } catch (JSONException e) {
                    // nothing to tell
                }
            }
        });
    }

    @JavascriptInterface
    @Override
    public void subscribeDeviceAttributesListener(String callbackName) {
        deviceAttributesListeners.add(callbackName);
    }

    @JavascriptInterface
    @Override
    public void subscribeScrollDataListener(String callbackName) {
        scrollDataListeners.add(callbackName);
    }

    @JavascriptInterface
    @Override
    public void subscribeVisibilityChangeListener(String callbackName) {
        visibilityListeners.add(callbackName);
    }

    @JavascriptInterface
    @Override
    public void unsubscribeDeviceAttributesListener(String callbackName) {
        deviceAttributesListeners.remove(callbackName);
    }

    @JavascriptInterface
    @Override
    public void unsubscribeScrollDataListener(String callbackName) {
        scrollDataListeners.remove(callbackName);
    }

    @JavascriptInterface
    @Override
    public void unsubscribeVisibilityChangeListener(String callbackName) {
        visibilityListeners.remove(callbackName);
    }

    /** The last known location {@code {"latitude","longitude","accuracy"}}, or null without one. */
    @JavascriptInterface
    @Override
    public void userLocation(String callbackName) {
        // Without a last known location, or if building the object fails, the page receives null.
        Location location = LocationHelper.getLastLocation(context());
        Object answer = null;
        if (location != null) {
            try {
                answer = new JSONObject().put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy());
            } catch (JSONException e) {
                // answered without a location
            }
        }
        answer(callbackName, answer);
    }

    /**
     * Pushes the current visibility to each subscribed callback; called from within the package
     * when visibility changes.
     */
    void notifyVisibility() {
        for (String listener : visibilityListeners) {
            answer(listener, adView.visible);
        }
    }

    void notifyDeviceAttributes() {
        for (String listener : deviceAttributesListeners) {
            // The attributes are rebuilt for each subscriber, so each gets the values current at
            // that moment.
            answer(listener, deviceAttributes());
        }
    }
}
