package com.belronor.android.weather.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.map.quickpicks.QuickPick;

/**
 * The map page's quick picks bar: one item a quick pick, in the order of their positions. A tap
 * hands the quick pick to the click listener (which may select or deselect it) and shows its new
 * state; a long press hands the item and the quick pick to the long click listener.
 */
public class QuickPicksView extends QuickPicksBaseView {

    public interface OnQuickPickClickListener {
        void onQuickPickClick(QuickPick quickPick);
    }

    public interface OnQuickPickLongClickListener {
        void onQuickPickLongClick(View view, QuickPick quickPick);
    }

    private OnQuickPickClickListener mOnClickListener;
    private OnQuickPickLongClickListener mOnLongClickListener;

    public QuickPicksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQuickPicksOnClickListener(OnQuickPickClickListener listener) {
        mOnClickListener = listener;
    }

    public void setQuickPickOnLongClickListener(OnQuickPickLongClickListener listener) {
        mOnLongClickListener = listener;
    }

    /**
     * Shows the item at the position as selected or not.
     */
    public void updateItemBackground(int position, boolean selected) {
        // The tags are the positions set in showItems. A position with no item changes nothing.
        final View item = findViewWithTag(position);
        if (item != null) {
            setItemBackground(item, selected);
        }
    }

    @Override
    protected void showItems() {
        removeAllViews();
        // SparseArray keeps its keys sorted, so items follow their positions and empty positions
        // are skipped.
        for (int i = 0; i < mItems.size(); i++) {
            final QuickPick quickPick = mItems.valueAt(i);
            final TextView item = createItemView(quickPick);
            item.setTag(mItems.keyAt(i));
            item.setOnClickListener(v -> {
                if (mOnClickListener != null) {
                    mOnClickListener.onQuickPickClick(quickPick);
                }
                // isSelected is read after the listener runs, so its change shows at once.
                setItemBackground(v, quickPick.isSelected());
            });
            item.setOnLongClickListener(v -> {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onQuickPickLongClick(v, quickPick);
                }
                // Consuming the long press keeps a click from also firing when the finger lifts.
                return true;
            });
            addView(item);
        }
    }
}
