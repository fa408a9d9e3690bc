package com.belronor.android.framework.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import com.belronor.android.weather.ui.WSIMasterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RxPermissionUtilsTest {

    /**
     * Android is asked for the permissions; the answer is emitted: true only when all are granted.
     */
    @Test
    public void requestAsksAndroidAndEmitsTheAnswer() {
        WSIMasterActivity activity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();

        TestObserver<Boolean> refused = new RxPermissionUtils(activity)
                .request(RxPermissionUtils.LOCATION_PERMISSIONS).test();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(RxPermissionUtils.LOCATION_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        refused.assertEmpty();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        refused.assertValue(false).assertComplete();

        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        new RxPermissionUtils(activity).request(RxPermissionUtils.LOCATION_PERMISSIONS).test()
                .assertValue(true).assertComplete();
        assertEquals(true, PermissionUtils.isLocationPermissionsGranted(activity));
    }
}
