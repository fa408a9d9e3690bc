/*
 * Turns a runtime permission request into an Observable that emits one boolean. When every
 * permission is already granted, it emits true at once. Otherwise, on subscription, it finds or
 * adds a tagged fragment without a view in the activity, gives it a fresh subject and asks it to
 * request the permissions. The fragment's result callback emits whether all were granted,
 * completes the subject, and then drops it so that a later result is ignored.
 */
package com.belronor.android.framework.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Asks Android for runtime permissions and hands the answer on as an {@link Observable}: {@link #request}
 * emits true when all asked permissions are granted, false otherwise, then completes.
 * The request goes through a fragment without a view added to the activity, which receives the result.
 */
public class RxPermissionUtils {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final String FRAGMENT_TAG = "rx_permission_fragment";

    private final FragmentActivity mActivity;

    public RxPermissionUtils(FragmentActivity activity) {
        mActivity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        if (PermissionUtils.isGranted(mActivity, permissions)) {
            return Observable.just(true);
        }
        // Deferring means the fragment is added and the system request is made only when someone
        // subscribes, and again on each subscription; each subscription sets a new subject on the
        // fragment.
        return Observable.defer(() -> {
            PermissionFragment fragment = getFragment();
            PublishSubject<Boolean> result = PublishSubject.create();
            fragment.mResult = result;
            fragment.requestPermissions(permissions, PermissionFragment.REQUEST_CODE);
            return result;
        });
    }

    private PermissionFragment getFragment() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        PermissionFragment fragment = (PermissionFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            // commitNow attaches the fragment at once, so requestPermissions can be called on it
            // straight after getFragment returns.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        return fragment;
    }

    /**
     * Receives the permission result for {@link RxPermissionUtils}.
     */
    public static class PermissionFragment extends Fragment {

        static final int REQUEST_CODE = 42;

        PublishSubject<Boolean> mResult;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || mResult == null) {
                return;
            }
            // An empty grant list, as when the request is interrupted, counts as refused;
            // otherwise a single refusal makes the result false.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            // The field is cleared before emitting, so a subscriber that reacts by requesting
            // again can set its new subject without it being wiped afterward.
            PublishSubject<Boolean> result = mResult;
            mResult = null;
            result.onNext(granted);
            result.onComplete();
        }
    }
}
