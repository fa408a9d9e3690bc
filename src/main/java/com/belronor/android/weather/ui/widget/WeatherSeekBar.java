package com.belronor.android.weather.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.belronor.android.weather.R;

/**
 * The map's time slider: progress 0 to 100 over the loop, its secondary progress marks the current
 * time. The thumb shows whether the chosen frame lies in the past or the future of the current
 * time ({@link #updateThumbIcon()}); a touch on the bar is reported to the thumb touch listener.
 */
public class WeatherSeekBar extends AppCompatSeekBar {

    /** The slider's scale, which the map screens' Now clamp relies on. */
    private static final int MAX_PROGRESS = 100;

    /**
     * Hears the user's finger on the slider.
     */
    public interface OnThumbTouchListener {
        void onThumbTouch();
    }

    private OnThumbTouchListener mOnThumbTouchListener;
    /**
     * One drawable is kept, so recolouring it changes the thumb shown without another setThumb.
     */
    private final GradientDrawable mThumb = new GradientDrawable();

    public WeatherSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(MAX_PROGRESS);
        // The thumb diameter is three control margins; for example, 16px gives 48px.
        final int size = getResources().getDimensionPixelSize(R.dimen.map_control_margin) * 3;
        mThumb.setShape(GradientDrawable.OVAL);
        mThumb.setSize(size, size);
        setThumb(mThumb);
        // At construction, progress and secondary progress are both 0, so the thumb starts in the
        // past colour.
        updateThumbIcon();
    }

    public void setOnThumbTouchListener(@Nullable OnThumbTouchListener listener) {
        mOnThumbTouchListener = listener;
    }

    /**
     * Colours the thumb by where it stands: at or before the current time mark (past), or after it.
     */
    public void updateThumbIcon() {
        // A thumb exactly on the current time mark counts as past.
        final boolean future = getProgress() > getSecondaryProgress();
        mThumb.setColor(ContextCompat.getColor(getContext(),
                future ? R.color.map_thumb_future : R.color.map_thumb_past));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The seek bar handles the event first, so the listener sees the updated progress.
        final boolean handled = super.onTouchEvent(event);
        final int action = event.getActionMasked();
        // A disabled bar reports nothing, and neither does a cancelled gesture.
        if (mOnThumbTouchListener != null && isEnabled()
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            mOnThumbTouchListener.onThumbTouch();
        }
        return handled;
    }
}
