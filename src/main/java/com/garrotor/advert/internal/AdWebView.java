package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.webkit.WebView;

/**
 * The web view an ad's creative runs in. Its context can be switched to the activity that shows it, so the
 * creative's dialogs open there.
 */
public class AdWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context) {
        // setActivityContext casts getContext() to MutableContextWrapper, which holds only because
        // the context is wrapped here.
        super(new MutableContextWrapper(context));
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void setActivityContext(Activity activity) {
        ((MutableContextWrapper) getContext()).setBaseContext(activity);
    }
}
