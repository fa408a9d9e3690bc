package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.internal.DelegateActivity;

import java.lang.ref.WeakReference;

/**
 * A full-screen ad: {@link #requestAd} loads it, {@link #show} shows it in the SDK's activity
 * ({@link InterstitialActivity}) until the user or the creative closes it.
 */
public final class InterstitialAd {

    /** The ad the SDK's activity shows. */
    static WeakReference<InterstitialAdView> activeAdView = new WeakReference<>(null);

    private final Context context;
    private final VerveAdApi api;
    private InterstitialAdView adView;
    private AdListener adListener;

    public InterstitialAd(Context context, VerveAdApi api) {
        this.context = context;
        this.api = api;
        adView = createAdView();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
        adView.setAdListener(adListener);
    }

    public void requestAd(AdRequest request) {
        // Set again on each request, because a close replaces adView with a new view that has no
        // listener.
        adView.setAdListener(adListener);
        adView.requestAd(request);
    }

    /**
     * Shows the loaded ad once.
     *
     * @return false when no ad is loaded or it is shown already
     */
    public boolean show() {
        // A view with no ad, or the one the SDK's activity already shows, is refused.
        if (!adView.isDisplayed() || activeAdView.get() == adView) {
            return false;
        }
        // This is set before the activity starts, so InterstitialActivity finds the view through
        // it. The reference is weak, so a closed view can be collected.
        activeAdView = new WeakReference<>(adView);
        // the shown view is released when it closes: the next request takes a new one
        adView.setCloseCallback(new CloseCallback() {
            @Override
            public void close() {
                adView = createAdView();
            }
        });
        Intent intent = DelegateActivity.intentFor(context, InterstitialActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    private InterstitialAdView createAdView() {
        // The application context keeps the view from holding the activity that made the ad.
        InterstitialAdView view = new InterstitialAdView(context.getApplicationContext(), api);
        // The screen size is taken when the view is made.
        view.setAdSize(new FullscreenAdSize(context));
        return view;
    }
}
