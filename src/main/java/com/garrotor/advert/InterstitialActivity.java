/*
 * Shows the interstitial ad view held in InterstitialAd.activeAdView inside a full-screen
 * activity, and finishes at once when that reference is empty. onCreate sets the window fullscreen
 * and hooks an MRAID orientation handler and the bridge listeners. It then builds a RelativeLayout
 * with the ad above a bottom bar of back, forward and close buttons, plus a top-right close
 * indicator. A 2 s timer then shows those controls if the page has loaded or hides them if not,
 * and onPageLoaded shows them later. Lifecycle calls are passed to the ad view. Closing runs the
 * MRAID close and the close callback; onClose finishes the activity, and onDestroy releases the ad
 * view only after a requested finish.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.ActivityDelegate;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.internal.CloseIndicatorView;
import com.garrotor.advert.internal.MraidBridge;
import com.garrotor.advert.internal.MraidOrientationHandler;
import com.garrotor.advert.internal.OrientationHandler;

import java.lang.ref.WeakReference;

public class InterstitialActivity extends ActivityDelegate implements AdListener, MraidBridge.LoadListener, MraidBridge.Listener {
    private InterstitialAdView adView;
    private RelativeLayout container;
    private View navMenu;
    private ImageButton backButton, forwardButton;
    private CloseIndicatorView indicator;
    private OrientationHandler orientationHandler;
    /**
     * Set by the back key or onClose; onDestroy releases the ad view only when this is true, so a
     * destroy without it leaves the view unreleased.
     */
    private boolean finishRequested;
    /**
     * True once the MRAID page has loaded, either before this activity started or via
     * onPageLoaded; it gates the controls and back navigation.
     */
    private boolean pageLoaded = false;
    private boolean adminMode;
    private Handler handler;
    /**
     * True from scheduleHide until hideRunnable runs; meanwhile onPageLoaded leaves visibility to
     * the runnable.
     */
    private boolean hideScheduled = false;
    /**
     * Mirrors the MRAID custom-close flag; the default close indicator is shown only while it is
     * false.
     */
    private boolean indicatorHidden = false;

    private final AnimationHelper animator = new AnimationHelper();

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            updateControlsVisibility();
            hideScheduled = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Activity activity = getActivity();

        // Read before super.onCreate; the weak reference yields null if no ad view was set or it
        // was collected.
        adView = InterstitialAd.activeAdView != null ? InterstitialAd.activeAdView.get() : null;
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            adminMode = savedInstanceState.getBoolean("InterstitialAdminMode");
        }

        // Created before the early return so that onDestroy's removeCallbacks has a handler even
        // when the activity finishes at once.
        handler = new Handler();

        if (adView == null) {
            activity.finish();
            return;
        }

        // The window feature must be requested before setContentView, which happens later in
        // setupLayout.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mask is the fullscreen bit alone, so FLAG_TRANSLUCENT_NAVIGATION and the flags just
            // set are left as they are.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        MraidBridge mraidBridge = adView.getMraidBridge();
        orientationHandler = new MraidOrientationHandler(getActivity(), mraidBridge);
        mraidBridge.setListener(this);

        // The page may have loaded before the activity opened; a load listener is registered only
        // if it has not.
        pageLoaded = mraidBridge.isLoaded();

        if (!pageLoaded) {
            mraidBridge.setLoadListener(this);
        }

        indicatorHidden = mraidBridge.isCustomClose();

        setupLayout();

        // Controls stay as set up for 2 s, after which hideRunnable shows or hides them by load
        // state.
        scheduleHide();

        adView.getWebView().setActivityContext(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.onActivityResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adView != null) {
            adView.onActivityStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.onActivityPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adView != null) {
            adView.onActivityStop();
        }
    }

    @Override
    public OrientationHandler getOrientationHandler() {
        // Falls back to the base handler when onCreate returned early without creating one.
        if (orientationHandler != null) {
            return orientationHandler;
        }
        return super.getOrientationHandler();
    }

    void setupLayout() {
        container = new RelativeLayout(getActivity());

        if (adView != null) {
            adView.setAdListener(this);

            addNavMenu();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The ad fills from the top down to the nav bar, so the two never overlap.
            params.addRule(RelativeLayout.ABOVE, navMenu != null ? navMenu.getId() : 123456);

            container.addView(adView, params);

            // Added after the ad view, so the indicator draws above it in the RelativeLayout.
            addIndicator(false);
        }
        getActivity().setContentView(container);
    }

    private void addNavMenu() {
        // This guard keeps a second call from adding another bar.
        if (navMenu != null) {
            return;
        }

        navMenu = createNavMenu();

        // The id lets the ad view's ABOVE rule refer to the bar.
        navMenu.setId(R.id.inter_nav_menu);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Starts GONE; slideIn's listener makes it visible once the page has loaded.
        navMenu.setVisibility(View.GONE);
        container.addView(navMenu, params);
        adView.registerFriendlyView(navMenu);
    }

    private void addIndicator(boolean debugEnabled) {
        if (indicator != null) {
            return;
        }

        indicator = new CloseIndicatorView(getActivity(), "top-right", new CloseListener(), debugEnabled);
        container.addView(indicator);
        adView.registerFriendlyView(indicator);
    }

    private void showControls() {
        indicator.setShowDefaultIndicator(!indicatorHidden);
        animator.fadeIn(indicator);
    }

    private void hideIndicator() {
        indicator.setVisibility(View.GONE);
    }

    private void hideNavMenu() {
        // 45 dp equals the bar height set in createNavMenu, so sliding out moves the bar fully
        // below its resting place.
        animator.slideOut(navMenu, AppUtils.dpToPx(getActivity(), 45));
    }

    private void showNavMenu() {
        if (navMenu != null) {
            animator.slideIn(navMenu, AppUtils.dpToPx(getActivity(), 45));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a pending hideRunnable from touching the views of a destroyed activity.
        handler.removeCallbacks(hideRunnable);

        if (adView != null) {
            adView.setAdListener(null);
            container.removeView(adView);
        }

        if (finishRequested && adView != null) {
            // The static reference is cleared only if it still points at this view, so a newer
            // interstitial's view is kept.
            if (InterstitialAd.activeAdView.get() == adView) {
                InterstitialAd.activeAdView = new WeakReference<>(null);
            }
            adView.release();
        }
    }

    private View createNavMenu() {
        Activity activity = getActivity();

        Context context = activity.getApplicationContext();
        int innerPadding = AppUtils.dpToPx(activity, 10);
        int buttonSize = AppUtils.dpToPx(activity, 25);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundColor(Color.BLACK);
        // The bar is 45 dp high; hideNavMenu and showNavMenu slide it by the same amount.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 45)));

        backButton = new ImageButton(activity);
        backButton.setLayoutParams(
                new LinearLayout.LayoutParams(buttonSize, buttonSize));
        backButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_back));
        AppUtils.setBackground(backButton, createButtonBackground());
        backButton.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        // Back starts disabled and dimmed by a color filter, and updateNavButtons keeps it that
        // way.
        backButton.setEnabled(false);
        backButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);

        forwardButton = new ImageButton(activity);
        backButton.setLayoutParams(
                new LinearLayout.LayoutParams(buttonSize, buttonSize));
        forwardButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_forward));
        AppUtils.setBackground(forwardButton, createButtonBackground());
        forwardButton.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdWebView webView = adView.getWebView();
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        ImageButton closeButton = new ImageButton(activity);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        closeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_close));
        AppUtils.setBackground(closeButton, createButtonBackground());
        closeButton.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeAd();
                                    }
                                });

        // Zero width with weight 1 for each button splits the bar into three equal parts.
        layout.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        adView.registerFriendlyView(backButton);

        layout.addView(forwardButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        adView.registerFriendlyView(forwardButton);

        layout.addView(closeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        adView.registerFriendlyView(closeButton);

        // Sets the initial enabled state from the web view's history.
        updateNavButtons();

        return layout;
    }

    private void updateNavButtons() {
        //work only forward atm

        if (backButton != null) {
            backButton.setEnabled(false);
            backButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
        }
        // Forward is enabled and undimmed only when the web view has a page to go forward to;
        // otherwise it is disabled and dimmed.
        if (forwardButton != null) {
            if (adView.getWebView().canGoForward()) {
                forwardButton.setEnabled(true);
                forwardButton.getDrawable().clearColorFilter();
            } else {
                forwardButton.setEnabled(false);
                forwardButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Every listed state (focused, pressed, selected) uses the same gray rectangle, and a button
     * in none of these states matches no entry and draws no background. Each call builds new
     * drawables, so the buttons do not share state.
     */
    private StateListDrawable createButtonBackground() {
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setColor(Color.parseColor("#FF595556"));

        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, shape);
        stateList.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, shape);
        stateList.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed}, shape);
        stateList.addState(new int[]{android.R.attr.state_selected}, shape);

        return stateList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the web view history once the page has loaded; only with no history
            // left does it request a finish and close the ad.
            if (pageLoaded && adView != null) {
                AdWebView webView = adView.getWebView();
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
            finishRequested = true;
            closeAd();
            // Back is always consumed here; other keys return false.
            return true;
        }

        return false;
    }

    @Override
    public void onUseCustomClose(boolean hidden) {
        // Stored even before the indicator exists, so showControls applies it later.
        indicatorHidden = hidden;

        if (indicator == null) {
            return;
        }

        indicator.setShowDefaultIndicator(!hidden);
    }

    @Override
    public void onPageLoaded() {
        pageLoaded = true;
        // While the initial timer is pending, the timer decides visibility; otherwise the controls
        // are shown now.
        if (!hideScheduled) {
            updateControlsVisibility();
        }
    }

    private void scheduleHide() {
        hideScheduled = true;
        handler.postDelayed(hideRunnable, 2000);
    }

    private void updateControlsVisibility() {
        // When loaded, the indicator fades in and the bar slides in; when not, the bar slides out
        // and the indicator is hidden at once.
        if (pageLoaded) {
            showControls();
            showNavMenu();
        } else {
            hideNavMenu();
            hideIndicator();
        }
    }

    /**
     * Closes via the MRAID bridge, runs the close callback once by clearing it afterwards, and
     * detaches the ad listener; it does not finish the activity itself.
     */
    private void closeAd() {
        if (adView != null) {
            MraidBridge mraidBridge = adView.getMraidBridge();
            if (mraidBridge != null) {
                mraidBridge.close();
            }

            CloseCallback closeCallback = adView.getCloseCallback();
            if (closeCallback != null) {
                closeCallback.close();
                adView.setCloseCallback(null);
            }

            adView.setAdListener(null);
        }
    }

    private class CloseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            closeAd();
        }
    }

    @Override
    public void onAdError(AdError error) {

    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {

    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {

    }

    @Override
    public void onClose() {
        // Marks the finish as requested so that onDestroy releases the ad view.
        finishRequested = true;
        getActivity().finish();
    }

    @Override
    public void onAdPageFinished(){
        // Refreshes the forward button after each page finishes, as the history may have changed.
        updateNavButtons();
    }

    @Override
    public Context getHostContext() {
        return null;
    }

}
