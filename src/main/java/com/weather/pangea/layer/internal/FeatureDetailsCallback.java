/*
 * Passes the result of fetching a feature's details on to a wrapped callback, running each outcome
 * on the given handler's thread. On success the fetched map is first merged into the feature, and
 * only then handed to the wrapped callback, so that callback already sees the updated feature.
 * Errors are forwarded unchanged.
 */
package com.weather.pangea.layer.internal;

import android.os.Handler;
import android.support.annotation.RestrictTo;

import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.model.feature.Feature;

import java.util.Map;

/**
 * A {@link FetchCallback} instance that wraps another {@link FetchCallback} and adds upon completion any
 * details retrieved to the detailed {@link Feature} instance.
 *
 * @param <UserDataT> the type of user data discriminator
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class FeatureDetailsCallback<UserDataT> implements FetchCallback<Map<String,Object>,UserDataT> {
    private final Handler handler;
    private final FetchCallback<Map<String, Object>, ? super UserDataT> callback;
    private final Feature feature;

    /**
     * None of the three arguments is null-checked, so a null would only fail later, inside a
     * posted runnable.
     */
    public FeatureDetailsCallback(final Handler handler,
                                  final FetchCallback<Map<String, Object>, ? super UserDataT> callback,
                                  final Feature feature) {
        this.handler = handler;
        this.callback = callback;
        this.feature = feature;
    }

    @Override
    public void onError(final Throwable throwable, final UserDataT userData) {
        // Posting moves the callback off the fetching thread; onError returns before the wrapped
        // callback runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(throwable, userData);
            }
        });
    }

    @Override
    public void onCompletion(final Map<String, Object> result, final UserDataT userData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This call must stay before the callback so the callback reads the feature with
                // the new properties added.
                feature.addProperties(result);
                callback.onCompletion(result, userData);
            }
        });
    }
}
