package com.garrotor.advert;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * Told when the app goes to the background (null) or comes back to the foreground (the activity shown).
 */
interface AppBackgroundListener {
    /**
     * One method covers both directions; callers test the activity for null.
     */
    void onAppBackgroundStateChanged(@Nullable Activity activity);
}
