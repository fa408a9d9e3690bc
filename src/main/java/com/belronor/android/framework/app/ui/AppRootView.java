package com.belronor.android.framework.app.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belronor.android.weather.R;

/**
 * The host's root view ({@code application_root_view}): the top holders (advertising, control bar,
 * page header, location bar), the screens' content, the ads holder and the bottom tab holder.
 */
public class AppRootView extends LinearLayout {

    /** The control bar holder at the top of the screens. */
    public static final int CONTROL_BAR_TOP = 1;

    public AppRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the control bar holder at the position ({@link #CONTROL_BAR_TOP}), null for another position
     */
    @Nullable
    public ViewGroup getControlBarHolder(int position) {
        // Only the top position has a holder, and the result is also null when the inflated layout
        // lacks that id. The view found must be a ViewGroup to fit the return type.
        return position == CONTROL_BAR_TOP ? findViewById(R.id.application_root_view_controlbar_top_holder) : null;
    }
}
