package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.advert.R;

/**
 * The close button over a full-screen ad, 50 dp in a corner of its RelativeLayout. With a custom close the
 * creative draws its own button: the indicator then shows nothing but still closes.
 */
public class CloseIndicatorView extends ImageView {

    /**
     * @param position where it sits: "top-right", "bottom-left", "top-center", ...
     * @param debug    tints its area so that it can be seen without its image
     */
    public CloseIndicatorView(Context context, String position, OnClickListener listener, boolean debug) {
        super(context);
        int size = AppUtils.dpToPx(context, 50);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // Any position that does not start with "bottom" sits at the top.
        params.addRule(position.startsWith("bottom") ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        // "left" and "center" endings are matched. Anything else, including an unknown position,
        // goes right.
        params.addRule(position.endsWith("left") ? RelativeLayout.ALIGN_PARENT_LEFT
                : position.endsWith("center") ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams(params);
        // 10 dp of padding on each side leaves a 30 dp icon inside the 50 dp touch area.
        int padding = AppUtils.dpToPx(context, 10);
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.FIT_CENTER);
        if (debug) {
            setBackgroundColor(Color.argb(80, 255, 0, 0));
        }
        setOnClickListener(listener);
        // Shown by default. Hiding it with false clears only the image, and the click listener
        // stays.
        setShowDefaultIndicator(true);
    }

    public void setShowDefaultIndicator(boolean show) {
        setImageDrawable(show ? ContextCompat.getDrawable(getContext(), R.drawable.icon_close) : null);
    }
}
