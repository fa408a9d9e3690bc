package com.belronor.android.weather.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.weather.R;

/**
 * The tooltip of a quick pick: its title shown over the map for a moment at a point of the window
 * ({@link #showAtLocation}). It lies in a view that covers the map.
 */
public class QpTooltipView extends AppCompatTextView {

    private static final int SHOW_DURATION_MS = 2000;

    /**
     * One Runnable instance, so removeCallbacks in showAtLocation can cancel a hide that is still
     * pending.
     */
    private final Runnable mHide = () -> setVisibility(View.GONE);

    public QpTooltipView(Context context) {
        super(context);
        styleOverMap(this, getResources().getDimensionPixelSize(R.dimen.map_control_margin));
        // Hidden until showAtLocation is called.
        setVisibility(View.GONE);
    }

    /**
     * Gives a text shown over the map its look: white on the map controls' background, with the padding (px).
     */
    public static void styleOverMap(TextView text, int padding) {
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(ContextCompat.getColor(text.getContext(), R.color.white));
        text.setBackgroundColor(ContextCompat.getColor(text.getContext(), R.color.map_controls_background));
    }

    /**
     * Shows the tooltip with its top left corner at the point of the window, then hides it.
     */
    public void showAtLocation(int x, int y) {
        final int[] parentLocation = new int[2];
        ((View) getParent()).getLocationInWindow(parentLocation);
        // The view is placed within its parent, so the parent's window offset is subtracted. For
        // example, x 300 with the parent at 100 in the window gives setX(200). The parent must be
        // a View.
        setX(x - parentLocation[0]);
        setY(y - parentLocation[1]);
        setVisibility(View.VISIBLE);
        // A repeated show drops the earlier pending hide, so the tooltip stays the full
        // SHOW_DURATION_MS from the latest call.
        removeCallbacks(mHide);
        postDelayed(mHide, SHOW_DURATION_MS);
    }
}
