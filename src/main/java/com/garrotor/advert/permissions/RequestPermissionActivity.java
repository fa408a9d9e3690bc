/*
 * Asks for the one runtime permission named in the starting intent and reports the answer as a
 * local broadcast with the request code and a granted flag. onCreate either starts the system
 * request or finishes at once when none is needed or possible. The system's answer arrives in
 * onRequestPermissionsResult, and both paths end in finishWith, which broadcasts and closes the
 * activity.
 */
package com.garrotor.advert.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Invisible activity that asks for one permission and tells the SDK the answer as a local broadcast.
 */
public class RequestPermissionActivity extends Activity {
    public static final String BROADCAST = "RequestPermissionActivity.Broadcast";
    static final String EXTRA_PERMISSION = "permission";
    static final String EXTRA_REQUEST_CODE = "requestCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = getIntent().getStringExtra(EXTRA_PERMISSION);
        // Below Android M permissions are granted at install, so no dialog is shown; a missing
        // permission extra also skips the request and reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permission != null
                && !PermissionChecker.hasPermission(this, permission)) {
            requestPermissions(new String[]{permission}, getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        } else {
            finishWith(permission != null && PermissionChecker.hasPermission(this, permission));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        // An empty results array, as when the request is interrupted, counts as denied.
        finishWith(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void finishWith(boolean granted) {
        Intent result = new Intent(BROADCAST)
                .putExtra("RequestPermissionActivity.BroadCast.RequestCode", getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0))
                .putExtra("RequestPermissionActivity.BroadCast.Result", granted);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}
