/*
 * Tells a caller whether a given feature scheme can be served on this device. "sms", "tel" and
 * "calendar" check through AppUtils that some app resolves a matching intent, and "storePicture"
 * needs mounted external storage plus write permission. "inlineVideo" returns a flag that is set
 * in the constructor and can be changed later by setInlineVideoEnabled, and any other scheme is
 * reported as unsupported.
 */
package com.garrotor.advert.internal.intents;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;

import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.permissions.PermissionChecker;

public class IntentLauncher {
    private final Context context;
    private boolean inlineVideoEnabled;

    public IntentLauncher(Context context, boolean inlineVideoEnabled) {
        this.context = context;
        this.inlineVideoEnabled = inlineVideoEnabled;
    }

    public boolean handleScheme(@NonNull String scheme) {
        boolean schemeHandled = false;

        // A string switch throws NullPointerException on null, which is why the parameter is
        // marked non-null; an unmatched scheme leaves the result false.
        switch (scheme) {
            case "sms":
                schemeHandled = canSendSms();
                break;
            case "tel":
                schemeHandled = canDial();
                break;
            case "calendar":
                schemeHandled = canAddCalendarEvent();
                break;
            case "storePicture":
                schemeHandled = canStorePicture();
                break;
            case "inlineVideo":
                schemeHandled = isInlineVideoEnabled();
        }

        return schemeHandled;
    }

    public void setInlineVideoEnabled(boolean enabled) {
        inlineVideoEnabled = enabled;
    }

    private boolean canSendSms() {
        // Checks if there is any app that can handle "sms:" scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        return AppUtils.canHandleIntent(context, intent);
    }

    private boolean canDial() {
        // Checks if there is any app that can handle "tel:" scheme.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        return AppUtils.canHandleIntent(context, intent);
    }

    private boolean canStorePicture() {
        boolean mediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean permissionGranted;

        // From API 23 on, permissions are granted at runtime, so the check goes through
        // PermissionChecker there and through AppUtils on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = PermissionChecker.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            permissionGranted = AppUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Storing needs both conditions; a granted permission with unmounted storage still returns
        // false.
        return permissionGranted && mediaMounted;
    }

    /**
     * CalendarContract exists only from API 14, and NewApi lint is suppressed for that reference.
     */
    @SuppressLint("NewApi")
    public boolean canAddCalendarEvent() {
        // Checks if there is a calendar that supports "android.intent.action.INSERT" action
        // with "vnd.android.cursor.item/event" type.

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");
        intent.setData(CalendarContract.Events.CONTENT_URI);

        return AppUtils.canHandleIntent(context, intent);
    }

    private boolean isInlineVideoEnabled() {
        return inlineVideoEnabled;
    }
}
