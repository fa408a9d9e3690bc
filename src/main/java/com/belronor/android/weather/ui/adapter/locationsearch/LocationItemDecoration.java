/*
 * Reserves room under each row except the adapter's last and paints a divider drawable there,
 * inset from the left by the given amount and ending at the right padding.
 */
package com.belronor.android.weather.ui.adapter.locationsearch;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider under every row but the last, starting {@code leftInset} pixels from the left.
 */
public class LocationItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    private final float mLeftInset;

    public LocationItemDecoration(Drawable divider, float leftInset) {
        mDivider = divider;
        mLeftInset = leftInset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset is the divider's intrinsic height, so the divider drawn later exactly fills
        // the space left below the row.
        if (!isLast(view, parent, state)) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + (int) mLeftInset;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The top follows the row's bottom margin and vertical translation, so the divider
            // moves with a row that is animating.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(canvas);
        }
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // The adapter position is compared with the item count rather than the child index; for
        // example, with 5 items, only the row at position 4 gets no offset and no divider.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }
}
